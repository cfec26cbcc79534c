/*
 * Checks document search through the real results activity, provider and searchable XML under
 * Robolectric. Documents are inserted with DashboardTest.document. search starts
 * DocumentSearchActivity with an ACTION_SEARCH intent and pumps the main looper until the list's
 * CursorAdapter has a cursor, because results load asynchronously. The suggestion test reads the
 * authority, selection and intent settings from the searchable XML named in the manifest and
 * queries the provider as SearchManager does. It then sends the picked suggestion back to the
 * results screen, which must open the document and finish.
 */
package com.dalrino.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.ui.DocumentActivity;
import com.dalrino.android.ui.DocumentSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Search: the results screen and the suggestions (job 10). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The namespace getAttributeValue needs to read android: attributes from the searchable XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/** Starts the results screen for a query, as the search dialog does, and waits for its list. */
	private DocumentSearchActivity search(String query) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		DocumentSearchActivity activity =
				Robolectric.buildActivity(DocumentSearchActivity.class, intent).setup().get();
		CursorAdapter adapter = (CursorAdapter) results(activity).getAdapter();
		// At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so a
		// finished load reaches the adapter.
		for (int i = 0; i < 500 && adapter.getCursor() == null; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("results not loaded", adapter.getCursor() != null);
		return activity;
	}

	private static ListView results(DocumentSearchActivity activity) {
		return activity.findViewById(R.id.search_results_list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void searchListsMatchingDocumentAndTapOpensIt() throws Exception {
		// Two documents, and only the second has "inv" in its title and text, so the search must
		// return one row.
		DashboardTest.document("Shopping list", "Milk and bread", 1, 1L, 0);
		String id = "" + DashboardTest.document("Invoice March", "Invoice for the office chairs, due in April", 1, 1L, 0);

		DocumentSearchActivity activity = search("inv");
		ListView list = results(activity);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Invoice March", text(row, R.id.search_result_title));
		// The snippet marks the matched word in square brackets.
		assertTrue(text(row, R.id.search_result_snippet).contains("[Invoice]"));

		// The click goes through the list's item click listener with the row's item id, and the
		// expected URI is built from the document id.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.withAppendedPath(DocumentContract.CONTENT_URI, id), opened.getData());
	}

	@Test
	public void queryWithoutMatchListsNothing() throws Exception {
		DashboardTest.document("Invoice March", "Invoice for the office chairs", 1, 1L, 0);
		assertEquals(0, results(search("zebra")).getAdapter().getCount());
	}

	@Test
	public void suggestionsListTheDocumentAndPickingOneOpensIt() throws Exception {
		String id = "" + DashboardTest.document("Invoice March", "Invoice for the office chairs", 1, 1L, 0);

		// the searchable the manifest names for the results screen, read as the search dialog does
		ComponentName searchActivity = new ComponentName(context, DocumentSearchActivity.class);
		int xml = context.getPackageManager().getActivityInfo(searchActivity, PackageManager.GET_META_DATA)
				.metaData.getInt("android.app.searchable");
		XmlResourceParser parser = context.getResources().getXml(xml);
		// Does nothing but advance to the first start tag, the searchable element, whose
		// attributes are read below.
		while (parser.next() != XmlPullParser.START_TAG) {
		}
		String authority = parser.getAttributeValue(ANDROID, "searchSuggestAuthority");
		String selection = parser.getAttributeValue(ANDROID, "searchSuggestSelection");
		String action = parser.getAttributeValue(ANDROID, "searchSuggestIntentAction");
		String data = parser.getAttributeValue(ANDROID, "searchSuggestIntentData");

		// the query SearchManager makes for suggestions when a selection is given
		Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendQueryParameter("limit", "50").build();
		try (Cursor suggestions = resolver.query(uri, null, selection, new String[] { "inv" }, null)) {
			// Column order matters, because the checks below read by index: title at 1, text at 2,
			// document id at 3.
			assertArrayEquals(new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID },
					suggestions.getColumnNames());
			assertEquals(1, suggestions.getCount());
			suggestions.moveToFirst();
			assertEquals("Invoice March", suggestions.getString(1));
			assertEquals("Invoice for the office chairs", suggestions.getString(2));
			assertEquals(id, suggestions.getString(3));

			// picking it sends the suggestion intent to the results screen, which opens the document
			Intent picked = new Intent(action, Uri.parse(data + "/" + suggestions.getString(3)));
			picked.setComponent(searchActivity);
			DocumentSearchActivity activity =
					Robolectric.buildActivity(DocumentSearchActivity.class, picked).setup().get();
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(Uri.withAppendedPath(DocumentContract.CONTENT_URI, id), opened.getData());
			// After handing the pick on to DocumentActivity, the results screen finishes itself.
			assertTrue(activity.isFinishing());
		}
	}
}
