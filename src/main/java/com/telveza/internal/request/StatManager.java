/*
 * Sends one stats GET for each shown message. The URL comes from the meta-data WALK_STAT_URL, with
 * the host package and the message desc added as query parameters. Volley sends the request on
 * this class's own queue, and responses and errors are ignored.
 */
package com.telveza.internal.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.telveza.internal.push.WalkPushMessage;

/**
 * Reports shown messages to the stats server named by the host manifest's meta-data WALK_STAT_URL.
 */
public class StatManager {
	private static StatManager sInstance;
	/**
	 * With no cache and a direct HTTP stack, every report goes to the network. The queue is
	 * started once, in the constructor, and lives as long as the singleton.
	 */
	private final RequestQueue mQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));

	private StatManager() {
		mQueue.start();
	}

	/**
	 * The instance is created on the first call; context is not used.
	 */
	public static synchronized StatManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StatManager();
		}
		return sInstance;
	}

	/** One GET with the host package and the message's desc; nothing is sent without a URL. */
	public void sendShowUpNotify(Context context, WalkPushMessage message) {
		String url = null;
		try {
			// If the meta-data is absent or the lookup fails, url stays null and the method
			// returns without sending.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			url = metaData == null ? null : metaData.getString("WALK_STAT_URL");
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// appendQueryParameter encodes the values, so the desc "PuzzleDaily puzzles" is sent as
		// PuzzleDaily%20puzzles.
		Uri uri = Uri.parse(url).buildUpon()
				.appendQueryParameter("package", context.getPackageName())
				.appendQueryParameter("desc", message.getMessageDesc())
				.build();
		// The listeners are null, so the response and any error are dropped.
		mQueue.add(new StringRequest(uri.toString(), null, null));
	}
}
