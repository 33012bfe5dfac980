package com.zalvonia.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

/** Runs the station stand-in for a test and launches MainActivity against it. */
class Station extends ExternalResource {

    static final String TONE = "https://apps.station.example/stream/tone.wav";

    private StationServer server;

    /** The lifecycle of the activity that launch started. */
    ActivityController<MainActivity> controller;

    @Override
    protected void after() {
        if (server != null) server.stop();
    }

    /** Starts the station with channel G at the given address (none: no G), then the app. */
    MainActivity launch(String... channelG) throws Exception {
        Map<String, String> channels = new HashMap<>();
        for (String address : channelG) channels.put("G", address);
        server = new StationServer(443, channels);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return endSplash(controller.get());
    }

    /** Launches the app and lets the splash end. */
    static MainActivity launchWithoutStation() {
        return endSplash(Robolectric.setupActivity(MainActivity.class));
    }

    private static MainActivity endSplash(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        return activity;
    }

    /** Lets the main looper and the clock run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    static SimpleExoPlayer player(MainActivity activity) {
        try {
            Field field = MainActivity.class.getDeclaredField("player");
            field.setAccessible(true);
            return (SimpleExoPlayer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Which of the play controls show, e.g. "loading stop". */
    static String buttons(MainActivity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.btn_loading, R.id.btn_play, R.id.btn_stop}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(shown.length() == 0 ? "" : " ").append(activity.getResources().getResourceEntryName(id).substring(4));
            }
        }
        return shown.toString();
    }

    /** Runs each action in turn right after the app has handled the player's next start of play. */
    static void atPlaying(MainActivity activity, Runnable... actions) {
        Deque<Runnable> queue = new ArrayDeque<>(Arrays.asList(actions));
        Handler main = new Handler(Looper.getMainLooper());
        player(activity).addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                if (state == Player.STATE_READY && playWhenReady && !queue.isEmpty()) {
                    main.post(queue.poll());
                }
            }
        });
    }
}
