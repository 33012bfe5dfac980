package com.zalvonia.radio;

import android.app.Activity;
import android.os.Bundle;

/**
 * Translucent and without a view: launching it brings the app to the foreground when the device
 * goes idle, and it finishes at once.
 */
public class MaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
