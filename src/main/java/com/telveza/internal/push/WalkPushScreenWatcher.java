/*
 * Posts the last shown notification again when the user unlocks the screen. setWalkNotification
 * stores it in a static field. Each USER_PRESENT broadcast posts it again under the same id and
 * stamps lastShowTime. Until a notification is set, broadcasts do nothing.
 */
package com.telveza.internal.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Watches the screen: when it is unlocked (USER_PRESENT, declared in the manifest) the last shown
 * notification is posted again under its id.
 */
public class WalkPushScreenWatcher extends BroadcastReceiver {
	/**
	 * sInstance serves only as a handle for setWalkNotification; the receiver that the system
	 * creates reads the same static field.
	 */
	private static final WalkPushScreenWatcher sInstance = new WalkPushScreenWatcher();
	// Static, because the system makes a new receiver for each broadcast.
	private static WalkNotification sWalkNotification;

	public static WalkPushScreenWatcher getInstance() {
		return sInstance;
	}

	public void setWalkNotification(WalkNotification walkNotification) {
		sWalkNotification = walkNotification;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The field is read once, so the null check and the post use the same object.
		WalkNotification walkNotification = sWalkNotification;
		if (walkNotification == null) {
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing notifyId replaces the earlier notification instead of adding a second one.
		manager.notify(walkNotification.notifyId, walkNotification.notification);
		walkNotification.lastShowTime = System.currentTimeMillis();
	}

	/**
	 * Holds the notification and its id, the message it shows, and the time it was last posted.
	 */
	public static class WalkNotification {
		public Notification notification;
		public int notifyId;
		public WalkPushMessage walkPushMessage;
		public long lastShowTime;
	}
}
