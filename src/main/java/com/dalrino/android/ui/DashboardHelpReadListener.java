/*
 * Dismisses the dashboard help dialog after writing to the activity's settings that the help was
 * read.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for dashboard popup dismissal.
 */
final class DashboardHelpReadListener implements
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
    DashboardHelpReadListener(final DashboardActivity dashboardActivity) {
        // The activity is held only so its settings can be reached on click.
        this.activity = dashboardActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        // Every button marks the dashboard help as read before the dialog closes, because which is
        // not checked.
        activity.settings.setReadDashboardHelp();
        // Dismissed only after the flag is stored.
        dialog.dismiss();
    }
}
