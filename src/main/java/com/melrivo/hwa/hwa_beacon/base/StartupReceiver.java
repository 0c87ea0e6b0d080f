/*
 * Broadcast receiver that only logs a debug message on each broadcast; it keeps no state and
 * starts nothing.
 */
package com.melrivo.hwa.hwa_beacon.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {
    private static final String TAG = "Hwa.StartupReceiver";

    public StartupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive Called ================================>");
    }
}
