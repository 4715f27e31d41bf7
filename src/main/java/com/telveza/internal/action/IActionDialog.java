/*
 * The contract between ActionLeader and a dialog's content: after the three setup calls,
 * isDialogPrepared decides whether getViewParams is called, and isDialogOk decides whether the
 * dialog is shown.
 */
package com.telveza.internal.action;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telveza.internal.push.WalkPushMessage;
import com.telveza.view.CustomDialog;

/**
 * A dialog's content; ActionLeader calls setDialog, createView and setUpView in that order.
 */
public interface IActionDialog {
	View createView(Context context);

	ViewGroup.LayoutParams getViewParams(Context context);

	void setUpView(Context context, WalkPushMessage message);

	void setDialog(CustomDialog dialog);

	boolean isDialogOk();

	boolean isDialogPrepared();
}
