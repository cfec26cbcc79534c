/*
 * Finishes the multi-upload activity when its dialog button is clicked, whichever button it is.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class MultiUploadFinishListener implements DialogInterface.OnClickListener {
    private MultiUploadActivity activity;

    MultiUploadFinishListener(MultiUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        this.activity.finish();
    }
}
