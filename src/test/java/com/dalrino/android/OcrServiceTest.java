/*
 * Runs DalriNoService end to end under Robolectric against a local OCR server and checks what the
 * service leaves behind: provider rows, notifications, the scan counter and the server's request
 * log. Each test builds its own language, document and page rows through the content provider. It
 * stores the licensed token when the test needs one, starts the service with the OCR intent and
 * polls until the service stops itself. setUp registers a Google account and sets the two URL
 * system properties before any test runs. tearDown stops the server and clears those properties so
 * the next test starts fresh. The last test only checks that the status XML reads back the same.
 */
package com.dalrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.dalrino.android.model.MobileServiceResponseStatus;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.ImageContract;
import com.dalrino.android.provider.OcrLanguageContract;
import com.dalrino.android.service.DalriNoService;
import com.dalrino.android.ui.DocumentActivity;
import com.dalrino.android.utils.AppPreferences;
import com.dalrino.android.utils.UserId;
import com.dalrino.android.xml.MobileServiceResponseHandler;
import com.dalrino.ocrstub.OcrServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Job 9: DalriNoService reads a document's pages through the OCR service (its stand-in, tesseract). */
@RunWith(RobolectricTestRunner.class)
public class OcrServiceTest {

	private Application app;
	private ContentResolver resolver;
	/**
	 * Recreated in setUp for every test and stopped in tearDown, so each test's request log holds
	 * only its own calls.
	 */
	private OcrServiceStub server;

	/** A PNG of the given words in big black letters on white. */
	static File drawWords(File file, String words) throws Exception {
		// A 1400 by 300 bitmap leaves room for a short line at text size 96; the baseline at y 190
		// keeps the letters inside the height.
		Bitmap bitmap = Bitmap.createBitmap(1400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(96);
		canvas.drawText(words, 60, 190, paint);
		// FileOutputStream fails if the parent folder is missing, so it is created first.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Starts the OCR service's stand-in on a free port and points both service settings at it. */
	static OcrServiceStub startServer() throws Exception {
		// Port 0 lets the system pick a free port, so the URL can only be read from the server
		// after it has started.
		OcrServiceStub server = OcrServiceStub.start(0);
		// Both properties name the same server, so uploads and OCR calls all land in one request
		// log.
		System.setProperty("dalrino.ocr.url", server.getUrl());
		System.setProperty("dalrino.upload.url", server.getUrl());
		return server;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// Puts one Google account into the shadow account manager, which is otherwise empty.
		shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
		server = startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("dalrino.ocr.url");
		System.clearProperty("dalrino.upload.url");
	}

	/** Stores the licensed user token as the licence check's allow path does. */
	private void license() {
		// The UserId object is built from the context and then discarded; only the static
		// getUserId read that follows gives the stored token its value.
		new UserId(app);
		new AppPreferences(app).setLicensedUserToken(UserId.getUserId().toString());
	}

	/** An English document with the given pages; each page row gets the given extra values. */
	private long document(String title, ContentValues pageValues, File... pages) {
		// Each call inserts its own English language row, so every document gets a fresh language
		// id.
		ContentValues v = new ContentValues();
		v.put("name", "English");
		v.put("display_name", "English");
		v.put("locale", "eng");
		v.put("dictionary_support", 1);
		// parseId takes the new row's id from the last path segment of the URI the insert returns.
		long language = ContentUris.parseId(resolver.insert(OcrLanguageContract.CONTENT_URI, v));
		v = new ContentValues();
		v.put("title", title);
		v.put("ocr_language_id", language);
		v.put("created", System.currentTimeMillis());
		v.put("modified", System.currentTimeMillis());
		long id = ContentUris.parseId(resolver.insert(DocumentContract.CONTENT_URI, v));
		for (File page : pages) {
			// The caller's ContentValues is reused for every page and changed in place:
			// document_id and both paths are overwritten each round, while caller-given values
			// such as a status go into every page row.
			pageValues.put("document_id", id);
			pageValues.put("original_filepath", page.getPath());
			pageValues.put("prepared_filepath", page.getPath());
			resolver.insert(ImageContract.CONTENT_URI, pageValues);
		}
		return id;
	}

	/** Runs the service on the document as DocumentActivity.launchOcr starts it, until it stops. */
	private void runService(long documentId) throws Exception {
		Intent intent = new Intent(app, DalriNoService.class);
		intent.setAction("com.dalrino.android.OCR");
		intent.setData(Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(documentId)));
		intent.putExtra("forceOCRLaunch", false);
		// The work goes on after startCommand returns, so the loop below polls for the end.
		ServiceController<DalriNoService> service = Robolectric.buildService(DalriNoService.class, intent)
				.create().startCommand(0, 1);
		// Checks every 50 ms for at most 1200 rounds, about 60 seconds; a service that never stops
		// fails at the assert below, not in later checks.
		for (int i = 0; i < 1200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	private List<String> column(Uri uri, String column, String selection, String... args) {
		List<String> values = new ArrayList<String>();
		// The one-column projection lets getString(0) read the value, and the cursor is closed by
		// try-with-resources. With a document URI only that row comes back, which is why callers
		// take get(0).
		try (Cursor c = resolver.query(uri, new String[] { column }, selection, args, null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	/** The requests the stand-in has had for that handler, in order. */
	static List<String> requests(OcrServiceStub server, String handler) {
		List<String> found = new ArrayList<String>();
		for (String request : server.requests()) {
			// The handler must be followed by '?', so a request with no query string is not
			// counted.
			if (request.startsWith("/" + handler + "?")) {
				found.add(request);
			}
		}
		return found;
	}

	private Notification resultNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 must be gone by the end, and the result notification is read from id
		// 2.
		assertNull(shadowOf(manager).getNotification(1));
		return shadowOf(manager).getNotification(2);
	}

	@Test
	public void untitledDocumentGetsTheWordsOfItsPagesAndATitle() throws Exception {
		license();
		File page1 = drawWords(new File(app.getFilesDir(), "page1.png"), "Invoice paid today");
		File page2 = drawWords(new File(app.getFilesDir(), "page2.png"), "Silver bridge");
		// Today's date in yyyyMMdd form after "Untitled" is the title this test expects the
		// service to replace with the text's first words.
		String untitled = "Untitled" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		long id = document(untitled, new ContentValues(), page1, page2);

		runService(id);

		Uri uri = ContentUris.withAppendedId(DocumentContract.CONTENT_URI, id);
		// Page texts are joined with a newline, in the order the pages were inserted.
		assertEquals("Invoice paid today\nSilver bridge", column(uri, "ocr_text", null).get(0));
		// The first four words, on one line
		assertEquals("Invoice paid today Silver", column(uri, "title", null).get(0));
		// After success the document ends at status 3 and each of its pages at status 4.
		assertEquals("3", column(uri, "status", null).get(0));
		assertEquals(List.of("4", "4"), column(ImageContract.CONTENT_URI, "status", "document_id = ?", "" + id));
		Notification done = resultNotification();
		assertEquals(R.drawable.ic_stat_st_notification_done, done.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.notif_ocr_finished_title), shadowOf(done).getContentTitle());
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(DocumentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(uri, open.getData());
		// The counter goes from 0 to 1 here; the failure tests check that it stays at 0.
		assertEquals(1, new AppPreferences(app).getScanCounter());
		// One upload of each pre-processed page, in one container of two files, in the document's language
		List<String> uploads = requests(server, "ProcessFile.ashx");
		assertEquals(2, uploads.size());
		// The service fills in the pre-processed path on the page rows; the first upload must name
		// that file.
		String preProcessed = new File(column(ImageContract.CONTENT_URI, "ocr_pre_processed_filepath", null).get(0)).getName();
		// containerId accepts any 36 characters of hex digits and hyphens, the length of a UUID in
		// text form. filesNumber is the page count, and later parameters are allowed.
		// Pattern.quote keeps the dot in the file name literal.
		assertTrue(uploads.get(0), uploads.get(0).matches("/ProcessFile.ashx\\?fileName=" + java.util.regex.Pattern.quote(preProcessed)
				+ "&containerId=[0-9a-f-]{36}&language=English&filesNumber=2&.*"));
	}

	@Test
	public void withoutLicensedTokenTheServiceDoesNothing() throws Exception {
		File page = drawWords(new File(app.getFilesDir(), "page.png"), "Invoice paid today");
		long id = document("Letter", new ContentValues(), page);

		runService(id);

		// license() is not called, so no token is stored. The document stays at status 1, nothing
		// is notified and the server gets no request.
		assertEquals("1", column(ContentUris.withAppendedId(DocumentContract.CONTENT_URI, id), "status", null).get(0));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		assertEquals(0, server.requests().size());
	}

	@Test
	public void refusedUploadResetsTheStatusAndNotifiesTheError() throws Exception {
		license();
		// A page already pre-processed, whose file is no image: the service refuses it
		File page = new File(app.getFilesDir(), "page.png");
		try (FileOutputStream out = new FileOutputStream(page)) {
			out.write("not a picture".getBytes("UTF-8"));
		}
		ContentValues pageValues = new ContentValues();
		// Status 3 with ocr_pre_processed_filepath set marks the page as already pre-processed, so
		// its text bytes are uploaded as they are.
		pageValues.put("status", 3);
		pageValues.put("ocr_pre_processed_filepath", page.getPath());
		long id = document("Letter", pageValues, page);

		runService(id);

		// Exactly one upload, so the refusal is not retried.
		assertEquals(1, requests(server, "ProcessFile.ashx").size());
		assertEquals("1", column(ContentUris.withAppendedId(DocumentContract.CONTENT_URI, id), "status", null).get(0));
		Notification error = resultNotification();
		assertEquals(R.drawable.ic_stat_st_notification_error, error.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.notif_ocr_error_connection_title), shadowOf(error).getContentTitle());
		assertEquals(0, new AppPreferences(app).getScanCounter());
	}

	@Test
	public void failedJobKeepsTheTextResetsTheStatusAndNotifiesTheError() throws Exception {
		license();
		// The server ends the job with the FailedNoFunds status.
		server.setEndStatus("FailedNoFunds");
		long id = document("Letter", new ContentValues(), drawWords(new File(app.getFilesDir(), "page.png"), "Invoice paid"));

		runService(id);

		Uri uri = ContentUris.withAppendedId(DocumentContract.CONTENT_URI, id);
		assertNull(column(uri, "ocr_text", null).get(0));
		assertEquals("1", column(uri, "status", null).get(0));
		assertEquals(app.getString(R.string.notif_ocr_error_connection_title), shadowOf(resultNotification()).getContentTitle());
		assertEquals(0, new AppPreferences(app).getScanCounter());
	}

	@Test
	public void documentWithoutPagesResetsTheStatusAndNotifiesTheError() throws Exception {
		license();
		// No page files are passed, so no image rows are inserted.
		long id = document("Letter", new ContentValues());

		runService(id);

		assertEquals("1", column(ContentUris.withAppendedId(DocumentContract.CONTENT_URI, id), "status", null).get(0));
		// An empty document gets the general error title, not the connection one, and no request
		// is sent.
		assertEquals(app.getString(R.string.notif_ocr_error_title), shadowOf(resultNotification()).getContentTitle());
		assertEquals(0, server.requests().size());
	}

	@Test
	public void statusSentToTheServiceReadsBack() throws Exception {
		// parse must run before the static getStatus is read, since the parsed result comes only
		// from that static getter.
		MobileServiceResponseStatus sent = new MobileServiceResponseStatus();
		sent.setAuthenticated(true);
		sent.setStatus(true);
		sent.setJobId("42");
		MobileServiceResponseHandler.parse(new InputSource(new StringReader(sent.toXml())));
		MobileServiceResponseStatus read = MobileServiceResponseHandler.getStatus();
		assertTrue(read.getStatus());
		assertEquals("42", read.getJobId());
		// no container: its element is empty
		assertEquals("", read.getContainerId());
	}
}
