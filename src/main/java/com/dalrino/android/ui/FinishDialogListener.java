package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for finishing a http upload dialogue.
 */
final class FinishDialogListener implements DialogInterface.OnClickListener {

    /**
     * Parent activity.
     */
    private SingleUploadActivity activity;

    /**
     * Constructor for this dialog listener.
     *
     * @param container Parent activity.
     */
    FinishDialogListener(final SingleUploadActivity container) {
        activity = container;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Any button finishes the upload activity.
        activity.finish();
    }
}
