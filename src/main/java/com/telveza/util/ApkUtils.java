/*
 * Tells whether the file at a path parses as an APK; a missing, partial or non-APK file gives
 * false.
 */
package com.telveza.util;

import android.content.Context;

public class ApkUtils {
	/** The package manager can read an APK at path. */
	public static boolean isApkNormal(Context context, String path) {
		return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}
}
