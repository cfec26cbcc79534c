/*
 * Opens the document behind a tapped search result. It reads the document id from the tapped row's
 * cursor, appends it to the document content URI, and starts DocumentActivity with ACTION_VIEW on
 * that URI.
 */
package com.dalrino.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.dalrino.android.provider.DocumentContract;

final class SearchResultClickListener implements AdapterView.OnItemClickListener {

    private DocumentSearchActivity searchActivity;

    SearchResultClickListener(DocumentSearchActivity activity) {
        this.searchActivity = activity;
    }

	@Override
	public final void onItemClick(final AdapterView parent, final View view,
		final int pos, final long id) {
		final Cursor cursor = (Cursor) parent.getItemAtPosition(pos);
		// The id is read from cursor column 1, not from the row id argument, so the adapter's
		// query must put the document id in that column.
		final int documentId =
			cursor.getInt(1);
		// A document id of 42, for example, gives CONTENT_URI followed by "/42".
		final Uri uri =
			Uri.withAppendedPath(DocumentContract.CONTENT_URI, String
				.valueOf(documentId));
		final Intent intent = new Intent();
        intent.setClass(this.searchActivity.getApplicationContext(), DocumentActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
        this.searchActivity.startActivity(intent);
	}
}
