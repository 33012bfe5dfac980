package com.zalvonia.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver of the device's idle mode changes that can bring the app forward.
 */
public abstract class IdleChangeReceiver extends BroadcastReceiver {

    protected void launchMaskActivity(Context context) {
        Intent intent = new Intent(context, MaskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
