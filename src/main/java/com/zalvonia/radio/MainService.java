package com.zalvonia.radio;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Runs while MainActivity lives. The device-idle broadcast reaches registered receivers only, so
 * the service registers MainActivity.IdleReceiver for it while it runs.
 */
public class MainService extends Service {

    private MainActivity.IdleReceiver idleReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            idleReceiver = new MainActivity.IdleReceiver();
            registerReceiver(idleReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        if (idleReceiver != null) {
            unregisterReceiver(idleReceiver);
            idleReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
