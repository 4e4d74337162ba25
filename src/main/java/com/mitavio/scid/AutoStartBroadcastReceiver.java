/*
 * Starts the AtomSwiftService foreground service on each broadcast it receives, but only when the
 * user has turned on the "start_on_boot" preference. On Android 12 and later, it also skips the
 * start unless the app is exempt from battery optimization. Otherwise it sends an intent carrying
 * the start-on-boot action through ContextCompat.startForegroundService.
 */
package com.mitavio.scid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.fe57.atomtag.AtomSwiftService;

public class AutoStartBroadcastReceiver extends BroadcastReceiver {
    private String LOG_TAG = AutoStartBroadcastReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(LOG_TAG, "onReceive(Context context, Intent intent)" );
        SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (shared_prefs.getBoolean("start_on_boot", false)) {
            // From API 31 the exemption check gates the start; a missing PowerManager counts as
            // not exempt, so the method returns without starting anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null || !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                    Log.d(LOG_TAG, "Foreground service start on boot skipped: battery optimization exemption is not granted");
                    return;
                }
            }
            Log.d(LOG_TAG, "start_on_boot = true");

            // Start the foreground service
            Intent serviceIntent = new Intent(context, AtomSwiftService.class);
            serviceIntent.setAction("com.mitavio.scid.start_on_boot");
            // On API 26 and later, a service started this way must call startForeground soon after
            // it starts, or the system stops it.
            ContextCompat.startForegroundService(context, serviceIntent);
        }

    }

}
