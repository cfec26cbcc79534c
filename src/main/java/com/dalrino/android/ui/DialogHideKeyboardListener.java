package com.dalrino.android.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Listener class implementation for dialog clicks that hides the keyboard.
 */
final class DialogHideKeyboardListener implements DialogInterface.OnClickListener {

    /**
     * EditText instance from the _edit tag dialog.
     */
    private final EditText editText;

    /**
     * Container activity.
     */
    private DocumentActivity activity;

    /**
     * Construct a new instance of this Listener.
     *
     * @param theActivity Main activity.
     * @param theEditText EditText instance calling the listener.
     */
    DialogHideKeyboardListener(
                               final DocumentActivity theActivity,
                               final EditText theEditText) {
        activity = theActivity;
        editText = theEditText;
    }

    // Hide the tags overlay and the keyboard.
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The tags overlay is hidden first. Any button runs this, because which is not checked.
        activity.hideTagsOverlay();
        // The edit text's window token picks the window whose keyboard is hidden; flag 0 adds no
        // hide conditions.
        activity.inputMethod.hideSoftInputFromWindow(editText.getWindowToken(),
            0);
    }
}
