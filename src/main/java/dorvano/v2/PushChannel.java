/*
 * Defines the notification channels. Each holds its Android channel id, label resources,
 * importance, the notification id for its posts and the push types routed to it. forType picks a
 * channel for a push type, createAll registers the channels with the system, and canShow checks
 * both the app-wide switch and the channel's own setting.
 */
package dorvano.v2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.mitavio.scid.R;

public enum PushChannel {

    /**
     * Fallback channel for types that no channel lists; a description resource of 0 means no
     * description.
     */
    NOTIFICATIONS("atomcloud_notifications", R.string.push_channel_notifications, 0,
            NotificationManager.IMPORTANCE_DEFAULT, 1),

    IMPORTANT("important", R.string.push_channel_important, R.string.push_channel_important_description,
            NotificationManager.IMPORTANCE_HIGH, 2, "broadcast");

    public final String id;
    private final int nameRes;
    private final int descriptionRes;
    private final int importance;
    final int notificationId;

    private final String[] types;

    PushChannel(String id, int nameRes, int descriptionRes, int importance, int notificationId, String... types) {
        this.id = id;
        this.nameRes = nameRes;
        this.descriptionRes = descriptionRes;
        this.importance = importance;
        this.notificationId = notificationId;
        this.types = types;
    }

    /**
     * The first channel that lists the type wins. Unknown or null types fall back to
     * NOTIFICATIONS, and "broadcast" maps to IMPORTANT.
     */
    public static PushChannel forType(String type) {
        for (PushChannel channel : values()) {
            for (String t : channel.types) if (t.equals(type)) return channel;
        }
        return NOTIFICATIONS;
    }

    public static void createAll(Context context) {
        // Channels exist only from API 26. Creating an existing channel again is allowed, so this
        // can run before every post.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (PushChannel channel : values()) {
            NotificationChannel ch = new NotificationChannel(channel.id,
                    context.getString(channel.nameRes), channel.importance);
            if (channel.descriptionRes != 0) {
                ch.setDescription(context.getString(channel.descriptionRes));
            }
            manager.createNotificationChannel(ch);
        }
    }

    boolean isEnabled(Context context) {
        if (Build.VERSION.SDK_INT < 26) return true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel ch = manager != null ? manager.getNotificationChannel(id) : null;
        // A channel not yet created counts as enabled; only a channel the user set to no
        // importance is blocked.
        return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    boolean canShow(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() && isEnabled(context);
    }
}
