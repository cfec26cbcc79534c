package com.dalrino.android.ui;

import android.content.DialogInterface;

import com.dalrino.android.R;
import com.dalrino.android.utils.AppUtils;

/**
 * Listener class implementation for sending feedback.
 */
final class SendFeedbackListener implements
                                 DialogInterface.OnClickListener {

    /**
     * Parent DashboardActivity instance to refer to.
     */
    private DashboardActivity activity;

    /**
     * Construct a new instance of this listener.
     *
     * @param parentActivity Parent DashboardActivity instance.
     */
    SendFeedbackListener(final DashboardActivity parentActivity) {
        this.activity = parentActivity;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Same as a cancel, the rating dialog is removed and the popup is marked as displayed.
        // Then a feedback email is started with the subject "<app name> <thumbs-down label>".
        DashboardActivity.clearThumbsDownShown(activity);
        activity.settings.setReviewPopupDisplayed();
        
        AppUtils.sendFeedbackEmail(activity.getString(R.string.app_name) + " "
            + activity.getString(R.string.label_subject_thumbs_down),
            activity);

        dialog.dismiss();
    }

}
