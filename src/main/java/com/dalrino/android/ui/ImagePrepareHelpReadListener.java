/*
 * On any button of the image-prepare help dialog, writes the prepare-help-read flag to the
 * activity's preferences, then dismisses the dialog.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class ImagePrepareHelpReadListener implements DialogInterface.OnClickListener {

	private ImagePrepareActivity imagePrepareActivity;

	ImagePrepareHelpReadListener(final ImagePrepareActivity activity) {
		this.imagePrepareActivity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.imagePrepareActivity.preferences.setReadPrepareHelp();
		dialog.dismiss();
	}
}
