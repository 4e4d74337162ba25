/*
 * Turns a push data map into a posted Android notification. The type chooses the channel, and the
 * tag and id decide which existing notification a post replaces. The tap intent carries the url,
 * text and account scope to PushOpenActivity. From API 24, posts are grouped under one summary
 * that is reposted each time, and cancel removes every notification with one of these tags.
 */
package dorvano.v2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import dorvano.activities.PushOpenActivity;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import java.util.Map;

public final class PushNotifications {

    private static final String TAG = PushNotifications.class.getSimpleName();

    static final String DEFAULT_TAG = "atomcloud";
    static final String STATUS_TAG = "atomcloud-status";
    static final String BROADCAST_TAG = "atomcloud-broadcast";

    private static final String GROUP = "atomcloud";

    private static final int SUMMARY_ID = 1;
    static final String SUMMARY_TAG = "atomcloud-summary";

    static final String TYPE_BROADCAST = "broadcast";
    static final String TYPE_ADMIN_STATUS = "admin_status";

    private PushNotifications() {}

    static boolean isBroadcast(Map<String, String> data) {
        return TYPE_BROADCAST.equals(value(data, "type"));
    }

    /**
     * Broadcast and admin status types are the ones exempt from the user's push setting.
     */
    static boolean ignoresPushSetting(Map<String, String> data) {
        String type = value(data, "type");
        return TYPE_BROADCAST.equals(type) || TYPE_ADMIN_STATUS.equals(type);
    }

    static void show(Context context, Map<String, String> data) {
        String title = value(data, "title");
        String body = value(data, "body");
        // A push with neither title nor body is dropped before any channel work.
        if (title.isEmpty() && body.isEmpty()) {

            Log.w(TAG, "Push without title and body skipped");
            return;
        }

        boolean broadcast = isBroadcast(data);
        boolean adminStatus = TYPE_ADMIN_STATUS.equals(value(data, "type"));
        PushChannel channel = PushChannel.forType(value(data, "type"));

        // Channels must exist before posting on API 26 and later, so they are created on every
        // show.
        PushChannel.createAll(context);
        if (!channel.canShow(context)) {
            Log.i(TAG, "Push not shown: channel " + channel.id + " blocked in Android");
            return;
        }

        String tag = value(data, "tag");
        // Without a tag from the sender, broadcasts, admin status and other pushes each get their
        // own tag.
        if (tag.isEmpty()) {
            tag = broadcast ? BROADCAST_TAG : (adminStatus ? STATUS_TAG : DEFAULT_TAG);
        }

        // Broadcasts use the numeric id from the data, so different broadcasts stay side by side.
        // Other types reuse the channel's fixed id, so a new post replaces the last one with the
        // same tag.
        int id = broadcast ? broadcastId(value(data, "id")) : channel.notificationId;

        // The data URI makes each tag and id pair a distinct intent, and id is also the
        // PendingIntent request code. FLAG_UPDATE_CURRENT therefore refreshes only the extras of
        // that notification's own intent.
        Intent open = new Intent(context, PushOpenActivity.class)
                .putExtra("url", value(data, "url"))
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("broadcast", broadcast)
                .setData(Uri.parse("atomcloud-push://" + tag + "/" + id))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only ordinary notifications pass the server notification id to the tap handler.
        if (!broadcast && !adminStatus) {
            open.putExtra("notification_id", value(data, "id"));
        }
        CloudAccountScope.capture(context).putInto(open);

        PendingIntent pending = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.id)
                .setSmallIcon(R.drawable.ic_notification_atomcloud)
                .setContentTitle(title.isEmpty() ? context.getString(R.string.atomcloud) : title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pending);

        boolean grouped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (grouped) builder.setGroup(GROUP);

        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.notify(tag, id, builder.build());
            // The summary uses a fixed tag and id, so it is replaced rather than stacked.
            if (grouped) manager.notify(SUMMARY_TAG, SUMMARY_ID, summary(context, channel));
        } catch (SecurityException ignored) {
            // Posting can throw SecurityException when the app may not post notifications; the
            // push is then only logged.
            Log.w(TAG, "Push not shown: " + ignored.getMessage());
        }
    }

    /**
     * Group summary on the same channel. GROUP_ALERT_CHILDREN lets only the children alert, so
     * reposting the summary stays silent.
     */
    private static Notification summary(Context context, PushChannel channel) {
        String app = context.getString(R.string.atomcloud);
        return new NotificationCompat.Builder(context, channel.id)
                .setSmallIcon(R.drawable.ic_notification_atomcloud)
                .setContentTitle(app)
                .setSubText(app)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .build();
    }

    /**
     * "42" gives 42, while "abc" or an empty string gives IMPORTANT's id, 2.
     */
    private static int broadcastId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return PushChannel.IMPORTANT.notificationId;
        }
    }

    static void cancel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            String tag = n.getTag();
            // Matches DEFAULT_TAG and every tag with the "atomcloud-" prefix, which covers the
            // status, broadcast and summary tags.
            if (tag != null && (tag.equals(DEFAULT_TAG) || tag.startsWith("atomcloud-"))) {
                manager.cancel(tag, n.getId());
            }
        }
    }

    private static String value(Map<String, String> data, String key) {
        String v = data.get(key);
        // Missing values become empty strings and present ones are trimmed, so callers never get
        // null.
        return v != null ? v.trim() : "";
    }
}
