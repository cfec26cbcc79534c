package com.dalrino.android.provider;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;


import com.dalrino.android.DashboardTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	private static long document(String title, String text) {
		return DashboardTest.document(title, text, 1, System.currentTimeMillis(), 0);
	}

	/** A tag through the provider; -1 when the provider refuses it. */
	public static long tag(String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("created", 1);
		v.put("modified", 1);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(TagContract.CONTENT_URI, v);
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	public static void link(long tagId, long documentId) {
		ContentValues v = new ContentValues();
		v.put("tag_id", tagId);
		v.put("document_id", documentId);
		assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().insert(TagDocumentContract.CONTENT_URI, v));
	}

	private File page(long documentId, String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		assertTrue(file.createNewFile());
		ContentValues v = new ContentValues();
		v.put("document_id", documentId);
		v.put("original_filepath", "/nowhere/" + name);
		v.put("prepared_filepath", file.getPath());
		v.put("created", 1);
		assertNotNull(resolver.insert(ImageContract.CONTENT_URI, v));
		return file;
	}

	private List<String> strings(Uri uri, String column, String selection, String... args) {
		List<String> out = new ArrayList<>();
		try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
			while (c.moveToNext()) {
				out.add(c.getString(c.getColumnIndexOrThrow(column)));
			}
		}
		return out;
	}

	private int count(Uri uri) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	private static void seed(DatabaseHelper helper) throws Exception {
		final boolean[] done = new boolean[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				done[0] = true;
			}
		};
		helper.getWritableDatabase();
		Thread thread = new Thread(new DatabaseCreateTask(helper, handler));
		thread.start();
		thread.join(20000);
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done[0]);
	}

	@Test
	public void shortSeedLinesAreSkipped() throws Exception {
		final String languages = "\nGerman;Deutsch\nEnglish;English;eng;1;extra\n";
		final String types = "Text;;text/plain;t;txt\nshort;line\n";
		ContextWrapper context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources base = app.getResources();
				return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new ByteArrayInputStream(
								(id == com.dalrino.android.R.raw.ocr_languages ? languages : types).getBytes());
					}
				};
			}
		};
		app.deleteDatabase("dalrino.db");
		seed(new DatabaseHelper(context));
		assertEquals(List.of("English"), strings(OcrLanguageContract.CONTENT_URI, "name", null));
		assertEquals(List.of("Text"), strings(OcrResultTypeContract.CONTENT_URI, "name", null));
	}

	@Test
	public void tagsInsertQueryUpdateDeleteAndUniqueName() {
		long id = tag("Bills");
		assertTrue(id > 0);
		assertEquals(-1, tag("Bills"));
		// the name lookups' cursors are closed: none stays registered for changes
		assertEquals(0, org.robolectric.Shadows.shadowOf(resolver).getContentObservers(TagContract.CONTENT_URI).size());
		Uri uri = ContentUris.withAppendedId(TagContract.CONTENT_URI, id);
		ContentValues v = new ContentValues();
		v.put("name", "Invoices");
		assertEquals(1, resolver.update(uri, v, null, null));
		assertEquals(List.of("Invoices"), strings(uri, "name", null));
		assertEquals(1, resolver.delete(uri, null, null));
		assertEquals(0, count(TagContract.CONTENT_URI));
	}

	@Test
	public void documentsFullByTagAndTagsOfDocument() {
		long first = document("First", "one");
		long second = document("Second", null);
		long bills = tag("Bills");
		long empty = tag("Empty");
		link(bills, second);
		assertEquals(List.of("Second"), strings(Uri.withAppendedPath(DocumentFullContract.TAG_CONTENT_URI,
				String.valueOf(bills)), "title", null));
		assertEquals(List.of("Bills"), strings(Uri.withAppendedPath(TagContract.CONTENT_URI,
				"document/" + second), "name", null));
		assertEquals(1, strings(TagDocumentContract.CONTENT_URI, "_id", null).size());
		assertEquals(2, count(DocumentFullContract.CONTENT_URI));
		ContentValues v = new ContentValues();
		v.put("status", 3);
		assertEquals(1, resolver.update(ContentUris.withAppendedId(DocumentContract.CONTENT_URI, first), v, null, null));
		assertEquals(List.of("3"), strings(ContentUris.withAppendedId(DocumentFullContract.CONTENT_URI, first), "status", null));
		assertEquals(1, resolver.delete(TagDocumentContract.CONTENT_URI, "tag_id = ?", new String[] { "" + bills }));
		assertEquals(0, count(Uri.withAppendedPath(TagContract.CONTENT_URI, "document/" + second)));

		// a link by its id: update and delete change that one link
		link(bills, first);
		link(bills, second);
		Uri firstLink = Uri.withAppendedPath(TagDocumentContract.CONTENT_URI,
				strings(TagDocumentContract.CONTENT_URI, "_id", "document_id = ?", "" + first).get(0));
		v = new ContentValues();
		v.put("tag_id", empty);
		assertEquals(1, resolver.update(firstLink, v, null, null));
		assertEquals(List.of("" + empty), strings(TagDocumentContract.CONTENT_URI, "tag_id", "document_id = ?", "" + first));
		assertEquals(List.of("" + bills), strings(TagDocumentContract.CONTENT_URI, "tag_id", "document_id = ?", "" + second));
		assertEquals(1, resolver.delete(firstLink, null, null));
		assertEquals(List.of("" + second), strings(TagDocumentContract.CONTENT_URI, "document_id", null));
	}

	@Test
	public void imagesLanguagesAndResultTypes() throws Exception {
		long doc = document("Doc", null);
		File file = page(doc, "a.jpg");
		assertEquals(List.of(file.getPath()), strings(ImageContract.CONTENT_URI, "prepared_filepath", "document_id = ?", "" + doc));
		ContentValues v = new ContentValues();
		v.put("name", "Klingon");
		v.put("display_name", "tlhIngan");
		v.put("dictionary_support", 0);
		Uri lang = resolver.insert(OcrLanguageContract.CONTENT_URI, v);
		v = new ContentValues();
		v.put("name", "Text");
		v.put("mime_type", "text/plain");
		v.put("relative_path", "p");
		v.put("extension", "txt");
		Uri type = resolver.insert(OcrResultTypeContract.CONTENT_URI, v);
		assertEquals(List.of("Text"), strings(type, "name", null));
		v = new ContentValues();
		v.put("extension", "text");
		assertEquals(1, resolver.update(type, v, null, null));
		assertEquals(List.of("tlhIngan"), strings(lang, "display_name", null));
		assertEquals(1, resolver.delete(lang, null, null));
		assertEquals(1, resolver.delete(ImageContract.CONTENT_URI, "document_id = ?", new String[] { "" + doc }));
		assertFalse(file.exists());
	}

	@Test
	public void deletingDocumentRemovesPagesLinksSearchRowAndFiles() throws Exception {
		long doc = document("Invoice March", "total amount");
		File one = page(doc, "p1.jpg");
		File two = page(doc, "p2.jpg");
		ContentValues missing = new ContentValues();
		missing.put("document_id", doc);
		missing.put("original_filepath", "x");
		resolver.insert(ImageContract.CONTENT_URI, missing);
		long tagId = tag("Bills");
		link(tagId, doc);
		long kept = document("Kept", null);
		link(tagId, kept);
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(DocumentContract.CONTENT_URI, doc), null, null));
		assertFalse(one.exists());
		assertFalse(two.exists());
		assertEquals(0, count(ImageContract.CONTENT_URI));
		assertEquals(List.of("" + kept), strings(TagDocumentContract.CONTENT_URI, "document_id", null));
		assertEquals(0, resolver.query(SearchContract.CONTENT_URI, null, null, new String[] { "invoice" }, null).getCount());
		// deleting the tag keeps its documents
		resolver.delete(ContentUris.withAppendedId(TagContract.CONTENT_URI, tagId), null, null);
		assertEquals(0, count(TagDocumentContract.CONTENT_URI));
		assertEquals(List.of("Kept"), strings(DocumentContract.CONTENT_URI, "title", null));
	}

	@Test
	public void searchByWordsRowAndSuggestionsFollowTriggers() {
		long doc = document("Invoice March", "Total amount due");
		document("Letter", "Dear friend");
		String id;
		try (Cursor c = resolver.query(SearchContract.CONTENT_URI, null, null, new String[] { "INV" }, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(doc, c.getLong(c.getColumnIndexOrThrow("document_id")));
			assertEquals("Invoice March", c.getString(c.getColumnIndexOrThrow("document_title")));
			id = c.getString(c.getColumnIndexOrThrow("_id"));
		}
		assertEquals(List.of("Invoice March"), strings(Uri.withAppendedPath(SearchContract.CONTENT_URI, id), "document_title", null));
		Uri suggest = Uri.parse("content://com.dalrino.android/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/amo");
		try (Cursor c = resolver.query(suggest, null, null, new String[] { "amo" }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Invoice March", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			assertEquals("Total amount due", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
			assertEquals("" + doc, c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		}
		ContentValues v = new ContentValues();
		v.put("title", "Receipt");
		v.put("ocr_text", "paid in full");
		resolver.update(ContentUris.withAppendedId(DocumentContract.CONTENT_URI, doc), v, null, null);
		assertEquals(0, resolver.query(SearchContract.CONTENT_URI, null, null, new String[] { "invoice" }, null).getCount());
		assertEquals(List.of("Receipt"), strings(SearchContract.CONTENT_URI, "document_title", null, "paid"));
	}

	@Test
	public void typesAndUnknownUris() {
		assertEquals("vnd.android.cursor.dir/vnd.dalrino.document_full", resolver.getType(DocumentFullContract.CONTENT_URI));
		assertEquals("vnd.android.cursor.dir/vnd.dalrino.ocr.result.type", resolver.getType(OcrResultTypeContract.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/vnd.dalrino.tag", resolver.getType(Uri.withAppendedPath(TagContract.CONTENT_URI, "4")));
		Uri unknown = Uri.parse("content://com.dalrino.android/nothing");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(DocumentFullContract.CONTENT_URI, new ContentValues()));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
	}
}
