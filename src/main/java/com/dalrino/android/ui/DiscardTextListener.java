/*
 * Handles a No on the save-text prompt. The edits in fullOcrEdit are thrown away by resetting it
 * to the text shown in ocrText, then the dialog closes and the images page appears. Nothing is
 * written to storage here; only the edit field changes.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class for a "No" click in the save text confirm dialog.
 */
final class DiscardTextListener implements
                                  DialogInterface.OnClickListener {
    /**
     * Container DocumentActivity instance.
     */
    private DocumentActivity activity;

    /**
     * Construct a new instance of this class.
     *
     * @param documentActivity Main DocumentActivity instance.
     */
    DiscardTextListener(final DocumentActivity documentActivity) {
        this.activity = documentActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Overwrites fullOcrEdit with the current ocrText contents.
        activity.fullOcrEdit.setText(activity.ocrText.getText()
            .toString());
        dialog.dismiss();
        // The dialog is closed before the images page is shown.
        activity.showImagesPage();
    }
}
