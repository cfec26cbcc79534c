/*
 * On any dialog button, records in the capture activity's prefs that the capture help was read,
 * then dismisses the dialog.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class CaptureHelpReadListener implements DialogInterface.OnClickListener {
    private CaptureActivity captureActivity;

    CaptureHelpReadListener(CaptureActivity activity) {
        this.captureActivity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.captureActivity.prefs.setReadCapturingHelp();
        dialog.dismiss();
    }
}
