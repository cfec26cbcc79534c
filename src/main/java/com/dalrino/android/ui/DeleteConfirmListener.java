package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for dialog PositiveButton clicks.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Document title for the deleted file.
     */
    private final String fileName;

    /**
     * Container activity.
     */
    private DocumentActivity activity;

    /**
     * Construct a new instance of this Listener.
     *
     * @param documentActivity Main activity.
     * @param documentName     Deleted file document title.
     */
    DeleteConfirmListener(final DocumentActivity documentActivity,
            final String documentName) {
        // The file name is fixed when the listener is created, so it names the document shown at
        // dialog time.
        activity = documentActivity;
        fileName = documentName;
    }

    // Delete the file and its attachments.
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Delete the file attachments and the file itself.
        activity.deleteFiles(fileName);

        // Dismiss the dialog and exit the activity.
        dialog.dismiss();
        // Files are deleted before the dialog closes. The dashboard is then requested before this
        // activity finishes.
        activity.returnToDashboard();
        activity.finish();
    }
}
