/*
 * Closes the dialog on a button click; unlike the cancel and thumbs-down listeners, it records
 * nothing in the capture activity's prefs.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    private CaptureActivity activity;


    DismissClickListener(CaptureActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
