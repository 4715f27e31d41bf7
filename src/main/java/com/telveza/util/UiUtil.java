/*
 * Converts dp to pixels and checks the screen density.
 */
package com.telveza.util;

import android.content.Context;

public class UiUtil {
	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds instead of truncating: 10.5 dp at density 1.5 is 15.75, which gives
		// 16.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Density of 2 or more. */
	public static boolean isXhdpi(Context context) {
		return context.getResources().getDisplayMetrics().density >= 2;
	}
}
