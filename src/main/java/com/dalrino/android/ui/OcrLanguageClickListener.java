package com.dalrino.android.ui;

import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrino.android.adapters.OcrLanguagesAdapter;

/**
 * Stores the tapped OCR language and repaints the visible rows so only that one is highlighted.
 */
final class OcrLanguageClickListener implements AdapterView.OnItemClickListener {
    private OCRLanguagesActivity activity;

    OcrLanguageClickListener(OCRLanguagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        int languageId = -1;
        Cursor cursor = (Cursor) parent.getItemAtPosition(pos);

        // Column 0 of the row cursor is the language id; the passed id argument is not used.
        languageId = cursor.getInt(0); // the id of the selected language

        // store the selected language id
        activity.prefs.setOcrLanguage(languageId);
        // set the selected language id in the adapter
        activity.languageAdapter.setSelectedLanguageId(languageId);

        /*
         * Update the colors to indicate current selection.
         */

        // loop through the child objects and re-color depending on which one
        // is selected
        for (int i = 0; i < activity.languageList.getChildCount(); i++) {
            ((TextView) ((LinearLayout) activity.languageList.getChildAt(i)).getChildAt(0))
                    .setTextColor(Color.WHITE);
            ((TextView) ((LinearLayout) activity.languageList.getChildAt(i)).getChildAt(1))
                    .setTextColor(Color.WHITE);
            ((LinearLayout) activity.languageList.getChildAt(i)).setBackgroundColor(Color.BLACK);
        }

        // identify the selected language item
        ((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(Color.BLACK);
        ((TextView) ((LinearLayout) view).getChildAt(1)).setTextColor(Color.BLACK);
        // Only currently attached child rows are reset above; every row must be a LinearLayout
        // whose first two children are TextViews, or the casts throw.
        view.setBackgroundColor(Color.WHITE);
        view.refreshDrawableState();

        ((OcrLanguagesAdapter) activity.languageList.getAdapter()).setSelectedLanguageId(languageId);
    }
}
