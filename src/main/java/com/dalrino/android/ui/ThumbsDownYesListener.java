/*
 * Accepting the document screen's thumbs-down dialog marks the review popup as shown. It then
 * opens a feedback email titled with the app name, a space and the thumbs-down label, and
 * dismisses the dialog. The steps match the image preparation variant.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

import com.dalrino.android.R;
import com.dalrino.android.utils.AppUtils;

final class ThumbsDownYesListener  implements DialogInterface.OnClickListener {

    private DocumentActivity activity;

    ThumbsDownYesListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.settings.setReviewPopupDisplayed();

        final String subject =
            this.activity.getString(R.string.app_name) + " "
                + this.activity.getString(R.string.label_subject_thumbs_down);
        AppUtils.sendFeedbackEmail(subject, this.activity);
        dialog.dismiss();
    }
}
