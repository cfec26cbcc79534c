/*
 * When the document screen's thumbs-down dialog is cancelled, this records in settings that the
 * review popup was shown, the same as the no and yes answers do.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class ThumbsDownCancelListener implements DialogInterface.OnCancelListener {

    private DocumentActivity activity;

    ThumbsDownCancelListener(DocumentActivity activity) {
        this.activity = activity;
    }

        @Override
        public final void onCancel(final DialogInterface dialog) {
            this.activity.settings.setReviewPopupDisplayed();
        }
    }
