/*
 * Runs a one-screen live radio player. A splash shows for 2.5 seconds, then a station web page
 * fills the screen while a bottom bar holds play, stop, home and schedule buttons and a volume
 * bar. Play asks a channel endpoint for the stream address and hands it to an ExoPlayer instance,
 * whose state callbacks reset the buttons. The flags is_play and is_call tie the buttons, the
 * call-state listeners and those callbacks together. initPlayer must run before any Play or Stop,
 * since it creates the player, the audio manager reference and the handler they use.
 */
package com.zalvonia.radio;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class MainActivity extends AppCompatActivity {
    private SimpleExoPlayer player = null;
    private SwipeRefreshLayout refreshLayout = null;

    private Context context;
    private LinearLayout main_view, main_bottom;
    private FrameLayout splash;
    private WebView main_webview;
    private ImageView btn_home, btn_stop, btn_schedule, btn_play, network_wifi;
    private ProgressBar btn_loading;
    private TextView network_error;
    private SeekBar seek_vol;
    private android.os.Handler handler = null;
    private AudioManager am;
    /**
     * is_play is set only after a stream was prepared and told to play, and is cleared by Stop, by
     * every error toast and by the end of playback. is_mute mirrors the last setMute call. is_call
     * records that a call, not the user, stopped playback, so only then does the idle call state
     * restart it.
     */
    private boolean is_mute, is_play, is_call;
    /**
     * Last music-stream volume read or set; the volume keys re-read it from the system before each
     * step, so changes made elsewhere are kept.
     */
    private int curr_vol;
    /**
     * Held so closeDialog can dismiss it; it is set back to null after dismissal.
     */
    private ExitDialog exDialog;		// 종료 다이얼로그
    /**
     * Taken once in onCreate on Marshmallow and later and released once in onDestroy; with
     * reference counting on, each acquire needs its own release.
     */
    private WifiManager.WifiLock wifiLock = null;
    // The call-state listener registered in initPlayer, unregistered in onDestroy.
    private TelephonyCallback phoneListener = null;
    /**
     * Listener used below API level S, registered in initPlayer and switched to LISTEN_NONE in
     * onDestroy.
     */
    private PhoneStateListener phoneStateListener = null;

    /**
     * Checks and requests READ_PHONE_STATE, which the call-state listeners need on Marshmallow and
     * later.
     */
    private AndroidPermissions mPermissions;

    /**
     * Matched in onRequestPermissionsResult to the phone-state request made in onCreate.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Sent as the type query parameter when Play asks for the stream address.
     */
    private static final String APP_TYPE = "G";
    /**
     * Timeout in milliseconds for the channel-address request; when it runs out, onFailure shows
     * the error toast and resets the buttons.
     */
    private static final int SENDER_TIMEOUT = 5000;
    // The station's home page: loaded at start, and again after a failed load or the network overlay.
    private static final String HOME_URL = "https://m.station.example/home2020/in/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        splash = findViewById(R.id.splash);
        main_view = findViewById(R.id.main_view);
        network_wifi = findViewById(R.id.network_wifi);
        network_error = findViewById(R.id.network_error);
        main_bottom = findViewById(R.id.main_bottom);
        main_webview = findViewById(R.id.main_webview);
        btn_home = findViewById(R.id.btn_home);
        btn_loading = findViewById(R.id.btn_loading);
        btn_stop = findViewById(R.id.btn_stop);
        btn_play = findViewById(R.id.btn_play);
        btn_schedule = findViewById(R.id.btn_schedule);
        seek_vol = findViewById(R.id.seek_vol);

        is_play = false;
        is_mute = false;
        is_call = false;

        // 재생 중 Wi-Fi 연결 유지
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("wifiLock");
            // With reference counting on, the lock is held until the release in onDestroy balances
            // this single acquire.
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }

        // 서비스 시작
        Intent mainService = new Intent(this, MainService.class);
        // The service is stopped again in onDestroy, so it runs only as long as this activity
        // exists.
        startService(mainService);

        // 마시멜로 권한 확인
        mPermissions = new AndroidPermissions(this, Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!mPermissions.checkPermissions()) {
                mPermissions.requestPermissions(PERMISSIONS_REQUEST_CODE);
            }
        }

        // initPlayer has to come before loadSplash, because the splash timer may call Play, which
        // needs the player and the button views wired there.
        initPlayer();
        loadSplash();

        // swipe pull fresh
        refreshLayout = findViewById(R.id.swipe_refresh);
        // The two colours cycled by the pull-to-refresh spinner.
        refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_blue_light);

        main_webview = findViewById(R.id.main_webview);

        main_webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        main_webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // JavaScript may open windows, and such requests reach onCreateWindow below instead of
        // replacing this page.
        main_webview.getSettings().setJavaScriptEnabled(true);
        main_webview.getSettings().setSupportMultipleWindows(true);
        main_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        main_webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the pull-to-refresh spinner whenever a load ends, whether it began with a
                // swipe or from code.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed load is replaced by an empty page; a refresh then loads the home page.
                main_webview.loadUrl("about:blank");
            }
        });

        main_webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                // The new WebView is handed to the page through the transport message, and
                // sendToTarget completes the handoff. The client set just after catches the first
                // URL the popup tries to load.
                final WebView newWebView = new WebView(MainActivity.this);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles the link, so it is not opened.
                        }
                        // Returning true keeps the popup from loading the URL itself; the link
                        // goes to an outside app through ACTION_VIEW instead.
                        return true;
                    }
                });
                return true;
            }
        });

        // 새로고침
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A blank page has nothing worth reloading, so the home page is loaded instead;
                // any other page is just reloaded.
                if ("about:blank".equals(main_webview.getUrl())) {
                    main_webview.loadUrl(HOME_URL);
                } else {
                    main_webview.reload();
                }
            }
        });

        main_webview.loadUrl(HOME_URL);
    }

    /// 권한 처리
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only when every requested permission was granted. After a denial there is still no
        // call listener, and playback waits for the splash timer or the play button.
        if(mPermissions.areAllRequiredPermissionsGranted(grantResults)) {
            // 전부 허용
            switch( requestCode ) {
                case PERMISSIONS_REQUEST_CODE:
                    // A grant registers the call listener that initPlayer skipped, and starts
                    // playback directly.
                    initPlayer();
                    Play();
                    break;
            }
        }
    }

    /// 스플래시 화면 표시
    private void loadSplash() {
        // Full screen hides the status bar during the splash; onFinish clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        splash.setVisibility(View.VISIBLE);
        main_view.setVisibility(View.GONE);
        main_bottom.setVisibility(View.GONE);

        // 스플래시(2.5초) 처리
        new CountDownTimer(2500,1000) {
            @Override
            public void onFinish() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                splash.setVisibility(View.GONE);
                main_view.setVisibility(View.VISIBLE);
                main_bottom.setVisibility(View.VISIBLE);
                btn_play.setVisibility(View.VISIBLE);

                // Playback starts on its own only if a network is connected at that moment;
                // otherwise the offline overlay waits for the user to press play.
                if(Utils.IsNetworkConnected(context)) {
                    showMainView();
                    Play();
                }else {
                    showNetworkError();
                }
            }
            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /// 음소거 설정
    private void setMute(int vol) {
        // Keeps the system mute state in step with a volume level: any level above zero unmutes
        // and zero mutes. On Marshmallow and later the stream is adjusted only when its state
        // differs; earlier releases call setStreamMute directly. For example, volume down at level
        // 1 gives 0, which mutes the stream and sets is_mute.
        if(vol > 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(am.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    am.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                }
            }else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
            is_mute = false;
        }else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!am.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    am.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                }
            }else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
            is_mute = true;
        }
    }

    /// 볼륨 조절 및 종료 처리
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        // Each press moves the music stream one step, held within 0 to the stream maximum. For
        // example, level 14 of a maximum of 15 becomes 15, and a further press leaves 15.
        // Returning true consumes the key.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            curr_vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(curr_vol < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                curr_vol++;
                setMute(curr_vol);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, curr_vol, 0);
                // Changing the seek bar's value also fires its onProgressChanged, which repeats
                // setMute and setStreamVolume with the same level.
                seek_vol.setProgress(curr_vol);
            }
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            curr_vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(curr_vol > 0) {
                curr_vol--;
                setMute(curr_vol);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, curr_vol, 0);
                seek_vol.setProgress(curr_vol);
            }
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            // The dialog's three listeners send the task to the background, finish the activity,
            // or only close the dialog.
            exDialog = new ExitDialog(MainActivity.this, getResources().getString(R.string.btn_text_msg), okClickListener, exitClickListener, cancelClickListener);	// 생성자 호출, 문자열, 버튼1, 버튼2, 버튼3의 리스너를 넣어줌
            Window window = exDialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            exDialog.show();
        }
        return false;
    }

    /// 홈버튼 연결
    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // 인터넷 브라우저 실행
                Intent intent = new Intent();
                // First names one browser activity directly. If that activity is not installed,
                // the catch falls back to any app that can view a browsable web link.
                intent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.station.example"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }catch (ActivityNotFoundException e) {
                // 인터넷 실행 실패시 다른 설치된 브라우저 실행
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://www.station.example"));
                startActivity(intent);
            }
        }
    };

    /// 재생버튼 연결
    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Utils.IsNetworkConnected(context)) {
                showMainView();
                // One button toggles: it starts playback when is_play is false and stops it
                // otherwise. Before that, showMainView restores the page if the overlay was up.
                if(!is_play) {
                    Play();
                }else {
                    Stop();
                }
            }else {
                showNetworkError();
            }
        }
    };

    /// 중지버튼 연결
    private final View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stopping also goes through the network check, so with no connection only the overlay
            // is shown and the stream is left as it is.
            if(Utils.IsNetworkConnected(context)) {
                showMainView();
                Stop();
            }else {
                showNetworkError();
            }
        }
    };

    /// 시간표버튼 연결
    private final View.OnClickListener scheduleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the schedule page in WebActivity, passing its address under the "URL" extra
            // key, with no transition animation.
            Intent intent = new Intent(MainActivity.this, WebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("URL", "https://apps.station.example/live/schedule.php");
            startActivity(intent);
        }
    };

    /// 종료 및 Back 버튼 처리
    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            closeDialog();
            // Moving the task back keeps the activity and its player alive, so the stream keeps
            // playing in the background.
            moveTaskToBack(true);
        }
    };
    private final View.OnClickListener exitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            closeDialog();
            // finish leads to onDestroy, which stops playback and releases the player, the lock,
            // the call listener and the service.
            finish();
        }
    };
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            closeDialog();
        }
    };
    private void closeDialog() {
        // The null check and the reset below make a second call, or a call with no dialog shown,
        // do nothing.
        if(exDialog != null) {
            exDialog.dismiss();
            exDialog = null;
        }
    }

    /// 오버레이 화면 처리
    private void showNetworkError() {
        splash.setVisibility(View.GONE);
        main_view.setVisibility(View.VISIBLE);
        // The page is hidden and its content replaced with an empty HTML document; showMainView
        // checks the hidden state to know it must reload the home page.
        main_webview.setVisibility(View.GONE);
        main_bottom.setVisibility(View.VISIBLE);
        network_wifi.setVisibility(View.VISIBLE);
        network_error.setVisibility(View.VISIBLE);
        main_webview.loadDataWithBaseURL("", "<html><body></body></html>", "text/html", "utf-8", "");
    }
    private void showMainView() {
        // Back from the network error overlay, whose empty page replaced the home page.
        if (main_webview.getVisibility() != View.VISIBLE) {
            main_webview.loadUrl(HOME_URL);
        }
        splash.setVisibility(View.GONE);
        main_view.setVisibility(View.VISIBLE);
        main_webview.setVisibility(View.VISIBLE);
        main_bottom.setVisibility(View.VISIBLE);
        network_wifi.setVisibility(View.GONE);
        network_error.setVisibility(View.GONE);
    }

    // 토스트 메시지 처리
    private void showErrorToast(String err) {
        // Every playback failure comes through here, so the buttons return to the play state and
        // is_play is cleared before the message shows.
        resetPlayButton();
        is_play = false;
        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
    }

    // 플레이어 버튼 초기화
    private void resetPlayButton() {
        // Idle state of the controls: spinner and stop hidden, play shown.
        btn_loading.setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        btn_stop.setVisibility(View.GONE);
    }

    // 플레이어 초기화
    private void initPlayer() {
        // initPlayer can run twice, from onCreate and after a permission grant; the null check
        // keeps the first player.
        if(player == null) {
            player = ExoPlayerFactory.newSimpleInstance(getApplicationContext());
        }

        btn_home.setOnClickListener(homeClickListener);
        btn_play.setOnClickListener(playClickListener);
        btn_stop.setOnClickListener(stopClickListener);
        btn_schedule.setOnClickListener(scheduleClickListener);

        // While this activity is in front, volume changes not handled in onKeyDown go to the music
        // stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 음소거 처리
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Clears any mute left over from before, then the seek bar is synced to the current level.
        am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        curr_vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The seek bar's range equals the stream's own steps, so a progress value is a volume
        // level as it stands.
        seek_vol.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seek_vol.setProgress(curr_vol);
        seek_vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code run this too. Level 0 mutes, and
                // any higher level unmutes, before the volume is applied.
                setMute(progress);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 내부에서 전화 수신시 자동 중지 처리
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 마시멜로 권한 확인
            if(mPermissions.checkPermissions()) {
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // API level S and later use TelephonyCallback on the main executor; lower
                    // levels use PhoneStateListener with LISTEN_CALL_STATE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        class MyCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
                            @Override
                            public void onCallStateChanged(final int state) {
                                // Ringing or off-hook stops a playing stream and sets is_call.
                                // Back at idle, playback restarts only if is_call is set, and then
                                // it is cleared. A call that arrives while stopped leaves is_call
                                // false, so hanging up does not start playback.
                                switch (state) {
                                    case TelephonyManager.CALL_STATE_IDLE:
                                        if (!is_play && is_call) {
                                            Play();
                                            is_call = false;
                                        }
                                        break;
                                    case TelephonyManager.CALL_STATE_OFFHOOK:
                                    case TelephonyManager.CALL_STATE_RINGING:
                                        if (is_play) {
                                            Stop();
                                            is_call = true;
                                        }
                                        break;
                                }
                            }
                        }

                        phoneListener = new MyCallStateListener();
                        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), phoneListener);
                    } else {
                        class MyPhoneStateListener extends PhoneStateListener {
                            @Override
                            public void onCallStateChanged(int state, String incomingNumber) {
                                // Same call handling as the TelephonyCallback version, through the
                                // older listener API.
                                switch(state) {
                                    case TelephonyManager.CALL_STATE_IDLE:
                                        if (!is_play && is_call) {
                                            Play();
                                            is_call = false;
                                        }
                                        break;
                                    case TelephonyManager.CALL_STATE_OFFHOOK:
                                    case TelephonyManager.CALL_STATE_RINGING:
                                        if (is_play) {
                                            Stop();
                                            is_call = true;
                                        }
                                        break;
                                }
                                super.onCallStateChanged(state, incomingNumber);
                            }
                        }

                        phoneStateListener = new MyPhoneStateListener();
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }
            }
        }else {
            // Before Marshmallow the phone-state permission is granted at install time, so the
            // listener is registered with no runtime check.
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null) {
                class MyPhoneStateListener extends PhoneStateListener {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        switch(state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                if(!is_play && is_call) {
                                    Play();
                                    is_call = false;
                                }
                                break;
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                            case TelephonyManager.CALL_STATE_RINGING:
                                if(is_play) {
                                    Stop();
                                    is_call = true;
                                }
                                break;
                        }
                        super.onCallStateChanged(state, incomingNumber);
                    }

                }
                phoneStateListener = new MyPhoneStateListener();
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // The handler is bound to the main thread's looper, since initPlayer runs there. It is
        // created before the player listener is added, so the state callbacks can post UI work to
        // it.
        handler = new android.os.Handler();
        player.addListener(eventListener);
    }

    // 플레이어 Play
    private void Play() {
        if (player == null) {
            // Leaves the controls in the play state when there is no player to use.
            showErrorToast("재생 모듈에 오류가 발생하였습니다.\r\n앱을 완전히 종료한후 다시 시작하십시오.");
            return;
        }
        // While the address request and buffering run, the spinner and stop button show;
        // STATE_READY hides the spinner later.
        btn_loading.setVisibility(View.VISIBLE);
        btn_play.setVisibility(View.GONE);
        btn_stop.setVisibility(View.VISIBLE);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(SENDER_TIMEOUT);
        final String url = "https://apps.station.example/live/channel.php?type=" + APP_TYPE;
        // The response is parsed as JSON into ServerInfo, whose addr holds the stream URL. A
        // missing or empty addr, a parse failure and a failed request all end in the same
        // try-again message.
        httpClient.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    ServerInfo channelRecord = new Gson().fromJson(response, ServerInfo.class);
                    if (channelRecord.addr == null || "".equals(channelRecord.addr)) {
                        showErrorToast("스트리밍 서버정보를 받지 못하였습니다.\r\n잠시 후에 다시 시도해 주십시오.");
                        return;
                    }
                    try {
                        MediaSource audioSource = buildMediaSource(Uri.parse(channelRecord.addr));
                        // prepare with resetPosition true and resetState false starts the new
                        // source from its default position; is_play is set only after both calls
                        // return without throwing.
                        player.prepare(audioSource, true, false);
                        player.setPlayWhenReady(true);
                        is_play = true;
                    } catch (Exception e) {
                        showErrorToast("스트리밍 서버에 연결 할 수 없습니다.");
                    }
                }catch(Exception e) {
                    showErrorToast("스트리밍 서버정보를 받지 못하였습니다.\r\n잠시 후에 다시 시도해 주십시오.");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                showErrorToast("스트리밍 서버정보를 받지 못하였습니다.\r\n잠시 후에 다시 시도해 주십시오.");
            }
        });
    }

    // 플레이어 Stop
    private void Stop() {
        // Only playWhenReady is turned off. The next Play fetches the address and prepares a new
        // source.
        player.setPlayWhenReady(false);
        is_play = false;
        resetPlayButton();
    }

    // 플레이어 상태 변화 처리
    Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) { }
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }
        @Override
        public void onRepeatModeChanged(int repeatMode) { }
        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }
        @Override
        public void onLoadingChanged(boolean isLoading) { }
        @Override
        public void onPositionDiscontinuity(int reason) { }
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }
        @Override
        public void onSeekProcessed() {}
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, final int playbackState) {
            // Each UI change is posted to the handler and runs on the main thread after this
            // callback returns. STATE_IDLE resets the buttons and shows a network message;
            // BUFFERING leaves the spinner on.
            switch (playbackState) {
                case Player.STATE_IDLE: {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetPlayButton();
                            is_play = false;
                            showErrorToast("네트워크 연결상태가 원활하지 않습니다.");
                        }
                    });
                    break;
                }
                case Player.STATE_BUFFERING: {
                    break;
                }case Player.STATE_READY: {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btn_loading.setVisibility(View.GONE);
                        }
                    });
                    break;
                }
                // The end of the stream returns the controls to the play state with no message.
                case Player.STATE_ENDED: {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetPlayButton();
                            is_play = false;
                        }
                    });
                    break;
                }
            }
        }
        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }
    };

    // 사용 미디어 설정
    public MediaSource buildMediaSource(Uri uri) {
        // The user agent combines the app with the given name and is sent with each HTTP request
        // the data source makes.
        String userAgent = Util.getUserAgent(this, "Sample Stream Player");
        return new ExtractorMediaSource.Factory(new DefaultHttpDataSourceFactory(userAgent)).createMediaSource(uri);
    }

    @Override
    public void onPause() {
        // Neither pause nor resume touches the player, so the stream keeps playing when the
        // activity leaves the screen.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(player != null) {
            // The listener is removed first, so the stop and release below no longer reach
            // eventListener and its idle-state toast.
            player.removeListener(eventListener);
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
            player = null;
        }

        // Uses the same version check as onCreate, where the lock was taken.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Each non-null listener is removed through the API it was registered with.
        if (phoneListener != null) {
            telephonyManager.unregisterTelephonyCallback(phoneListener);
        }
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        Intent mainService = new Intent(this, MainService.class);
        stopService(mainService);

        super.onDestroy();
    }

    // 도즈모드 체크
    public static class IdleReceiver extends IdleChangeReceiver {
        /**
         * isDeviceIdleMode needs API level M, which this annotation records.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the system reports device idle mode, the receiver calls launchMaskActivity with
            // the given context; outside idle mode it does nothing.
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isDeviceIdleMode()) {
                // If we are in idle mode, launch our mask activity.
                launchMaskActivity(context);
            }
        }
    }
}
