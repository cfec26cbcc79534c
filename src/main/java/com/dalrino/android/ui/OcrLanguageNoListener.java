/*
 * Handles the negative choice of the OCR language dialog by dismissing it, with no other action.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class OcrLanguageNoListener implements DialogInterface.OnClickListener {

    private DocumentActivity activity;

    OcrLanguageNoListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
