/*
 * Handles the negative choice of the delete dialog by dismissing it and leaving the document
 * untouched.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class DeleteNoListener implements DialogInterface.OnClickListener {
    private DocumentActivity activity;

    DeleteNoListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

}
