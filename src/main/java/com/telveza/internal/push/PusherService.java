/*
 * A service that can only be started. It takes the WalkPushMessage from each start intent and
 * passes it to DownloadPacksController.download.
 */
package com.telveza.internal.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telveza.internal.DownloadPacksController;

/**
 * Receives every tap that downloads: a push, the mobile-network warning (start_service_type 10) and
 * the new-version notice (11) all carry their message here.
 */
public class PusherService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		WalkPushMessage message = (WalkPushMessage) intent.getSerializableExtra(WalkPushMessage.TAG);
		DownloadPacksController.getInstance(this).download(message);
		// With START_NOT_STICKY the system does not restart the service after a kill, so
		// onStartCommand sees only intents that a tap sent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can be started but not bound.
		return null;
	}
}
