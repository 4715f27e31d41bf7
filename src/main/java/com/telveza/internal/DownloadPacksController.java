/*
 * Turns a pushed message into an installed app. download looks for the message's APK in the
 * "dialog" download folder and hands a readable one to the system installer. Otherwise it streams
 * the file from downloadUrl on a new thread and posts progress notices through
 * WalkPushNotifyHelper. The finished file stays in the folder, so a later tap installs it. A
 * static list also collects the message descs that other apps announce, which PushReceiverProxy
 * fills.
 */
package com.telveza.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telveza.internal.push.WalkPushMessage;
import com.telveza.internal.push.WalkPushNotifyHelper;
import com.telveza.util.ApkUtils;
import com.telveza.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads and installs the pushed apps, and keeps the messages that other apps announced.
 */
public class DownloadPacksController {
	/**
	 * Static so it outlives the instances, because getInstance makes a new controller on every
	 * call; PushReceiverProxy and getOtherMessageList share this one list.
	 */
	private static final List<String> sOtherMessageList = new ArrayList<String>();
	private final Context mContext;

	private DownloadPacksController(Context context) {
		// The application context is kept so the worker thread can post notices after the caller
		// is gone; it is not an activity, which is why the install intent needs
		// FLAG_ACTIVITY_NEW_TASK.
		mContext = context.getApplicationContext();
	}

	public static DownloadPacksController getInstance(Context context) {
		return new DownloadPacksController(context);
	}

	/** The message descs that apps with the SDK announced by broadcast. */
	public List<String> getOtherMessageList() {
		return sOtherMessageList;
	}

	/** Installs the message's APK when it is there, else downloads it on a worker thread. */
	public void download(final WalkPushMessage message) {
		final File apk = new File(DexConstants.getDownloadPath(mContext, "dialog"), message.getFileName() + ".apk");
		if (ApkUtils.isApkNormal(mContext, apk.getAbsolutePath())) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				WalkPushNotifyHelper helper = new WalkPushNotifyHelper(mContext);
				try {
					URLConnection connection = new URL(message.downloadUrl).openConnection();
					int total = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					// percent starts at -1, so the first chunk always posts a notice, even at 0%.
					int progress = 0, percent = -1;
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
						progress += n;
						// The product is computed as a long because an int would pass its limit at
						// 30,000,000 bytes times 100. When the server gives no length, total is -1
						// and only the final notice is posted. Example: with total 200,000, the
						// first 8192-byte read gives 4% and posts; later reads post only when the
						// whole percent changes.
						if (total > 0 && progress * 100L / total != percent) {
							percent = (int) (progress * 100L / total);
							helper.notifyProgress(message, total, progress);
						}
					}
					out.close();
					in.close();
					// Set before the last notice, so that notice goes out with the message marked
					// finished.
					message.downloadOver = true;
					helper.notifyProgress(message, total, progress);
				} catch (IOException e) {
					LogUtil.d("walkfree", "download failed: " + e);
					// The partial file is removed so that no broken APK stays in the folder for
					// the next tap to find.
					apk.delete();
					helper.cancelNotification(WalkPushNotifyHelper.NOTIFY_ID_PROGRESS);
				}
			}
		}).start();
	}
}
