/*
 * Cancels one server upload job through WorkManager: enqueue stores the upload id as input data
 * under a unique work name, and doWork sends the DELETE once network is available. A missing id, a
 * signed-out session or any response below 500 ends the work as success; 5xx replies and
 * IOExceptions return retry, which applies the exponential backoff.
 */
package dorvano.v2;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dorvano.v2.dto.UploadJob;

import com.mitavio.scid.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Cancels an upload job on the server in the background. Network errors and 5xx responses are
 * retried with backoff; any other response ends the work.
 */
public class UploadCancelWorker extends Worker {
    private static final String TAG = UploadCancelWorker.class.getSimpleName();
    private static final String KEY_UPLOAD_ID = "upload_id";

    public UploadCancelWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Work is addressed uniquely by upload id: the user's repeated taps do not duplicate the work. */
    static void enqueue(Context context, String uploadId) {
        // Needs a connected network; backoff begins at 30 seconds and grows exponentially between
        // retries.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadCancelWorker.class)
            .setInputData(new Data.Builder().putString(KEY_UPLOAD_ID, uploadId).build())
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
        // With KEEP, a second enqueue for the same upload id is ignored while the first work is
        // still pending or running.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "atomcloud_upload_cancel_" + uploadId, ExistingWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        String uploadId = getInputData().getString(KEY_UPLOAD_ID);
        // With no id there is nothing to cancel, so success ends the work instead of retrying
        // forever.
        if (uploadId == null || uploadId.isEmpty()) return Result.success();
        // A signed-out session ends the work rather than retrying.
        if (!CloudSession.instance(getApplicationContext()).hasToken()) return Result.success();
        try {
            Response<UploadJob> response = ApiV2.getService()
                .cancelUpload(uploadId).execute();
            UploadJob job = response.body();
            // A 409 without a body is logged as job_running.
            Log.i(TAG, "Upload " + uploadId + " cancel: HTTP " + response.code()
                + (job != null ? " " + job.status
                : response.code() == 409 ? " job_running" : ""));
            // For example, 503 retries, while 404 or 409 finishes the work for good.
            return response.code() >= 500 ? Result.retry() : Result.success();
        } catch (IOException e) {
            return Result.retry();
        }
    }
}
