/*
 * Checks a fixed set of runtime permissions against an Activity and asks the system for the ones
 * not yet granted. checkPermissions fills the shared pending list that requestPermissions then
 * sends, so a check must come before each request. The grant results that come back for that
 * request code are judged by areAllRequiredPermissionsGranted.
 */
package com.zalvonia.radio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

class AndroidPermissions {

    /**
     * Kept in the order passed, which is also the order of the pending list.
     */
    private final String[] mRequiredPermissions;

    private final Activity mContext;

    private final List<String> mPermissionsToRequest;

    public AndroidPermissions(
            Activity context, String... requiredPermissions) {

        this.mPermissionsToRequest = new ArrayList<>();
        this.mContext = context;
        this.mRequiredPermissions = requiredPermissions;
    }

    public boolean checkPermissions() {

        // Collected afresh on each check, so a permission granted since the last one is dropped.
        mPermissionsToRequest.clear();
        for (String permission : mRequiredPermissions) {

            if (ContextCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {

                mPermissionsToRequest.add(permission);
            }
        }

        // True means there is nothing left to request.
        return mPermissionsToRequest.isEmpty();
    }

    public void requestPermissions(int requestCode) {

        // Without a prior check the list is empty, and an empty array is sent.
        String[] permissions = mPermissionsToRequest.toArray(
                new String[mPermissionsToRequest.size()]);

        ActivityCompat.requestPermissions(
                mContext, permissions, requestCode);
    }

    public boolean areAllRequiredPermissionsGranted(
            int[] grantResults) {

        // A null or empty result counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }

        for (int result : grantResults) {

            if (result != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }

        return true;
    }
}
