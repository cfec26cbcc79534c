/*
 * Handles the declining button of the dashboard's review prompt. It clears the thumbs-down state
 * through DashboardActivity.clearThumbsDownShown, records that the review popup was displayed, and
 * dismisses the dialog.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for declining the review popup.
 */
final class DashboardThumbsDownNoListener implements
                                  DialogInterface.OnClickListener {

    /**
     * Parent DashboardActivity instance to refer to.
     */
    private DashboardActivity activity;

    /**
     * Constructor for this listener.
     *
     * @param dashboardActivity DashboardActivity instance owning this listener.
     */
    DashboardThumbsDownNoListener(final DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Same steps as DashboardCancelListener, triggered here by a button instead of a cancel.
        DashboardActivity.clearThumbsDownShown(activity);
        // Both changes are made before the dialog closes, and which is ignored, so any button does
        // the same.
        activity.settings.setReviewPopupDisplayed();

        dialog.dismiss();
    }
}
