/*
 * The Application subclass, whose onCreate runs before any activity or service of the process. It
 * applies the saved theme and deletes leftover LeakCanary notification channels and groups. It
 * then initialises the cloud API, login, upload, session-sync, enrichment and update helpers with
 * the application context. Next it logs an app-open analytics event, creates the NRF instance that
 * other code gets through getNRF, and seeds an example map. Once per install, it deletes a legacy
 * external log folder on a background thread. Static demo and offline flags live here as shared
 * mutable state.
 */
package com.mitavio.scid;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import dorvano.api.API;
import dorvano.model.AtomCloudModel;
import dorvano.v2.ApiV2;
import dorvano.v2.AppUpdate;
import dorvano.v2.AutoUpload;
import dorvano.v2.LegacyEnrichWorker;
import dorvano.v2.LoginService;
import dorvano.v2.SessionSync;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import map_tab.MapsModel;

import org.fe57.atomtag.NRF;

public class MyApplication extends Application {
    public static final String TAG = MyApplication.class.getSimpleName();
    public static boolean demo_mode = false;
    public static boolean offline_mode = false;
    private NRF nrf;

    public boolean delay_before_connect;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Returns null until onCreate has reached the line that builds the NRF.
     */
    public NRF getNRF() {
        return nrf;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Applied first because AppCompatDelegate.setDefaultNightMode affects activities created
        // afterwards; setting it here means every activity starts in the saved mode.
        ThemeManager.apply(this);
        delay_before_connect = false;

        cleanupLegacyLeakCanaryArtifacts();

        API.migrateBaseUrl(getApplicationContext());
        ApiV2.setApplicationContext(getApplicationContext());
        AtomCloudModel.instance(getApplicationContext());
        LoginService.silentLoginInBackground(getApplicationContext());
        AutoUpload.register(getApplicationContext());
        SessionSync.request(getApplicationContext());
        LegacyEnrichWorker.requestIfNeeded(getApplicationContext());
        AppUpdate.refreshInBackground(getApplicationContext(), false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "app_launch");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app launch");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        // Unlike the helpers above, NRF receives the base context rather than the application
        // context.
        nrf = new NRF(getBaseContext());

        Log.d(TAG, "NEW APPLICATION INSTANCE!");

        MapsModel.createExampleMap(getApplicationContext());

        // One-time removal of the legacy log folder
        SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to true, so the first launch runs the deletion. It is set to false
        // right after the thread starts rather than when the thread finishes, so a deletion cut
        // short by process death is not retried.
        if (shared_prefs.getBoolean("__cleanup_task", true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Any exception, such as a storage permission failure, is logged and
                        // swallowed, so startup goes on.
                        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "AtomCloud logs");
                        if (folder.exists()) {
                            File[] files = folder.listFiles();
                            if (files != null) {
                                for (File file : files) {
                                    file.delete();
                                }
                            }
                            // File.delete removes a directory only when it is empty, so any file
                            // that failed to delete, or any subdirectory, keeps the folder in
                            // place.
                            folder.delete();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            }).start();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("__cleanup_task", false).apply();
        }
    }

    /**
     * Notification channels and groups exist only from API 26 (O), hence the early return. The
     * method scans every channel and then every group, and deletes each one whose id or display
     * name matches containsLeakCanaryMarker.
     */
    private void cleanupLegacyLeakCanaryArtifacts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            if (containsLeakCanaryMarker(channel.getId()) || containsLeakCanaryMarker(channel.getName())) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }

        for (NotificationChannelGroup group : notificationManager.getNotificationChannelGroups()) {
            if (containsLeakCanaryMarker(group.getId()) || containsLeakCanaryMarker(group.getName())) {
                notificationManager.deleteNotificationChannelGroup(group.getId());
            }
        }
    }

    /**
     * A null value never matches. Otherwise the text is lower-cased and searched for any of three
     * substrings. For example, "DisplayLeakActivity" becomes "displayleakactivity", which contains
     * "displayleak", so the method returns true.
     */
    private boolean containsLeakCanaryMarker(final CharSequence value) {
        if (value == null) {
            return false;
        }
        String normalized = value.toString().toLowerCase();
        return normalized.contains("leakcanary")
                || normalized.contains("leak canary")
                || normalized.contains("displayleak");
    }
}
