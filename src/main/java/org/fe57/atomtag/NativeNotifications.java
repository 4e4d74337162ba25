/*
 * Builds and posts the app's status-bar notifications through Android's NotificationManager: a
 * live reading notification, an alarm notification, a low-battery warning, and a
 * connection-in-progress notification that is returned to the caller rather than posted. The
 * constructor creates three notification channels on Android O and later, then prepares one
 * reusable builder per notification kind. Later calls only update the title, text, time and icon
 * of these builders before building and posting. On O and later the reading and alarm
 * notifications use framework builders so their small icon can be a bitmap drawn at runtime by
 * generateIcon. The other notifications use the compat builders on every version.
 */
package org.fe57.atomtag;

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

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

import java.util.Locale;

import ui.MainActivitySingle;

public class NativeNotifications implements INotificationProvider {
    /**
     * Each notification kind is posted under its own fixed ID. Posting again with the same ID
     * replaces the shown notification instead of adding a second one, and the cancel methods rely
     * on these same IDs.
     */
    public static final int NOTIFY_ID0 = 102;
    private static final int NOTIFY_ID = 103;
    private static final int LOW_BATT_NOTIFY_ID = 105;
    /**
     * Channel IDs are passed both to createNotificationChannel and to the builders, so a builder's
     * notifications follow the sound, light and vibration settings of the channel created here.
     */
    private final String CHANNEL_ID = "DoserateCh";
    private final String ALARM_CHANNEL = "AlarmChannel";
    private final String LOW_BATT_CHANNEL = "LowBattChannel";
    private Context context;
    private android.app.NotificationManager notificationManager;
    private PendingIntent contentIntent;
    private PendingIntent stopServiceIntent;

    private Notification.Builder doserateNotificationBuilderWithIcon;
    private Notification.Builder alarmBuilderWithIcon;
    private NotificationCompat.Builder lowBattNotifBuilder,
            alarmBuilder,
            doserateNotificationBuilder,
            connectionInprogressBuilder;

    /**
     * Created on the first generateIcon call and then reused for every icon, so each call redraws
     * the same 72x72 bitmap.
     */
    private Bitmap bitmap;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();

    public NativeNotifications(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the turn-off action sends this broadcast action string. FLAG_UPDATE_CURRENT
        // keeps one PendingIntent for request code 0 and updates its extras.
        stopServiceIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("stopAtomServiceFromNotif"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentIntent = PendingIntent.getActivity(context, 0, new Intent(context,
                MainActivitySingle.class), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels with these IDs are removed first. The alarm channel is then created again
            // below with the settings given here.
            notificationManager.deleteNotificationChannel("AtomSwift");
            notificationManager.deleteNotificationChannel("AlarmChannel");
            notificationManager.deleteNotificationChannel("Doserate");
            NotificationChannel mChannel;
            // Minimum importance with lights, vibration and sound all off keeps the frequent
            // reading updates silent.
            mChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.doserate),
                    NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription("Notifications");
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(ALARM_CHANNEL, context.getString(R.string.thresholds_sounds),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Notifications");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(LOW_BATT_CHANNEL, context.getString(R.string.low_battery_notifications),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Notifications");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Framework builders are prepared only on O and later. Only they get setSmallIcon(Icon)
        // calls with runtime bitmaps in the send methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (doserateNotificationBuilderWithIcon == null) {
                doserateNotificationBuilderWithIcon = new Notification.Builder(context, CHANNEL_ID);
                doserateNotificationBuilderWithIcon.setActions(
                        new Notification.Action.Builder(
                                Icon.createWithResource(context, android.R.drawable.ic_notification_clear_all),
                                context.getResources().getString(R.string.notif_turn_off_button_text),
                                stopServiceIntent).build()
                );
                doserateNotificationBuilderWithIcon
                        .setContentIntent(contentIntent)
                        .setTicker(context.getString(R.string.swift_connected))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.light_green1));
            }

            if (alarmBuilderWithIcon == null) {
                alarmBuilderWithIcon = new Notification.Builder(context.getApplicationContext(),
                        ALARM_CHANNEL);
                alarmBuilderWithIcon
                        .setContentIntent(contentIntent)
                        .setTicker(context.getString(R.string.alarm_notify))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setWhen(System.currentTimeMillis())
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.red_700))
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
            }
        }
        // Compat builders are prepared on every version. The doserate and alarm ones are used only
        // below O, while the low-battery and connection ones are used on all versions.
        if (doserateNotificationBuilder == null) {
            doserateNotificationBuilder = new NotificationCompat.Builder(
                    context, CHANNEL_ID);
            doserateNotificationBuilder.addAction(android.R.drawable.ic_notification_clear_all,
                    context.getResources().getString(R.string.notif_turn_off_button_text),
                    stopServiceIntent);
            doserateNotificationBuilder.setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.notify_white)
                    .setTicker( context.getString(R.string.swift_connected))
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                doserateNotificationBuilder.setColor(context.getResources().getColor(R.color.light_green1));
                doserateNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
        }
        if (lowBattNotifBuilder == null) {
            lowBattNotifBuilder = new NotificationCompat.Builder
                    (context, LOW_BATT_CHANNEL);
            lowBattNotifBuilder
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_battery_alert_white_24dp)
                    .setTicker(context.getString(R.string.low_batt))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentText(context.getString(R.string.low_batt))
                    .setOngoing(false);
        }

        if (alarmBuilder == null) {
            alarmBuilder = new NotificationCompat.Builder(context
            .getApplicationContext(), ALARM_CHANNEL);
            alarmBuilder
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.notify_alarm)
                    .setTicker(context.getString(R.string.alarm_notify))
                    .setAutoCancel(true)
                    .setLights(Color.RED, 300, 400)
                    .setOngoing(false);
        }

        if (connectionInprogressBuilder == null) {
            connectionInprogressBuilder = new NotificationCompat.Builder
                    (context.getApplicationContext(), CHANNEL_ID);
            connectionInprogressBuilder.addAction(android.R.drawable.ic_notification_clear_all,
                    context.getResources().getString(R.string.notif_turn_off_button_text),
                    stopServiceIntent);
            connectionInprogressBuilder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.notify_connect)
                    .setAutoCancel(true)
                    .setContentText(context.getString(R.string.establish_connection));
        }
    }

    @Override
    public Notification createEstablishConnectionNotification(String deviceName) {
        // The builder is shared, so each call overwrites the time, ticker and title left by the
        // previous call.
        connectionInprogressBuilder.setWhen(System.currentTimeMillis());
        connectionInprogressBuilder.setTicker(deviceName + " "
                + context.getString(R.string.atomswift_connection));
        connectionInprogressBuilder.setContentTitle(deviceName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectionInprogressBuilder.setColor(context.getResources().getColor(R.color.blue_700));
            connectionInprogressBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        Notification notification = connectionInprogressBuilder.build();
        notification.defaults = 0;
        // Assignment replaces every flag the builder set, including auto-cancel, leaving only
        // FLAG_NO_CLEAR. Defaults of 0 mean no sound, vibration or lights are requested.
        notification.flags = Notification.FLAG_NO_CLEAR;
        return notification;
    }

    @Override
    public void sendReadingUpdateNotification(String readingContent, String readingValue, float readingL, boolean isOnline, boolean isScaledMode) {
        Notification notification;
        // Below O the compat builder keeps its fixed small icon and ignores readingL. On O and
        // later, an online reading is drawn as text into the icon, and offline falls back to the
        // static icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            doserateNotificationBuilder.setContentTitle(readingContent);
            doserateNotificationBuilder.setContentText(readingValue);
            doserateNotificationBuilder.setWhen(System.currentTimeMillis());
            notification = doserateNotificationBuilder.build();
        } else {
            if (isOnline) {
                doserateNotificationBuilderWithIcon.setSmallIcon(Icon.createWithBitmap(generateIcon(readingL, isScaledMode)));
            } else {
                doserateNotificationBuilderWithIcon.setSmallIcon(R.mipmap.notify_white);
            }
            doserateNotificationBuilderWithIcon.setContentTitle(readingContent);
            doserateNotificationBuilderWithIcon.setContentText(readingValue);
            doserateNotificationBuilderWithIcon.setWhen(System.currentTimeMillis());
            notification = doserateNotificationBuilderWithIcon.build();
        }
        // Like the connection notification, flags are replaced so the reading cannot be swiped
        // away and auto-cancel is dropped. Posting under NOTIFY_ID0 each time updates the one
        // existing notification in place.
        notification.tickerView = null;
        notification.defaults = 0;
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(NOTIFY_ID0, notification);

    }

    @Override
    public void sendLowBatteryNotification(String lowBatteryString, boolean fixed) {
        lowBattNotifBuilder.setContentTitle(lowBatteryString);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lowBattNotifBuilder.setColor(context.getResources().getColor(R.color.red_700));
            lowBattNotifBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        lowBattNotifBuilder.setWhen(System.currentTimeMillis());
        // With fixed true, an update of an already shown low-battery notification does not alert
        // again and no default sound or vibration is added. With fixed false, each call requests
        // the default sound and vibration.
        lowBattNotifBuilder.setOnlyAlertOnce(fixed);
        Notification notification = lowBattNotifBuilder.build();
        if (!fixed) notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        notificationManager.notify(LOW_BATT_NOTIFY_ID, notification);
    }

    @Override
    public void sendAlarmNotification(boolean singleShot, boolean isOnline, float readingL, boolean isScaledMode, String readinGString) {
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            alarmBuilderWithIcon
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getString(R.string.alarm_notify));
            if (isOnline) {
                alarmBuilderWithIcon.setSmallIcon(Icon.createWithBitmap(generateIcon(readingL, isScaledMode)));
            } else {
                alarmBuilderWithIcon.setSmallIcon(R.mipmap.notify_alarm);
            }
            alarmBuilderWithIcon.setContentText(readinGString);
            notification = alarmBuilderWithIcon.build();
        } else {
            alarmBuilder.setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmBuilder.setColor(context.getResources().getColor(R.color.red_700));
                alarmBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            alarmBuilder.setContentTitle(context.getString(R.string.alarm_notify));
            alarmBuilder.setContentText(readinGString);
            notification = alarmBuilder.build();
        }
        // A single-shot alarm keeps the builder's defaults. Otherwise default sound and vibration
        // are requested. The |= keeps the builder's flags and adds auto-cancel, so tapping removes
        // the alarm.
        if (!singleShot) notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(NOTIFY_ID, notification);
    }

    private Bitmap generateIcon(float readingL, boolean isScaledModeEnabled) {
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Readings above 1000 are clamped, so the non-scaled text never exceeds "1e3" and the
        // scaled text never exceeds "100e3".
        if (readingL > 1000) readingL = 1000;
        float scaled = readingL * 100;
        textPaint.setTextSize(28);
        String iconText;
        // Scaled mode shows readingL times 100. For example, 0.25 gives 25 and shows "25.0", 3
        // gives 300 and shows "300", 42 gives 4200 and shows "4.2e3", and 1000 gives 100000 and
        // shows "100e3". Negative values fall into the first branch.
        if (isScaledModeEnabled) {
            if (scaled < 100) {
                iconText = String.format(Locale.US, "%.1f", scaled);
            } else {
                if (scaled < 1000) iconText = String.format(Locale.US, "%.0f", scaled);
                else {
                    if (scaled < 10000) iconText = String.format(Locale.US, "%.1fe3", (scaled / 1000));
                    else iconText = String.format(Locale.US, "%.0fe3", (scaled / 1000));
                }
            }
        } else {
            // Plain mode uses fewer decimals as the value grows: 0.5 shows "0.50", 12.5 shows
            // "12.5", and 250 shows "250". Because of the clamp, only exactly 1000 reaches the
            // last branch and shows "1e3".
            if (readingL < 1) {
                iconText = String.format(Locale.US,"%.2f", readingL);
            } else {
                if (readingL < 100) iconText = String.format(Locale.US,"%.1f", readingL);
                else {
                    if (readingL < 1000)
                        iconText = String.format(Locale.US,"%.0f", readingL);
                    else iconText = String.format(Locale.US,"%.0fe3", readingL / 1000);
                }
            }
        }

        if (bitmap == null) {
            float dens = 72;
            bitmap = Bitmap.createBitmap((int) dens, (int) dens, Bitmap.Config.ARGB_8888);
        }
        // Clearing to fully transparent removes the text drawn by the previous call, since the
        // bitmap is reused.
        bitmap.eraseColor(0x00000000);
        Canvas canvas = new Canvas(bitmap);

        // stretch the text to fill the icon width
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(iconText, 0, iconText.length(), bounds);
        // The horizontal factor stretches the measured text to 96% of the bitmap width. For
        // example, text 50 px wide gets a factor of 72 / 50 × 0.96 = 1.3824. The vertical factor
        // is a fixed 3.1, independent of the text.
        canvas.scale((float) bitmap.getWidth() / (float) bounds.width() * 0.96f, 3.1f);
        // The baseline is set at the text's unscaled bound height, so after the 3.1 vertical scale
        // the glyphs sit near the top of the bitmap. The same bitmap object is returned on every
        // call.
        canvas.drawText(iconText, 0, bounds.height(), textPaint);
        return bitmap;
    }

    @Override
    public void cancelLowBatteryNotification() {
        notificationManager.cancel(LOW_BATT_NOTIFY_ID);
    }

    @Override
    public void cancelServiceNotifications() {
        // Removes the reading, alarm and low-battery notifications. The connection notification
        // returned by createEstablishConnectionNotification is not posted here, so it is not
        // cancelled here.
        notificationManager.cancel(NOTIFY_ID0);
        notificationManager.cancel(NOTIFY_ID);
        notificationManager.cancel(LOW_BATT_NOTIFY_ID);
    }
}
