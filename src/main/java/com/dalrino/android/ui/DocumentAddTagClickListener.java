/*
 * Tags the open document with a tag picked from the suggestion list. The chosen tag's id and name
 * come from the suggestion adapter's cursor at its current row. The document's existing tags in
 * tagCursor are scanned for that id, and a document-tag link row is inserted only when the id is
 * new. Success toasts the tag name and refreshes the document views; a failure or a duplicate
 * toasts and hides the overlay.
 */
package com.dalrino.android.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.provider.TagDocumentContract;

final class DocumentAddTagClickListener implements AdapterView.OnItemClickListener {
    private DocumentActivity activity;

    DocumentAddTagClickListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int index, long id) {
        activity.hideTagsOverlay();
        Cursor item = ((SimpleCursorAdapter) activity.tagSuggestionList
                .getAdapter()).getCursor();
        boolean found = false;
        // The scan stops at the first matching id or after the last row; an empty tagCursor leaves
        // found false.
        if (activity.tagCursor.moveToFirst()) {
            do {
                if (activity.tagCursor.getInt(0) == item.getInt(0)) {
                    found = true;
                }
            } while (activity.tagCursor.moveToNext() && !found);
        }
        if (!found) {
            // insert a record into DB
            ContentValues values = new ContentValues();
            // Column 0 of both cursors is read as an id, so documentCursor must already sit on the
            // open document's row.
            values.put("document_id", activity.documentCursor.getInt(0));
            values.put("tag_id", item.getInt(0));
            Uri uri = activity.contentResolver.insert(TagDocumentContract.CONTENT_URI,
                    values);
            if (uri == null) {
                Log.e("DocumentActivity", "Problem while tagging a document.");
                activity.hideTagsOverlay();
                Toast.makeText(activity.appContext, activity.getString(R.string.msg_tag_document_error),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity.appContext, activity.getString(R.string.msg_tagged_document, item.getString(1)),
                        Toast.LENGTH_SHORT).show();
                // Reload tags
                activity.getIntent();
                activity.refreshDocumentViews();
            }
        } else {
            Toast.makeText(activity.appContext, activity.getString(R.string.msg_document_tag_added_already, item.getString(1)),
                    Toast.LENGTH_SHORT).show();
            activity.hideTagsOverlay();
        }
    }
}
