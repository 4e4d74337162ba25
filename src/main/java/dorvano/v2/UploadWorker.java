package dorvano.v2;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dorvano.v2.dto.UploadJob;

import com.google.gson.JsonObject;
import com.mitavio.scid.Log;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import model.MapsDatabase;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * Отвечает за попытку отправить в облако одну карту из очереди загрузок.
 */
public class UploadWorker extends Worker {

    private static final String TAG = UploadWorker.class.getSimpleName();

    private static final MediaType ATOM = MediaType.get("application/octet-stream");
    private static final MediaType JSON = MediaType.get("application/json");

    /**
     * При HTTP 429 ждём не меньше этого.
     */
    private static final long MIN_RETRY_AFTER_MS = 60_000L;

    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // A missing "map_id" becomes Long.MIN_VALUE and is looked up in the store like any other
        // id.
        long mapId = getInputData().getLong("map_id", Long.MIN_VALUE);

        UploadState state = UploadStore.get(context, mapId);
        // && binds tighter than ||, so this reads: no record, or a status other than QUEUED and
        // SENDING. SENDING passes so that a run stopped after marking the record can carry on.
        if (state == null || state.status != UploadState.Status.QUEUED
                && state.status != UploadState.Status.SENDING) {
            // Записи нет или она не ждёт отправки.
            return Result.success();
        }

        // nextAttemptAt is only moved forward by requeue, so a retry here waits under WorkManager
        // backoff until the server's pause has passed.
        if (System.currentTimeMillis() < state.nextAttemptAt) {
            // Рано: сервер просил выждать.
            return Result.retry();
        }

        if (!CloudSession.instance(context).hasToken()) {
            // Не выходить в 401, которое всё равно бессмысленно, а ждать входа.
            UploadJobs.finish(context, mapId, state, UploadState.Status.NEEDS_LOGIN);
            return Result.success();
        }

        if (state.uploadId != null && !state.decisionPending) {
            // Файл уже на сервере и решения не ждёт. Повторно не отправляем,
            // конец заберёт UploadPollWorker.
            state.status = UploadState.Status.SERVER_QUEUED;
            UploadStore.put(context, mapId, state);
            UploadQueue.notifyChanged(context, mapId);
            UploadPollWorker.request(context);
            return Result.success();
        }

        try {
            // The pending decision goes first. If it returns null, the same run falls through to a
            // full file upload.
            if (state.uploadId != null) {
                // Файл на сервере ждёт решения: передаём уже выбранное.
                Result decisionResult = sendDecision(context, mapId, state);
                if (decisionResult != null) {
                    return decisionResult;
                }
                // Null говорит, что файл надо отправить с нуля.
            }
            return sendFile(context, mapId, state);
        } catch (IOException e) {
            // Нет ответа вовсе: таймаут, обрыв, нет сети.
            Log.w(TAG, "Map " + mapId + ": no response, will retry: " + e.getClass().getSimpleName());
            // A pause of 0 leaves nextAttemptAt unchanged. Any earlier value is already in the
            // past, since the check above passed.
            requeue(context, mapId, state, 0L);
            return Result.retry();
        }
    }

    /**
     * Отправка полного файла. Все исходы заканчивают работу и возвращаются прямо отсюда.
     */
    private Result sendFile(Context context, long mapId, UploadState state) throws IOException {
        String mapFilename = MapsDatabase.instance().getFilenameById(context, mapId);
        if (mapFilename == null) {
            if (state.auto || state.mode == UploadState.Mode.ENRICH) {
                // Карту выбрал не пользователь, так что её пропажа не ошибка.
                UploadJobs.forget(context, mapId, state);
                return Result.success();
            }
            state.error = "map_missing";
            UploadJobs.finish(context, mapId, state, UploadState.Status.FAILED);
            return Result.success();
        }

        if (state.auto) {
            // Карту без точек GPS автоматически не отправляем.
            MapFingerprints.Fingerprint fp = MapFingerprints.get(context, mapId, mapFilename);
            // A null fingerprint means the point count is unknown, so the auto upload goes ahead.
            if (fp != null && fp.points == 0) {
                Log.i(TAG, "Map " + mapId + ": no GPS points, auto upload skipped");
                UploadJobs.forget(context, mapId, state);
                return Result.success();
            }
        }

        File mapFile = new File(context.getFilesDir(), mapFilename);
        // The cache name is per map, so runs for different maps do not share a file. The finally
        // block removes it on every exit, including exceptions.
        File atomFile = new File(context.getCacheDir(), "upload_" + mapId + ".atom");
        try {
            // The hash is computed once and then kept in state. The store writes below save it
            // before the export starts.
            if (state.contentSha256 == null) {
                // Считаем у исходного файла, а не у экспорта.
                state.contentSha256 = MapFingerprints.sha256(mapFile);
            }

            if (state.mode == UploadState.Mode.ENRICH) {
                // Without a slot the run ends with success and nothing is sent. The status is left
                // as it was, and the hash is saved.
                if (!UploadQueue.takeEnrichSlot(context, mapId, state)) {
                    Log.i(TAG, "Map " + mapId + ": enrich waits for a free slot");
                    UploadStore.put(context, mapId, state);
                    return Result.success();
                }
            } else {
                // SENDING is stored before any network work, so a killed run still passes the
                // status check in doWork.
                state.status = UploadState.Status.SENDING;
                UploadStore.put(context, mapId, state);
            }
            UploadQueue.notifyChanged(context, mapId);

            MapsDatabase.instance().writeExportFile(context, mapFilename, atomFile);
            // A blank or null name gives "map.atom"; " Trip " gives "Trip.atom".
            String clientFilename = (state.mapName == null || state.mapName.trim().isEmpty()
                    ? "map" : state.mapName.trim()) + ".atom";
            MultipartBody.Part file = MultipartBody.Part.createFormData("file", clientFilename,
                    RequestBody.create(atomFile, ATOM));

            // The same idempotencyKey goes with every retry of this map's upload.
            Response<UploadJob> response = ApiV2.getUploadService()
                    .uploadTrack(state.idempotencyKey, buildMeta(state), file)
                    .execute();
            UploadJob job = response.body();

            // Only a 202 with an uploadId counts as accepted. Other 2xx codes fall to the next
            // branch.
            if (response.code() == 202 && job != null && job.uploadId != null) {
                Log.i(TAG, "Map " + mapId + ": HTTP 202 upload " + job.uploadId + " "
                        + job.status + (job.position != null ? ", position " + job.position : ""));
                UploadJobs.accepted(context, mapId, state.idempotencyKey, job);
                UploadPollWorker.request(context);
                return Result.success();
            }
            if (response.isSuccessful()) {
                // Успешный ответ без задачи в очереди считаем ошибкой.
                Log.w(TAG, "Map " + mapId + ": HTTP " + response.code() + " without an upload job");
                state.error = "http_" + response.code();
                UploadJobs.finish(context, mapId, state, UploadState.Status.FAILED);
                return Result.success();
            }
            return handleError(context, mapId, state, ApiError.from(response));
        } catch (NoSuchAlgorithmException e) {
            state.error = "sha256_unavailable";
            UploadJobs.finish(context, mapId, state, UploadState.Status.FAILED);
            return Result.success();
        } finally {
            atomFile.delete();
        }
    }

    /**
     * Передаёт серверу выбор пользователя по уже отправленному файлу.
     * <p>
     * Возвращает null, если файл надо отправить с нуля: задача на сервере
     * сгорела, отменена либо исчезла. Тогда вызывающий продолжает обычной
     * отправкой файла в этом же запуске.
     */
    private Result sendDecision(Context context, long mapId, UploadState state) throws IOException {
        JsonObject body = new JsonObject();
        // REPLACE without a replaceTrackId falls back to "new", matching buildMeta, which sends no
        // replace target in that case.
        if (state.mode == UploadState.Mode.REPLACE && state.replaceTrackId != null) {
            body.addProperty("replaceTrackId", state.replaceTrackId);
        } else {
            body.addProperty("onDuplicate", "new");
        }

        Response<UploadJob> response = ApiV2.getService()
                .decideUpload(state.uploadId, body)
                .execute();
        UploadJob job = response.body();

        // A success code with an empty body is not treated as success and goes to handleError.
        if (response.isSuccessful() && job != null) {
            Log.i(TAG, "Map " + mapId + ": decision " + body + " for upload "
                    + state.uploadId + ": " + job.status);
            if (UploadJob.EXPIRED.equals(job.status) || UploadJob.CANCELLED.equals(job.status)) {
                // Решение пришло поздно: задача сгорела.
                UploadJobs.restartWithFile(state);
                UploadStore.put(context, mapId, state);
                return null;
            }
            UploadJobs.decided(context, mapId, job);
            UploadPollWorker.request(context);
            return Result.success();
        }
        if (response.code() == 404) {
            // Задачи на сервере больше нет: отправляем файл заново.
            Log.i(TAG, "Map " + mapId + ": upload " + state.uploadId + " not found, sending the file again");
            UploadJobs.restartWithFile(state);
            UploadStore.put(context, mapId, state);
            return null;
        }
        return handleError(context, mapId, state, ApiError.from(response));
    }

    private static Result handleError(Context context, long mapId, UploadState state, ApiError error) {
        int code = error.httpCode;
        Log.i(TAG, "Map " + mapId + ": HTTP " + code + " " + error.error);

        // Checked before the codes below, so for ENRICH every other 4xx is forgotten rather than
        // marked FAILED. 401, 426, 429, 408 and 5xx still go through the normal branches.
        if (state.mode == UploadState.Mode.ENRICH && isFinalForEnrich(code)) {
            Log.i(TAG, "Map " + mapId + ": enrich skipped, map left as it was");
            UploadJobs.forget(context, mapId, state);
            return Result.success();
        }

        if (code == 401) {
            UploadJobs.finish(context, mapId, state, UploadState.Status.NEEDS_LOGIN);
            return Result.success();
        }
        if (code == 429) {
            // Example: Retry-After 5 s gives 5000 ms, which is raised to 60000; 120 s gives
            // 120000.
            requeue(context, mapId, state, Math.max(error.retryAfterSec * 1000L, MIN_RETRY_AFTER_MS));
            return Result.retry();
        }
        if (code >= 500 || code == 408) {
            // The server's pause is used as given; 0 keeps the scheduler's own rhythm.
            requeue(context, mapId, state, error.retryAfterSec * 1000L);
            return Result.retry();
        }
        if (code == 426) {
            UploadJobs.finish(context, mapId, state, UploadState.Status.NEEDS_UPDATE);
            return Result.success();
        }
        // Остальные 4xx постоянные: повтор с теми же данными даст то же самое.
        state.error = error.error != null ? error.error : "http_" + code;
        // Copied even when null, which clears a draftId from an earlier failure.
        state.draftId = error.draftId;
        UploadJobs.finish(context, mapId, state, UploadState.Status.FAILED);
        return Result.success();
    }

    /**
     * Возвращает запись в очередь с уважением к паузе сервера.
     * {@code retryAfterMs} равный 0 означает, что паузы нет:
     * работает обычный ритм планировщика.
     */
    private static void requeue(Context context, long mapId, UploadState state, long retryAfterMs) {
        // A zero or negative value leaves any earlier nextAttemptAt as it was.
        if (retryAfterMs > 0) {
            state.nextAttemptAt = System.currentTimeMillis() + retryAfterMs;
        }
        state.status = UploadState.Status.QUEUED;
        UploadStore.put(context, mapId, state);
        UploadQueue.notifyChanged(context, mapId);
        if (state.mode == UploadState.Mode.ENRICH) {
            // Карта вернулась в ожидание и больше слот не занимает.
            UploadQueue.releaseEnrichSlots(context);
        }
    }

    /**
     * Окончательный ли отказ для догоняющей загрузки. Всё, что значит
     * «попробуй позже» (401, 426, 429, 408, 5xx), окончательным не считается.
     */
    private static boolean isFinalForEnrich(int code) {
        // Only reached with unsuccessful responses. Every code below 500 except the four listed
        // counts as final, 404 included.
        return code != 401
                && code != 426
                && code != 429
                && code != 408
                && code < 500;
    }

    /**
     * JSON-часть multipart. OkHttp возьмёт Content-Type из MediaType,
     * так что заголовки заранее не задаём.
     */
    private static RequestBody buildMeta(UploadState state) {
        JsonObject meta = new JsonObject();
        if (state.visibility != null) {
            meta.addProperty("visibility", state.visibility);
        }
        if (state.privacyRadiusM != null) {
            meta.addProperty("privacyRadiusM", state.privacyRadiusM);
        }
        if (state.mode == UploadState.Mode.REPLACE && state.replaceTrackId != null) {
            meta.addProperty("replaceTrackId", state.replaceTrackId);
        } else if (state.mode == UploadState.Mode.AS_NEW) {
            meta.addProperty("onDuplicate", "new");
        } else if (state.mode == UploadState.Mode.ENRICH) {
            meta.addProperty("onDuplicate", "enrich_only");
        }
        // Null when nothing was added, for example REPLACE without a track id and with no
        // visibility or radius set.
        return meta.size() == 0 ? null : RequestBody.create(meta.toString(), JSON);
    }
}
