/*
 * Builds the intent for a tap. Ways 2 and 3 give an ACTION_VIEW intent for downloadUrl or for the
 * market page; every other way gives a PusherService intent that carries the message.
 */
package com.telveza.internal.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telveza.internal.WalkApp;

/**
 * Builds the intent that a tap on a message runs.
 */
public class WalkPushActionCreator {
	public Intent getTargetIntent(Context context, WalkPushMessage message) {
		if (message.downloadway == 2 || message.downloadway == 3) {
			String url = message.downloadway == 2 ? message.downloadUrl : "market://details?id=" + message.packageName;
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Class cls = WalkApp.getServiceClass();
		if (cls == null) {
			return null;
		}
		return new Intent(context, cls).putExtra(WalkPushMessage.TAG, message);
	}
}
