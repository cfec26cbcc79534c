package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for dismissing an alert dialog once clicked.
 */
final class CancelDialogListener implements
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
    CancelDialogListener(final DocumentActivity documentActivity) {
        this.activity = documentActivity;
    }

    /**
     * Any button only closes the dialog, because which is not checked.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
