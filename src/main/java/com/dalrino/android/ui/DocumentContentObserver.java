package com.dalrino.android.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer class implementation for responding to document changes.
 */
public final class DocumentContentObserver extends ContentObserver {

    /**
     * Reference to the instance of the calling DocumentActivity.
     */
    private DocumentActivity activity;

    /**
     * Constructor for this document observer.
     *
     * @param documentActivity DocumentActivity instance owning this observer.
     * @param handler          Handler instance to manage the notifications.
     */
    public DocumentContentObserver(
                                   final DocumentActivity documentActivity,
                                   final Handler handler) {
        super(handler);
        this.activity = documentActivity;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes flagged as self changes are not delivered to this observer.
        return false;
    }

    @Override
    public void onChange(final boolean selfChange) {
        super.onChange(selfChange);

        // Once the document has been loaded, refresh the views.
        if (activity.initialLoad) {
            // Changes are ignored until initialLoad is true. After that, each change reloads the
            // document cursor.
            activity.loadDocument(activity.documentUri);

            // A null or empty cursor leaves the views as they are.
            if (activity.documentCursor != null
                && activity.documentCursor.moveToFirst()) {

                // Refresh the views with the document's current state.
                activity.getIntent();
                activity.refreshDocumentViews();
            }
        }
    }
}
