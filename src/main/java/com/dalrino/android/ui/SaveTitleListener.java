/*
 * Handles the confirming button of a dialog that offers to save an edited document title. It saves
 * the title given at construction, closes the dialog, sends the activity back to the dashboard and
 * finishes it. The activity is held for the listener's whole lifetime. Every button wired to this
 * listener takes the same path, because which is never read.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for the "save title?" dialog's PositiveButton clicks.
 */
final class SaveTitleListener implements DialogInterface.OnClickListener {

    /**
     * The edited document title to save.
     */
    private final String title;

    /**
     * Container activity.
     */
    private DocumentActivity activity;

    /**
     * Construct a new instance of this Listener.
     *
     * @param documentActivity Main activity.
     * @param documentName     The edited document title.
     */
    SaveTitleListener(final DocumentActivity documentActivity,
            final String documentName) {
        // The title is fixed when the listener is created, so it is the one edited at dialog
        // time.
        activity = documentActivity;
        title = documentName;
    }

    // Save the title.
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Save the edited document title.
        activity.saveDocumentTitle(title);

        // Dismiss the dialog and exit the activity.
        dialog.dismiss();
        // The title is saved before the dialog closes. The dashboard is then requested before this
        // activity finishes.
        activity.returnToDashboard();
        activity.finish();
    }
}
