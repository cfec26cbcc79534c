/*
 * When the review dialog on the image preparation screen is cancelled, for example with the back
 * key, this records in preferences that the review popup was shown.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class ImagePrepareCancelListener implements DialogInterface.OnCancelListener {

    private ImagePrepareActivity imagePrepareActivity;

    ImagePrepareCancelListener(final ImagePrepareActivity activity) {
        this.imagePrepareActivity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        this.imagePrepareActivity.preferences.setReviewPopupDisplayed();
    }
}
