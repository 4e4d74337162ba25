/*
 * Links sessions to Firebase Cloud Messaging. It adds the device token and push state to a session
 * request, reads whether the server registered the token, and on sign-out clears notifications,
 * polling and the token.
 */
package dorvano.v2;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitavio.scid.Log;

import java.util.concurrent.TimeUnit;

public final class PushManager {

    private static final String TAG = PushManager.class.getSimpleName();

    private static final long TOKEN_TIMEOUT_SEC = 15;

    private PushManager() {}

    public static boolean isEnabled(Context context) {
        return PushChannel.NOTIFICATIONS.canShow(context);
    }

    /**
     * Blocks for up to TOKEN_TIMEOUT_SEC waiting for the token, so it must run off the main
     * thread. Without a token, neither field is added.
     */
    static void addSessionFields(Context context, JsonObject body) {
        PushChannel.createAll(context);
        String token = fcmToken();
        if (token == null) return;
        body.addProperty("pushToken", token);
        body.addProperty("pushEnabled", isEnabled(context));
    }

    /**
     * True only when push is an object whose registered field is boolean true.
     */
    static boolean isRegistered(JsonObject response) {
        JsonElement push = response != null ? response.get("push") : null;
        if (push == null || !push.isJsonObject()) return false;
        JsonElement registered = push.getAsJsonObject().get("registered");
        return registered != null && registered.isJsonPrimitive() && registered.getAsBoolean();
    }

    static String describeResponse(JsonObject response) {
        JsonElement push = response != null ? response.get("push") : null;
        // Tells an absent field apart from an explicit JSON null.
        if (push == null) return "no push field";
        if (push.isJsonNull()) return "push not available on server";
        return "push " + push;
    }

    private static String fcmToken() {
        try {
            return Tasks.await(FirebaseMessaging.getInstance().getToken(), TOKEN_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (Exception e) {

            // Any failure, including a timeout, is logged and yields null, so the session proceeds
            // without push.
            Log.w(TAG, "FCM token unavailable: " + e.getClass().getSimpleName());
            return null;
        }
    }

    public static void onSignedOut(Context context) {
        PushNotifications.cancel(context);
        NotificationsPollWorker.onSignedOut(context);
        try {
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception e) {
            Log.w(TAG, "FCM token not deleted: " + e.getClass().getSimpleName());
        }
    }
}
