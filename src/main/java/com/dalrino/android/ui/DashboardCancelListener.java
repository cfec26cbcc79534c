package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for dashboard popup dismissal.
 */
final class DashboardCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Parent DashboardActivity instance to refer to.
     */
    private DashboardActivity activity;

    /**
     * Constructor for this listener.
     *
     * @param dashboardActivity DashboardActivity instance owning this listener.
     */
    DashboardCancelListener(final DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        // A cancel counts as a response: the rating dialog is removed and the review popup is
        // marked as displayed.
        DashboardActivity.clearThumbsDownShown(activity);
        activity.settings.setReviewPopupDisplayed();
    }
}
