/*
 * Lists OCR languages from a cursor, showing each one's formatted name and whether it supports a
 * dictionary. The row whose id in column 0 equals the selected language id is highlighted. The
 * activity supplies that id at construction and can change it later through setSelectedLanguageId.
 */
package com.dalrino.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrino.android.R;
import com.dalrino.android.ui.OCRLanguagesActivity;
import com.dalrino.android.utils.AppUtils;

public final class OcrLanguagesAdapter extends SimpleCursorAdapter {
	
	private OCRLanguagesActivity activity;
			
	private Context context;
	private int itemLayoutId;
	private int selectedLanguageId;
	private boolean highlightSelection;
	
	public OcrLanguagesAdapter(OCRLanguagesActivity activity, String[] from, int[] to, int selectedId) {
		super(activity.getApplicationContext(), R.layout.ocr_language_item, null, from, to, 0);
		
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.itemLayoutId = R.layout.ocr_language_item;
		// The id comes from the activity, and highlighting is turned on for every row this adapter
		// binds.
		this.selectedLanguageId = selectedId;
		this.highlightSelection = true;
	}
	
	/**
	 * Only stores the id; rows change color when they are next bound.
	 */
	public final void setSelectedLanguageId(int languageId) {
		selectedLanguageId = languageId;
	}
	
    @Override
	public final void bindView(View view, Context context, Cursor cursor) {		
    	LinearLayout ocrLanguageItem = (LinearLayout) view.findViewById(R.id.ocr_language);
		TextView languageName = (TextView) view.findViewById(R.id.ocr_language_name);
		TextView supportsDict = (TextView) view.findViewById(R.id.ocr_language_dictionary_support);				

		// AppUtils.formatName builds the label from the cursor's current row.
		languageName.setText(AppUtils.formatName(cursor));
		
		// A value of 1 in column 4 shows the dictionary label; any other value, including 0, shows
		// the no-dictionary label.
		final int supportsDictionary = cursor.getInt(4);
		
		if (supportsDictionary == 1) {
			supportsDict.setText(R.string.label_have_dictionary_support);
		} else {
			supportsDict.setText(R.string.label_no_dictionary_support);
		}

		// Both branches set all three colors, so a recycled row loses an earlier highlight: the
		// selected row is black text on white, the others white on black.
		if (highlightSelection) {
			final int languageId = cursor.getInt(0);
			if (selectedLanguageId == languageId) {
				languageName.setTextColor(Color.BLACK);
				supportsDict.setTextColor(Color.BLACK);
				ocrLanguageItem.setBackgroundColor(Color.WHITE);				
			} else {
				languageName.setTextColor(Color.WHITE);
				supportsDict.setTextColor(Color.WHITE);
				ocrLanguageItem.setBackgroundColor(Color.BLACK);
			}
		} 
	}
	
	@Override
	public final boolean hasStableIds() {
		return true;
	}

	/**
	 * Inflates without attaching to the parent and fills the new row the same way bindView does.
	 */
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(itemLayoutId, parent, false);

		final LinearLayout ocrLanguageItem = (LinearLayout) view.findViewById(R.id.ocr_language);								
		final TextView languageName = (TextView) view.findViewById(R.id.ocr_language_name);
		final TextView supportsDict = (TextView) view.findViewById(R.id.ocr_language_dictionary_support); 
		
		// The name is set only when the cursor has rows.
		if ( (cursor != null) && (cursor.getCount() > 0) ) {
			languageName.setText(AppUtils.formatName(cursor));
		}

		int supportsDictionary = cursor.getInt(4);

		if (supportsDictionary == 1) {
			supportsDict.setText(R.string.label_have_dictionary_support);
		} else {
			supportsDict.setText(R.string.label_no_dictionary_support);
		}
		
		if (highlightSelection) {
			final int languageId = cursor.getInt(0);
			if (selectedLanguageId == languageId) {
				languageName.setTextColor(Color.BLACK);
				supportsDict.setTextColor(Color.BLACK);				
				ocrLanguageItem.setBackgroundColor(Color.WHITE);	
			} else {
				languageName.setTextColor(Color.WHITE);
				supportsDict.setTextColor(Color.WHITE);
				ocrLanguageItem.setBackgroundColor(Color.BLACK);
			}
		}
		
		return view;
	}
}
