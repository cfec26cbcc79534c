/*
 * Robolectric tests of the dashboard and the screens it starts, all working through the real
 * content provider. Helpers insert documents, page images and tags. DashboardActivity is built
 * with setup, and settle polls the main looper until its asynchronous loads have delivered. Other
 * helpers find the list and its DocumentsAdapter cursor, buttons by their visible text, tag bar
 * rows and popup rows, and send taps as touch events. setUp sets the device clock and adds an
 * account for UserId, so sections are computed against today and a user id can be derived.
 */
package com.dalrino.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrino.android.adapters.DocumentsAdapter;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.ImageContract;
import com.dalrino.android.provider.OcrLanguageContract;
import com.dalrino.android.provider.OcrResultTypeContract;
import com.dalrino.android.provider.ProviderTest;
import com.dalrino.android.ui.CaptureActivity;
import com.dalrino.android.ui.DalrinoPreferencesActivity;
import com.dalrino.android.ui.DashboardActivity;
import com.dalrino.android.ui.DocumentActivity;
import com.dalrino.android.ui.ImagePrepareActivity;
import com.dalrino.android.ui.IntroActivity;
import com.dalrino.android.ui.ThumbsDialog;
import com.dalrino.android.ui.WebActivity;
import com.dalrino.android.utils.AppPreferences;
import com.dalrino.android.utils.UserId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Each test gets a fresh application, so preferences and the database start empty unless a helper
 * or an earlier step fills them.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private Application app;
	private ContentResolver resolver;
	private AppPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		prefs = new AppPreferences(app);
		// the device's clock shows today's date (Robolectric's clock starts near 1970)
		assertTrue(SystemClock.setCurrentTimeMillis(System.currentTimeMillis()));
		// the device: a Google account for UserId
		shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
	}

	// ---- data through the provider

	/** A document through the provider, made and changed at that time, in that OCR language (0: none). */
	public static long document(String title, String text, int status, long modified, int languageId) {
		// created and modified both take the given time, and the new row id is parsed from the URI
		// the provider returns. The helper is static so other test classes can call it without an
		// instance.
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("ocr_text", text);
		v.put("status", status);
		v.put("ocr_language_id", languageId);
		v.put("created", modified);
		v.put("modified", modified);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DocumentContract.CONTENT_URI, v));
	}

	/**
	 * Writes a dark gray PNG of the given size into the app's files directory, replacing any file
	 * of the same name. Tests read the size back from the loaded thumbnail.
	 */
	private File png(String name, int width, int height) throws Exception {
		File file = new File(app.getFilesDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * One image row whose original, prepared and thumbnail paths all point at the same file, so
	 * whichever path the list loads has the known size. The insert must return a URI.
	 */
	private void page(long documentId, File thumb) {
		ContentValues v = new ContentValues();
		v.put("document_id", documentId);
		v.put("original_filepath", thumb.getPath());
		v.put("prepared_filepath", thumb.getPath());
		v.put("prepared_thumb_filepath", thumb.getPath());
		v.put("created", 1);
		assertNotNull(resolver.insert(ImageContract.CONTENT_URI, v));
	}

	/**
	 * Counts all rows behind the URI; the cursor is closed by try-with-resources.
	 */
	private int count(Uri uri) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	// ---- the screen

	private static void settle(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times with 25 ms sleeps, about ten seconds in all. The main looper runs
		// before each check, so messages posted by background loaders are delivered first.
		for (int i = 0; i < 400; i++) {
			shadowOf(getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		// The condition never held, so the test fails here instead of hanging.
		fail("timed out");
	}

	/** A later start: the database exists; the dashboard help was read unless a test wants it. */
	private DashboardActivity dashboard() throws Exception {
		// Without this flag the dashboard would take the first-start path that the start tests
		// check.
		prefs.markFirstApplicationStartDone();
		return open(new Intent(app, DashboardActivity.class));
	}

	private DashboardActivity open(Intent intent) throws Exception {
		// Returns only once the adapter has a cursor, which means the first document query has
		// been delivered.
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
		settle(() -> documents(d).getCursor() != null);
		return d;
	}

	private static ListView list(Activity d) {
		return (ListView) d.findViewById(R.id.document_list);
	}

	private static DocumentsAdapter documents(Activity d) {
		return (DocumentsAdapter) list(d).getAdapter();
	}

	/** Runs a click and waits for the document list to be loaded again. */
	private static void reloadAfter(Activity d, Runnable click) throws Exception {
		// The old cursor is kept so the wait ends only when a different cursor arrives. Waiting
		// for non-null alone would return at once, on the list that is still loaded.
		Cursor before = documents(d).getCursor();
		click.run();
		settle(() -> documents(d).getCursor() != null && documents(d).getCursor() != before);
	}

	private static List<String> titles(Activity d) {
		List<String> out = new ArrayList<>();
		Cursor c = documents(d).getCursor();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Column 1 of the adapter's cursor is the title, matching the column order of the
			// MatrixCursor in the section test.
			out.add(c.getString(1));
		}
		return out;
	}

	private static View button(Activity d, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Searches the whole window by displayed text. Exactly one match is required, so a missing
		// or doubled label fails with the text as its message.
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		return found.get(0);
	}

	/** A finger tap on the tag bar's row as the HorizontalListView's gesture detector sees it. */
	private static void tapTag(Activity d, int index) {
		ViewGroup bar = (ViewGroup) d.findViewById(R.id.tag_list);
		View row = bar.getChildAt(index);
		// The touch lands at the centre of the row in the bar's coordinates. A down and an up 50
		// ms apart at the same point read as a single tap.
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		bar.dispatchTouchEvent(down);
		bar.dispatchTouchEvent(up);
		// Idling past the double-tap timeout lets the gesture detector confirm the single tap,
		// which it holds back while a second tap could still arrive.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	private static TextView tagLabel(Activity d, int index) {
		// Child 1 of a tag row is the label whose text and colour the filter tests check.
		return (TextView) ((LinearLayout) ((ViewGroup) d.findViewById(R.id.tag_list)).getChildAt(index)).getChildAt(1);
	}

	private static ViewGroup popupRows() {
		// The popup must be showing. Its rows sit in the tracks view group, indexed in display
		// order.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
	}

	private static String rowLabel(ViewGroup rows, int index) {
		return ((TextView) rows.getChildAt(index).findViewById(R.id.tv_title)).getText().toString();
	}

	private static ThumbsDialog ratingDialog() {
		ThumbsDialog found = null;
		// The last showing ThumbsDialog among all dialogs shown so far wins; null means no rating
		// dialog is open.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ThumbsDialog && dialog.isShowing()) {
				found = (ThumbsDialog) dialog;
			}
		}
		return found;
	}

	private static long daysAgo(LocalDate day, int hour) {
		// Milliseconds for that hour of that day in the default zone. For example, yesterday at 23
		// stays inside yesterday's section.
		return day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	// ---- job 1: the start

	@Test
	public void introOpensDashboardAfterThreeSecondsAndFirstStartCreatesTheDatabase() throws Exception {
		// The default locale is switched to Germany so the first start picks German as the OCR
		// language. The finally block restores it for later tests.
		Locale device = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
			// After 2900 ms nothing has started yet. The next 100 ms reach the three-second mark,
			// and the dashboard intent appears.
			shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(2900));
			assertNull(shadowOf(intro).getNextStartedActivity());
			shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Intent next = shadowOf(intro).getNextStartedActivity();
			assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(intro.isFinishing());

			// The flag is still set after the intro, so the dashboard opened next is the one that
			// does the first start.
			assertTrue(prefs.isFirstApplicationStart());
			open(next);
			assertFalse(prefs.isFirstApplicationStart());
			int german;
			// The row id of locale deu is read so the stored preference can be compared with it.
			// The first start loads 28 languages and 3 result types.
			try (Cursor c = resolver.query(OcrLanguageContract.CONTENT_URI, OcrLanguageContract.PROJECTION,
					"locale = ?", new String[] {"deu"}, null)) {
				assertTrue(c.moveToFirst());
				german = c.getInt(0);
			}
			// DashboardHandler stores the device locale's OCR language once the data is loaded
			settle(() -> prefs.getOcrLanguage() == german);
			assertEquals(28, count(OcrLanguageContract.CONTENT_URI));
			assertEquals(3, count(OcrResultTypeContract.CONTENT_URI));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void firstStartAfterAPictureWasSharedStillLoadsTheData() throws Exception {
		Locale device = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// the picture's document made the database before the dashboard's first start
			document("Shared", null, 1, System.currentTimeMillis(), 0);
			open(new Intent(app, DashboardActivity.class));
			// The database already existed, yet the first start must still load the three result
			// types and the 28 languages.
			settle(() -> count(OcrResultTypeContract.CONTENT_URI) == 3);
			assertEquals(28, count(OcrLanguageContract.CONTENT_URI));
			// DashboardHandler had the success message: German (row 12) is the OCR language
			settle(() -> prefs.getOcrLanguage() == 12);
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void startWithoutAGoogleAccountFinishesTheDashboard() throws Exception {
		// With every account removed, UserId has nothing to derive an id from.
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		// a new process: no user id derived yet
		java.lang.reflect.Field userId = UserId.class.getDeclaredField("userId");
		userId.setAccessible(true);
		userId.set(null, null);
		prefs.markFirstApplicationStartDone();
		// Without an id, the dashboard finishes during setup.
		assertTrue(Robolectric.buildActivity(DashboardActivity.class).setup().get().isFinishing());
	}

	// ---- job 2: the documents list

	@Test
	public void listShowsSectionsTitleExcerptTagsAndThumbnail() throws Exception {
		// The help flag is set so no dialog covers the list.
		prefs.setReadDashboardHelp();
		long now = System.currentTimeMillis();
		long invoice = document("Invoice", "Total due 42", 3, now, 0);
		document("Letter", null, 1, now - 1, 0);
		// Three years back falls in the older section whatever today's date is.
		long old = document("Receipt", "Paid", 3, daysAgo(LocalDate.now().minusYears(3), 12), 0);
		// Thumbnails 40 and 20 pixels wide let the test tell which file the first row loaded.
		page(invoice, png("thumb.png", 40, 30));
		page(old, png("thumb2.png", 20, 20));
		// Two tags on Invoice give the plural label and both names; Receipt has no tags.
		ProviderTest.link(ProviderTest.tag("bills"), invoice);
		ProviderTest.link(ProviderTest.tag("home"), invoice);

		DashboardActivity d = dashboard();
		ListView list = list(d);
		// With documents present, the list and the tag bar show and the empty-list help page is
		// hidden.
		assertEquals(View.VISIBLE, d.findViewById(R.id.fast_scroll_view).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.help_no_document).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.tag_bar_layout).getVisibility());
		// Newest comes first: Letter is one millisecond older than Invoice.
		assertEquals(java.util.Arrays.asList("Invoice", "Letter", "Receipt"), titles(d));

		// Rows are built straight from the adapter, without a recycled view.
		View first = documents(d).getView(0, null, list);
		TextView header = (TextView) first.findViewById(R.id.documentItemHeader);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(d.getString(R.string.label_today), header.getText().toString());
		assertEquals("Invoice", ((TextView) first.findViewById(R.id.documentItemTitle)).getText().toString());
		assertEquals("Total due 42", ((TextView) first.findViewById(R.id.documentTextExcerpt)).getText().toString());
		String tags = ((TextView) first.findViewById(R.id.documentTags)).getText().toString();
		assertTrue(tags, tags.startsWith(d.getResources().getQuantityString(R.plurals.label_document_tags, 2)));
		assertTrue(tags, tags.contains("bills") && tags.contains("home"));
		Bitmap thumb = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.document_thumbnail)).getDrawable()).getBitmap();
		assertEquals(40, thumb.getWidth());

		View second = documents(d).getView(1, null, list);
		// Letter shares Invoice's today section, so its header is hidden, and it shows the
		// not-scanned message instead of an excerpt.
		assertEquals(View.GONE, second.findViewById(R.id.documentItemHeader).getVisibility());
		assertEquals(d.getString(R.string.msg_not_scanned_yet_dashboard),
				((TextView) second.findViewById(R.id.documentTextExcerpt)).getText().toString());

		View third = documents(d).getView(2, null, list);
		assertEquals(d.getString(R.string.label_older),
				((TextView) third.findViewById(R.id.documentItemHeader)).getText().toString());
		assertEquals(d.getString(R.string.msg_no_tags), ((TextView) third.findViewById(R.id.documentTags)).getText().toString());

		// a tap opens the document
		list.performItemClick(first, 0, invoice);
		Intent open = shadowOf(d).getNextStartedActivity();
		assertEquals(DocumentActivity.class.getName(), open.getComponent().getClassName());
		// The started intent's data is the document URI with the tapped row's id appended.
		assertEquals(ContentUris.withAppendedId(DocumentContract.CONTENT_URI, invoice), open.getData());

		// a document change reloads the list (DocumentsObserver)
		reloadAfter(d, () -> document("Newest", "", 3, System.currentTimeMillis() + 1000, 0));
		// The future time given to the new document puts it at the top.
		assertEquals("Newest", titles(d).get(0));
	}

	@Test
	public void emptyListShowsTheHelpPageAndTheDashboardHelpOnce() throws Exception {
		// No documents exist and the help flag is unset, so both the empty page and the dashboard
		// help dialog appear.
		DashboardActivity d = dashboard();
		assertEquals(View.GONE, d.findViewById(R.id.fast_scroll_view).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.tag_bar_layout).getVisibility());
		View help = d.findViewById(R.id.help_no_document);
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals("file:///android_asset/help_dashboard_no_document.html",
				shadowOf((android.webkit.WebView) help).getLastLoadedUrl());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.help_dashboard_title), shadowOf(dialog).getTitle().toString());
		// The positive button stores the read flag, and that flag is what keeps the dialog from
		// showing again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(prefs.isReadDashboardHelp());
	}

	// ---- job 3: new document from the gallery

	@Test
	public void galleryPictureGoesThroughPrepareToTheInsertedDocument() throws Exception {
		// Both help flags are set so neither the dashboard help nor the prepare help gets in the
		// way.
		prefs.setReadDashboardHelp();
		prefs.setReadPrepareHelp();
		DashboardActivity d = dashboard();
		ShadowActivity screen = shadowOf(d);

		// The new-document button opens a popup whose row 0 is the camera and row 1 the gallery.
		// Choosing a row closes the popup.
		button(d, d.getString(R.string.dashboard_new)).performClick();
		ViewGroup rows = popupRows();
		assertEquals(d.getString(R.string.label_scan_camera), rowLabel(rows, 0));
		assertEquals(d.getString(R.string.label_scan_gallery), rowLabel(rows, 1));
		rows.getChildAt(1).performClick();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// The gallery pick is wrapped in a chooser started with request code 1. Its inner intent
		// asks for any image type.
		ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File picture = png("picked.png", 64, 48);
		// The result hands back a file URI to a freshly written PNG, which the dashboard passes on
		// to the prepare screen.
		screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		prepareToNewDocument(screen, picture);
	}

	/** The prepare screen the dashboard opened, its OK, then the document screen's insert of that page. */
	private void prepareToNewDocument(ShadowActivity screen, File original) throws Exception {
		// The prepare screen must receive the picked file's path unchanged.
		ShadowActivity.IntentForResult prepare = screen.getNextStartedActivityForResult();
		assertEquals(4, prepare.requestCode);
		assertEquals(ImagePrepareActivity.class.getName(), prepare.intent.getComponent().getClassName());
		assertEquals(original.getPath(), prepare.intent.getStringExtra("imageOriginalFilePath"));

		// the prepare screen's OK returns the insert
		ImagePrepareActivity prepareScreen = Robolectric.buildActivity(ImagePrepareActivity.class, prepare.intent).setup().get();
		// onOKClick is called directly with a null view. The screen finishes asynchronously, so
		// settle waits for isFinishing.
		prepareScreen.onOKClick(null);
		settle(() -> prepareScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(prepareScreen).getResultCode());

		// Passing on the prepare screen's own result makes the dashboard start DocumentActivity
		// with an insert on the document URI.
		screen.receiveResult(prepare.intent, Activity.RESULT_OK, shadowOf(prepareScreen).getResultIntent());
		Intent document = screen.getNextStartedActivity();
		assertEquals(DocumentActivity.class.getName(), document.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, document.getAction());
		assertEquals(DocumentContract.CONTENT_URI, document.getData());
		// Building the document screen performs the insert; assertNewDocument then checks the
		// stored document against the original file.
		Robolectric.buildActivity(DocumentActivity.class, document).setup();
		shadowOf(getMainLooper()).idle();
		ImagePrepareTest.assertNewDocument(original);
	}

	// ---- job 4: the camera item

	@Test
	public void cameraItemOpensBuiltInCaptureOrTheCameraApp() throws Exception {
		prefs.setReadDashboardHelp();
		prefs.setReadPrepareHelp();
		prefs.markFirstApplicationStartDone();
		// A controller is kept so the test can recreate the activity later.
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity d = controller.get();
		ShadowActivity screen = shadowOf(d);
		// "use built-in camera" is on by default
		button(d, d.getString(R.string.dashboard_new)).performClick();
		popupRows().getChildAt(0).performClick();
		// Built-in capture is started with request code 2.
		ShadowActivity.IntentForResult capture = screen.getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
		assertEquals(2, capture.requestCode);

		// The fake media store provider is emptied and registered under the media store authority.
		// Opening the output URI then records the photo file's path.
		ImagePrepareTest.MediaStoreProvider.paths.clear();
		Robolectric.setupContentProvider(ImagePrepareTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Turning the preference off under its raw key switches to the system camera intent,
		// started with request code 3.
		app.getSharedPreferences("dalrino-preferences", 0).edit()
				.putBoolean("use.dalrino.camera.token", false).commit();
		assertFalse(prefs.isUseDalrinoCamera());
		button(d, d.getString(R.string.dashboard_new)).performClick();
		popupRows().getChildAt(0).performClick();
		ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(3, camera.requestCode);
		// the camera app writes its picture where EXTRA_OUTPUT points (the media scanner's URI of the file)
		try (OutputStream out = resolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The first recorded path is the photo file, which lies in the Dalrino folder.
		File photo = new File(ImagePrepareTest.MediaStoreProvider.paths.get(0));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Dalrino"), photo.getParentFile());

		// the screen turns while the camera app is open
		screen = shadowOf(controller.recreate().get());
		// The result reaches the recreated screen with no data intent, so the photo's location
		// must survive recreation for the prepare screen to get the path.
		screen.callOnActivityResult(3, Activity.RESULT_OK, null);
		assertTrue(screen.peekNextStartedActivityForResult().intent.getBooleanExtra("imageFromCamera", false));
		prepareToNewDocument(screen, photo);
	}

	@Test
	public void aPopupShrunkAtTheScreenEdgeHasItsFullHeightAtTheNextAnchor() throws Exception {
		DashboardActivity d = dashboard();
		// A view ending 30 pixels above the bottom leaves 30 pixels below it, so the popup's
		// scroller is limited to that height.
		int screenHeight = d.getWindowManager().getDefaultDisplay().getHeight();
		View tall = new View(d);
		tall.layout(0, 0, 100, screenHeight - 30);
		d.onNewDocumentClick(tall);
		View scroller = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.scroller);
		assertEquals(30, scroller.getLayoutParams().height);
		shadowOf(app).getLatestPopupWindow().dismiss();

		// The same content view is reused for the next anchor. Near the top there is room, so its
		// height goes back to wrap-content instead of keeping 30.
		View top = new View(d);
		top.layout(0, 0, 100, 40);
		d.onNewDocumentClick(top);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, scroller.getLayoutParams().height);
	}

	// ---- job 15: rating and feedback

	@Test
	public void ratingDialogThumbsUpOpensTheStoreThumbsDownOffersFeedbackMailAndTheMenu() throws Exception {
		prefs.setReadDashboardHelp();
		// A scan counter of 3 is enough for the rating dialog to show on start.
		prefs.setScanCounter(3);
		DashboardActivity d = dashboard();
		ThumbsDialog rating = ratingDialog();
		assertNotNull(rating);
		// Thumbs up closes the dialog, marks the review as shown and opens the store listing.
		rating.findViewById(R.id.btn_thumbs_up).performClick();
		assertFalse(rating.isShowing());
		assertTrue(prefs.isReviewPopupDisplayed());
		Intent store = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://market.android.com/details?id=com.dalrino.android", store.getDataString());

		// the menu's feedback item opens the same dialog; thumbs down asks why and offers the mail
		shadowOf(d).clickMenuItem(2);
		rating = ratingDialog();
		rating.findViewById(R.id.btn_thumbs_down).performClick();
		assertFalse(rating.isShowing());
		AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.label_why_not_happy), shadowOf(why).getMessage().toString());
		// The positive answer opens a mail chooser. Its subject is the app name plus the
		// thumbs-down label, and it is addressed to the support address.
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(d.getString(R.string.app_name) + " " + d.getString(R.string.label_subject_thumbs_down),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(d.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// the menu's help, about and settings
		String[] pages = {"help_getting_started", "about"};
		// Menu item ids 3 and 4 open WebActivity on the matching asset page, which must exist; id
		// 6 opens the preferences screen.
		int[] items = {3, 4};
		for (int i = 0; i < items.length; i++) {
			shadowOf(d).clickMenuItem(items[i]);
			Intent web = shadowOf(d).getNextStartedActivity();
			assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
			assertEquals("file:///android_asset/" + pages[i] + ".html", web.getStringExtra("url"));
			assertNotNull(app.getAssets().open(pages[i] + ".html"));
		}
		shadowOf(d).clickMenuItem(6);
		assertEquals(DalrinoPreferencesActivity.class.getName(),
				shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- the rules

	@Test
	public void sectionsFollowTheDateAndTheHeaderShowsOnASectionsFirstRowOnly() {
		// Expected sections are built from today's date so the test holds on any day, and sections
		// that would coincide with an earlier one are skipped. This week is added only when the
		// week began before yesterday. This month is added only when it began before both. This
		// year is added only from March on, because in January or February the year's first day is
		// already this month's or last month's start. Example: on Wednesday the 10th with
		// Monday-first weeks, the week starts on the 8th, before yesterday the 9th, and the 1st is
		// before both, so both sections are included.
		LocalDate today = LocalDate.now();
		LocalDate yesterday = today.minusDays(1);
		DayOfWeek firstDay = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
		LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(firstDay));
		LocalDate monthStart = today.withDayOfMonth(1);
		LocalDate lastMonthStart = monthStart.minusMonths(1);

		List<String> expected = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		long now = System.currentTimeMillis();
		times.add(now);
		times.add(now - 1);
		expected.add(app.getString(R.string.label_today));
		times.add(daysAgo(yesterday, 23));
		expected.add(app.getString(R.string.label_yesterday));
		if (weekStart.isBefore(yesterday)) {
			times.add(daysAgo(weekStart, 1));
			expected.add(app.getString(R.string.label_this_week));
		}
		if (monthStart.isBefore(weekStart) && monthStart.isBefore(yesterday)) {
			times.add(daysAgo(monthStart, 1));
			expected.add(app.getString(R.string.label_this_month));
		}
		times.add(daysAgo(lastMonthStart, 1));
		expected.add(app.getString(R.string.label_last_month));
		if (today.getMonthValue() > 2) {
			times.add(daysAgo(today.withDayOfYear(1), 1));
			expected.add(app.getString(R.string.label_this_year));
		}
		times.add(daysAgo(today.withDayOfYear(1).minusYears(1), 1));
		expected.add(app.getString(R.string.label_last_year));
		times.add(daysAgo(today.withDayOfYear(1).minusYears(1).minusDays(1), 23));
		expected.add(app.getString(R.string.label_older));

		// The MatrixCursor copies the adapter's column set. created and modified are equal, so
		// each row's section depends only on its given time.
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "changed_since_last_viewed",
				"created", "modified", "status", "ocr_text", "name"});
		for (int i = 0; i < times.size(); i++) {
			cursor.addRow(new Object[] {1000 + i, "Doc" + i, 0, times.get(i), times.get(i), 3, "text", null});
		}
		DocumentsAdapter adapter = new DocumentsAdapter(app);
		adapter.swapCursor(cursor);

		// getSections returns one label per section present, in row order.
		assertEquals(expected, java.util.Arrays.asList(adapter.getSections()));
		FrameLayout parent = new FrameLayout(app);
		for (int i = 0; i < times.size(); i++) {
			int section = adapter.getSectionForPosition(i);
			// rows 0 and 1 are both today; every other row opens its own section
			assertEquals(i == 0 ? 0 : i - 1, section);
			TextView header = (TextView) adapter.getView(i, null, parent).findViewById(R.id.documentItemHeader);
			// Row 1 belongs to section 0, whose first row is 0, so its header is hidden.
			if (i == 1) {
				assertEquals(0, adapter.getPositionForSection(0));
				assertEquals(View.GONE, header.getVisibility());
			} else {
				assertEquals(i, adapter.getPositionForSection(section));
				assertEquals(View.VISIBLE, header.getVisibility());
				assertEquals(expected.get(section), header.getText().toString());
			}
		}
	}

	@Test
	public void dateHeaderAndSortPopupChangeTheOrderAndATagFiltersTheList() throws Exception {
		prefs.setReadDashboardHelp();
		// Documents one minute apart give a fixed order from newest to oldest. bills tags Newest
		// and Oldest; unused tags nothing.
		long now = System.currentTimeMillis();
		long newest = document("Newest", "a", 3, now, 0);
		long middle = document("Middle", "b", 3, now - 60_000, 0);
		long oldest = document("Oldest", "c", 3, now - 120_000, 0);
		long bills = ProviderTest.tag("bills");
		ProviderTest.tag("unused");
		ProviderTest.link(bills, newest);
		ProviderTest.link(bills, oldest);
		DashboardActivity d = dashboard();
		assertEquals(java.util.Arrays.asList("Newest", "Middle", "Oldest"), titles(d));

		// the date header toggles the order
		View date = button(d, d.getString(R.string.dashboard_date));
		// Each click on the date header flips the order and reloads the list.
		reloadAfter(d, date::performClick);
		assertEquals(java.util.Arrays.asList("Oldest", "Middle", "Newest"), titles(d));
		reloadAfter(d, date::performClick);
		assertEquals(java.util.Arrays.asList("Newest", "Middle", "Oldest"), titles(d));

		// a tag filters the list, highlights the tag and offers the sort popup at it
		assertEquals("bills", tagLabel(d, 0).getText().toString());
		// Filtering by bills keeps its two documents, turns the label black and shows the sort
		// popup, whose row 1 sorts oldest first.
		reloadAfter(d, () -> tapTag(d, 0));
		assertEquals(java.util.Arrays.asList("Newest", "Oldest"), titles(d));
		assertEquals(Color.BLACK, tagLabel(d, 0).getCurrentTextColor());
		ViewGroup rows = popupRows();
		assertEquals(d.getString(R.string.label_sort_oldest), rowLabel(rows, 1));
		reloadAfter(d, () -> rows.getChildAt(1).performClick());
		assertEquals(java.util.Arrays.asList("Oldest", "Newest"), titles(d));

		// a second tap clears the filter
		reloadAfter(d, () -> tapTag(d, 0));
		// Clearing the filter keeps the oldest-first order chosen in the popup, and the label
		// turns white again.
		assertEquals(java.util.Arrays.asList("Oldest", "Middle", "Newest"), titles(d));
		assertEquals(Color.WHITE, tagLabel(d, 0).getCurrentTextColor());

		// a tag without documents shows the "nothing found" page; the filter button clears it
		reloadAfter(d, () -> tapTag(d, 1));
		View help = d.findViewById(R.id.help_no_document);
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals("file:///android_asset/dashboard_no_documents_found.html",
				shadowOf((android.webkit.WebView) help).getLastLoadedUrl());
		// The all-tags button clears the filter, brings back all three documents and hides the
		// page.
		reloadAfter(d, () -> button(d, d.getString(R.string.dashboard_all_tags)).performClick());
		assertEquals(3, titles(d).size());
		assertEquals(View.GONE, help.getVisibility());
		assertEquals(Color.WHITE, tagLabel(d, 1).getCurrentTextColor());
	}

	@Test
	public void tagFilterHoldsWhenTheScreenTurns() throws Exception {
		prefs.setReadDashboardHelp();
		// Invoice at time 2000 is tagged and Letter at 1000 is not, so the filtered list holds
		// only Invoice.
		ProviderTest.link(ProviderTest.tag("Bills"), document("Invoice", "a", 3, 2000, 0));
		document("Letter", "b", 3, 1000, 0);
		prefs.markFirstApplicationStartDone();
		ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
		settle(() -> documents(screen.get()).getCursor() != null);
		reloadAfter(screen.get(), () -> tapTag(screen.get(), 0));

		// recreate rebuilds the activity as a screen turn would. The wait also needs the tag bar
		// filled, because the label colour is read from it.
		DashboardActivity turned = screen.recreate().get();
		settle(() -> documents(turned).getCursor() != null
				&& ((ViewGroup) turned.findViewById(R.id.tag_list)).getChildCount() > 0);
		assertEquals(List.of("Invoice"), titles(turned));
		assertEquals(Color.BLACK, tagLabel(turned, 0).getCurrentTextColor());
		reloadAfter(turned, () -> button(turned, turned.getString(R.string.dashboard_all_tags)).performClick());
		assertEquals(List.of("Invoice", "Letter"), titles(turned));
	}

	@Test
	public void ratingComesAfterThreeScansAndAfterTenWhenAskedLater() throws Exception {
		prefs.setReadDashboardHelp();
		// A counter of 2 is below the threshold, so no rating dialog appears.
		prefs.setScanCounter(2);
		dashboard();
		assertNull(ratingDialog());

		prefs.setScanCounter(3);
		dashboard();
		ThumbsDialog rating = ratingDialog();
		assertEquals(View.VISIBLE, rating.findViewById(R.id.btn_ask_me_later).getVisibility());
		// Ask me later records that choice but does not mark the review as shown.
		rating.findViewById(R.id.btn_ask_me_later).performClick();
		assertFalse(rating.isShowing());
		assertTrue(prefs.isReviewPopupAskedLater());
		assertFalse(prefs.isReviewPopupDisplayed());

		// After a later request, 9 scans still show nothing; the dialog returns at 10, now without
		// the later button.
		prefs.setScanCounter(9);
		dashboard();
		assertNull(ratingDialog());

		prefs.setScanCounter(10);
		DashboardActivity d = dashboard();
		rating = ratingDialog();
		// no second "later"
		assertEquals(View.GONE, rating.findViewById(R.id.btn_ask_me_later).getVisibility());
		// a cancel after "later" marks the rating as shown
		rating.cancel();
		shadowOf(getMainLooper()).idle();
		assertTrue(prefs.isReviewPopupDisplayed());
		// Once the review is marked as shown, the next start shows no dialog.
		dashboard();
		assertNull(ratingDialog());

		// thumbs down, then "no" or a cancel: marked as shown too
		for (int answer = 0; answer < 2; answer++) {
			// Each round clears all preferences, so only the answer given here sets the shown
			// flag. Round 0 answers no and round 1 cancels.
			app.getSharedPreferences("dalrino-preferences", 0).edit().clear().commit();
			prefs.setReadDashboardHelp();
			assertFalse(prefs.isReviewPopupDisplayed());
			// onThumbsDownClick is called directly with a null view, so the why dialog opens
			// without any rating dialog.
			d.onThumbsDownClick(null);
			AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
			if (answer == 0) {
				why.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			} else {
				why.cancel();
			}
			shadowOf(getMainLooper()).idle();
			assertTrue(prefs.isReviewPopupDisplayed());
		}
	}
}
