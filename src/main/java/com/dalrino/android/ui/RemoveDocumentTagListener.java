/*
 * Deletes one tag-document link through the holder activity's content resolver when the dialog is
 * confirmed, then reports the outcome in a toast that names the tag. On success it also refreshes
 * the activity's document views.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.provider.TagDocumentContract;

final class RemoveDocumentTagListener implements DialogInterface.OnClickListener {
    private DocumentTagItemClickListener holder;
    private final String tagId;
    private final String documentId;
    private final String tagName;

    RemoveDocumentTagListener(DocumentTagItemClickListener holder, final String tagId, final String documentId, final String tagName) {
        this.holder = holder;
        this.tagId = tagId;
        this.documentId = documentId;
        this.tagName = tagName;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The order matches the placeholders: tag_id first, then document_id.
        String[] selectionArgs = { tagId, documentId };
        final int rowsDeleted =
            this.holder.activity.contentResolver
                .delete(TagDocumentContract.CONTENT_URI,
                    "tag_id = ? AND document_id = ?",
                    selectionArgs);
        // delete returns the number of rows removed, so 0 means nothing matched or nothing was
        // deleted, and that is reported as an error in a longer toast.
        if (rowsDeleted > 0) {
            Toast.makeText(this.holder.activity.appContext,
                this.holder.activity.getString(
                    R.string.msg_document_tag_removed, tagName),
                Toast.LENGTH_SHORT).show();
            this.holder.activity.getIntent();
            // The views are refreshed only when a row was actually removed.
            this.holder.activity.refreshDocumentViews();
        }
        else {
            Toast.makeText(this.holder.activity.appContext,
                this.holder.activity.getString(
                    R.string.msg_document_tag_remove_error, tagName),
                Toast.LENGTH_LONG).show();
        }
    }
}
