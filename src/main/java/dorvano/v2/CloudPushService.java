/*
 * Receives Firebase push events. A new push token only requests a session sync. An incoming
 * message is dropped when signed out, and also when Android notifications are blocked, unless the
 * payload ignores the push setting. Otherwise the message is shown.
 */
package dorvano.v2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitavio.scid.Log;

public class CloudPushService extends FirebaseMessagingService {
    private static final String TAG = CloudPushService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        SessionSync.request(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!CloudSession.instance(this).hasToken()) {
            Log.i(TAG, "Push ignored: signed out");
            return;
        }
        // some pushes are shown regardless of the push setting
        if (!PushNotifications.ignoresPushSetting(message.getData())
                && !PushManager.isEnabled(this)) {
            Log.i(TAG, "Push ignored: notifications blocked in Android");
            return;
        }
        Log.i(TAG, "Push: type " + message.getData().get("type")
                + ", count " + message.getData().get("count"));
        PushNotifications.show(this, message.getData());
        // Only pushes that follow the push setting tell NotificationsService that something
        // changed.
        if (!PushNotifications.ignoresPushSetting(message.getData())) {
            NotificationsService.notifyChanged(this);
        }
    }
}
