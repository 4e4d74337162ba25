/*
 * Declares the Android notifications the app posts: a Notification built while a connection is
 * being established, reading updates, low-battery and alarm notices, and ways to cancel them.
 */
package org.fe57.atomtag;

import android.app.Notification;

public interface INotificationProvider {

	Notification createEstablishConnectionNotification( final String deviceName );
	void sendReadingUpdateNotification(final String channelId, final String counts,
									   final float doserate, final boolean muted, final boolean alarm );
	void sendLowBatteryNotification(String deviceName, boolean mute );
	void cancelLowBatteryNotification();
	void cancelServiceNotifications();
	void sendAlarmNotification(boolean enabled, boolean muted, float doserate, boolean alarm, String carpetMode );

	/**
	 * NOTIFY_ID0 is implicitly public static final, so any class can use it as a notification id.
	 */
	int NOTIFY_ID0 = 102;
}
