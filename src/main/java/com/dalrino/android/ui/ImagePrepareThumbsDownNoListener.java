/*
 * On any button, records in the image-prepare activity's preferences that the review popup was
 * displayed, then dismisses the dialog without any other action.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class ImagePrepareThumbsDownNoListener implements DialogInterface.OnClickListener {

	private ImagePrepareActivity imagePrepareActivity;

	ImagePrepareThumbsDownNoListener(final ImagePrepareActivity activity) {
		this.imagePrepareActivity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.imagePrepareActivity.preferences.setReviewPopupDisplayed();
		dialog.dismiss();
	}
}
