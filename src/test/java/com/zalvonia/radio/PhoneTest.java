/*
 * Tests MainActivity's handling of phone calls through READ_PHONE_STATE and TelephonyManager's
 * call state. A ringing call during play pauses the player and shows play, and the call's end
 * resumes only playback that the call itself stopped. An activity destroyed while playing no
 * longer reacts to calls. Without the permission, launch asks for it with request code 1, and the
 * grant starts playback and registers a telephony callback.
 */
package com.zalvonia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Rule
    public final Station station = new Station();

    @Test
    public void aCallStopsPlaybackAndItsEndResumesOnlyWhatTheCallStopped() throws Exception {
        // Granted before launch, unlike the second test, where the activity has to ask first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = station.launch(Station.TONE);
        SimpleExoPlayer player = Station.player(activity);
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));

        // Ringing is set only once the player plays, so there is playback for the call to stop.
        Station.atPlaying(activity, () -> phone.setCallState(TelephonyManager.CALL_STATE_RINGING));
        Station.waitFor(() -> "play".equals(Station.buttons(activity)) && !player.getPlayWhenReady());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The call stopped playback, so its end should set playWhenReady again.
        Station.waitFor(player::getPlayWhenReady);

        // This time the user stops playback, so a call's end must leave it stopped; the expected
        // state already holds, so a fixed one-second idle replaces waitFor to give a wrong resume
        // time to show.
        activity.findViewById(R.id.btn_stop).performClick();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("play", Station.buttons(activity));
        assertFalse(player.getPlayWhenReady());

        // Exit while playing: a later call no longer reaches the destroyed activity.
        activity.findViewById(R.id.btn_play).performClick();
        // Destroyed from inside playback; the calls that follow pass if handling them and idling
        // the looper throws nothing.
        Station.atPlaying(activity, () -> station.controller.pause().stop().destroy());
        Station.waitFor(activity::isDestroyed);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePermissionIsAskedForAndItsGrantStartsPlaybackAndCallHandling() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Before the grant nothing plays, so only the play control shows.
        assertEquals("play", Station.buttons(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric records the request but does not answer it, so the test grants the
        // permission and calls the result method itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("loading stop", Station.buttons(activity));
        // A recorded TelephonyCallback shows that call-state listening began only after the grant.
        assertNotNull(shadowOf(activity.getSystemService(TelephonyManager.class)).getLastTelephonyCallback());
    }
}
