package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for confirmed OCR error retries by user.
 */
final class ConfirmSaveListener implements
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
    ConfirmSaveListener(final DocumentActivity documentActivity) {
        this.activity = documentActivity;
    }

    /**
     * On a retry, the progress indicator is shown with the current OCR language before OCR starts
     * again.
     */
    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        // Turn on the indicator again.
        activity.showOcrInProgress(activity.settings.getOcrLanguage());

        // Call OCR again.
        activity.processImageWithOcr();
    }
}
