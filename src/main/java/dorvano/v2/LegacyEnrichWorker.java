/*
 * Finds local maps that have no upload record or only a failed one and asks the server, in batches
 * of 500 fingerprints, whether each matches an existing track. Each track the server reports as
 * "legacy_same" gets one local map queued as an enrich-only upload. The check runs as unique
 * network-bound work. Its success is remembered per user id in the default preferences:
 * requestIfNeeded skips the work when that marker matches, and requestAfterSignIn clears it to
 * force a new check.
 */
package dorvano.v2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dorvano.v2.dto.UserDto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitavio.scid.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import map_tab.MapsModel;

import model.MMap;
import model.MapsDatabase;

import retrofit2.Response;

public class LegacyEnrichWorker extends Worker {

    private static final String WORK_NAME = "cloud-legacy-enrich";
    private static final String PREF_CHECKED_USER = "cloud_enrich_checked_user";
    private static final int BATCH = 500;
    private static final String TAG = LegacyEnrichWorker.class.getSimpleName();

    public LegacyEnrichWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    static void requestAfterSignIn(Context ctx) {
        prefs(ctx).edit().remove(PREF_CHECKED_USER).apply();
        enqueue(ctx);
    }

    /** Release enrich slots and enqueue the check unless it already ran for the current user. */
    public static void requestIfNeeded(Context ctx) {
        CloudSession session = CloudSession.instance(ctx);
        if (!session.hasToken()) return;
        UploadQueue.releaseEnrichSlots(ctx);
        UserDto user = session.getUser();
        if (user != null && prefs(ctx).getLong(PREF_CHECKED_USER, -1) == user.id) return;
        enqueue(ctx);
    }

    private static void enqueue(Context ctx) {
        // With KEEP, a request made while the work is pending or running is dropped rather than
        // replacing it. Retries back off exponentially from 60 seconds.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LegacyEnrichWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        CloudSession session = CloudSession.instance(ctx);
        // Signed out counts as success, so WorkManager does not retry.
        if (!session.hasToken()) return Result.success();
        UserDto user = session.getUser();

        // Collect maps without an upload record or with a failed one, that have a fingerprint.
        List<MMap> candidates = new ArrayList<>();
        JsonArray items = new JsonArray();
        for (MMap map : MapsModel.getMapsList(ctx)) {
            UploadState state = UploadStore.get(ctx, map._id);
            // Maps with any upload state other than FAILED are left alone.
            if (state != null && state.status != UploadState.Status.FAILED) continue;
            String filename = MapsDatabase.instance().getFilenameById(ctx, map._id);
            if (filename == null) continue;
            MapFingerprints.Fingerprint fp = MapFingerprints.get(ctx, map._id, filename);
            // Maps without a fingerprint or with zero points are not sent.
            if (fp == null || fp.points == 0) continue;
            JsonObject item = new JsonObject();
            item.addProperty("clientMapId", map._id);
            item.addProperty("contentSha256", fp.contentSha256);
            item.addProperty("startT", fp.startT);
            item.addProperty("endT", fp.endT);
            item.addProperty("points", fp.points);
            items.add(item);
            // The items and candidates lists grow together, so index i in one is the same map in
            // the other; server answers are matched back by this position.
            candidates.add(map);
        }

        // Several local ids can point to the same cloud object; keep the lowest one.
        Map<Long, MMap> byTrack = new HashMap<>();
        int unmatched = 0;
        // With 1201 items the batches cover 0 to 499, 500 to 999 and 1000 to 1200.
        for (int from = 0; from < items.size(); from += BATCH) {
            JsonArray batch = new JsonArray();
            for (int i = from; i < Math.min(from + BATCH, items.size()); i++) {
                batch.add(items.get(i));
            }
            JsonObject body = new JsonObject();
            body.add("items", batch);
            JsonObject response;
            try {
                Response<JsonObject> http = ApiV2.getService().checkUploads(body).execute();
                response = http.body();
                if (!http.isSuccessful() || response == null || !response.has("items")) {
                    ApiError error = ApiError.from(http);
                    Log.w(TAG, "Check: HTTP " + http.code() + " " + error.error);
                    // 429 and 5xx responses retry, while other failures finish without retry. In
                    // both cases nothing found in earlier batches is queued, and the checked
                    // marker is not written.
                    return http.code() == 429 || http.code() >= 500 ? Result.retry() : Result.success();
                }
            } catch (IOException e) {
                Log.w(TAG, "Check: no response: " + e.getClass().getSimpleName());
                return Result.retry();
            }
            JsonArray responses = response.getAsJsonArray("items");
            // The second bound ignores extra answers. If a batch returns fewer answers, the
            // trailing maps are neither matched nor counted.
            for (int i = 0; i < responses.size() && from + i < candidates.size(); i++) {
                MMap map = candidates.get(from + i);
                Long trackId = legacyTrackId(responses.get(i));
                if (trackId == null) {
                    unmatched++;
                } else {
                    MMap previous = byTrack.get(trackId);
                    // The lowest local id wins: if maps 7 and 3 both match track 90, only map 3 is
                    // queued.
                    if (previous == null || map._id < previous._id) byTrack.put(trackId, map);
                }
            }
        }
        for (Map.Entry<Long, MMap> match : byTrack.entrySet()) {
            Log.i(TAG, "Map " + match.getValue()._id + ": legacy_same track "
                    + match.getKey() + ", queued for enrich_only");
            UploadQueue.enqueueEnrich(ctx, match.getValue()._id, match.getValue().name);
        }
        // Written only after every batch succeeded and only when the user is known.
        if (user != null) prefs(ctx).edit().putLong(PREF_CHECKED_USER, user.id).apply();
        Log.i(TAG, "Check: " + candidates.size() + " maps, legacy_same tracks "
                + byTrack.size() + ", other " + unmatched);
        return Result.success();
    }

    /**
     * Returns the track id only when "duplicate" is an object whose "kind" is "legacy_same" and
     * whose "trackId" is a primitive; otherwise it returns null.
     */
    private static Long legacyTrackId(JsonElement response) {
        if (response == null || !response.isJsonObject()) return null;
        JsonElement duplicate = response.getAsJsonObject().get("duplicate");
        if (duplicate == null || !duplicate.isJsonObject()) return null;
        JsonObject value = duplicate.getAsJsonObject();
        JsonElement kind = value.get("kind");
        JsonElement id = value.get("trackId");
        if (kind == null || !kind.isJsonPrimitive() || !"legacy_same".equals(kind.getAsString())) {
            return null;
        }
        return id == null || !id.isJsonPrimitive() ? null : id.getAsLong();
    }

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }
}
