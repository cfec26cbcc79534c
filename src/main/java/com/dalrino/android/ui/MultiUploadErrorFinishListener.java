/*
 * Finishes the multi-upload activity when OK is pressed on the picture-not-found alert that
 * MultiUploadHandler shows, ending the upload run.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class MultiUploadErrorFinishListener implements
	DialogInterface.OnClickListener {
    private MultiUploadActivity activity;

    MultiUploadErrorFinishListener(MultiUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        this.activity.finish();
    }
}
