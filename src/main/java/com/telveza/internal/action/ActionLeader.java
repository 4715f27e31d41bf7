/*
 * Drives a push dialog. showDialog gives a new CustomDialog to an IActionDialog, which builds and
 * fills its view. The dialog is shown only when the content reports itself both prepared and ok.
 * onPositiveClicked runs the tap action that WalkPushActionCreator builds.
 */
package com.telveza.internal.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.telveza.internal.push.WalkPushActionCreator;
import com.telveza.internal.push.WalkPushMessage;
import com.telveza.view.CustomDialog;

/**
 * Shows the push dialogs and runs their positive action.
 */
public class ActionLeader {
	private static final ActionLeader sInstance = new ActionLeader();

	public static ActionLeader getInstance() {
		return sInstance;
	}

	/** Runs the action that a tap on the message's notification runs. */
	public void onPositiveClicked(Context context, WalkPushMessage message) {
		Intent intent = new WalkPushActionCreator().getTargetIntent(context, message);
		// This test must stay the same as the one in WalkPushActionCreator: ways 2 and 3 get an
		// ACTION_VIEW intent for an activity, and every other way gets a PusherService intent.
		if (message.downloadway == 2 || message.downloadway == 3) {
			context.startActivity(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Shows the dialog when it is prepared and ok; a SinglePicDialog still waiting for its picture
	 * shows itself when the picture arrives.
	 */
	public void showDialog(Context context, IActionDialog actionDialog, WalkPushMessage message) {
		CustomDialog dialog = new CustomDialog(context);
		// setDialog comes first, so the content already holds its dialog when it builds and fills
		// its view.
		actionDialog.setDialog(dialog);
		View view = actionDialog.createView(context);
		actionDialog.setUpView(context, message);
		if (actionDialog.isDialogPrepared()) {
			// getViewParams is called only after the content reports itself prepared.
			ViewGroup.LayoutParams params = actionDialog.getViewParams(context);
			if (actionDialog.isDialogOk()) {
				// canShow keeps setContentView from running on a dialog that is already marked as
				// having its content.
				if (!dialog.canShow) {
					dialog.setContentView(view, params);
					dialog.canShow = true;
				}
				dialog.show();
			}
		}
	}
}
