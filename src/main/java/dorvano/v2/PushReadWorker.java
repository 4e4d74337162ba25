/*
 * Marks one notification read on the server in the background. enqueue schedules a one-time job
 * that waits for a network connection and retries with exponential backoff starting at 30 seconds.
 * doWork builds the same ids body as NotificationsService.markRead.
 */
package dorvano.v2;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitavio.scid.Log;

import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class PushReadWorker extends Worker {

    private static final String TAG = PushReadWorker.class.getSimpleName();

    private static final String KEY_ID = "notification_id";

    public PushReadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context, String id) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushReadWorker.class)
                .setInputData(new Data.Builder().putString(KEY_ID, id).build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    @Override
    public Result doWork() {
        String id = getInputData().getString(KEY_ID);
        // A missing id or no session leaves nothing to send, so the job ends without retry.
        if (id == null || id.isEmpty()) return Result.success();

        if (!CloudSession.instance(getApplicationContext()).hasToken()) return Result.success();

        JsonArray ids = new JsonArray();
        // Numeric ids are sent as JSON numbers and anything else as a string.
        try {
            ids.add(Long.parseLong(id));
        } catch (NumberFormatException e) {
            ids.add(id);
        }
        JsonObject body = new JsonObject();
        body.add("ids", ids);

        try {
            Response<Void> response = ApiV2.getService().markNotificationsRead(body).execute();
            Log.i(TAG, "Notification " + id + " read: HTTP " + response.code());

            if (response.isSuccessful()) {
                // Only a successful call tells in-app listeners to refresh.
                NotificationsService.notifyChanged(getApplicationContext());
            }
            // Server errors (5xx) and I/O failures retry. Every other status, 4xx included, ends
            // the job, so a rejected id is not resent.
            return response.code() >= 500 ? Result.retry() : Result.success();
        } catch (java.io.IOException e) {
            return Result.retry();
        }
    }
}
