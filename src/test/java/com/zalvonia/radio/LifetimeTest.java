/*
 * Tests how long MainActivity holds its resources. The back key opens a dialog whose cancel and
 * background choices both leave playback on. Its exit button finishes the activity, and once the
 * controller destroys it, the Wi-Fi lock, player and MainService are released. Device-idle
 * broadcasts start MaskActivity only while MainService is created. Station supplies the server and
 * the playback hooks, and back presses the key through ScreenTest.press.
 */
package com.zalvonia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LifetimeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final Station station = new Station();

    /**
     * Returns the latest dialog Robolectric recorded, taken to be the one this key press opened; a
     * press that opened none would give an older dialog or null.
     */
    private static Dialog back(MainActivity activity) {
        ScreenTest.press(activity, KeyEvent.KEYCODE_BACK);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void backAsksWhetherToExitAndCancelOrBackgroundLeavePlaybackOn() throws Exception {
        MainActivity activity = station.launch(Station.TONE);
        List<String> seen = new ArrayList<>();
        // Runs on the main looper once the player first reaches ready with playWhenReady, so the
        // dialog is checked against live playback; results are collected in seen and asserted only
        // after waitFor.
        Station.atPlaying(activity, () -> {
            Dialog dialog = back(activity);
            seen.add(((TextView) dialog.findViewById(R.id.msg)).getText().toString());
            dialog.findViewById(R.id.btn_cancel).performClick();
            seen.add("cancel: " + dialog.isShowing() + " " + shadowOf(activity).isTaskMovedToBack());
            dialog = back(activity);
            dialog.findViewById(R.id.btn_ok).performClick();
            // Records dialog shown, task moved back, playWhenReady and finishing, in that order;
            // the expected "false true true false" means background hides the task but keeps
            // playing.
            seen.add("background: " + dialog.isShowing() + " " + shadowOf(activity).isTaskMovedToBack()
                    + " " + Station.player(activity).getPlayWhenReady() + " " + activity.isFinishing());
        });

        // waitFor idles the looper in 20 ms steps for up to 30 seconds and fails if the three
        // entries never arrive.
        Station.waitFor(() -> seen.size() == 3);

        assertEquals(activity.getString(R.string.btn_text_msg), seen.get(0));
        assertEquals("cancel: false false", seen.get(1));
        assertEquals("background: false true true false", seen.get(2));
    }

    @Test
    public void theActivityHoldsTheServiceAndWifiLockUntilExitReleasesThem() throws Exception {
        // Keeps the controller so the test can run pause, stop and destroy itself after exit.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // wifiLock is private and read by reflection, so renaming the field breaks this test.
        Field lockField = MainActivity.class.getDeclaredField("wifiLock");
        lockField.setAccessible(true);
        WifiManager.WifiLock lock = (WifiManager.WifiLock) lockField.get(activity);
        assertTrue(lock.isHeld());

        // Exit only finishes the activity; the lock, player and service are checked after the
        // controller has run the rest of the lifecycle to destroy.
        back(activity).findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        assertFalse(lock.isHeld());
        assertNull(Station.player(activity));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theDeviceGoingIdleLaunchesTheMaskWhileTheServiceRuns() {
        // Setup starts MainService; the service is built from that recorded intent and only
        // created, so its onCreate registers the idle receiver on API 23 and up.
        Robolectric.setupActivity(MainActivity.class);
        ServiceController<MainService> service =
                Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        // Drops what launch started, so the next started activity seen is the mask.
        shadowOf(app).clearNextStartedActivities();

        goIdle();
        Intent mask = shadowOf(app).getNextStartedActivity();
        assertEquals(MaskActivity.class.getName(), mask.getComponent().getClassName());
        // A receiver's context is not an activity, and Android refuses startActivity from such a
        // context without FLAG_ACTIVITY_NEW_TASK.
        assertTrue((mask.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Destroying the service unregisters the receiver, so the same broadcasts must start
        // nothing.
        service.destroy();
        goIdle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The device leaves idle mode and enters it again; each change is broadcast. */
    private void goIdle() {
        for (boolean idle : new boolean[] {false, true}) {
            shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(idle);
            // Lets the registered receiver handle each change before the next one is set.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
