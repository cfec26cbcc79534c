/*
 * Handles the thumbs-down answer to the review popup: records the popup as displayed, starts a
 * feedback email, then dismisses the dialog.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

import com.dalrino.android.R;
import com.dalrino.android.utils.AppUtils;

final class ThumbsDownClickListener implements DialogInterface.OnClickListener {

    private CaptureActivity activity;


    ThumbsDownClickListener(CaptureActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.prefs.setReviewPopupDisplayed();
        // The subject is the app name, one space, then the thumbs-down label.
        final String feedbackSubject = activity.getString(R.string.app_name)
            + " "
            + activity.getString(R.string.label_subject_thumbs_down);
        AppUtils.sendFeedbackEmail(feedbackSubject, activity);
        dialog.dismiss();
    }
}
