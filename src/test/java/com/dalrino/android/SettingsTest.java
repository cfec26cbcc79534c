/*
 * Drives the tag manager, the OCR language list, the settings screen and the help pages through
 * their real activities under Robolectric. It checks both the views and what lands in
 * AppPreferences or the provider. Loaders and dialogs deliver their work through the main looper,
 * so the helpers idle it. waitFor polls a condition, click presses a dialog button, and answer
 * types into the latest dialog before pressing OK. Settings and help are reached from dashboard
 * menu items. The intent each item starts is then used to build the next activity by hand, and
 * camera focus modes are set on the shadow camera before settings reads them.
 */
package com.dalrino.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrino.android.provider.OcrLanguageContract;
import com.dalrino.android.provider.ProviderTest;
import com.dalrino.android.provider.TagContract;
import com.dalrino.android.ui.DalrinoPreferencesActivity;
import com.dalrino.android.ui.DashboardActivity;
import com.dalrino.android.ui.ManageTagsActivity;
import com.dalrino.android.ui.OCRLanguagesActivity;
import com.dalrino.android.ui.WebActivity;
import com.dalrino.android.utils.AppPreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Manage tags, OCR languages, settings and the help pages (jobs 11 to 14). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final ContentResolver resolver =
			RuntimeEnvironment.getApplication().getContentResolver();
	private final AppPreferences prefs =
			new AppPreferences(RuntimeEnvironment.getApplication());

	/** Runs posted work until the condition holds; loaders load on their own threads. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms. The extra idle after the loop runs work posted in the last
		// round before the final check.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	private List<String> tagNames() {
		List<String> names = new ArrayList<>();
		// Sorted by name, so lists compare in a fixed order; index 1 of TagContract.PROJECTION is
		// read as the name.
		try (Cursor c = resolver.query(TagContract.CONTENT_URI, TagContract.PROJECTION, null, null, "name")) {
			while (c.moveToNext()) {
				names.add(c.getString(1));
			}
		}
		return names;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Types the text into the latest dialog's edit box and presses OK. */
	private static void answer(String text) {
		// Expects the dialog's custom view to be the EditText itself; any other view fails the
		// cast.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static View row(ListView list, int position) {
		// Asks the adapter for a new row view with no recycled view, so the row reflects the
		// current cursor.
		return list.getAdapter().getView(position, null, list);
	}

	private ManageTagsActivity startManageTags() throws InterruptedException {
		ManageTagsActivity activity = Robolectric.buildActivity(ManageTagsActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.tags_manage_list);
		// The tag list loads asynchronously; waiting for the cursor makes sure rows exist before
		// the test clicks them.
		waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null);
		return activity;
	}

	@Test
	public void manageTagsAddsRenamesAndDeletesTags() throws Exception {
		ManageTagsActivity activity = startManageTags();
		// the help dialog comes first; "understood" keeps it from coming again
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.isReadTagHelp());
		TextView message = activity.findViewById(R.id.tags_manage_message);
		ListView list = activity.findViewById(R.id.tags_manage_list);
		// The empty-list message shows while there are no tags and hides once one exists.
		assertEquals(View.VISIBLE, message.getVisibility());

		activity.findViewById(R.id.btn_add_tag).performClick();
		answer("Work");
		assertEquals(List.of("Work"), tagNames());
		// The provider row exists at once, but the list reloads asynchronously, so the count is
		// waited for.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, message.getVisibility());

		row(list, 0).findViewById(R.id.btn_edit_tag).performClick();
		answer("Office");
		assertEquals(List.of("Office"), tagNames());
		waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.manage_tag_name)).getText().toString().equals("Office"));

		// delete asks first; "no" keeps the tag
		row(list, 0).findViewById(R.id.btn_delete_tag).performClick();
		// The negative button dismisses the dialog and leaves the tag in the provider.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("Office"), tagNames());
		row(list, 0).findViewById(R.id.btn_delete_tag).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), tagNames());
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, message.getVisibility());
	}

	@Test
	public void tagNamesStayUniqueOnAddAndRename() throws Exception {
		// With the help marked as read, no help dialog opens, so the latest dialog is always the
		// add or rename one.
		prefs.setReadTagHelp();
		ProviderTest.tag("Home");
		ProviderTest.tag("Work");
		ManageTagsActivity activity = startManageTags();
		String refused = activity.getString(R.string.msg_tag_already_exist);

		// the same name in another case is refused on add
		activity.findViewById(R.id.btn_add_tag).performClick();
		// "WORK" differs from "Work" only in case, and the add is still refused with a toast.
		answer("WORK");
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Home", "Work"), tagNames());

		// renaming to a name that exists is refused
		ListView list = activity.findViewById(R.id.tags_manage_list);
		// Rows follow name order, so "Home" is at position 0, as its pre-filled edit text
		// confirms.
		row(list, 0).findViewById(R.id.btn_edit_tag).performClick();
		assertEquals("Home", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		// Clears toasts so the next check cannot pass on the earlier refusal.
		ShadowToast.reset();
		answer("Work");
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Home", "Work"), tagNames());
	}

	private int insertLanguage(String name, String locale, int dictionary) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("display_name", name);
		values.put("locale", locale);
		values.put("dictionary_support", dictionary);
		// The new language id is the last path segment of the returned URI.
		return Integer.parseInt(resolver.insert(OcrLanguageContract.CONTENT_URI, values).getLastPathSegment());
	}

	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void ocrLanguageTapStoresAndHighlightsIt() throws Exception {
		int english = insertLanguage("English", "eng", 1);
		int german = insertLanguage("German", "deu", 0);
		prefs.setOcrLanguage(english);
		OCRLanguagesActivity activity = Robolectric.buildActivity(OCRLanguagesActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.ocr_languages_list);
		// Waits for two child views, because getChildAt reads the laid-out rows whose backgrounds
		// change on click.
		waitFor(() -> list.getChildCount() == 2);

		View englishRow = list.getChildAt(0);
		View germanRow = list.getChildAt(1);
		assertEquals(activity.getString(R.string.label_have_dictionary_support),
				((TextView) englishRow.findViewById(R.id.ocr_language_dictionary_support)).getText().toString());
		assertEquals(activity.getString(R.string.label_no_dictionary_support),
				((TextView) germanRow.findViewById(R.id.ocr_language_dictionary_support)).getText().toString());
		// The stored language's row is white and the others are black.
		assertEquals(Color.WHITE, background(englishRow));
		assertEquals(Color.BLACK, background(germanRow));

		// Clicking German stores its id and swaps the two backgrounds without a reload.
		list.performItemClick(germanRow, 1, list.getItemIdAtPosition(1));
		assertEquals(german, prefs.getOcrLanguage());
		assertEquals(Color.BLACK, background(englishRow));
		assertEquals(Color.WHITE, background(germanRow));
	}

	private static void setMacroSupported(boolean supported) {
		// Sets the focus modes the shadow camera reports; the settings screen's macro preference
		// must follow them.
		Camera camera = Camera.open();
		if (supported) {
			shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
					Camera.Parameters.FOCUS_MODE_MACRO);
		} else {
			shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.release();
	}

	/** The app's dashboard, past the first start and the licence check's refusal. */
	private static DashboardActivity startDashboard() {
		// A Google account must be present for the dashboard's start-up path.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("reader@example.com", "com.google"));
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Runs work the dashboard posted during setup, such as the licence check's result.
		shadowOf(getMainLooper()).idle();
		return dashboard;
	}

	/** Clicks a preference the way its row in the settings list does. */
	private static void clickPreference(DalrinoPreferencesActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity with the preference for the key, so a key not on the list falls
			// through to the AssertionError.
			if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
				list.performItemClick(row(list, i), i, list.getItemIdAtPosition(i));
				shadowOf(getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void settingsCameraToggleSetsDependentsAndLinksOpenTheirScreens() {
		setMacroSupported(false);
		DashboardActivity dashboard = startDashboard();
		// Menu item 6 starts the settings screen; Robolectric only records that intent, so the
		// activity is built from it by hand.
		shadowOf(dashboard).clickMenuItem(6);
		DalrinoPreferencesActivity activity = Robolectric.buildActivity(DalrinoPreferencesActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		shadowOf(getMainLooper()).idle();
		// Dismissing the settings help dialog with the positive button marks it as read.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.isReadSettingsHelp());

		CheckBoxPreference useCamera = (CheckBoxPreference) activity.findPreference("use.dalrino.camera.token");
		CheckBoxPreference autofocus = (CheckBoxPreference) activity.findPreference("take.picture.successful.autofocus.token");
		CheckBoxPreference macro = (CheckBoxPreference) activity.findPreference("focus.macro.default.token");
		// built-in camera on by default; this camera has no macro focus
		assertTrue(useCamera.isChecked());
		assertTrue(autofocus.isEnabled());
		assertFalse(macro.isEnabled());

		// Turning the built-in camera off disables both dependent preferences.
		clickPreference(activity, "use.dalrino.camera.token");
		assertFalse(prefs.isUseDalrinoCamera());
		assertFalse(autofocus.isEnabled());
		assertFalse(macro.isEnabled());

		// Macro support is switched on before the camera is re-enabled, so enabling it now also
		// enables the macro preference.
		setMacroSupported(true);
		clickPreference(activity, "use.dalrino.camera.token");
		assertTrue(prefs.isUseDalrinoCamera());
		assertTrue(autofocus.isEnabled());
		assertTrue(macro.isEnabled());

		clickPreference(activity, "take.picture.successful.autofocus.token");
		assertTrue(prefs.isTakePictureSuccessfulAutofocus());

		clickPreference(activity, "manageTags");
		assertEquals(ManageTagsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		clickPreference(activity, "chooseLanguage");
		assertEquals(OCRLanguagesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static String asset(WebActivity activity, String url) throws Exception {
		// Removes the android_asset URL prefix to get the path AssetManager opens.
		try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()));
				Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next returns the whole file
			// as one token.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void helpAndAboutPagesShowInWebActivity() throws Exception {
		DashboardActivity dashboard = startDashboard();
		// Menu item 3 opens the help page; its recorded intent builds the WebActivity.
		shadowOf(dashboard).clickMenuItem(3);
		WebActivity help = Robolectric.buildActivity(WebActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		shadowOf(getMainLooper()).idle();
		WebView webView = help.findViewById(R.id.webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals("file:///android_asset/help_getting_started.html", url);
		assertEquals("Help", ((TextView) help.findViewById(R.id.title)).getText().toString());
		assertTrue(asset(help, url).contains("Getting started"));
		help.findViewById(R.id.btn_reload).performClick();
		// The reload button reloads the same WebView once.
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// a dalrino: link in a page opens the named asset page with the link's fragment as title
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dalrino://page/about.html#About"));
		// The BROWSABLE category lets the link resolve like one clicked in a page; resolveActivity
		// checks it against the manifest's filters.
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(WebActivity.class.getName(),
				help.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		WebActivity about = Robolectric.buildActivity(WebActivity.class, link).setup().get();
		shadowOf(getMainLooper()).idle();
		url = shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("file:///android_asset/about.html", url);
		assertEquals("About", ((TextView) about.findViewById(R.id.title)).getText().toString());
		assertNotNull(asset(about, url));
	}

	private static boolean aboutItemVisible(WebActivity activity) {
		// Builds and prepares a menu by hand so item 4's visibility can be read; the activity is
		// never shown with a real menu.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(4).isVisible();
	}

	@Test
	public void aboutMenuItemIsHiddenOnlyOnTheAboutPage() {
		Intent helpPage = new Intent(Intent.ACTION_VIEW);
		helpPage.putExtra("title", "Help");
		helpPage.putExtra("url", "file:///android_asset/help_getting_started.html");
		WebActivity help = Robolectric.buildActivity(WebActivity.class, helpPage).setup().get();
		assertTrue(aboutItemVisible(help));
		// Item 4 starts the about page, on which the same item must then be hidden.
		shadowOf(help).clickMenuItem(4);
		WebActivity about = Robolectric.buildActivity(WebActivity.class,
				shadowOf(help).getNextStartedActivity()).setup().get();
		assertFalse(aboutItemVisible(about));
	}
}
