/*
 * Synchronous wrappers over the notification endpoints: paging, the unread count and marking read.
 * Each throws ApiException built from the response when the call fails or a required body is
 * missing. notifyChanged sends an in-process local broadcast so screens can reload.
 */
package dorvano.v2;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dorvano.v2.dto.NotificationsPage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

import retrofit2.Response;

public final class NotificationsService {

    public static final int PAGE_SIZE = 20;

    public static final String ACTION_CHANGED = "atomcloud.notifications.CHANGED";

    private NotificationsService() {}

    public static void notifyChanged(android.content.Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(ACTION_CHANGED));
    }

    public static NotificationsPage page(String cursor, CloudAccountScope scope) throws java.io.IOException, ApiException {
        Response<NotificationsPage> response =
                ApiV2.getService().getNotifications(cursor, PAGE_SIZE, scope).execute();
        NotificationsPage data = response.body();
        if (!response.isSuccessful() || data == null) {
            throw new ApiException(ApiError.from(response));
        }
        return data;
    }

    public static int unreadCount() throws java.io.IOException, ApiException {
        Response<JsonObject> response = ApiV2.getService().getNotificationCounts().execute();
        JsonObject data = response.body();
        if (!response.isSuccessful() || data == null) {
            throw new ApiException(ApiError.from(response));
        }
        JsonElement all = data.get("all");
        // A missing or non-primitive "all" field counts as zero unread.
        return all != null && all.isJsonPrimitive() ? all.getAsInt() : 0;
    }

    /**
     * Sends {"ids": [...]}; an empty collection still sends an empty array.
     */
    public static void markRead(Collection<Long> ids) throws java.io.IOException, ApiException {
        JsonArray idArray = new JsonArray();
        for (Long id : ids) idArray.add(id);
        JsonObject body = new JsonObject();
        body.add("ids", idArray);
        send(body);
    }

    /**
     * Sends {"all": true} to mark every notification read in one request.
     */
    public static void markAllRead() throws java.io.IOException, ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("all", true);
        send(body);
    }

    /**
     * Only the status is checked, since the response body type is Void.
     */
    private static void send(JsonObject body) throws java.io.IOException, ApiException {
        Response<Void> response = ApiV2.getService().markNotificationsRead(body).execute();
        if (!response.isSuccessful()) {
            throw new ApiException(ApiError.from(response));
        }
    }
}
