package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Listener class implementation for dialog PositiveButton clicks.
 */
final class DashboardDismissListener implements DialogInterface.OnClickListener {

    /**
     * Container activity.
     */
    private DashboardActivity activity;

    /**
     * Construct a new instance of this Listener.
     *
     * @param dashboardActivity Main activity.
     */
    DashboardDismissListener(final DashboardActivity dashboardActivity) {
        activity = dashboardActivity;
    }

    // Dismiss the dialog.
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Any button only closes the dialog, because which is not checked.
        dialog.dismiss();
    }
}
