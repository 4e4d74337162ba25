/*
 * Builds and posts the status-bar notifications for a connected measuring device: a "connecting"
 * notice, a live reading update, an alarm and a low-battery warning. The constructor creates the
 * notification channels on API 26+ and prepares one reusable builder per notification kind. Each
 * send method changes fields on its builder, attaches a new RemoteViews from the
 * compact_notification layout, then builds and posts under a fixed id. Two builder families exist:
 * framework Notification.Builder on API 26+, which accepts a bitmap small icon drawn by
 * generateIcon, and NotificationCompat.Builder below that. generateIcon reuses one bitmap, paint
 * and rect on every call.
 */
package org.fe57.atomtag;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

import java.util.Locale;

import ui.MainActivitySingle;

public class CompactNotifications implements INotificationProvider {
    /**
     * Reading updates post under NOTIFY_ID - 1 (102), and alarms post under the literal 103, which
     * equals NOTIFY_ID; cancelServiceNotifications clears both.
     */
    private final int NOTIFY_ID = 103;
    /**
     * Separate id so the low-battery warning can be cancelled on its own through
     * cancelLowBatteryNotification.
     */
    private final int LOW_BATT_NOTIFY_ID = 105;

    /**
     * Channel for reading updates and the connecting notice, created with minimum importance and
     * no sound, lights or vibration.
     */
    private final String CHANNEL_ID = "DoserateCh";

    private final String ALARM_CHANNEL = "AlarmChannel";

    private final String LOW_BATT_CHANNEL = "LowBattChannel";

    /**
     * The reading, connecting and low-battery notifications share this group; the reading update
     * marks itself as the group summary on API 26+.
     */
    private final String GROUP_COMMON = "AtomSwiftGroupCommon";

    /**
     * Alarms use their own group key, apart from GROUP_COMMON.
     */
    private final String GROUP_ALARM = "AtomSwiftGroupAlarm";

    private NotificationManager mNotificationManager;
    /**
     * Framework builder for reading updates on API 26+; it is used because setSmallIcon can take
     * an Icon made from the generated reading bitmap.
     */
    private Notification.Builder doserateNotificationBuilderWithIcon;
    /**
     * Compat builder for reading updates, used only below API 26.
     */
    private NotificationCompat.Builder doserateNotificationBuilder;
    private PendingIntent stopServiceIntent;
    private PendingIntent contentIntent;
    private NotificationCompat.Builder alarmBuilder;
    private NotificationCompat.Builder connectionInprogressBuilder;
    private Notification.Builder alarmBuilderWithIcon;
    private NotificationCompat.Builder lowBattNotifBuilder;
    private Context context;
    /**
     * Shared by every generateIcon call; its colour is set once in the constructor according to
     * the API level.
     */
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();
    /**
     * Created on the first generateIcon call and redrawn in place on each later call, so the same
     * Bitmap object is returned every time.
     */
    private Bitmap bitmap;

    public CompactNotifications(Context c) {
        context = c;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT keeps a single stop broadcast PendingIntent. API 31+ requires an
        // explicit mutability flag, so FLAG_IMMUTABLE is added there.
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) {
            intentFlags = intentFlags | PendingIntent.FLAG_IMMUTABLE;
        }
        // The turn-off action on the reading and connecting notifications fires this broadcast.
        stopServiceIntent = PendingIntent.getBroadcast(context, 0, new Intent(Constants.ACTION_STOP_FROM_NOTIFICATION), intentFlags);
        Intent notificationIntent = new Intent(context, MainActivitySingle.class);
        // FLAG_CANCEL_CURRENT replaces any existing activity PendingIntent that has request code
        // 0.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Deletes the channels with these ids. "AlarmChannel" equals ALARM_CHANNEL, so that
            // channel is deleted here and created again a few lines below.
            mNotificationManager.deleteNotificationChannel("AtomSwift");
            mNotificationManager.deleteNotificationChannel("AlarmChannel");
            mNotificationManager.deleteNotificationChannel("Doserate");
            // Minimum importance, together with lights, vibration and sound turned off, keeps the
            // frequent reading updates quiet.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.doserate),
                    NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription("Notifications");
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
            // Alarm channel at default importance, with red light and vibration. On API 26+ these
            // channel settings decide how an alarm alerts, because the framework overload of
            // applyNotificationDefaults does nothing.
            NotificationChannel alarmChannel = new NotificationChannel(ALARM_CHANNEL, context.getString(R.string.thresholds_sounds),
                    NotificationManager.IMPORTANCE_DEFAULT);
            alarmChannel.setDescription("Notifications");
            alarmChannel.enableLights(true);
            alarmChannel.setLightColor(Color.RED);
            alarmChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(alarmChannel);
            // Low-battery channel: red light, no vibration.
            NotificationChannel lowBattChannel = new NotificationChannel(LOW_BATT_CHANNEL, context.getString(R.string.low_battery_notifications),
                    NotificationManager.IMPORTANCE_DEFAULT);
            lowBattChannel.setDescription("Notifications");
            lowBattChannel.enableLights(true);
            lowBattChannel.setLightColor(Color.RED);
            lowBattChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(lowBattChannel);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (doserateNotificationBuilderWithIcon == null) {
                doserateNotificationBuilderWithIcon = new Notification.Builder(context, CHANNEL_ID);
                // The turn-off button sends stopServiceIntent as a broadcast.
                Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(context, android.R.drawable.ic_notification_clear_all),
                        context.getResources().getString(R.string.notif_turn_off_button_text), stopServiceIntent).build();
                doserateNotificationBuilderWithIcon.setActions(action);
                // The small icon is not set here; sendReadingUpdateNotification sets it on every
                // call, either the bitmap or the fixed icon.
                doserateNotificationBuilderWithIcon.setContentIntent(contentIntent)
                        .setTicker(context.getString(R.string.swift_connected))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.light_green1))
                        .setGroup(GROUP_COMMON);
            }
            if (alarmBuilderWithIcon == null)
            {
                alarmBuilderWithIcon = new Notification.Builder(context.getApplicationContext(), ALARM_CHANNEL);
                alarmBuilderWithIcon.setContentIntent(contentIntent)
                        .setTicker(context.getString(R.string.alarm_notify))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setWhen(System.currentTimeMillis())
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.red_700))
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setGroup(GROUP_ALARM);
            }
        }
        if (doserateNotificationBuilder == null) {
            doserateNotificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            doserateNotificationBuilder.addAction(android.R.drawable.ic_notification_clear_all,
                    context.getResources().getString(R.string.notif_turn_off_button_text), stopServiceIntent);
            doserateNotificationBuilder.setContentIntent(contentIntent).setSmallIcon(R.mipmap.notify_white)
                    .setTicker(context.getString(R.string.swift_connected))
                    .setAutoCancel(true)
                    .setGroup(GROUP_COMMON);
            doserateNotificationBuilder.setColor(ContextCompat.getColor(context, R.color.light_green1));
            doserateNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // Not auto-cancelled. Only cancelLowBatteryNotification or cancelServiceNotifications
        // remove it.
        if (lowBattNotifBuilder == null) {
            lowBattNotifBuilder = new NotificationCompat.Builder(context, LOW_BATT_CHANNEL);
           lowBattNotifBuilder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_battery_alert_white_24dp)
                    .setTicker(context.getString(R.string.low_batt))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentText(context.getString(R.string.low_batt))
                    .setOngoing(false)
                    .setGroup(GROUP_COMMON);
        }

        if (alarmBuilder == null)
        {
            alarmBuilder = new NotificationCompat.Builder(context.getApplicationContext(), ALARM_CHANNEL);
            // The small icon is fixed here because the compat path never uses the generated
            // bitmap. setLights blinks red, 300 ms on and 400 ms off.
            alarmBuilder.setContentIntent(contentIntent).setSmallIcon(R.mipmap.notify_alarm)
                    .setTicker(context.getString(R.string.alarm_notify))
                    .setAutoCancel(true)
                    .setLights(Color.RED, 300, 400)
                    .setOngoing(false)
                    .setGroup(GROUP_ALARM);
        }
        // Used on every API level. It posts to the quiet reading channel and carries the same
        // turn-off action.
        if (connectionInprogressBuilder == null) {
            connectionInprogressBuilder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);

                connectionInprogressBuilder.addAction(android.R.drawable.ic_notification_clear_all,
                        context.getResources().getString(R.string.notif_turn_off_button_text), stopServiceIntent);
            connectionInprogressBuilder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.notify_connect)
                    .setAutoCancel(true)
                    .setContentText(context.getString(R.string.establish_connection))
                    .setGroup(GROUP_COMMON);
        }
        // Sets the text colour of the generated status-bar icon: white on API 35+
        // (VANILLA_ICE_CREAM), black below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            textPaint.setColor(Color.WHITE);
        }
        else
        {
            textPaint.setColor(Color.BLACK);
        }

    }

    @Override
    public Notification createEstablishConnectionNotification(String deviceName) {
        connectionInprogressBuilder.setWhen(System.currentTimeMillis());
        connectionInprogressBuilder.setTicker(deviceName + " " + context.getString(R.string.atomswift_connection));
        connectionInprogressBuilder.setContentTitle(deviceName);
        connectionInprogressBuilder.setColor(ContextCompat.getColor(context, R.color.blue_700));
        connectionInprogressBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        RemoteViews collapsedView;
        String title = context.getString(R.string.establish_connection);
        collapsedView = new RemoteViews(context.getPackageName(), R.layout.compact_notification);
        collapsedView.setTextViewText(R.id.textTitle, title);
        collapsedView.setTextViewText(R.id.textContent, deviceName);
        collapsedView.setImageViewResource(R.id.icon, R.mipmap.notify_blue);
        connectionInprogressBuilder.setContent(collapsedView);
        // The same RemoteViews serves as both the collapsed and the expanded layout.
        connectionInprogressBuilder.setCustomBigContentView(collapsedView);

        applyNotificationDefaults(connectionInprogressBuilder, 0);
        Notification notification;
        notification = connectionInprogressBuilder.build();
        // Plain assignment, not OR. It replaces every flag build() set, including the
        // FLAG_AUTO_CANCEL from setAutoCancel(true), and leaves only FLAG_NO_CLEAR.
        notification.flags = Notification.FLAG_NO_CLEAR;
        return notification;
    }

    @Override
    public void sendReadingUpdateNotification(String deviceName, String format, float f, boolean show_doserate_in_notification, boolean notify_in_uRh) {
        Notification notification;

        // Below API 26 the compat builder always uses the fixed white icon, and both boolean
        // arguments are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            doserateNotificationBuilder.setContentTitle(deviceName);
            doserateNotificationBuilder.setContentText(format);
            doserateNotificationBuilder.setWhen(System.currentTimeMillis());
            RemoteViews collapsedView;

            collapsedView = new RemoteViews(context.getPackageName(), R.layout.compact_notification);
            collapsedView.setTextViewText(R.id.textTitle, format);
            collapsedView.setTextViewText(R.id.textContent, deviceName);
            collapsedView.setImageViewResource(R.id.icon, R.mipmap.notify_green);
            doserateNotificationBuilder.setContent(collapsedView);
            doserateNotificationBuilder.setCustomBigContentView(collapsedView);
            applyNotificationDefaults(doserateNotificationBuilder, 0);
            notification = doserateNotificationBuilder.build();
        } else {
            if (show_doserate_in_notification) {
                // Draws the current reading into the shared bitmap and uses it as the status-bar
                // icon.
                doserateNotificationBuilderWithIcon.setSmallIcon(Icon.createWithBitmap(generateIcon(f,notify_in_uRh)));
            } else {
                doserateNotificationBuilderWithIcon.setSmallIcon(R.mipmap.notify_white);
            }

            doserateNotificationBuilderWithIcon.setContentTitle(deviceName);
            doserateNotificationBuilderWithIcon.setContentText(format);
            doserateNotificationBuilderWithIcon.setWhen(System.currentTimeMillis());
            RemoteViews collapsedView;

            collapsedView = new RemoteViews(context.getPackageName(), R.layout.compact_notification);
            collapsedView.setTextViewText(R.id.textTitle, format);
            collapsedView.setTextViewText(R.id.textContent, deviceName);
            collapsedView.setImageViewResource(R.id.icon, R.mipmap.notify_green);
            doserateNotificationBuilderWithIcon.setCustomContentView(collapsedView);
            doserateNotificationBuilderWithIcon.setCustomBigContentView(collapsedView);
            // Marks this notification as the summary of GROUP_COMMON.
            doserateNotificationBuilderWithIcon.setGroupSummary(true);
            // The framework overload has an empty body, so this call changes nothing.
            applyNotificationDefaults(doserateNotificationBuilderWithIcon, 0);
            notification = doserateNotificationBuilderWithIcon.build();
        }
        // As in the connecting notice, this assignment drops the auto-cancel flag and leaves
        // FLAG_NO_CLEAR, so the user cannot swipe the reading away.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // Each call replaces the previous reading notification, because every call uses id 102.
        mNotificationManager.notify(NOTIFY_ID - 1, notification);
    }

    @Override
    public void sendLowBatteryNotification(String deviceName, boolean is_silent_mode_activated) {
        lowBattNotifBuilder.setContentTitle(deviceName);
        lowBattNotifBuilder.setColor(ContextCompat.getColor(context, R.color.red_700));
        lowBattNotifBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        lowBattNotifBuilder.setWhen(System.currentTimeMillis());
        RemoteViews collapsedView;

        collapsedView = new RemoteViews(context.getPackageName(), R.layout.compact_notification);
        collapsedView.setTextViewText(R.id.textTitle, context.getString(R.string.low_batt));
        collapsedView.setTextViewText(R.id.textContent, deviceName);
        collapsedView.setImageViewResource(R.id.icon, R.drawable.ic_battery_alert_red_24dp);
        lowBattNotifBuilder.setContent(collapsedView);
        lowBattNotifBuilder.setCustomBigContentView(collapsedView);
        // Silent mode leaves defaults at 0. Otherwise the compat builder gets the system default
        // sound and vibration.
        int defaults = 0;
        if (!is_silent_mode_activated) {
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        }
        applyNotificationDefaults(lowBattNotifBuilder, defaults);
        Notification notification = lowBattNotifBuilder.build();
        mNotificationManager.notify(LOW_BATT_NOTIFY_ID, notification);
    }

    @Override
    public void sendAlarmNotification(boolean is_silent_mode_activated, boolean show_doserate_in_notification, float f, boolean notify_in_uRh, String format)
    {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setWhen returns the builder, so the content title is chained onto the same builder.
            alarmBuilderWithIcon.setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.alarm_notify));
            if (show_doserate_in_notification)
            {
                alarmBuilderWithIcon.setSmallIcon(Icon.createWithBitmap(generateIcon(f,notify_in_uRh)));
            }
            else
            {
                alarmBuilderWithIcon.setSmallIcon(R.mipmap.notify_alarm);
            }
            alarmBuilderWithIcon.setContentText(format);

            RemoteViews collapsedView = new RemoteViews(context.getPackageName(),
                    R.layout.compact_notification);
            collapsedView.setTextViewText(R.id.textTitle, context.getString(R.string.alarm_notify));
            collapsedView.setTextViewText(R.id.textContent, format);
            collapsedView.setImageViewResource(R.id.icon, R.mipmap.notify_alarm);
            alarmBuilderWithIcon.setCustomBigContentView(collapsedView);
            alarmBuilderWithIcon.setCustomContentView(collapsedView);
            // The defaults are computed on this path too, but the framework overload ignores them,
            // so sound and vibration come from the alarm channel instead.
            int defaults = 0;
            if (!is_silent_mode_activated) {
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }
            applyNotificationDefaults(alarmBuilderWithIcon, defaults);
            notification = alarmBuilderWithIcon.build();

        }
        else {
            alarmBuilder.setWhen(System.currentTimeMillis());
            alarmBuilder.setColor(ContextCompat.getColor(context, R.color.red_700));
            alarmBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            alarmBuilder.setContentTitle(context.getString(R.string.alarm_notify));
            alarmBuilder.setContentText(format);
            RemoteViews collapsedView;

            collapsedView = new RemoteViews(context.getPackageName(), R.layout.compact_notification);
            collapsedView.setTextViewText(R.id.textTitle, context.getString(R.string.alarm_notify));
            collapsedView.setTextViewText(R.id.textContent,format);
            collapsedView.setImageViewResource(R.id.icon, R.mipmap.notify_alarm);
            alarmBuilder.setContent(collapsedView);
            alarmBuilder.setCustomBigContentView(collapsedView);
            int defaults = 0;
            if (!is_silent_mode_activated) {
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }
            applyNotificationDefaults(alarmBuilder, defaults);

            notification = alarmBuilder.build();
        }
        // OR keeps the flags build() set and adds auto-cancel, so tapping the alarm dismisses it,
        // unlike the reading notification.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        // Id 103 differs from the reading's 102, so an alarm shows beside the reading instead of
        // replacing it.
        mNotificationManager.notify(103, notification);
    }

    /**
     * Formats f as short text and stretches it across a 72x72 bitmap. With notify_in_uRh, f is
     * multiplied by 100 first. Examples: f=0.25 gives "25.0", f=5 gives "500", f=20 gives "2.0e3",
     * and f=1000 gives "100e3". Without notify_in_uRh: 0.123 gives "0.12", 12.34 gives "12.3", 250
     * gives "250", and 1000 gives "1e3".
     */
    private Bitmap generateIcon(float f,boolean notify_in_uRh) {

        String val = null;

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Clamping to 1000 bounds the text length. On the plain path, only f of 1000 or more
        // reaches the "e3" branch, and that f is exactly 1000 after clamping.
        if (f > 1000) f = 1000;
        float f_uRh = f * 100F;

        // The text size only sets the measured size; the canvas scale below decides the drawn
        // width.
        textPaint.setTextSize(28);
        if(notify_in_uRh) {

            if (f_uRh < 100) {
                val = String.format(Locale.US, "%.1f", f_uRh);
            } else if (f_uRh < 1000) {
                val = String.format(Locale.US, "%.0f", f_uRh);
            } else if (f_uRh < 10000) {
                val = String.format(Locale.US, "%.1fe3", f_uRh / 1000);
            } else {
                val = String.format(Locale.US, "%.0fe3", f_uRh / 1000);
            }
        }
        else
        {
            if (f < 1) {
                val = String.format(Locale.US, "%.2f", f);
            } else if (f < 100) {
                val = String.format(Locale.US, "%.1f", f);
            } else if (f < 1000) {
                val = String.format(Locale.US, "%.0f", f);
            } else {
                val = String.format(Locale.US, "%.0fe3", f / 1000);
            }
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        }
        // Clears the text from the previous call, because the bitmap is reused.
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas myCanvas = new Canvas(bitmap);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.getTextBounds(val, 0, val.length(), bounds);
        // Horizontal scale that makes the measured text span the bitmap width. For example, a 48
        // px wide string gives 72/48 = 1.5, applied as 0.96 × 1.5 = 1.44.
        float scale = ((float) bitmap.getWidth()) / bounds.width();

        // The vertical stretch is a fixed 3.1 whatever the text length, so only the horizontal
        // scale adapts to the value.
        myCanvas.scale(0.96f*scale,3.1f);
        // The baseline sits at the unscaled text height, so the glyphs start from the top edge
        // before vertical scaling.
        myCanvas.drawText(val, 0, bounds.height(), textPaint);
        return bitmap;
    }

    @Override
    public void cancelLowBatteryNotification() {
        mNotificationManager.cancel(LOW_BATT_NOTIFY_ID);
    }

    @Override
    public void cancelServiceNotifications() {
        // Clears the reading (102), the alarm (103) and the low-battery warning (105).
        mNotificationManager.cancel(NOTIFY_ID - 1);
        mNotificationManager.cancel(NOTIFY_ID);
        mNotificationManager.cancel(LOW_BATT_NOTIFY_ID);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void applyNotificationDefaults(NotificationCompat.Builder builder, int defaults) {
        builder.setDefaults(defaults);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void applyNotificationDefaults(Notification.Builder builder, int defaults) {
    }
}
