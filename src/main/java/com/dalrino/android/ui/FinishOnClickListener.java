package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation that closes the document view.
 */
final class FinishOnClickListener implements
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
    FinishOnClickListener(final DocumentActivity documentActivity) {
        this.activity = documentActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        // Same exit sequence as a delete, but no files are removed.
        dialog.dismiss();
        activity.returnToDashboard();
        // finish() comes last, after the dashboard is requested.
        activity.finish();
    }
}
