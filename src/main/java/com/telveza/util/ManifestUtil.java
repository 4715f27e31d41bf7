/*
 * Reads the host app's icon resource id and package name from the running context.
 */
package com.telveza.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the host app's manifest.
 */
public class ManifestUtil {
	/** The host app's icon id, -1 when it can't be read. */
	public static int getPackageIcon(Context context) {
		try {
			// ApplicationInfo.icon is 0 when the manifest sets no icon, so 0 and -1 mean different
			// things to callers.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
