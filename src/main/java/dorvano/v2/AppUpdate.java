package dorvano.v2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitavio.scid.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Minimum-version handling.
 *
 * The app reads the app config, finds {@code minVersionCode} (and the download link from
 * {@code latestVersion}) and stores them. {@link #isUpdateRequired(Context)} lets the UI
 * offer the update.
 *
 * {@link ApiV2Interceptor} also learns the requirement from any 426 response;
 * {@link #refreshInBackground} fetches the config when it is older than a day, when forced,
 * or while an update is required.
 */
public final class AppUpdate {
    private static final String TAG = AppUpdate.class.getSimpleName();

    /** Sent when the requirement becomes known. */
    public static final String ACTION_UPDATE_REQUIRED = "atomcloud_update_required";
    /** Sent after a refresh learns that the minimum is no longer active. */
    public static final String ACTION_UPDATE_CLEARED = "atomcloud_update_cleared";

    private static final String KEY_MIN_VERSION = "cloud_min_version_code";
    private static final String KEY_APK_URL = "cloud_update_apk_url";
    private static final String KEY_CONFIG_AT = "cloud_config_fetched_at";
    private static final long CONFIG_MAX_AGE_MS = TimeUnit.DAYS.toMillis(1);
    /**
     * One thread: refreshes run one at a time, in call order.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "cloud-app-config"));

    private AppUpdate() {}

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True once the server has reported a minimum this build does not reach. */
    public static boolean isUpdateRequired(Context context) {
        int min = prefs(context).getInt(KEY_MIN_VERSION, 0);
        // 330 is this build's version code, as logged below; 0 means no minimum is stored.
        return min > 0 && 330 < min;
    }

    /** APK link remembered from the server, or null. */
    static String knownApkUrl(Context context) {
        return prefs(context).getString(KEY_APK_URL, null);
    }

    /**
     * Refreshes the app config off the caller's thread. Best-effort: failures keep the
     * stored values.
     */
    public static void refreshInBackground(Context context, boolean force) {
        final Context app = context.getApplicationContext();
        // A config never fetched gives an age counted from 0, so the first call always refreshes;
        // a clock set back gives a negative age, which counts as fresh.
        long age = System.currentTimeMillis() - prefs(app).getLong(KEY_CONFIG_AT, 0);
        // While an update is required every call refreshes, so a lowered minimum is noticed.
        if (!force && age < CONFIG_MAX_AGE_MS && !isUpdateRequired(app))
            return;
        EXECUTOR.execute(() -> refresh(app));
    }

    private static void refresh(Context context) {
        // Read before saving, so only a change of state triggers a broadcast.
        boolean wasRequired = isUpdateRequired(context);
        try {
            Response<JsonObject> response = ApiV2.getService().getAppConfig().execute();
            JsonObject body = response.body();
            // A failed or empty response keeps the stored minimum and link and leaves the
            // timestamp, so the next call retries.
            if (!response.isSuccessful() || body == null) {
                Log.w(TAG, "App config: HTTP " + response.code());
                return;
            }
            Integer minVersion = optInt(body, "minVersionCode");
            String apkUrl = null;
            JsonElement latest = body.get("latestVersion");
            if (latest != null && latest.isJsonObject())
                apkUrl = optString(latest.getAsJsonObject(), "apkUrl");
            // A config without a numeric minVersionCode stores 0, which clears the requirement.
            save(context, minVersion != null ? minVersion : 0, apkUrl);
            prefs(context).edit().putLong(KEY_CONFIG_AT, System.currentTimeMillis()).apply();
            Log.i(TAG, "App config: minVersionCode " + minVersion
                    + ", versionCode " + 330
                    + (apkUrl != null ? ", apkUrl set" : ""));
        } catch (IOException e) {
            // No metadata changes; a later refresh can retry.
            Log.w(TAG, "App config: no response: " + e.getClass().getSimpleName());
            return;
        }
        boolean required = isUpdateRequired(context);
        if (required && !wasRequired)
            notifyRequired(context);
        if (!required && wasRequired) {
            // Release a prior mandatory-update pause now that this build no longer needs it.
            UploadQueue.resumeAfterUpdate(context);
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent(ACTION_UPDATE_CLEARED));
        }
    }

    /**
     * Records a minimum learned from a 426 body (any endpoint) and notifies the UI
     * when no update was required before. A missing minimum is treated as the
     * next version code.
     */
    static void onUpdateRequired(Context context, Integer minVersionCode, String apkUrl) {
        int floor = minVersionCode != null ? minVersionCode : 331;
        boolean changed = !isUpdateRequired(context);
        // Keeps the stored link when the 426 body had none.
        save(context, floor, apkUrl != null ? apkUrl : knownApkUrl(context));
        Log.i(TAG, "426 app_update_required: minVersionCode " + minVersionCode
                + ", versionCode 330");
        if (changed)
            notifyRequired(context);
    }

    private static void save(Context context, int minVersion, String apkUrl) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putInt(KEY_MIN_VERSION, minVersion);
        // An absent or empty link removes the stored one, so resolveApkUrl falls back to the
        // channel pointer.
        if (apkUrl != null && !apkUrl.isEmpty())
            editor.putString(KEY_APK_URL, apkUrl);
        else
            editor.remove(KEY_APK_URL);
        editor.apply();
    }

    private static void notifyRequired(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_UPDATE_REQUIRED));
    }

    /**
     * Download link: the one remembered from the server, otherwise the file named by the
     * pointer of the selected release channel on the configured site.
     */
    public static String resolveApkUrl(Context context) {
        // Blocking network call; must run off the main thread.
        String known = knownApkUrl(context);
        if (known != null)
            return known;
        String channel = prefs(context).getString("app_updates_channel", "release");
        String site = ApiV2.getSiteUrl();
        // Any channel other than "test" reads latestRelease.
        final String pointer = site
                + "apk/" + ("test".equals(channel) ? "latestTest" : "latestRelease");
        // A plain client without the API interceptors: no token, no scope checks and no cache.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        try (okhttp3.Response response = client.newCall(
                new Request.Builder().url(pointer).get().build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null)
                return null;
            String name = body.string().trim();
            if (name.isEmpty() || !name.endsWith(".apk") || name.contains("/") || name.contains(" "))
                return null; // an error page or a path tree, not the file name a pointer holds
            // A body of "x.apk" gives site + "apk/x.apk".
            return site + "apk/" + name;
        } catch (IOException e) {
            return null;
        }
    }

    private static Integer optInt(JsonObject object, String name) {
        JsonElement element = object.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String optString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
