/*
 * Collects message descs that other apps with the SDK announce. Each broadcast carries one desc
 * under extra_message_content, and onReceive adds it once to DownloadPacksController's shared
 * static list.
 */
package com.telveza.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

/**
 * Hears the messages that other apps with the SDK have shown, so that this app does not show them
 * again.
 */
public class PushReceiverProxy extends BroadcastReceiver {
	private static final String EXTRA_MESSAGE_CONTENT = "extra_message_content";

	/**
	 * Builds an intent with the given action and one string extra; it names no component.
	 */
	public static Intent getTalkingIntentDemo(Context context, String action, String key, String value) {
		return new Intent(action).putExtra(key, value);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String messageContent = intent.getStringExtra(EXTRA_MESSAGE_CONTENT);
		List<String> list = DownloadPacksController.getInstance(context).getOtherMessageList();
		// A missing or empty extra is dropped, and a desc already in the list is not added a
		// second time.
		if (!TextUtils.isEmpty(messageContent) && !list.contains(messageContent)) {
			list.add(messageContent);
		}
	}
}
