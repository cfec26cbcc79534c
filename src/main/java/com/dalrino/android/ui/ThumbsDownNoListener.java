/*
 * Declining the document screen's thumbs-down dialog records that the review popup was shown, then
 * closes the dialog without sending feedback.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class ThumbsDownNoListener implements DialogInterface.OnClickListener {
    private DocumentActivity activity;

    ThumbsDownNoListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.settings.setReviewPopupDisplayed();
        dialog.dismiss();
    }
}
