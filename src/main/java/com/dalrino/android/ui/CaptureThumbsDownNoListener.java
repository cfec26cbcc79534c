/*
 * Capture-screen dialog button handler that records in prefs that the review popup was displayed,
 * then dismisses the dialog, whichever button was clicked.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class CaptureThumbsDownNoListener implements DialogInterface.OnClickListener {

    private CaptureActivity activity;


    CaptureThumbsDownNoListener(CaptureActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Closes the feedback prompt's dialog without further action, still recording the close.
        activity.prefs.setReviewPopupDisplayed();
        dialog.dismiss();
    }
}
