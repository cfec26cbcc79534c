package com.dalrino.android.ui;

import android.content.DialogInterface;

final class ImagePrepareRetryListener implements DialogInterface.OnClickListener {

	private ImagePrepareActivity imagePrepareActivity;

	ImagePrepareRetryListener(final ImagePrepareActivity activity) {
		this.imagePrepareActivity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.imagePrepareActivity.preferences.setReviewPopupDisplayed();
		dialog.dismiss();
	}
}
