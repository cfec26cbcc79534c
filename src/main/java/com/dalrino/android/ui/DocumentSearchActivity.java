/*
 * Shows search results in a list and forwards picked suggestions, sending both the launch intent
 * and any later intent through handleIntent. A VIEW intent opens DocumentActivity for the
 * suggestion's document and finishes this screen. A SEARCH intent puts the query in the title and
 * restarts loader 1, whose CursorLoader queries SearchContract. Each loaded cursor is swapped into
 * the list's adapter.
 */
package com.dalrino.android.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrino.android.R;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.SearchContract;

/**
 * The app's searchable activity: lists the documents matching a search, or opens the document
 * of a picked suggestion.
 */
public class DocumentSearchActivity extends FragmentActivity implements LoaderCallbacks {

	private SimpleCursorAdapter resultAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results_view);
		ListView resultList = (ListView) findViewById(R.id.search_results_list);

		String[] from = new String[] { "document_title", "document_text" };
		int[] to = new int[] { R.id.search_result_title, R.id.search_result_snippet };
		// The adapter starts with no cursor and flags 0, because the loader delivers cursors later
		// and the adapter runs no requery of its own.
		resultAdapter = new SimpleCursorAdapter(this, R.layout.search_result_item, null, from, to, 0);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new SearchResultClickListener(this));

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// a suggestion was picked: the last segment of its data is the document id
			Intent openDocument = new Intent();
			openDocument.setClass(getApplicationContext(), DocumentActivity.class);
			openDocument.setAction(Intent.ACTION_VIEW);
			// For example, suggestion data ending in 42 opens CONTENT_URI/42.
			openDocument.setData(Uri.withAppendedPath(DocumentContract.CONTENT_URI,
					intent.getData().getLastPathSegment()));
			startActivity(openDocument);
			finish();
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			((TextView) findViewById(R.id.title)).setText(getString(R.string.title_search_results, query));
			Bundle args = new Bundle();
			args.putString(SearchManager.QUERY, query);
			// restartLoader drops the loader of any earlier query, so a new search is never
			// answered with old results.
			getSupportLoaderManager().restartLoader(1, args, this);
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// the provider reads the search text from selectionArgs[0]
		return new CursorLoader(this, SearchContract.CONTENT_URI, null, null,
				new String[] { args.getString(SearchManager.QUERY) }, null);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// swapCursor leaves the old cursor open, and the loader closes it.
		resultAdapter.swapCursor((Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's cursor before the loader closes it.
		resultAdapter.swapCursor(null);
	}
}
