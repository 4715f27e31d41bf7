/*
 * Builds a two-state colour background for views that can be pressed.
 */
package com.telveza.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

public class StateListUtil {
	/** One colour while pressed, the other otherwise. */
	public static StateListDrawable createStateListDrawable(int normalColor, int pressedColor) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
		// The order matters: the first matching state set wins, and the empty set matches every
		// state. It must therefore come after the pressed entry, or the pressed colour would never
		// show.
		drawable.addState(new int[0], new ColorDrawable(normalColor));
		return drawable;
	}
}
