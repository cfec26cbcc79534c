/*
 * Closes the dialog on the image preparation screen for the button it is attached to, without
 * recording anything in preferences.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class ImagePrepareDismissListener implements
	DialogInterface.OnClickListener {

    private ImagePrepareActivity imagePrepareActivity;

    ImagePrepareDismissListener(final ImagePrepareActivity activity) {
        this.imagePrepareActivity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
