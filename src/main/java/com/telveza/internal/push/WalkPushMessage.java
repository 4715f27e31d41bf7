/*
 * A pushed message held as plain public fields. Because it is Serializable, it travels in intents
 * under TAG, and the receiving side gets a copy.
 */
package com.telveza.internal.push;

import android.content.Context;

import java.io.Serializable;

/**
 * One pushed message; it travels in Bundles under {@link #TAG}.
 * downloadway 2 opens downloadUrl in a browser, 3 opens the market page, any other value lets the
 * SDK download the APK itself.
 */
public class WalkPushMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = "walk_push_message";
	public String title, content, appName, iconUrl, picUrl, packageName, downloadUrl;
	public float ratingValue;
	public int downloadway;
	public boolean downloadOver;

	/** Title and content joined: the key by which a message counts as shown. */
	public String getMessageDesc() {
		// A null part counts as empty: title "Puzzle" and content "Daily puzzles" give
		// "PuzzleDaily puzzles", and both null give "".
		return (title == null ? "" : title) + (content == null ? "" : content);
	}

	/** The APK's file name without ".apk". */
	public String getFileName() {
		// Example: com.example.download becomes com.example.download.apk in the download folder.
		return packageName;
	}

	/** The message offers a new version of the host app itself. */
	public boolean isSelfUpgrade(Context context) {
		// The host's own name is the receiver of equals, so a null packageName gives false.
		return context.getPackageName().equals(packageName);
	}
}
