/*
 * Checks MainActivity's launch: right after setup the splash shows and the main view is hidden.
 * After 2.5 seconds of main-looper time the splash is gone, the main view and bottom bar show, and
 * the embedded WebView has been told to load the home page.
 */
package com.zalvonia.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void theSplashShowsThenTheMainViewWithTheHomePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_view).getVisibility());

        // Advances the paused main looper's clock by 2500 ms, so posts due by then run; Station's
        // endSplash uses the same span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_bottom).getVisibility());
        WebView page = activity.findViewById(R.id.main_webview);
        assertEquals("https://m.station.example/home2020/in/", shadowOf(page).getLastLoadedUrl());
    }
}
