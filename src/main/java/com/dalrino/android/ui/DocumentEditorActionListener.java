package com.dalrino.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class DocumentEditorActionListener implements TextView.OnEditorActionListener {
    private DocumentActivity activity;

    DocumentEditorActionListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView editText, int actionId, KeyEvent event) {
        // Only the Done action saves the title and hides the done button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // save the document title
            activity.saveDocumentTitle(editText.getEditableText().toString());
            activity.titleDoneButton.setVisibility(View.GONE);
        }
        // false lets the editor also run its default handling of the action.
        return false;
    }
}
