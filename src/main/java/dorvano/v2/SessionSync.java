/*
 * Reports the installation's session state to the server after a short delay. request() sets a
 * shared flag and schedules syncNow on a single background thread; syncNow clears the flag, builds
 * the PATCH body from CloudSession, UploadQueue and PushManager, and on success resumes uploads
 * and informs the notifications poll worker. Network failures are only logged.
 */
package dorvano.v2;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitavio.scid.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

/**
 * Reports this installation's session state (features, pending uploads, last sync, push fields)
 * with {@code PATCH app/sessions/current}.
 *
 * <p>Requests are coalesced: at most one sync is scheduled at a time, {@link #DELAY_MS} after the
 * first request, so calling it from every entry point is safe.
 */
public final class SessionSync {

    private static final String TAG = SessionSync.class.getSimpleName();
    private static final long DELAY_MS = 3000L;
    private static final ScheduledExecutorService EXECUTOR =
        Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "cloud-session-sync"));
    /**
     * True from a request() that scheduled a task until that task starts, which is what lets later
     * calls be dropped.
     */
    private static final AtomicBoolean scheduled = new AtomicBoolean();

    private SessionSync() {}

    /** Features supported by the client. */
    public static String[] features(Context context) {
        List<String> list = new ArrayList<>();
        list.add("atom_upload");
        list.add("pending_count");
        list.add("qr_login");
        list.add("deep_link");
        if (AutoUpload.isEnabled(context)) list.add("auto_upload");
        return list.toArray(new String[0]);
    }

    /** Requests synchronization in the background. */
    public static void request(Context context) {
        // Only the application context is captured, because the task runs up to three seconds
        // after the caller returns.
        Context application = context.getApplicationContext();
        // Example: three calls within three seconds; the first wins the compare-and-set and
        // schedules, the other two return, and one sync runs.
        if (!scheduled.compareAndSet(false, true)) return; // already in the queue
        EXECUTOR.schedule(() -> {
            // Cleared before the sync rather than after it, so a request arriving during the
            // network call schedules a fresh round that sees newer state.
            scheduled.set(false);
            syncNow(application);
        }, DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static void syncNow(Context context) {
        CloudSession session = CloudSession.instance(context);
        // Without a token there is no session to patch; the flag is already cleared, so a later
        // request can try again.
        if (!session.hasToken()) return;
        JsonObject body = new JsonObject();
        // The version is always the fixed number 330, sent as the string "330".
        body.addProperty("appVersion", Integer.toString(330));
        body.addProperty("device", LoginService.deviceName());
        JsonArray f = new JsonArray();
        String[] fl = features(context);
        for (String s : fl) f.add(s);
        body.add("features", f);
        body.addProperty("installId", session.getInstallId());
        int pending = UploadQueue.pendingCount(context);
        body.addProperty("pendingCount", pending);
        long lastSyncAt = session.getLastSyncAt();
        // A last sync time more than an hour in the future is not sent.
        if (lastSyncAt > 0 && lastSyncAt <= System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)) {
            body.addProperty("lastSyncAt", iso(lastSyncAt));
        }
        PushManager.addSessionFields(context, body);
        try {
            Response<JsonObject> response =
                ApiV2.getService().patchSession(body).execute();
            // Uploads resume only after a successful PATCH and when no app update is required.
            if (response.isSuccessful() && !AppUpdate.isUpdateRequired(context)) {
                UploadQueue.resumeAfterUpdate(context);
            }
            if (response.isSuccessful()) {
                // The second argument is true only when a push token went in the body and the
                // reply reports it registered.
                NotificationsPollWorker.onSessionSynced(context,
                    body.has("pushToken") && PushManager.isRegistered(response.body()));
            }
            Log.i(TAG, "PATCH session: HTTP " + response.code()
                + ", features " + f + ", pendingCount " + pending
                + (lastSyncAt > 0 ? ", lastSyncAt " + iso(lastSyncAt) : "")
                + ", pushToken " + (body.has("pushToken") ? "sent" : "none")
                + (body.has("pushEnabled") ? ", pushEnabled " + body.get("pushEnabled") : "")
                + "; " + PushManager.describeResponse(response.body()));
        } catch (IOException e) {
            // Not retried here; the next request syncs again.
            Log.w(TAG, "PATCH session: no response: " + e.getClass().getSimpleName());
        }
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; output has second
     * precision in UTC, so 0 becomes 1970-01-01T00:00:00Z and milliseconds are dropped.
     */
    private static String iso(long timeMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMs));
    }
}
