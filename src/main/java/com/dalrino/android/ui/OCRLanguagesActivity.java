/*
 * Lists the OCR languages from the language content provider and scrolls to the one stored in
 * preferences. onCreate starts loader 1 and builds the adapter with the saved language id.
 * onLoadFinished swaps in the cursor, finds the row whose first column equals that id and sets the
 * list selection from its position. Item clicks go to an OcrLanguageClickListener that is given
 * this activity. The menu, home and search handlers behave the same way as in ManageTagsActivity.
 */
package com.dalrino.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrino.android.R;
import com.dalrino.android.adapters.OcrLanguagesAdapter;
import com.dalrino.android.provider.OcrLanguageContract;
import com.dalrino.android.utils.AppPreferences;

public class OCRLanguagesActivity extends FragmentActivity implements LoaderCallbacks{
	ListView languageList;
	OcrLanguagesAdapter languageAdapter;
	AppPreferences prefs;
	private TextView title;
	

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.ocr_language_view);
		languageList = (ListView) findViewById(R.id.ocr_languages_list);
		title = ((TextView) findViewById(R.id.title));
		title.setText(getString(R.string.title_ocr_languages));
		prefs = new AppPreferences(getApplicationContext());
		
		
		// Binds the "name" column to the ocr_language_name view in each row.
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.ocr_language_name };
		
		getSupportLoaderManager().initLoader(1, null, this);
	    // The adapter receives the stored language id once, when it is constructed.
	    languageAdapter = new OcrLanguagesAdapter(this, from, to, prefs.getOcrLanguage());
	    languageList.setAdapter(languageAdapter);
	    
	    languageList.setOnItemClickListener(new OcrLanguageClickListener(this));
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Fetches every row in the provider's default order. onLoadFinished compares column 0 of
		// this projection with the stored language id.
		return new CursorLoader(this, OcrLanguageContract.CONTENT_URI,
		        OcrLanguageContract.PROJECTION, null, null,
		        null);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        MenuItem feedbackItem = menu.add(0, 2, 0, R.string.menu_send_feedback);
        feedbackItem.setIcon(R.drawable.ic_menu_send);
        MenuItem aboutItem = menu.add(0, 4, 0, R.string.menu_about);
        aboutItem.setIcon(R.drawable.ic_menu_about);
		return true;
    }
    	
	
	//a function that let user back to home location
		public void onHomeClick(View v) {
			Intent myIntent = new Intent();
			myIntent.setClass(this, DashboardActivity.class);
			startActivity(myIntent);
		}
	 @Override
	public void onLoadFinished(Loader loader, Object data) {
		 // Stays 0 when no row matches.
		 int index = 0;
		 languageAdapter.swapCursor((Cursor)data);
		 Cursor c = (Cursor)data;
		 // find the position of the currently selected language
		 for (int i =0; i<c.getCount();i++){
			 c.moveToPosition(i);
			 if (c.getInt(0)==prefs.getOcrLanguage()){
				 index=c.getPosition();
			 }
		 }
		 // Selects the row one above the match, so a match at row 5 selects row 4. With no match,
		 // or with a match at row 0, the argument is -1.
		 languageList.setSelection(index-1);
	}
	 
	 @Override
	public void onLoaderReset(Loader loader) {
		languageAdapter.swapCursor(null);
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
			return super.onOptionsItemSelected(item);
		}
	 //opens the search dialog
	public void onSearchClick(View v) {
			onSearchRequested();
	 	}
}
