package com.dalrino.android.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Selects all text on touch before passing the event on to the text field.
 */
final class DocumentTouchListener implements View.OnTouchListener {
    private DocumentActivity activity;

    DocumentTouchListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Cast assumes this listener is set only on an EditText.
        EditText editText = (EditText) v;
        editText.setSelection(0, editText.getText().length());
        activity.hideTagsOverlay();
        // The event is forwarded by hand; returning true consumes it, so the framework does not
        // call onTouchEvent a second time.
        editText.onTouchEvent(event);
        return true;
    }
}
