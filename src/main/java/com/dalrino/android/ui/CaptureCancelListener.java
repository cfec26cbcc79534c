/*
 * When the dialog is cancelled rather than answered, records in the capture activity's prefs that
 * the review popup was displayed.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class CaptureCancelListener implements DialogInterface.OnCancelListener {

    private CaptureActivity activity;


    CaptureCancelListener(CaptureActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.prefs.setReviewPopupDisplayed();
    }

}
