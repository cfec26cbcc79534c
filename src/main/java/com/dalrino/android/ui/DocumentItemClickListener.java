package com.dalrino.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.dalrino.android.provider.DocumentContract;

/**
 * Listener class for a Document list item click.
 */
final class DocumentItemClickListener implements
                                      AdapterView.OnItemClickListener {

    /**
     * Parent DashboardActivity instance.
     */
    private DashboardActivity activity;

    /**
     * Construct a new instance of this class.
     *
     * @param dashboardActivity Parent DashboardActivity instance.
     */
    DocumentItemClickListener(final DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }

    @Override
    public void onItemClick(final AdapterView adapterView,
                            final View view,
                            final int position,
                            final long id) {
        // Retrieve the ID of the selected item's document.
        final Cursor listCursor = (Cursor) adapterView.getItemAtPosition(
            position);
        // The cursor is already at the clicked row, so column 0 is read as that row's document ID.
        final int documentId = listCursor.getInt(0);
        // An ID of 12 appends "/12" to DocumentContract.CONTENT_URI.
        final Uri docUri = Uri
            .withAppendedPath(DocumentContract.CONTENT_URI,
                String.valueOf(documentId));

        // Open the selected document.
        Intent openDocumentIntent = new Intent();
        openDocumentIntent.setClass(activity.appContext,
            DocumentActivity.class);
        openDocumentIntent.setAction(Intent.ACTION_VIEW);
        openDocumentIntent.setData(docUri);
        // Request code 5 identifies this result in the dashboard's onActivityResult.
        activity.startActivityForResult(openDocumentIntent, 5);
    }
}
