/*
 * A Dialog with no title and a flag that tells whether its content view has been set.
 */
package com.telveza.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog with no title that shows the view of an IActionDialog.
 */
public class CustomDialog extends Dialog {
	/** Its content is set and it may be shown. */
	public boolean canShow;

	public CustomDialog(Context context) {
		super(context);
		// The title feature must be requested before any content is set, and calling it in the
		// constructor guarantees that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
