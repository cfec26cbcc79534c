package com.dalrino.android.ui;

/**
 * Listener class implementation for setting order of tagged documents by date.
 */
final class SortOrderListener implements IndexSelectionCallback {

    /**
     * Parent DashboardActivity instance to refer to.
     */
    private DashboardActivity activity;

    /**
     * Construct a new instance of this class.
     *
     * @param parentActivity Parent DashboardActivity instance.
     */
    SortOrderListener(final DashboardActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onIndexSelected(final int selectedIndex) {
        // If the index selected is 0, select the most recent documents.
        if (selectedIndex == 0) {
            // These strings are SQL ORDER BY clauses on the modified column. Index 0 sorts newest
            // first, and any other index sorts oldest first.
            activity.sortOrder = "modified DESC";
        } else {
            // Any other index results in ordering by date ASC.
            activity.sortOrder = "modified ASC";
        }
        activity.reloadDocuments();
    }
}
