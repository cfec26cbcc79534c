/*
 * Document-screen dialog button listener that writes the document-help-read flag to the owning
 * activity's settings and then closes the dialog. It reads nothing from the activity except its
 * settings field.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for the document help dialog.
 */
final class DocumentHelpReadListener implements
                                DialogInterface.OnClickListener {

    /**
     * Parent DocumentActivity instance to refer to.
     */
    private DocumentActivity activity;

    /**
     * Constructor for this listener.
     *
     * @param documentActivity DocumentActivity instance owning this listener.
     */
    DocumentHelpReadListener(final DocumentActivity documentActivity) {
        // Kept for the click and never replaced afterwards.
        this.activity = documentActivity;
    }

    /**
     * Every button marks the document help as read, because which is not checked. The flag is
     * stored before the dialog closes.
     */
    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        // Don't show this header next time.
        activity.settings.setReadDocumentHelp();
        // Hide the dialog again.
        dialog.dismiss();
    }
}
