/*
 * Handles the thumbs-down choice of the image preparation screen's review dialog. It marks the
 * review popup as shown, then opens a feedback email whose subject is the app name, a space and
 * the thumbs-down label, and finally dismisses the dialog.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

import com.dalrino.android.R;
import com.dalrino.android.utils.AppUtils;

final class ImagePrepareThumbsDownListener implements
	DialogInterface.OnClickListener {

	private ImagePrepareActivity imagePrepareActivity;

	ImagePrepareThumbsDownListener(final ImagePrepareActivity activity) {
		this.imagePrepareActivity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.imagePrepareActivity.preferences.setReviewPopupDisplayed();
		final String subject =
			this.imagePrepareActivity.getString(R.string.app_name) + " "
				+ this.imagePrepareActivity
					.getString(R.string.label_subject_thumbs_down);
		AppUtils.sendFeedbackEmail(subject, this.imagePrepareActivity);
		dialog.dismiss();
	}
}
