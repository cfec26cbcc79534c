/*
 * Reacts to focus changes on an EditText of the document screen; the cast fails for any other
 * view. Gaining focus while documentReloading is set selects all of the text and forces the soft
 * keyboard open. Every other case moves the cursor to the start with nothing selected.
 */
package com.dalrino.android.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class DocumentFocusListener implements View.OnFocusChangeListener {
    private DocumentActivity activity;

    DocumentFocusListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText editText = (EditText) v;
        if (hasFocus && activity.documentReloading) {
            editText.setSelection(0, editText.getText().length());
            activity.inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            editText.setSelection(0, 0);
        }
    }
}
