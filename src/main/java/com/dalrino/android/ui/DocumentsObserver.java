/*
 * Content observer that asks the dashboard to reload its documents whenever a change is reported.
 */
package com.dalrino.android.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer class implementation for reloading the dashboard's document list when
 * documents change.
 */
final class DocumentsObserver extends ContentObserver {

    /**
     * Reference to the instance of the calling DashboardActivity.
     */
    private DashboardActivity activity;

    /**
     * Constructor for this documents observer.
     *
     * @param dashboardActivity DashboardActivity instance owning this observer.
     * @param handler           Handler instance to manage the notifications.
     */
    DocumentsObserver(final DashboardActivity dashboardActivity,
                      final Handler handler) {
        // onChange calls are delivered through this handler.
        super(handler);
        this.activity = dashboardActivity;
    }

    @Override
    public void onChange(final boolean selfChange) {
        // Runs for changes from any source, including this app's own writes, since selfChange is
        // not checked.
        super.onChange(selfChange);

        // reload the document list with the current tag filter and sort order
        activity.reloadDocuments();
    }
}
