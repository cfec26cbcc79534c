/*
 * Cancels the edit-tag dialog. It hides the soft keyboard tied to the edit field's window, then
 * dismisses the dialog, leaving the tag's name unchanged.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;
import android.widget.EditText;

final class EditTagCancelListener implements DialogInterface.OnClickListener {
	private final EditText editText;
	private ManageTagsActivity activity;

	EditTagCancelListener(ManageTagsActivity activity, EditText etEditTag) {
		this.activity = activity;
		this.editText = etEditTag;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		activity.inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		dialog.dismiss();
	}
}
