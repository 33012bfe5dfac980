/*
 * Tests MainActivity's screen without a StationServer. With no network, an overlay replaces the
 * WebView and play does nothing until the network returns. The volume seek bar and keys drive
 * STREAM_MUSIC and its mute. Home opens a browser, schedule opens WebActivity, and the main
 * WebView refreshes, falls back to a blank page and sends new windows to other apps. press sends
 * only a key-down event and is shared with LifetimeTest.
 */
package com.zalvonia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutANetworkTheOverlayShowsAndNothingPlays() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later; a null active network makes
        // Utils.IsNetworkConnected false.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Station.launchWithoutStation();
        activity.findViewById(R.id.btn_play).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_wifi).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_error).getVisibility());
        // The overlay takes the WebView's place rather than covering it.
        assertEquals(View.GONE, activity.findViewById(R.id.main_webview).getVisibility());
        assertEquals("play", Station.buttons(activity));
        assertFalse(Station.player(activity).getPlayWhenReady());

        // The network returns: play brings the home page back.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.btn_play).performClick();
        WebView page = activity.findViewById(R.id.main_webview);
        assertEquals(View.VISIBLE, page.getVisibility());
        // getUrl rather than the shadow's last loaded URL, so this is the page the WebView holds
        // now.
        assertEquals("https://m.station.example/home2020/in/", page.getUrl());
    }

    @Test
    public void theSeekBarAndTheVolumeKeysSetTheMusicVolume() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AudioManager am = app.getSystemService(AudioManager.class);
        // The maximum comes from Robolectric's AudioManager shadow, and the seek bar must adopt
        // it.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBar seek = activity.findViewById(R.id.seek_vol);
        assertEquals(max, seek.getMax());

        // setProgress from code still calls the change listener, with fromUser false, so the
        // activity has to act on changes that no touch made.
        seek.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        seek.setProgress(0);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume of zero also mutes the stream, and any step above zero unmutes it.
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
        // Down at 0 stays at 0; up then gives 1, moves the bar to 1 and unmutes; down again gives
        // 0 and mutes.
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, seek.getProgress());
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, seek.getProgress());
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));

        seek.setProgress(max);
        // Up at the maximum stays at the maximum.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    static void press(MainActivity activity, int keyCode) {
        // Only ACTION_DOWN is sent, so the activity must act on key-down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void homeOpensTheStockBrowserOrElseAnyBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_home).performClick();
        // checkActivities is off by default, so Robolectric records the explicit stock-browser
        // intent even though nothing installed has that component.
        Intent stock = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), stock.getComponent());
        assertEquals(Uri.parse("https://www.station.example"), stock.getData());

        // From here startActivity throws ActivityNotFoundException for an intent that nothing
        // resolves, so the stock-browser launch fails and the activity must fall back.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // A browser that answers https VIEW with BROWSABLE and DEFAULT, so the implicit fallback
        // resolves.
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        activity.findViewById(R.id.btn_home).performClick();

        Intent any = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, any.getAction());
        assertTrue(any.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The fallback names no component and leaves the choice to the system.
        assertEquals(null, any.getComponent());
        assertEquals(Uri.parse("https://www.station.example"), any.getData());
    }

    @Test
    public void scheduleOpensWebActivityOnTheSchedule() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_schedule).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        // The recorded intent is handed to a new WebActivity, so it reads the same URL extra.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity's content is a bare WebView, the first child of the content frame.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://apps.station.example/live/schedule.php", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theWebPageRefreshesFallsBackToBlankAndSendsNewWindowsOut() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView page = activity.findViewById(R.id.main_webview);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);

        // The pull's end: the layout shows its spinner and tells its listener.
        refresh.setRefreshing(true);
        // mListener is private; calling it by reflection does what a user's pull would, since
        // setRefreshing(true) alone does not notify the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // A refresh reloads the current page once.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://m.station.example/home2020/in/");
        // The page's finish stops the spinner.
        assertFalse(refresh.isRefreshing());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error makes the WebView load about:blank.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", "https://m.station.example/home2020/in/");
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // A refresh after the error loads the home page again instead of reloading the blank page.
        assertEquals("https://m.station.example/home2020/in/", page.getUrl());

        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The page asks for a new window, not as a dialog and with a user gesture; the chrome
        // client must put a new WebView in the transport for popup to be non-null.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        // The popup hands http(s) links to another app with ACTION_VIEW and reports them as
        // handled.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://outside.example/"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://outside.example/"), out.getData());
        shadowOf(app).checkActivities(true);
        // No activity handles this scheme and checkActivities is on, yet the call must return true
        // without throwing.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "unknown-scheme:page"));
    }
}
