/*
 * Robolectric tests for the document screen, driven through the app's content provider. The
 * helpers write documents, page images and tags through the resolver, then open DocumentActivity
 * with a VIEW intent on the document's URI. Because loaders deliver on other threads, the tests
 * pump the main looper until the pages and tags are on screen. Each test then acts through views
 * or the activity's click handlers. It checks provider rows, files on disk, toasts, alert dialogs
 * and the intents the screen starts. Data must be inserted before a screen opens, and the shared
 * `activity` field always points at the screen opened most recently.
 */
package com.dalrino.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.ImageContract;
import com.dalrino.android.provider.OcrLanguageContract;
import com.dalrino.android.provider.ProviderTest;
import com.dalrino.android.provider.TagContract;
import com.dalrino.android.ui.DashboardActivity;
import com.dalrino.android.ui.DocumentActivity;
import com.dalrino.android.ui.HorizontalListView;
import com.dalrino.android.ui.ImagePrepareActivity;
import com.dalrino.android.utils.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.jasonfry.android.tools.ui.SwipeView;

/** The document screen: pages, text, title, tags, share, delete, the send button (jobs 7 and 8). */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

	/**
	 * JUnit makes a new instance for every test, so these three are fresh each time and all point
	 * at the Robolectric application.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final AppPreferences settings = new AppPreferences(context);
	/**
	 * Set by open() and by tests that build the screen directly; view() and the share helpers
	 * always read the latest one.
	 */
	private DocumentActivity activity;

	// ---------------------------------------------------------------- data, through the provider

	/** A page: original, prepared image and its thumbnail, each a PNG of one colour. */
	private File[] insertPage(long documentId, String name, int colour) throws Exception {
		// The index order matters: [1] is the prepared image and [2] its thumbnail, which the
		// delete test checks are removed.
		File[] files = { png(name + ".png", colour), png(name + "_prep.png", colour), png(name + "_thumb.png", colour) };
		ContentValues values = new ContentValues();
		values.put("document_id", documentId);
		values.put("status", 2);
		values.put("original_filepath", files[0].getPath());
		values.put("prepared_filepath", files[1].getPath());
		values.put("prepared_thumb_filepath", files[2].getPath());
		// A fixed creation stamp keeps every page identical apart from its files.
		values.put("created", 1L);
		// A null URI means the provider refused the row, so the test stops here instead of failing
		// later on a missing page.
		assertNotNull(resolver.insert(ImageContract.CONTENT_URI, values));
		return files;
	}

	private File png(String name, int colour) throws Exception {
		// A single colour fills the whole bitmap, so any one pixel, such as (5,5), tells the pages
		// apart.
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless and ignores the quality hint, so the colour reads back exactly in
			// the pixel assertions.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private int count(Uri uri, String selection, String... args) {
		// Uses the provider's default projection, because only the row count is wanted.
		Cursor cursor = resolver.query(uri, null, selection, args, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	private String column(long documentId, String name) {
		// Reads the single-document URI with the contract's projection, so every named column is
		// present.
		Cursor cursor = resolver.query(Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(documentId)),
				DocumentContract.PROJECTION, null, null, null);
		// A missing document fails here with a plain assertion rather than a cursor index error.
		assertTrue(cursor.moveToFirst());
		// Read as a string, so numeric columns such as status or modified are compared as "1" or
		// "2".
		String value = cursor.getString(cursor.getColumnIndexOrThrow(name));
		cursor.close();
		return value;
	}

	/** A document with two pages, text, in language 1, tagged "Invoices". */
	private long twoPageDocument() throws Exception {
		// In this document's text, "due" runs from index 6 to 12, which the selection test relies
		// on.
		long id = DashboardTest.document("Electricity bill", "Total due 42 EUR by March", 3, 1L, 1);
		// Page file names carry the document id, so two documents made in one test never overwrite
		// each other's files. The share tests rebuild these paths, such as page<id>a_prep.png.
		insertPage(id, "page" + id + "a", Color.RED);
		insertPage(id, "page" + id + "b", Color.BLUE);
		// This is the only tag linked, so the label reads "Tag:" and the add overlay starts with
		// one row.
		ProviderTest.link(ProviderTest.tag("Invoices"), id);
		return id;
	}

	// ---------------------------------------------------------------- the screen

	private DocumentActivity open(long documentId) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(documentId)));
		// setup() runs create, start and resume, so the screen is live and its loaders have
		// started before the wait.
		activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
		// A document without pages never ends this wait, which is why the empty-document test
		// builds its screen without open().
		waitFor(() -> swipe().getPageCount() > 0 && tagLabel().length() > 0);
		return activity;
	}

	/** Runs the main looper (and its clock) until the condition holds; loaders load on threads. */
	private void waitFor(BooleanSupplier condition) {
		// At most 1000 rounds. Each advances the looper clock by 20 ms and sleeps 10 ms so loader
		// threads can finish. The limit is about 10 s of wall time and 20 s of looper time.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interruption is rethrown unchecked, so the waiting test fails at once instead
				// of looping on.
				throw new RuntimeException(e);
			}
		}
		// Reached only after the last round, so the message marks a timeout rather than a wrong
		// value.
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	private void settle() {
		// Advances one second of looper time without real waiting. It suits posted work such as
		// dialogs and click effects, but not loads on other threads.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// The cast is unchecked here, so a wrong view type shows up as a ClassCastException at the
		// caller's assignment.
		return (T) activity.findViewById(id);
	}

	private SwipeView swipe() {
		return view(R.id.image_swipe);
	}

	private String tagLabel() {
		return ((TextView) view(R.id.label_document_tags)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Whether the whole view is on the screen, not clipped by its parents. */
	private static boolean inView(View view) {
		Rect rect = new Rect();
		// getGlobalVisibleRect is false when nothing shows. Equal heights then mean no parent
		// clips the view vertically, while width is not checked.
		return view.getGlobalVisibleRect(rect) && rect.height() == view.getHeight();
	}

	private static String toast() {
		// Null when no toast has been shown, which the unchanged-text test relies on.
		return ShadowToast.getTextOfLatestToast();
	}

	private AlertDialog clickLatestDialog(int button) {
		// Always the most recently built dialog, so this must run right after the action that
		// opens the wanted dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Settles after the click because what the button does, such as a provider write or
		// closing the screen, may be posted.
		settle();
		return dialog;
	}

	/** The row of the adapter whose column 1 (the tag name) is the name. */
	private static int position(Adapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			// getItem returns the adapter's cursor moved to row i, so column 1 is read from that
			// row.
			if (name.equals(((Cursor) adapter.getItem(i)).getString(1))) {
				return i;
			}
		}
		// With -1, the later tap or getChildAt fails, so a missing tag breaks the test there.
		return -1;
	}

	/** Taps a row of a list of tags as the list does: it asks for the row's id (which moves the cursor there), then clicks. */
	private static void tap(AdapterView<?> list, View row, int position) {
		((Cursor) list.getAdapter().getItem(0)).moveToPosition(list.getAdapter().getCount());
		// Java evaluates getItemId(position) before performItemClick runs, so the shared cursor
		// has just moved from past the end to the tapped row when the click reads it.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	private Intent sharedIntent() {
		// getNextStartedActivity removes the intent it returns, so each share must be read exactly
		// once, in order.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real SEND intent in EXTRA_INTENT, so type and extras are read
		// from this inner one.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void documentOpensWithTitlePagesThumbnailsTextAndTags() throws Exception {
		long id = twoPageDocument();
		open(id);
		// Lets the posted help dialog appear before it is looked up.
		settle();

		// The help dialog shows until it is understood.
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.help_document_title), shadowOf(help).getTitle().toString());
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// The positive button stores that the help was read, so the dialog does not show again.
		assertTrue(settings.isReadDocumentHelp());

		assertEquals("Electricity bill", text(R.id.documentTitle));
		assertEquals("Total due 42 EUR by March", text(R.id.ocrText));
		// One tag gives the singular label; the tag test waits for "Tags:" once two are linked.
		assertEquals("Tag:", tagLabel());

		SwipeView pages = swipe();
		assertEquals(2, pages.getPageCount());
		// Each page container's first child is the page's image view.
		ImageView first = (ImageView) ((ViewGroup) pages.getChildContainer().getChildAt(0)).getChildAt(0);
		// Red marks the first page inserted, which proves pages keep their insertion order.
		assertEquals(Color.RED, ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(5, 5));

		HorizontalListView thumbs = view(R.id.scanImageThumbs_list);
		// There is one thumbnail per page; child 1 is the blue second page.
		assertEquals(2, thumbs.getChildCount());
		ImageView thumb = (ImageView) thumbs.getChildAt(1).findViewById(R.id.scan_image_thumbnail);
		assertEquals(Color.BLUE, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(5, 5));
		// On the default 320x470 dp screen the strip and the excerpt are in view.
		assertTrue(inView(thumbs) && inView(view(R.id.ocrText)));

		HorizontalListView tags = view(R.id.document_tag_list);
		assertEquals(1, tags.getChildCount());
		assertEquals("Invoices", ((TextView) tags.getChildAt(0).findViewById(R.id.btn_tag)).getText().toString());

		// A tap on the second thumbnail shows the second page; a tap on a page shows it full size.
		thumbs.performItemClick(thumbs.getChildAt(1), 1, thumbs.getAdapter().getItemId(1));
		// Pages are zero-based, so 1 is the second page.
		assertEquals(1, pages.getCurrentPage());
		((ViewGroup) pages.getChildContainer().getChildAt(1)).getChildAt(0).performClick();
		// The flipper shows the pages at 0, the text editor at 1 and a full-size page at 2.
		assertEquals(2, ((ViewFlipper) view(R.id.image_text_flipper)).getDisplayedChild());
		activity.onBackPressed();
		assertEquals(0, ((ViewFlipper) view(R.id.image_text_flipper)).getDisplayedChild());
		// From the full-size page, Back only returns to the pages and leaves the screen open.
		assertFalse(activity.isFinishing());

		// A change of the document elsewhere shows on the screen.
		ContentValues values = new ContentValues();
		values.put("ocr_text", "Paid on 3 March");
		// Written directly through the provider, so the screen can only learn of it through its
		// content observer.
		resolver.update(Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(id)), values, null, null);
		// The change reaches the excerpt through a reload on another thread, hence the wait.
		waitFor(() -> "Paid on 3 March".equals(text(R.id.ocrText)));
	}

	@Test
	public void editedTextAndTitleAreStored() throws Exception {
		long id = twoPageDocument();
		open(id);

		// A tap on the excerpt opens the editor; Back with unsaved text asks, and yes saves it.
		view(R.id.ocrText).performClick();
		// Child 1 of the flipper is the full-text editor.
		assertEquals(1, ((ViewFlipper) view(R.id.image_text_flipper)).getDisplayedChild());
		((EditText) view(R.id.ocrTextFull)).setText("Total due 24 EUR");
		activity.onBackPressed();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// The stored text changes only after the positive answer to the Back dialog.
		assertEquals("Total due 24 EUR", column(id, "ocr_text"));
		assertEquals(0, ((ViewFlipper) view(R.id.image_text_flipper)).getDisplayedChild());

		// "See more" opens the same editor, with its Save button; Back asks too and returns to the pages.
		activity.onSeeMoreClick(null);
		// The Save button shows only in this mode, while Back still asks before returning to the
		// pages.
		assertEquals(View.VISIBLE, view(R.id.btn_save).getVisibility());
		((EditText) view(R.id.ocrTextFull)).setText("Total due 12 EUR");
		activity.onBackPressed();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Total due 12 EUR", column(id, "ocr_text"));
		assertEquals(0, ((ViewFlipper) view(R.id.image_text_flipper)).getDisplayedChild());
		assertFalse(activity.isFinishing());

		// The keyboard's Done saves the title.
		EditText title = view(R.id.documentTitle);
		title.setText("Gas bill");
		// Simulates the keyboard's Done, which saves the title with no dialog.
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals("Gas bill", column(id, "title"));

		// Back with a changed title asks, and yes saves it before the screen closes.
		title.setText("Water bill");
		activity.onBackPressed();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Water bill", column(id, "title"));
		// Unlike the editor, Back from the page view closes the screen once the title is saved.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tagsAreAddedCreatedAndRemoved() throws Exception {
		long id = twoPageDocument();
		// Created before the screen opens, so the overlay lists Invoices, Taxes and, after the
		// dialog, Receipts.
		ProviderTest.tag("Taxes");
		open(id);

		// "+" creates a tag.
		activity.onAddTagToDocumentClick(null);
		activity.onAddTagClick(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The create dialog's whole view is the name field.
		EditText name = (EditText) shadowOf(dialog).getView();
		name.setText("Receipts");
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// Creating a tag does not link it; only the later tap adds one.
		assertEquals(1, count(TagContract.CONTENT_URI, "name = ?", "Receipts"));

		// The overlay lists every tag; a tap links the tapped one to the document.
		ListView overlay = view(R.id.tag_list_to_add);
		// The overlay reloads after the new tag is inserted, so the wait holds until all three
		// rows are there.
		waitFor(() -> overlay.getAdapter().getCount() == 3);
		int taxes = position(overlay.getAdapter(), "Taxes");
		// The overlay tap is given no row view, only the position and its id.
		tap(overlay, null, taxes);
		Uri documentTags = Uri.withAppendedPath(TagContract.CONTENT_URI, "document/" + id);
		// Invoices plus Taxes are now linked to the document.
		assertEquals(2, count(documentTags, null));
		HorizontalListView tags = view(R.id.document_tag_list);
		// Two tags switch the label to the plural.
		waitFor(() -> tags.getChildCount() == 2 && "Tags:".equals(tagLabel()));

		// A tap on a document tag removes it after the confirm.
		int invoices = position(tags.getAdapter(), "Invoices");
		// Unlike the overlay, the document's tag list is tapped with its real row view.
		tap(tags, tags.getChildAt(invoices), invoices);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		Cursor left = resolver.query(documentTags, TagContract.PROJECTION, null, null, null);
		assertTrue(left.moveToFirst());
		// Only Invoices was removed, so the one remaining link is Taxes.
		assertEquals("Taxes", left.getString(1));
		assertEquals(1, left.getCount());
		left.close();
		waitFor(() -> tags.getChildCount() == 1);
	}

	@Test
	public void shareSendsTheTextAndThePage() throws Exception {
		long id = twoPageDocument();
		// a third page whose prepared file was never made
		ContentValues original = new ContentValues();
		original.put("document_id", id);
		// It has no prepared or thumbnail path, so sharing this page must fall back to the
		// original file.
		original.put("status", 1);
		original.put("original_filepath", png("page" + id + "c.png", Color.GREEN).getPath());
		original.put("created", 1L);
		resolver.insert(ImageContract.CONTENT_URI, original);
		open(id);

		// In the editor the share button sends the text.
		view(R.id.ocrText).performClick();
		// In the editor, the share button sends the full text as text/plain, with no menu.
		activity.onShareClick(view(R.id.btn_send_ocr));
		Intent text = sharedIntent();
		assertEquals("text/plain", text.getType());
		assertEquals("Total due 42 EUR by March", text.getStringExtra(Intent.EXTRA_TEXT));
		// Returns to the pages for the image cases.
		activity.onBackPressed();

		// On a page shown full size it sends that page's image.
		SwipeView pages = swipe();
		((ViewGroup) pages.getChildContainer().getChildAt(0)).getChildAt(0).performClick();
		// On a full-size page, share goes straight to that page's prepared image.
		activity.onShareClick(view(R.id.btn_send_ocr));
		Intent image = sharedIntent();
		assertEquals("image/png", image.getType());
		assertEquals(new File(context.getCacheDir(), "page" + id + "a_prep.png").getPath(),
				((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// After a swipe to the second page the menu's "Share the page" sends that page.
		activity.onBackPressed();
		// A swipe only changes the current page; share on the pages then opens a popup menu
		// instead.
		pages.smoothScrollToPage(1);
		activity.onShareClick(view(R.id.btn_send_ocr));
		// The menu is read from the latest popup window the application showed.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) menu.findViewById(R.id.tracks)).getChildAt(1).performClick();
		assertEquals(new File(context.getCacheDir(), "page" + id + "b_prep.png").getPath(),
				((Uri) sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// A page without a prepared file sends its original.
		pages.smoothScrollToPage(2);
		activity.onShareClick(view(R.id.btn_send_ocr));
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tracks)).getChildAt(1).performClick();
		image = sharedIntent();
		assertEquals("image/png", image.getType());
		// The stream is the original path, because no prepared path was stored.
		assertEquals(new File(context.getCacheDir(), "page" + id + "c.png").getPath(),
				((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void deleteRemovesDocumentPagesAndFilesAndReturnsToDashboard() throws Exception {
		// This document has no text, and its one page shares the name "letter" with no id.
		long id = DashboardTest.document("Old letter", null, 1, 1L, 1);
		File[] page = insertPage(id, "letter", Color.GREEN);
		open(id);

		activity.onDeleteClick(null);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, count(DocumentContract.CONTENT_URI, "_id = ?", String.valueOf(id)));
		assertEquals(0, count(ImageContract.CONTENT_URI, "document_id = ?", String.valueOf(id)));
		// The prepared image and thumbnail must be gone; the original file is not checked.
		assertFalse(page[1].exists());
		assertFalse(page[2].exists());
		// The screen starts the dashboard and then finishes itself.
		assertEquals(DashboardActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The success toast is posted, so the looper runs before it is read.
		shadowOf(getMainLooper()).idle();
		assertEquals(activity.getString(R.string.msg_delete_document_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageIsAddedFromTheGallery() throws Exception {
		long id = twoPageDocument();
		open(id);
		// Opens the editor first, so the test also checks that the screen returns to the pages
		// after the add.
		view(R.id.ocrText).performClick();

		activity.onAddFromGalleryClick(null);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// The gallery request wraps GET_CONTENT for any image type in a chooser.
		Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File picked = png("picked.png", Color.YELLOW);
		// A file URI stands for the picked image; the screen must pass on its path.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		ShadowActivity.IntentForResult prepare = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImagePrepareActivity.class.getName(), prepare.intent.getComponent().getClassName());
		// The prepare screen gets the picked path and the document id, both as strings.
		assertEquals(picked.getPath(), prepare.intent.getStringExtra("imageOriginalFilePath"));
		assertEquals(String.valueOf(id), prepare.intent.getStringExtra("documentId"));

		// The prepare screen answers with the insert, as its OK button does.
		Intent prepared = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(id)));
		prepared.putExtra("imageOriginalFilePath", picked.getPath());
		prepared.putExtra("imagePreparedFilePath", png("picked_prep.png", Color.YELLOW).getPath());
		shadowOf(activity).receiveResult(prepare.intent, Activity.RESULT_OK, prepared);

		assertEquals(3, count(ImageContract.CONTENT_URI, "document_id = ?", String.valueOf(id)));
		// Adding a page sets the document's status column to "1".
		assertEquals("1", column(id, "status"));
		// The new page is the third and becomes current.
		waitFor(() -> swipe().getPageCount() == 3 && swipe().getCurrentPage() == 2);
		// Added from the full text, the page is shown on the pages.
		assertEquals(0, ((ViewFlipper) view(R.id.image_text_flipper)).getDisplayedChild());
	}

	@Test
	public void sendButtonEndsInTheLicenceRefusal() throws Exception {
		// A device account is present, so the send path goes on past the account step to the
		// licence check.
		shadowOf(AccountManager.get(context)).addAccount(new Account("reader@example.com", "com.google"));
		long id = DashboardTest.document("Untitled20240101", null, 1, 1L, 0);
		insertPage(id, "scan", Color.WHITE);
		open(id);

		activity.onSendOCRClick(null);
		settle();

		// The licence refusal is the end of the path here, shown as a toast.
		assertEquals(context.getString(R.string.msg_license_dont_allow), toast());
		// Even when refused, the document's OCR language is set to the one in the settings.
		assertEquals(String.valueOf(settings.getOcrLanguage()), column(id, "ocr_language_id"));
		// No service is started, so nothing is sent.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void sendPathChecksNetworkStatusAndLanguage() throws Exception {
		shadowOf(AccountManager.get(context)).addAccount(new Account("reader@example.com", "com.google"));
		// Inserted into an empty table, these rows get ids 1 and 2, which the settings calls below
		// use.
		for (String[] language : new String[][] { { "English", "eng" }, { "German", "deu" } }) {
			ContentValues values = new ContentValues();
			values.put("name", language[0]);
			values.put("display_name", language[0]);
			values.put("locale", language[1]);
			values.put("dictionary_support", 1);
			resolver.insert(OcrLanguageContract.CONTENT_URI, values);
		}
		settings.setOcrLanguage(1);
		long inProcess = DashboardTest.document("Busy", null, 2, 1L, 1);
		insertPage(inProcess, "busy", Color.WHITE);
		long processed = twoPageDocument();

		// Each open() replaces the activity field, so the later sends act on the processed
		// document's screen.
		open(inProcess);
		activity.onSendOCRClick(null);
		assertEquals(context.getString(R.string.msg_document_in_process), toast());

		open(processed);
		activity.onSendOCRClick(null);
		// Same language as stored, so the screen refuses and names that language.
		assertEquals(context.getString(R.string.msg_document_already_processed, "English"), toast());

		// In another language the user is asked; yes sets the language and runs the licence check.
		settings.setOcrLanguage(2);
		activity.onSendOCRClick(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The question names the stored language first and the new one second.
		assertEquals(context.getString(R.string.msg_change_ocr_language, "English", "German"),
				shadowOf(dialog).getMessage().toString());
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// Yes writes the new language id before the licence check runs.
		assertEquals("2", column(processed, "ocr_language_id"));
		assertEquals(context.getString(R.string.msg_license_dont_allow), toast());

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the send stops at the connectivity check.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.onSendOCRClick(null);
		assertEquals(context.getString(R.string.msg_internet_not_available), toast());
	}

	@Test
	public void documentInProcessRefusesDeleteAndNewPages() throws Exception {
		long id = DashboardTest.document("Being read", null, 2, 1L, 1);
		insertPage(id, "inprocess", Color.WHITE);
		open(id);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

		activity.onDeleteClick(null);
		assertEquals(context.getString(R.string.msg_document_in_process), toast());
		// The toasts are cleared between calls, so each assertion sees the toast from its own
		// action.
		ShadowToast.reset();
		activity.onAddFromGalleryClick(null);
		assertEquals(context.getString(R.string.msg_document_in_process), toast());
		ShadowToast.reset();
		activity.onAddFromCameraClick(null);
		assertEquals(context.getString(R.string.msg_document_in_process), toast());

		// The latest dialog is still the one from opening, so none of the three actions opened a
		// dialog.
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Delete was refused, so the document row remains.
		assertEquals(1, count(DocumentContract.CONTENT_URI, "_id = ?", String.valueOf(id)));
	}

	@Test
	public void aTagIsNotLinkedTwice() throws Exception {
		long id = twoPageDocument();
		open(id);
		ListView overlay = view(R.id.tag_list_to_add);
		// Only Invoices exists, so the overlay has a single row, already linked.
		waitFor(() -> overlay.getAdapter().getCount() == 1);

		activity.onAddTagToDocumentClick(null);
		tap(overlay, null, 0);

		// The duplicate is refused with a toast naming the tag.
		assertEquals(context.getString(R.string.msg_document_tag_added_already, "Invoices"), toast());
		assertEquals(1, count(Uri.withAppendedPath(TagContract.CONTENT_URI, "document/" + id), null));
	}

	@Test
	public void unchangedTitleOrTextIsNotWritten() throws Exception {
		long id = twoPageDocument();
		open(id);

		// Both saves run with the title and text as loaded.
		activity.onSaveDocumentTitleClick(null);
		view(R.id.ocrText).performClick();
		activity.onSaveClick(null);
		settle();

		// The modified column still reads "1", so neither save wrote to the row.
		assertEquals("1", column(id, "modified"));
		// No toast at all, so no save message either.
		assertNull(toast());

		// A change of letter case only is a change: Back asks, and yes saves it.
		((EditText) view(R.id.ocrTextFull)).setText("TOTAL DUE 42 EUR BY MARCH");
		activity.onBackPressed();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("TOTAL DUE 42 EUR BY MARCH", column(id, "ocr_text"));
	}

	@Test
	public void theLoadingDialogClosesAndTheObserverIsRegisteredOnce() throws Exception {
		// Marks the help as read, so no help dialog opens over these screens.
		settings.setReadDocumentHelp();
		ActivityController<DocumentActivity> screen = Robolectric.buildActivity(DocumentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(twoPageDocument())))).setup();
		// Exactly one observer is registered on the document URI while the screen lives.
		assertEquals(1, shadowOf(resolver).getContentObservers(DocumentContract.CONTENT_URI).size());
		screen.pause().stop().destroy();
		// Destroying the screen removes its observer again.
		assertEquals(0, shadowOf(resolver).getContentObservers(DocumentContract.CONTENT_URI).size());

		// A document without pages opens and its loading dialog closes.
		long empty = DashboardTest.document("Blank", null, 1, 1L, 1);
		activity = Robolectric.buildActivity(DocumentActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(empty)))).setup().get();
		// Built without open(), whose wait needs pages. This wait ends once no progress dialog is
		// still showing.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertFalse(activity.isFinishing());
		assertEquals(1, shadowOf(resolver).getContentObservers(DocumentContract.CONTENT_URI).size());
		// One that does not exist closes in onCreate (so is never resumed), with its dialog and no observer.
		activity = Robolectric.buildActivity(DocumentActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(empty + 1)))).create().get();
		assertTrue(activity.isFinishing());
		// The count stays at the empty document's one, so a screen that ends in onCreate registers
		// no observer.
		assertEquals(1, shadowOf(resolver).getContentObservers(DocumentContract.CONTENT_URI).size());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void aCameraPictureIsFoundAfterTheScreenTurns() throws Exception {
		settings.setReadDocumentHelp();
		// Stored with commit, so the value is written before the screen reads its preferences.
		context.getSharedPreferences("dalrino-preferences", 0).edit().putBoolean("use.dalrino.camera.token", false).commit();
		// The stub MediaStore provider keeps its recorded paths in a static list, so it is cleared
		// before it is registered.
		ImagePrepareTest.MediaStoreProvider.paths.clear();
		Robolectric.setupContentProvider(ImagePrepareTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		long id = twoPageDocument();
		ActivityController<DocumentActivity> screen = Robolectric.buildActivity(DocumentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(id)))).setup();
		settle();
		screen.get().onAddFromCameraClick(null);
		// The camera is started for a result.
		Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// recreate() stands for the screen turning: the result goes to the new instance, with
		// request code 3 and no data.
		ShadowActivity turned = shadowOf(screen.recreate().get());
		turned.callOnActivityResult(3, Activity.RESULT_OK, null);
		Intent prepare = turned.getNextStartedActivityForResult().intent;
		// The new instance must still know the picture's location, which was the first path handed
		// out by the stub provider.
		assertEquals(ImagePrepareTest.MediaStoreProvider.paths.get(0), prepare.getStringExtra("imageOriginalFilePath"));
	}

	@Test
	public void shareSelectedTextOrdersABackwardsSelectionAndFallsBackOnAnEmptyOne() throws Exception {
		long id = twoPageDocument();
		open(id);
		view(R.id.ocrText).performClick();
		EditText full = view(R.id.ocrTextFull);

		// The anchor is after the end, so 12 to 6 covers indexes 6 to 11 of the text, "due 42",
		// once ordered.
		full.setSelection(12, 6);
		activity.shareSelectedText();
		assertEquals("due 42", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

		// An empty selection shares the whole text instead.
		full.setSelection(3);
		activity.shareSelectedText();
		assertEquals("Total due 42 EUR by March", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
	}
}
