/*
 * Lists the tags from the tag content provider and lets the user add, rename and delete them
 * through dialogs. onCreate starts loader 1, whose CursorLoader queries TagContract.
 * onLoadFinished swaps the returned cursor into the adapter, keeps it in tagCursor and shows or
 * hides the empty-list message. The add, edit and delete handlers pass this activity, together
 * with the dialog's EditText or the row's tag text, to listener objects; through the
 * package-visible fields tagCursor, messageView and inputMethodManager those listeners can reach
 * the activity's state. The options menu adds a feedback entry (id 2) and an about entry (id 4).
 */
package com.dalrino.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrino.android.R;
import com.dalrino.android.adapters.ManageTagsAdapter;
import com.dalrino.android.provider.TagContract;
import com.dalrino.android.utils.AppPreferences;

/**
 * Handles tag management (add/edit/delete)
 * 
 */
public class ManageTagsActivity extends FragmentActivity implements LoaderCallbacks{

	private ManageTagsAdapter tagAdapter;
	TextView messageView;
	private TextView title;
	/**
	 * Latest cursor delivered by the loader. It is null until the first load finishes and is read
	 * by updateEmptyMessage.
	 */
	Cursor tagCursor;
	InputMethodManager inputMethodManager;
	AppPreferences prefs;
	
	private ListView tagList;
	

	// shows the "no tags" message when the current cursor is empty, hides it otherwise
	static void updateEmptyMessage(ManageTagsActivity activity) {
		if (activity.tagCursor != null && activity.tagCursor.moveToFirst()){
			activity.messageView.setVisibility(View.GONE);
		}
		else {
			activity.messageView.setText(activity.getString(R.string.msg_manage_no_tags));
			activity.messageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Forces the soft keyboard open before the dialog appears. The same EditText is handed to both
	 * the OK listener and the cancel listener.
	 */
	public void onAddTagClick(View view) {

		//opens soft keyboard
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.label_tag_add))
				.setView(editText)
				.setPositiveButton(getString(R.string.btn_ok), new AddTagListener(this, editText))
				.setNegativeButton(getString(R.string.btn_cancel), 
						new ManageTagsCancelListener(this, editText))
						.show();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.manage_tags_view);
		tagList = (ListView) findViewById(R.id.tags_manage_list);
		messageView = (TextView) findViewById(R.id.tags_manage_message);
		title = ((TextView) findViewById(R.id.title));
		title.setText(getString(R.string.title_manage_tags));
		prefs = new AppPreferences(getApplicationContext());

		// Binds the "name" column to the manage_tag_name view in each row.
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.manage_tag_name };

		// Loader id 1 is used only in this activity. When the activity is recreated, initLoader
		// reconnects to the existing loader instead of creating a new one.
		getSupportLoaderManager().initLoader(1, null, this);
		tagAdapter = new ManageTagsAdapter(this, from, to);
		tagList.setAdapter(tagAdapter);

		//this helps for get the keyboard to view and get the InputType 
		inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
		if (!prefs.isReadTagHelp()){
			new AlertDialog.Builder(this)
			.setTitle(R.string.help_tag_title)
			.setMessage("- "+getString(R.string.help_tag_1)+"\n\n- "+getString(R.string.help_tag_2)+"\n\n- "+getString(R.string.help_tag_3))
			.setPositiveButton(getString(R.string.btn_understood), new TagHelpReadListener(this))
			.setNegativeButton(getString(R.string.btn_read_later), new ManageTagsDismissListener(this))
			.show();
		}


	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// No selection, arguments or sort order are given, so every tag row comes back in the
		// provider's default order.
		return new CursorLoader(this, TagContract.CONTENT_URI, TagContract.PROJECTION, null, null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
        // Ids 2 and 4 are the values that onOptionsItemSelected switches on.
        MenuItem feedbackItem = menu.add(0, 2, 0, R.string.menu_send_feedback);
        feedbackItem.setIcon(R.drawable.ic_menu_send);
        
        MenuItem aboutItem = menu.add(0, 4, 0, R.string.menu_about);
        aboutItem.setIcon(R.drawable.ic_menu_about);
        
        return true;
	}

	/**
	 * Depends on the row layout: the button's parent must be a LinearLayout whose first child is
	 * the TextView holding the tag name, otherwise the casts throw ClassCastException. Because
	 * setCancelable(false) stops the back key from closing the dialog, the user has to press yes
	 * or no.
	 */
	public void onDeleteTagClick(View view) {

		// get the row the clicked button is in
		LinearLayout vwParentRow = (LinearLayout) view.getParent();

		TextView child = (TextView) vwParentRow.getChildAt(0);

		final String tagToDelete = child.getText().toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_delete_tag_confirm, tagToDelete))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.btn_yes), new DeleteTagListener(this, tagToDelete))
		.setNegativeButton(getString(R.string.btn_no), new DeleteTagCancelListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Uses the same row lookup as onDeleteTagClick. The old name pre-fills the field and is also
	 * passed to EditTagListener together with the EditText, so the listener receives both the old
	 * value and the edited one.
	 */
	public void onEditTagClick(View view) {
		//opens soft keyboard
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		// get the row the clicked button is in
		LinearLayout vwParentRow = (LinearLayout) view.getParent();

		TextView child = (TextView) vwParentRow.getChildAt(0);

		final String oldTag = child.getText().toString();


		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setText(oldTag);

		//opens dialogue for editing tag
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.label_tag_edit))
		.setView(editText)
		.setPositiveButton(getString(R.string.btn_ok), new EditTagListener(this, editText, oldTag))
		.setNegativeButton(getString(R.string.btn_cancel), new EditTagCancelListener(this, editText))
		.show();

	}

	//a function that let user back to home location
	public void onHomeClick(View v) {
		Intent myIntent = new Intent();
		myIntent.setClass(this, DashboardActivity.class);
		startActivity(myIntent);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The cast holds because onCreateLoader returns a CursorLoader. The adapter gets the
		// cursor before tagCursor is updated.
		tagAdapter.swapCursor((Cursor)data);
		tagCursor = (Cursor)data;


		//use this to hide the "please add list" message and show listview .
		if (tagCursor != null && tagCursor.moveToFirst()){
			messageView.setVisibility(View.GONE);
		}
		else {
			messageView.setText(getString(R.string.msg_manage_no_tags));
			messageView.setVisibility(View.VISIBLE);	
		}	
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Only the adapter's reference is cleared; tagCursor still points to the old cursor.
		tagAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
        case 4:
		    // open the about page
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("title", getString(R.string.title_about));
			intent.putExtra("url", "file:///android_asset/%%%.html".replace("%%%", "about"));
			intent.setClassName(this, WebActivity.class.getName());
	        startActivity(intent);
	        break;	
		// Opens a chooser for an ACTION_SEND addressed to the support_email string. The subject is
		// the app name, a space, and the feedback subject label.
		case 2:
            //Send Feedback was pressed
			String feedbackSubject = getString(R.string.app_name) + " " + getString(R.string.label_feedback_email_subject);
			 final Intent share = new Intent(Intent.ACTION_SEND);
			  share.setType("plain/text");
			  share.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.support_email)});
			  share.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
			  startActivity(Intent.createChooser(share, "Send Feedback"));
            break;
            
		
		}
		// Every id, including the two handled above, also reaches the base class, which decides
		// the return value.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//opens the search dialog
	public void onSearchClick(View v) {
		onSearchRequested();
	}

}
