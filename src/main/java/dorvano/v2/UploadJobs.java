package dorvano.v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import dorvano.activities.MapsListActivity;
import dorvano.v2.dto.UploadJob;
import dorvano.v2.dto.UploadResponse;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Applies the state of an upload job - whether it came from the upload response or from
 * the polling - to UploadStore. Every transition and its side effects are described here.
 * The worker only delivers these statuses to this class.
 *
 * Every transition takes the state from the store and checks its uploadId. Such a transition
 * can arrive twice, and in that case the map does not move two steps forward.
 */
final class UploadJobs {

    private static final String TAG = UploadJobs.class.getSimpleName();
    private static final String CHANNEL_ID = "atomcloud_upload";

    private UploadJobs() {
    }

    /** Jobs that the polling is waiting for. */
    static Map<Long, UploadState> active(Context context) {
        // Only jobs that have a server uploadId and sit in SERVER_QUEUED or PROCESSING count as
        // active. Every other status, including QUEUED and NEEDS_LOGIN, drops the map out of the
        // polling. The result is a new map, so callers can iterate it while transitions change the
        // store.
        Map<Long, UploadState> result = new HashMap<>();
        for (Map.Entry<Long, UploadState> e : UploadStore.all(context).entrySet()) {
            UploadState state = e.getValue();
            if (state.uploadId != null && (state.status == UploadState.Status.SERVER_QUEUED
                    || state.status == UploadState.Status.PROCESSING)) {
                result.put(e.getKey(), state);
            }
        }
        return result;
    }

    /** The server has accepted the upload as a job. */
    static void accepted(Context context, long mapId, String idempotencyKey,
                         dorvano.v2.dto.UploadJob job) {
        // Every transition reads, changes and writes the state under this one lock. A transition
        // that is delivered twice therefore runs after the first has finished, and it sees the
        // state the first one left.
        synchronized (UploadStore.class) {
            UploadState state = UploadStore.get(context, mapId);
            // restartWithFile gives each new attempt a fresh idempotencyKey. A response that
            // belongs to an older attempt fails this check, and its job is cancelled instead of
            // being attached to the map.
            if (state == null || !idempotencyKey.equals(state.idempotencyKey)) {
                // The map could be deleted or a new upload could be started meanwhile,
                // so this job is no longer needed and is cancelled on the server.
                Log.i(TAG, "Map " + mapId + ": upload " + job.uploadId + " is no longer needed");
                UploadQueue.cancelOnServer(context, job.uploadId);
                return;
            }
            // The uploadId is stored before the job is applied, so later polls and decided() can
            // match the job.
            state.uploadId = job.uploadId;
            // A fresh sentAt keeps the polling fast for FAST_PHASE_MS after the send.
            state.sentAt = System.currentTimeMillis();
            state.decisionPending = false;
            UploadStore.put(context, mapId, state);
            applyLocked(context, mapId, state, job);
        }
    }

    /** Response to a decision sent for the job. */
    static void decided(Context context, long mapId, dorvano.v2.dto.UploadJob job) {
        synchronized (UploadStore.class) {
            UploadState state = UploadStore.get(context, mapId);
            if (state == null || job.uploadId == null || !job.uploadId.equals(state.uploadId)) {
                return;
            }
            // A decision restarts the fast polling phase, just as a new send does.
            state.sentAt = System.currentTimeMillis() ;
            state.decisionPending = false;
            UploadStore.put(context, mapId, state);
            applyLocked(context, mapId, state, job);
        }
    }

    /** The polling has returned this job. */
    static void apply(Context context, long mapId, dorvano.v2.dto.UploadJob job) {
        synchronized (UploadStore.class) {
            UploadState state = UploadStore.get(context, mapId);
            if (state == null || job.uploadId == null || !job.uploadId.equals(state.uploadId)) {
                return;
            }
            // Only a job the server still holds can move on. A second delivery that arrives after
            // done, needs_decision or a restart is dropped here.
            if (state.status != UploadState.Status.SERVER_QUEUED
                    && state.status != UploadState.Status.PROCESSING) {
                // While the polling ran, the state could change on its own,
                // which invalidates this snapshot.
                return;
            }
            applyLocked(context, mapId, state, job);
        }
    }

    /**
     * The job is not in the server response, so the file is sent again from the beginning.
     * Otherwise the map would hang in processing forever.
     */
    static void lost(Context context, long mapId, String uploadId) {
        synchronized (UploadStore.class) {
            UploadState state = UploadStore.get(context, mapId);
            if (state == null || !uploadId.equals(state.uploadId)) {
                return;
            }
            Log.i(TAG, "Map " + mapId + ": upload " + uploadId + " not found, sending the file again");
            // With uploadId cleared, active() no longer lists the map, so the polling stops asking
            // about the lost id.
            restartWithFile(state);
            state.status = UploadState.Status.QUEUED;
            UploadStore.put(context, mapId, state);
        }
        UploadQueue.schedule(context, mapId, 0);
        UploadQueue.notifyChanged(context, mapId);
    }

    /** The job cannot be continued from where it stands, only from the beginning. */
    static void restartWithFile(UploadState state) {
        state.uploadId = null;
        state.position = null;
        state.decisionPending = false;
        // A new key makes accepted() reject any late response for the previous attempt.
        state.idempotencyKey = UUID.randomUUID().toString();
    }

    /** Without a valid login the job must not vanish, but wait for login. */
    static void waitForLogin(Context context, long mapId) {
        synchronized (UploadStore.class) {
            UploadState state = UploadStore.get(context, mapId);
            if (state == null || state.uploadId == null) {
                return;
            }
            finish(context, mapId, state, UploadState.Status.NEEDS_LOGIN);
        }
    }

    private static void applyLocked(Context context, long mapId, UploadState state,
                                    dorvano.v2.dto.UploadJob job) {
        // A missing status becomes "" and ends in the default branch, which only logs and leaves
        // the state unchanged.
        String status = job.status != null ? job.status : "";
        switch (status) {
            case "queued":
            case "processing": {
                UploadState.Status next = "queued".equals(status)
                        ? UploadState.Status.SERVER_QUEUED : UploadState.Status.PROCESSING;
                // A queue position only means something while the job is queued. Processing clears
                // it.
                Integer position = "queued".equals(status) ? job.position : null;
                // A missing interval is stored as 0. The worker still waits at least one second.
                int pollAfterS = job.pollAfterS != null ? job.pollAfterS : 0;
                // A repeated identical poll writes nothing. A change of the interval alone is
                // stored, but no change notification is sent.
                boolean statusChanged = state.status != next || !Objects.equals(state.position, position);
                if (statusChanged || state.pollAfterS != pollAfterS) {
                    state.status = next;
                    state.position = position;
                    state.pollAfterS = pollAfterS;
                    UploadStore.put(context, mapId, state);
                    if (statusChanged) {
                        UploadQueue.notifyChanged(context, mapId);
                    }
                }
                break;
            }
            case "needs_decision":
                needsDecision(context, mapId, state, job.duplicate);
                break;
            case "done":
                handleResult(context, mapId, state,
                        job.resultStatus != null ? job.resultStatus : 0, job.result);
                break;
            case "cancelled":
                Log.i(TAG, "Map " + mapId + ": upload " + state.uploadId + " cancelled on the server");
                forget(context, mapId, state);
                break;
            case "expired":
                // The upload starts over from the beginning.
                Log.i(TAG, "Map " + mapId + ": upload " + state.uploadId + " expired");
                restartWithFile(state);
                // uploadId is null after the restart, so the map leaves the polling and waits in
                // NEEDS_DECISION.
                state.status = UploadState.Status.NEEDS_DECISION;
                UploadStore.put(context, mapId, state);
                UploadQueue.notifyChanged(context, mapId);
                break;
            default:
                Log.w(TAG, "Map " + mapId + ": upload " + state.uploadId + " in unknown state " + status);
                break;
        }
    }

    private static void needsDecision(Context context, long mapId, UploadState state,
                                      dorvano.v2.dto.UploadJob.Duplicate duplicate) {
        // Without a duplicate, the track fields are cleared rather than left from an earlier job.
        state.trackId = duplicate != null ? duplicate.trackId : null;
        state.url = duplicate != null ? duplicate.url : null;
        state.trackTitle = duplicate != null ? duplicate.title : null;
        state.position = null;
        Log.i(TAG, "Map " + mapId + ": upload " + state.uploadId + " needs a decision, track " + state.trackId);
        if (state.mode == UploadState.Mode.ENRICH) {
            // An enrich job does not ask for a decision: it is cancelled and forgotten.
            UploadQueue.cancelOnServer(context, state.uploadId);
            forget(context, mapId, state);
            return;
        }
        // The auto path only applies to a NORMAL upload that has a known track to replace.
        // Otherwise the user is asked.
        if (state.auto && state.mode == UploadState.Mode.NORMAL && state.trackId != null) {
            // An automatic upload decides for itself and replaces the existing track.
            Log.i(TAG, "Map " + mapId + ": auto upload replaces track " + state.trackId);
            // uploadId is kept, so the response to this decision matches in decided(). QUEUED
            // takes the map out of the polling until that response arrives.
            state.mode = UploadState.Mode.REPLACE;
            state.replaceTrackId = state.trackId;
            state.decisionPending = true;
            state.status = UploadState.Status.QUEUED;
            UploadStore.put(context, mapId, state);
            UploadQueue.schedule(context, mapId, 0);
            UploadQueue.notifyChanged(context, mapId);
            return;
        }
        finish(context, mapId, state, UploadState.Status.NEEDS_DECISION);
    }

    private static void handleResult(Context context, long mapId, UploadState state,
                                     int code, JsonElement result) {
        if (code < 200 || code >= 300) {
            ApiError error = ApiError.fromResult(code, result);
            Log.i(TAG, "Map " + mapId + ": result HTTP " + code + " " + error.error);
            if (state.mode == UploadState.Mode.ENRICH) {
                // Enrichment was best-effort, the map remains as it was.
                Log.i(TAG, "Map " + mapId + ": enrich skipped, map left as it was");
                forget(context, mapId, state);
            } else {
                // Example of the fallback: code 413 without an error field gives "http_413".
                state.error = error.error != null ? error.error : "http_" + code;
                state.draftId = error.draftId;
                finish(context, mapId, state, UploadState.Status.FAILED);
            }
            return;
        }

        // A 2xx result that is missing or is not a JSON object is still recorded as a failure, for
        // example "http_200".
        UploadResponse response = result != null && result.isJsonObject()
                ? gson.fromJson(result, UploadResponse.class) : null;
        if (response == null) {
            state.error = "http_" + code;
            finish(context, mapId, state, UploadState.Status.FAILED);
            return;
        }
        state.trackId = response.id;
        state.url = response.url;
        state.duplicate = response.duplicate;
        state.replaced = response.replaced;
        state.serverContentSha256 = response.contentSha256;
        state.error = null;
        state.draftId = null;
        // The last sync time moves forward only on a successful result.
        CloudSession.instance(context).setLastSyncAt(System.currentTimeMillis());
        Log.i(TAG, "Map " + mapId + ": result HTTP " + code + " track " + response.id
                + (response.duplicate != null ? " " + response.duplicate : "")
                + (response.replaced ? " replaced" : "")
                + ", visibility " + response.visibility
                + ", contentSha256 " + (response.contentSha256 == null ? "absent"
                : (response.contentSha256.equalsIgnoreCase(state.contentSha256) ? "matches the phone" : "DIFFERS"))
                + (response.stats != null ? ", stats " + response.stats : "")
                + (response.warnings != null ? ", warnings " + response.warnings : ""));
        // The comparison ignores case. A phone checksum of null never matches, so it is logged as
        // a difference.
        if (response.contentSha256 != null && !response.contentSha256.equalsIgnoreCase(state.contentSha256)) {
            // Not a failure - the server accepted the file. But different checksums mean
            // the two sides compared different bytes, which is worth looking into.
            Log.w(TAG, "Map " + mapId + ": contentSha256 differs, phone " + state.contentSha256
                    + ", server " + response.contentSha256);
        }
        finish(context, mapId, state, UploadState.Status.DONE);
    }

    /**
     * The job is finished: the state goes into the store, the map gets an icon, the notification
     * and the background synchronization, and an enrich job frees its slots.
     */
    static void finish(Context context, long mapId, UploadState state, UploadState.Status status) {
        // Every status passed in here is neither SERVER_QUEUED nor PROCESSING, so the map leaves
        // the polling. In this class it is called under the UploadStore lock.
        state.status = status;
        state.position = null;
        UploadStore.put(context, mapId, state);
        UploadQueue.notifyChanged(context, mapId);
        showNotification(context, mapId, state);
        SessionSync.request(context);
        // forget() releases the slots too, so an enrich job frees them on both ways out.
        if (state.mode == UploadState.Mode.ENRICH) {
            UploadQueue.releaseEnrichSlots(context);
        }
    }

    /** The job has left no trace: it is removed from the store and the map goes back to normal. */
    static void forget(Context context, long mapId, UploadState state) {
        // After removal the state object is only read for its mode.
        UploadStore.remove(context, mapId);
        UploadQueue.notifyChanged(context, mapId);
        SessionSync.request(context);
        if (state.mode == UploadState.Mode.ENRICH) {
            UploadQueue.releaseEnrichSlots(context);
        }
    }

    private static void showNotification(Context context, long mapId, UploadState state) {
        if (state.mode == UploadState.Mode.ENRICH) {
            // Enrich jobs finish quietly.
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // The channel is created before every notification. Channels exist only from Android 8.0
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.atomcloud), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String text = UploadTexts.notification(context, state);
        Intent intent = new Intent(context, MapsListActivity.class)
                .putExtra("page", 1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The 64-bit mapId is folded into an int. For example, 5 gives 5, and 0x100000002 gives 2
        // ^ 1 = 3. Each map reuses its own request code and notification id, so a later result
        // replaces the earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (mapId ^ (mapId >>> 32)),
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cloud_upload_white_24dp)
                .setContentTitle(context.getString(R.string.atomcloud))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        try {
            manager.notify(NOTIFICATION_TAG, (int) (mapId ^ (mapId >>> 32)), notification);
        } catch (SecurityException e) {
            // Without the notification permission nothing is shown.
        }
    }

    private static final String NOTIFICATION_TAG = "atomcloud_upload";
    private static final Gson gson = new Gson();
}
