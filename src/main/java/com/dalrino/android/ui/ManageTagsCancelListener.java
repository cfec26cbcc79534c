package com.dalrino.android.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Listener class implementation for dialog clicks that hides the keyboard.
 */
final class ManageTagsCancelListener implements DialogInterface.OnClickListener {

    /**
     * EditText instance from the _edit tag dialog.
     */
    private final EditText editText;

    /**
     * Main calling activity.
     */
    private ManageTagsActivity activity;

    /**
     * Construct a new instance of this Listener.
     *
     * @param theActivity Main calling activity.
     * @param theEditText EditText instance calling the listener.
     */
    ManageTagsCancelListener(
                             final ManageTagsActivity theActivity,
                             final EditText theEditText) {
        activity = theActivity;
        editText = theEditText;
    }

    // Hide the keyboard.
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The keyboard is hidden with the edit text's window token before the dialog is dismissed,
        // while that window is still shown.
        activity.inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),
            0);
        dialog.dismiss();
    }
}
