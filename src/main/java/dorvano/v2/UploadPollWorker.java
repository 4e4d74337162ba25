package dorvano.v2;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dorvano.v2.dto.UploadJob;
import dorvano.v2.dto.UploadJobList;

import com.mitavio.scid.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import model.MapsDatabase;

import retrofit2.Response;

/**
 * Asks the server about the state of the jobs that are queued or processing on the server.
 * One request goes for up to IDS_PER_REQUEST of them.
 *
 * The polling is fast while the screen is open or a job was sent within the last minute,
 * and slow otherwise. The interval the server reports is followed.
 */
public class UploadPollWorker extends Worker {

    private static final String TAG = UploadPollWorker.class.getSimpleName();

    private static final long FAST_POLL_MS = 2000;
    private static final long SLOW_POLL_MS = 60_000;
    private static final long ERROR_POLL_MS = 15_000;

    /** How long after a job was sent the polling stays fast without the screen open. */
    private static final long FAST_PHASE_MS = 60_000;

    /** The longest one run keeps polling before it hands over to a newly scheduled run. */
    private static final long MAX_RUN_MS = 300_000;
    private static final int IDS_PER_REQUEST = 50;

    private static final String WORK_NAME = "atomcloud_upload_poll";

    /** Whether the screen that shows the upload statuses is open. */
    private static volatile boolean screenOpen;

    /** A run is polling right now. */
    private static volatile boolean running;

    /** When was the last request put. See request(). */
    private static volatile long requestedAt;

    public UploadPollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void setScreenOpen(Context context, boolean open) {
        screenOpen = open;
        if (open) {
            request(context);
        }
    }

    /**
     * Asks about the jobs straight away, unless a run is already polling, a request was put
     * within the last REQUEST_DEBOUNCE_MS or there is no active job.
     */
    static void request(Context context) {
        long now = System.currentTimeMillis();
        // While a run is polling, it already covers the request. Within 5 s of the last request,
        // the work scheduled then is still pending.
        if (running || now - requestedAt < REQUEST_DEBOUNCE_MS) {
            return;
        }
        // Only schedule when there is something to watch.
        if (UploadJobs.active(context).isEmpty()) {
            return;
        }
        requestedAt = now;
        // REPLACE cancels a waiting slow run, so the poll starts straight away.
        schedule(context, 0, ExistingWorkPolicy.REPLACE);
    }

    private static final long REQUEST_DEBOUNCE_MS = 5000;

    /** Schedules the unique poll work, which needs a network connection. */
    private static void schedule(Context context, long delayMs, ExistingWorkPolicy policy) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadPollWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build();
        // The unique name keeps at most one poll chain for all jobs.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        long stampAt = System.currentTimeMillis();
        running = true;
        // Resetting requestedAt lets the first request after this run finishes be scheduled
        // without the 5 s wait.
        requestedAt = 0; // a new request is not held back by the debounce
        long pollAfterMs;
        try {
            UploadQueue.releaseEnrichSlots(context);
            // While the polling is fast, the run waits between polls itself.
            // A stopped work interrupts the sleep with InterruptedException.
            while ((pollAfterMs = poll(context)) >= 0 && !isStopped()
                    && isFast(context) && System.currentTimeMillis() - stampAt <= MAX_RUN_MS) {
                Thread.sleep(Math.max(pollAfterMs, FAST_POLL_MS));
            }
        } catch (InterruptedException ignored) {
            return Result.success();
        } finally {
            running = false;
        }
        if (isStopped()) {
            return Result.success();
        }

        // Nothing was left to watch; if a job has become active meanwhile, poll again shortly.
        if (pollAfterMs < 0) {
            if (!UploadJobs.active(context).isEmpty()) {
                // APPEND_OR_REPLACE puts the next run after this one. REPLACE would cancel the
                // running work.
                schedule(context, FAST_POLL_MS, ExistingWorkPolicy.APPEND_OR_REPLACE);
            }
            return Result.success();
        }

        // Example: a server interval of 5 s gives 5000 ms while fast and 60000 ms while slow.
        long delayMs = Math.max(pollAfterMs, isFast(context) ? FAST_POLL_MS : SLOW_POLL_MS);
        schedule(context, delayMs, ExistingWorkPolicy.APPEND_OR_REPLACE);
        return Result.success();
    }

    private static boolean isFast(Context context) {
        if (screenOpen) {
            return true;
        }
        // A job that has just been sent to the server is polled fast.
        long now = System.currentTimeMillis();
        for (UploadState state : UploadJobs.active(context).values()) {
            if (now - state.sentAt < FAST_PHASE_MS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls the server once. Returns how long to wait for the next polling,
     * or -1 if there is nothing left to watch.
     */
    private static synchronized long poll(Context context) {
        Map<Long, UploadState> active = UploadJobs.active(context);
        if (active.isEmpty()) {
            return -1;
        }
        if (!CloudSession.instance(context).hasToken()) {
            // Without the token the jobs wait for the login.
            for (Long mapId : active.keySet()) {
                UploadJobs.waitForLogin(context, mapId);
            }
            return -1;
        }

        // Maps each upload_id back to its map.
        Map<String, Long> mapByUpload = new LinkedHashMap<>();
        for (Map.Entry<Long, UploadState> e : active.entrySet()) {
            // A deleted map is handed to onMapDeleted and its id is never sent.
            if (MapsDatabase.instance().getFilenameById(context, e.getKey()) == null) {
                // The map has been deleted in the meantime.
                UploadQueue.onMapDeleted(context, e.getKey());
                continue;
            }
            mapByUpload.put(e.getValue().uploadId, e.getKey());
        }

        List<String> uploadIds = new ArrayList<>(mapByUpload.keySet());
        // Example: 120 ids go out as 50, 50 and 20.
        for (int i = 0; i < uploadIds.size(); i += IDS_PER_REQUEST) {
            List<String> chunk = uploadIds.subList(i, Math.min(uploadIds.size(), i + IDS_PER_REQUEST));
            Response<UploadJobList> response;
            try {
                response = ApiV2.getService().getUploads(TextUtils.join(",", chunk)).execute();
            } catch (IOException e) {
                Log.w(TAG, "Poll: no response: " + e.getClass().getSimpleName());
                // An error stops the remaining chunks. Earlier chunks have already been applied.
                return ERROR_POLL_MS;
            }

            if (response.code() == 401) {
                // A 401 moves every map to NEEDS_LOGIN, including maps in chunks not yet sent.
                for (Long mapId : mapByUpload.values()) {
                    UploadJobs.waitForLogin(context, mapId);
                }
                return -1;
            }
            UploadJobList list = response.body();
            if (!response.isSuccessful() || list == null || list.items == null) {
                Log.w(TAG, "Poll: HTTP " + response.code());
                return ERROR_POLL_MS;
            }

            Set<String> seen = new HashSet<>();
            StringBuilder summary = new StringBuilder();
            for (UploadJob job : list.items) {
                // Items with an id that was not asked for are ignored and do not count as seen.
                Long mapId = job.uploadId != null ? mapByUpload.get(job.uploadId) : null;
                if (mapId == null) {
                    continue;
                }
                seen.add(job.uploadId);
                summary.append(' ').append(job.uploadId).append('=').append(job.status);
                if (job.position != null) {
                    summary.append('#').append(job.position);
                }
                UploadJobs.apply(context, mapId, job);
            }
            // What is not in the list is unknown to the server. Without sending it again
            // the map would hang in processing forever.
            for (String uploadId : chunk) {
                if (!seen.contains(uploadId)) {
                    UploadJobs.lost(context, mapByUpload.get(uploadId), uploadId);
                }
            }

            Log.i(TAG, "Poll:" + summary);
        }

        // The store is read again, because transitions above may have ended jobs.
        Map<Long, UploadState> still = UploadJobs.active(context);
        if (still.isEmpty()) {
            return -1;
        }
        // Follows the longest interval the server asked for, at least one second.
        int pollAfterS = 1;
        for (UploadState state : still.values()) {
            pollAfterS = Math.max(pollAfterS, state.pollAfterS);
        }
        // Example: intervals of 0, 3 and 10 s give 10000 ms.
        return pollAfterS * 1000L;
    }
}
