/*
 * Confirms a change of OCR language for the open document by copying the language from the
 * activity's settings into the document and then calling initLicensing with true. The clicked
 * button (which) is not checked, so every button of the dialog has this effect, and the dialog is
 * not dismissed here.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for the confirmed "process again in the new language?" dialog.
 */
final class ChangeOcrLanguageListener implements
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
    ChangeOcrLanguageListener(final DocumentActivity documentActivity) {
        this.activity = documentActivity;
    }

    /**
     * The document takes the current OCR language before the OCR starts again.
     */
    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        // Set the document's OCR language to the current one.
        activity.setOcrLanguage(activity.settings.getOcrLanguage());

        // Check the licence and process the document again, every page included.
        activity.initLicensing(true);
    }
}
