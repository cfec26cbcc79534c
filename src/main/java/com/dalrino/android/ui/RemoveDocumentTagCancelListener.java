/*
 * Dismisses the dialog on any button without deleting or changing anything.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class RemoveDocumentTagCancelListener implements DialogInterface.OnClickListener {

    private DocumentTagItemClickListener holder;

    RemoveDocumentTagCancelListener(DocumentTagItemClickListener holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
