/*
 * Polls the unread notification count every 15 minutes while push is enabled but the server has no
 * registered push token, and posts a local notification when the count rises. Session sync,
 * sign-out and the app's feed pass state in through the static hooks. That state, a registration
 * flag and the last unread count, lives in default shared preferences. update schedules or cancels
 * the single unique periodic job from it.
 */
package dorvano.v2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NotificationsPollWorker extends Worker {

    private static final String TAG = NotificationsPollWorker.class.getSimpleName();

    private static final String WORK_NAME = "cloud-notifications-poll";

    private static final String PREF_LAST_UNREAD = "cloud_notifications_last_unread";
    private static final String PREF_PUSH_REGISTERED = "cloud_push_registered";

    public NotificationsPollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Stores whether the server registered the push token, then reschedules based on it.
     */
    static void onSessionSynced(Context context, boolean pushRegistered) {
        prefs(context).edit().putBoolean(PREF_PUSH_REGISTERED, pushRegistered).apply();
        update(context);
    }

    public static void update(Context context) {
        WorkManager work = WorkManager.getInstance(context);
        boolean enabled = isNeeded(context);
        Log.i(TAG, "Poll " + (enabled ? "on: push enabled, no registered FCM token" : "off"));
        if (!enabled) {
            work.cancelUniqueWork(WORK_NAME);
            return;
        }

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                NotificationsPollWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // KEEP leaves an already scheduled job and its timing untouched, so repeated update calls
        // do not restart the period.
        work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    static void onSignedOut(Context context) {
        prefs(context).edit()
                .remove(PREF_PUSH_REGISTERED)
                .remove(PREF_LAST_UNREAD)
                .apply();
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    /**
     * Lets the app record a count the user has already seen, so the next poll alerts only on a
     * further increase.
     */
    public static void onUnreadSeen(Context context, int unread) {
        prefs(context).edit().putInt(PREF_LAST_UNREAD, unread).apply();
    }

    private static boolean isNeeded(Context context) {
        return CloudSession.instance(context).hasToken()
                && PushManager.isEnabled(context)
                && !prefs(context).getBoolean(PREF_PUSH_REGISTERED, false);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Conditions can change between runs, so the job cancels itself once it is no longer
        // needed.
        if (!isNeeded(context)) {

            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
            return Result.success();
        }

        int unread;
        try {
            unread = NotificationsService.unreadCount();
        } catch (java.io.IOException e) {
            Log.w(TAG, "Poll: no response: " + e.getClass().getSimpleName());
            return Result.success();
        } catch (ApiException e) {
            Log.w(TAG, "Poll: HTTP " + e.error.httpCode + " " + e.error.error);
            return Result.success();
        }

        SharedPreferences prefs = prefs(context);
        // With no stored count, the current count is the baseline, so the first poll never alerts.
        // Example: stored 2 and now 5 shows an alert for 5; now 1 stores 1 and stays quiet.
        int previous = prefs.getInt(PREF_LAST_UNREAD, unread);
        prefs.edit().putInt(PREF_LAST_UNREAD, unread).apply();
        Log.i(TAG, "Poll: unread " + unread + ", before " + previous);

        // Every successful poll tells in-app listeners to refresh, even when the count is
        // unchanged.
        NotificationsService.notifyChanged(context);

        if (unread > previous) show(context, unread);
        return Result.success();
    }

    private static void show(Context context, int unread) {
        Map<String, String> data = new HashMap<>();
        data.put("title", context.getString(R.string.atomcloud));
        data.put("body", context.getResources().getQuantityString(
                R.plurals.notif_poll_body, unread, unread));
        data.put("url", ApiV2.getSiteUrl() + "maps/feed#notif");
        data.put("tag", PushNotifications.DEFAULT_TAG);

        // Empty id and type route the post to the default notifications channel with its fixed id
        // and DEFAULT_TAG, so each poll notification replaces the previous one.
        data.put("id", "");
        data.put("type", "");
        PushNotifications.show(context, data);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
