/*
 * Tests playback against StationServer through Station. Tapping play over the tone stream moves
 * the controls from "loading stop" to "stop" when ready and back to "play" at the end. Stop, and a
 * play tap while playing, pause the player rather than stop it. A failed lookup, an empty address
 * or a missing stream end in a toast with the controls reset. Extra player listeners post their
 * work to the main looper, so it runs after the app's own handling.
 */
package com.zalvonia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Compared exactly, line break included, so a change to the app's message must be made here
     * too.
     */
    private static final String LOOKUP_FAILED = "스트리밍 서버정보를 받지 못하였습니다.\r\n잠시 후에 다시 시도해 주십시오.";

    @Rule
    public final Station station = new Station();

    @Test
    public void playShowsTheSpinnerUntilReadyAndTheEndResetsTheButtons() throws Exception {
        MainActivity activity = station.launch(Station.TONE);
        assertEquals("loading stop", Station.buttons(activity));
        List<String> seen = new ArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        Station.player(activity).addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // Posting defers reading the controls until the app has handled the same event;
                // entries look like "3: stop", as ExoPlayer's STATE_READY is 3 and STATE_ENDED is
                // 4.
                main.post(() -> seen.add(state + ": " + Station.buttons(activity)));
            }
        });

        // The tone lasts two seconds, well inside waitFor's 30-second limit.
        Station.waitFor(() -> seen.contains(Player.STATE_ENDED + ": play"));

        assertEquals(true, seen.contains(Player.STATE_READY + ": stop"));
        // A successful play shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopAndASecondTapOnPlayPauseThePlayer() throws Exception {
        MainActivity activity = station.launch(Station.TONE);
        SimpleExoPlayer player = Station.player(activity);
        List<String> afterTap = new ArrayList<>();
        // Each runnable runs at a separate reaching of ready with playWhenReady: the first stops,
        // then taps play to start a second reaching, and the second taps play while playing.
        Station.atPlaying(activity,
                () -> {
                    activity.findViewById(R.id.btn_stop).performClick();
                    afterTap.add(player.getPlayWhenReady() + ": " + Station.buttons(activity));
                    activity.findViewById(R.id.btn_play).performClick();
                },
                () -> {
                    activity.findViewById(R.id.btn_play).performClick();
                    afterTap.add(player.getPlayWhenReady() + ": " + Station.buttons(activity));
                });

        Station.waitFor(() -> afterTap.size() == 2);

        // Both taps leave playWhenReady false with only play showing, so play tapped during
        // playback pauses.
        assertEquals("[false: play, false: play]", afterTap.toString());
        // Paused, not stopped: the source stays prepared (the short tone may already have ended).
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    /** Waits for the toast, which must say text, with the buttons reset. */
    private static void assertToldOf(String text, MainActivity activity) throws InterruptedException {
        Station.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals("play", Station.buttons(activity));
    }

    @Test
    public void aLookupThatFailsTellsTheUserAndResetsTheButtons() throws Exception {
        // No server is started, so the channel lookup cannot connect.
        assertToldOf(LOOKUP_FAILED, Station.launchWithoutStation());
    }

    @Test
    public void aRecordWithAnEmptyAddressTellsTheUser() throws Exception {
        // With no address, channel G is left out and StationServer answers {"addr":""}.
        assertToldOf(LOOKUP_FAILED, station.launch());
    }

    @Test
    public void aStreamThatFailsTellsTheUserOfTheNetwork() throws Exception {
        // The lookup succeeds, but the server has no context for this path, so the stream itself
        // fails and the toast is the network message rather than LOOKUP_FAILED.
        MainActivity activity = station.launch("https://apps.station.example/stream/missing.wav");
        assertToldOf("네트워크 연결상태가 원활하지 않습니다.", activity);
        assertFalse(Station.player(activity).isPlaying());
    }
}
