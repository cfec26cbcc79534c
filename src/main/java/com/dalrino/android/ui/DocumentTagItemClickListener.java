/*
 * Asks for confirmation before removing a tag from the open document when an entry in its tag list
 * is clicked. The tag id and name come from the tag adapter's cursor at its current row, and the
 * document id comes from documentCursor's column 0. The yes button gets RemoveDocumentTagListener
 * with these values; the no button gets RemoveDocumentTagCancelListener.
 */
package com.dalrino.android.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.dalrino.android.R;
import com.dalrino.android.adapters.TagsAdapter;

final class DocumentTagItemClickListener implements AdapterView.OnItemClickListener {
    final DocumentActivity activity;

    DocumentTagItemClickListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, final View view, int index, long id) {
        activity.hideTagsOverlay();
        Cursor item = ((TagsAdapter) activity.documentTagList
                .getAdapter()).getCursor();
        final String tagId = String.valueOf(item.getInt(0));
        final String name = item.getString(1);
        final String docId = String.valueOf(activity.documentCursor.getInt(0));
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        // setCancelable(false) stops the back key from closing the dialog, so it ends only through
        // yes or no.
        builder.setMessage(activity.getString(R.string.msg_delete_tag_from_document_confirm, name))
                .setCancelable(false).setPositiveButton(activity.getString(R.string.btn_yes), new RemoveDocumentTagListener(this, tagId, docId, name))
                .setNegativeButton(activity.getString(R.string.btn_no), new RemoveDocumentTagCancelListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
