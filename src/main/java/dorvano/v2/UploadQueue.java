/*
 * Keeps one upload state per map and drives the background jobs that send it. Public entry points
 * change the stored UploadState inside synchronized (UploadStore.class), the same monitor
 * UploadStore's static synchronized methods hold, so each read-check-write is atomic against other
 * store calls. Then, mostly outside the lock, they schedule a unique UploadWorker job for the map,
 * hand any superseded server upload id to UploadCancelWorker and broadcast ACTION_CHANGED; some
 * also request a SessionSync. ENRICH uploads share a budget of five server slots, counted by
 * takeEnrichSlot and refilled by releaseEnrichSlots.
 */
package dorvano.v2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import model.MapsDatabase;

public final class UploadQueue {

    /**
     * Key of the map id in the UploadWorker input Data, separate from EXTRA_MAP_ID used in the
     * ACTION_CHANGED broadcast although both hold the same string.
     */
    static final String KEY_MAP_ID = "map_id";
    public static final String EXTRA_MAP_ID = "map_id";
    public static final String ACTION_CHANGED = "atomcloud_upload_changed";

    /**
     * The unique work name is this prefix plus the map id, so each map has at most one upload job
     * in WorkManager.
     */
    private static final String WORK_PREFIX = "atomcloud_upload_";
    /**
     * First delay of the exponential backoff WorkManager applies when an upload job asks to retry.
     */
    private static final long BACKOFF_SEC = 30;
    // Сколько догонов ENRICH может одновременно находиться на сервере
    private static final int MAX_ENRICH_ON_SERVER = 5;

    private UploadQueue() {}

    /**
     * User-started upload: NORMAL, not auto, no delay, with the chosen visibility and privacy
     * radius stored on the new state.
     */
    public static void enqueue(Context context, long mapId, String mapName,
                               String visibility, Integer privacyRadiusM) {
        start(context, mapId, mapName, UploadState.Mode.NORMAL, null,
                visibility, privacyRadiusM, false, 0);
    }

    /**
     * Automatic upload: auto is set, visibility and privacy radius stay null, and the job waits
     * delayMillis before it can run.
     */
    static void enqueueAuto(Context context, long mapId, String mapName, long delayMillis) {
        start(context, mapId, mapName, UploadState.Mode.NORMAL, null,
                null, null, true, delayMillis);
    }

    /**
     * Schedules an ENRICH upload at once; the five-slot limit is not checked here but by
     * takeEnrichSlot, which leaves the stored state QUEUED when no slot is free.
     */
    static void enqueueEnrich(Context context, long mapId, String mapName) {
        start(context, mapId, mapName, UploadState.Mode.ENRICH, null, null, null, false, 0);
    }

    // Число незавершённых загрузок без ожидающих решения и без догонов ENRICH
    public static int pendingCount(Context context) {
        // Reads an unlocked snapshot, so the count can lag behind concurrent changes; NEEDS_LOGIN
        // and NEEDS_UPDATE count as pending, while DONE, FAILED and NEEDS_DECISION do not.
        int count = 0;
        for (UploadState state : UploadStore.all(context).values()) {
            if (state.mode == UploadState.Mode.ENRICH || state.status == null) continue;
            switch (state.status) {
                case QUEUED:
                case SENDING:
                case SERVER_QUEUED:
                case PROCESSING:
                case NEEDS_LOGIN:
                case NEEDS_UPDATE:
                    count++;
                    break;
            }
        }
        return count;
    }

    // === РЕШЕНИЯ ПО КОНФЛИКТУ ===

    public static void replaceTrack(Context context, long mapId, String mapName, long trackId) {
        // When the map is waiting on a conflict, decide reuses that state and its server uploadId;
        // otherwise the replacement starts as a fresh upload with a new idempotency key and no
        // visibility or privacy radius.
        if (decide(context, mapId, UploadState.Mode.REPLACE, trackId)) return;
        start(context, mapId, mapName, UploadState.Mode.REPLACE, trackId,
                null, null, false, 0);
    }

    public static void uploadAsNew(Context context, long mapId, String mapName) {
        if (decide(context, mapId, UploadState.Mode.AS_NEW, null)) return;
        // Read before start overwrites the entry, so the new AS_NEW upload keeps the earlier
        // visibility and privacy radius.
        UploadState prev = UploadStore.get(context, mapId);
        start(context, mapId, mapName, UploadState.Mode.AS_NEW, null,
                prev != null ? prev.visibility : null,
                prev != null ? prev.privacyRadiusM : null, false, 0);
    }

    // Отказ от решения: состояние перезапускается с файла, старая загрузка отменяется на сервере
    public static void dismissDecision(Context context, long mapId) {
        String uploadId;
        synchronized (UploadStore.class) {
            UploadState state = UploadStore.get(context, mapId);
            // Acts only on a NEEDS_DECISION state that has a server uploadId; anything else
            // returns without writing or cancelling.
            if (state == null || state.status != UploadState.Status.NEEDS_DECISION
                    || state.uploadId == null) {
                return;
            }
            // The id is copied before UploadJobs.restartWithFile works on the state, and the
            // cancel is sent only after the lock is released.
            uploadId = state.uploadId;
            UploadJobs.restartWithFile(state);
            UploadStore.put(context, mapId, state);
        }
        cancelOnServer(context, uploadId);
    }

    // === УДАЛЕНИЕ КАРТЫ ===
    // Незавершённую загрузку отменяем и на сервере

    public static void onMapDeleted(Context context, long mapId) {
        UploadState state;
        synchronized (UploadStore.class) {
            // Reading the old state and removing it happen under one lock, so a concurrent start
            // cannot slip in between.
            state = UploadStore.get(context, mapId);
            if (state == null) return;
            UploadStore.remove(context, mapId);
        }
        // Only an unfinished upload is cancelled on the server; DONE and FAILED uploads are left
        // there.
        if (state.uploadId != null
                && state.status != UploadState.Status.DONE
                && state.status != UploadState.Status.FAILED) {
            cancelOnServer(context, state.uploadId);
        }
        notifyChanged(context, mapId);
        SessionSync.request(context);
        // Deleting an ENRICH entry may free one of the five server slots, so waiting ENRICH
        // uploads are rechecked.
        if (state.mode == UploadState.Mode.ENRICH) {
            releaseEnrichSlots(context); // освободившееся место — следующим в очереди
        }
    }

    // Карта пропала локально, хотя uploadId ещё числится
    public static void forgetDeletedMaps(Context context) {
        // Works on a snapshot and only on entries that already have a server uploadId; a map
        // counts as deleted when the maps database has no filename for its id, and onMapDeleted
        // takes the lock itself for each removal.
        for (Map.Entry<Long, UploadState> e : UploadStore.all(context).entrySet()) {
            if (e.getValue().uploadId == null) continue;
            if (MapsDatabase.instance().getFilenameById(context, e.getKey()) == null) {
                onMapDeleted(context, e.getKey());
            }
        }
    }

    // Сверка с сервером: завершённую загрузку или нерешённый конфликт без изменений забываем

    public static void applySync(Context context, long mapId, boolean matchedUnchanged) {
        String cancel = null;
        synchronized (UploadStore.class) {
            UploadState state = UploadStore.get(context, mapId);
            if (state == null) return;
            // Two outcomes remove the entry: a DONE state is simply forgotten, and a
            // NEEDS_DECISION state the server reports as an unchanged match is forgotten with its
            // server upload cancelled. Any other status, such as PROCESSING with matchedUnchanged
            // true, is kept.
            boolean duplicate = matchedUnchanged
                    && state.status == UploadState.Status.NEEDS_DECISION;
            if (!duplicate && state.status != UploadState.Status.DONE) return;
            if (duplicate) cancel = state.uploadId;
            UploadStore.remove(context, mapId);
        }
        // Cancelled outside the lock; a null id means there is nothing to cancel.
        if (cancel != null) {
            cancelOnServer(context, cancel);
        }
    }

    // === ВОЗОБНОВЛЕНИЕ после входа или обновления приложения ===

    public static void resumeAfterLogin(Context context) {
        resume(context, UploadState.Status.NEEDS_LOGIN);
    }

    public static void resumeAfterUpdate(Context context) {
        resume(context, UploadState.Status.NEEDS_UPDATE);
    }

    // === ВНУТРЕННОЕ ===

    static void cancelOnServer(Context context, String uploadId) {
        // A null id schedules nothing, so callers can pass whatever id they found.
        if (uploadId != null) UploadCancelWorker.enqueue(context, uploadId);
    }

    // Занимает слот ENRICH на сервере под общим локом, если свободный слот есть
    static boolean takeEnrichSlot(Context context, long mapId, UploadState state) {
        synchronized (UploadStore.class) {
            // Counts ENRICH uploads on the server other than this map, so a retry of a map already
            // in SENDING does not block itself. Counting and writing SENDING under one lock keeps
            // two workers from both seeing four busy and both taking the fifth slot. Example: four
            // others busy gives true and SENDING; five gives false and the stored state is
            // untouched.
            int busy = 0;
            for (Map.Entry<Long, UploadState> e : UploadStore.all(context).entrySet()) {
                if (e.getKey() != mapId && isEnrichOnServer(e.getValue())) busy++;
            }
            if (busy >= MAX_ENRICH_ON_SERVER) return false;
            state.status = UploadState.Status.SENDING;
            UploadStore.put(context, mapId, state);
            return true;
        }
    }

    // Место освободилось — будим ожидающие догоны ENRICH в пределах свободных слотов
    static void releaseEnrichSlots(Context context) {
        synchronized (UploadStore.class) {
            int busy = 0;
            // A TreeMap orders waiting uploads by map id, so the lowest ids are woken first.
            Map<Long, UploadState> waiting = new TreeMap<>();
            for (Map.Entry<Long, UploadState> e : UploadStore.all(context).entrySet()) {
                UploadState state = e.getValue();
                if (isEnrichOnServer(state)) {
                    busy++;
                } else if (state.mode == UploadState.Mode.ENRICH
                        && state.status == UploadState.Status.QUEUED) {
                    waiting.put(e.getKey(), state);
                }
            }
            // Example: three busy gives two slots; the loop schedules the first two waiting ids
            // and breaks on the third, because slots has reached zero before the decrement.
            int slots = MAX_ENRICH_ON_SERVER - busy;
            for (Long mapId : waiting.keySet()) {
                if (slots-- <= 0) break;
                // Only schedules: the status stays QUEUED, so no slot is reserved here. Repeated
                // calls may reschedule the same ids, and REPLACE keeps that to one job per map.
                schedule(context, mapId, 0);
            }
        }
    }

    /**
     * Only these three active statuses hold a server slot; QUEUED, DONE and the waiting statuses
     * do not.
     */
    private static boolean isEnrichOnServer(UploadState state) {
        return state.mode == UploadState.Mode.ENRICH
                && (state.status == UploadState.Status.SENDING
                || state.status == UploadState.Status.SERVER_QUEUED
                || state.status == UploadState.Status.PROCESSING);
    }

    /**
     * Returns false unless the state is NEEDS_DECISION with an uploadId, letting the caller fall
     * back to start. On success it keeps the same uploadId and idempotency key, records the chosen
     * mode, marks decisionPending, clears nextAttemptAt and requeues the map with no delay.
     */
    private static boolean decide(Context context, long mapId, UploadState.Mode mode,
                                  Long replaceTrackId) {
        synchronized (UploadStore.class) {
            UploadState state = UploadStore.get(context, mapId);
            if (state == null || state.status != UploadState.Status.NEEDS_DECISION
                    || state.uploadId == null) {
                return false;
            }
            state.mode = mode;
            state.replaceTrackId = replaceTrackId;
            state.decisionPending = true;
            state.nextAttemptAt = 0;
            state.status = UploadState.Status.QUEUED;
            UploadStore.put(context, mapId, state);
        }
        schedule(context, mapId, 0);
        notifyChanged(context, mapId);
        SessionSync.request(context);
        return true;
    }

    /**
     * Walks a snapshot of map ids and re-reads each entry under the lock; each match becomes
     * QUEUED and is scheduled with no delay.
     */
    private static void resume(Context context, UploadState.Status from) {
        for (Long mapId : UploadStore.all(context).keySet()) {
            synchronized (UploadStore.class) {
                UploadState state = UploadStore.get(context, mapId);
                if (state == null || state.status != from) continue;
                state.status = UploadState.Status.QUEUED;
                UploadStore.put(context, mapId, state);
            }
            // Each matching map is scheduled and broadcast after its own lock block is left.
            schedule(context, mapId, 0);
            notifyChanged(context, mapId);
        }
    }

    // Одно место старта: отменяет старую загрузку, пишет QUEUED и планирует работу
    private static void start(Context context, long mapId, String mapName,
                              UploadState.Mode mode, Long replaceTrackId,
                              String visibility, Integer privacyRadiusM,
                              boolean auto, long delayMillis) {
        // Builds a whole new state, so results of the previous attempt such as uploadId, trackId,
        // draftId and error are dropped rather than carried over.
        UploadState state = new UploadState();
        state.status = UploadState.Status.QUEUED;
        state.mode = mode;
        state.auto = auto;
        state.mapName = mapName;
        // A new random idempotency key on every start, never reused from the previous state.
        state.idempotencyKey = UUID.randomUUID().toString();
        state.replaceTrackId = replaceTrackId;
        state.visibility = visibility;
        state.privacyRadiusM = privacyRadiusM;
        String cancel = null;
        synchronized (UploadStore.class) {
            UploadState prev = UploadStore.get(context, mapId);
            // The old unfinished upload's id is taken before its state is overwritten, since its
            // uploadId is lost afterwards.
            if (prev != null && prev.uploadId != null
                    && prev.status != UploadState.Status.DONE
                    && prev.status != UploadState.Status.FAILED) {
                cancel = prev.uploadId;
            }
            UploadStore.put(context, mapId, state);
        }
        // Cancel, scheduling and broadcast run after the lock is released; the new job replaces
        // any job still queued or running for this map.
        cancelOnServer(context, cancel);
        schedule(context, mapId, delayMillis);
        notifyChanged(context, mapId);
        SessionSync.request(context);
    }

    static void schedule(Context context, long mapId, long delayMillis) {
        // Every upload job needs a connected network, retries with exponential backoff from 30 s,
        // and waits delayMillis before its first run; the map id travels in the input data.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(new Data.Builder().putLong(KEY_MAP_ID, mapId).build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SEC, TimeUnit.SECONDS)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE cancels any existing job of the same name, so the latest call wins; for example,
        // calling enqueue while an auto upload is still in its delay drops the delayed job.
        WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_PREFIX + mapId, ExistingWorkPolicy.REPLACE, request);
    }

    static void notifyChanged(Context context, long mapId) {
        // Local broadcast, seen only by receivers inside this app process, carrying the map id.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_CHANGED).putExtra(EXTRA_MAP_ID, mapId));
    }
}
