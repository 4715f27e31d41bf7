/*
 * Builds the SDK's storage paths: ROOT is fixed once when the class loads, and getDownloadPath
 * builds a folder for one type under it and creates it, for callers such as the APK download.
 */
package com.telveza.internal;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the SDK keeps its files.
 */
public class DexConstants {
	/** The SDK's own folder on external storage, shared by every app that embeds the SDK. */
	public static String ROOT = new File(Environment.getExternalStorageDirectory(), "telveza").getAbsolutePath();

	/** ROOT/download/type, created when missing. */
	public static String getDownloadPath(Context context, String type) {
		File dir = new File(ROOT, "download" + File.separator + type);
		// mkdirs returns false when the folder already exists, and the result is ignored, so the
		// path comes back either way.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
