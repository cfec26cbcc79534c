/*
 * Document-screen dialog button listener that saves the OCR text through the activity and then
 * switches to the images page. The clicked button is not checked, so any button saves, and the
 * dialog is not dismissed here.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for "OK" clicks on Scanned Text view.
 */
final class SaveTextListener implements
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
    SaveTextListener(final DocumentActivity documentActivity) {
        this.activity = documentActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        // The OCR text is saved before the images page is shown, so the switch happens only after
        // the text is stored.
        activity.saveOcrText();
        activity.showImagesPage();
    }
}
