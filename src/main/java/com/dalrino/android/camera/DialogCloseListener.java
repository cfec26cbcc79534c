/*
 * Finishes the given activity when any dialog button is clicked (which is ignored) or when the
 * dialog is cancelled, so one instance can serve as both listeners.
 */
package com.dalrino.android.camera;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the screen once its dialog is answered or cancelled.
 */
public final class DialogCloseListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private final Activity activity;

	public DialogCloseListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
