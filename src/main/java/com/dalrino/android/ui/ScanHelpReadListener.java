/*
 * Closes the scan help dialog after recording, through the owning DocumentActivity's settings,
 * that the help has been read. The flag is written before the dialog is dismissed.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for the scan help dialog.
 */
final class ScanHelpReadListener implements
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
    ScanHelpReadListener(final DocumentActivity documentActivity) {
        // The activity is kept only so onClick can reach its settings field.
        this.activity = documentActivity;
    }

    /**
     * Every button marks the scan help as read, because which is not checked.
     */
    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        // Don't show this header next time.
        activity.settings.setReadScanHelp();

        // Hide the dialog again.
        dialog.dismiss();
    }
}
