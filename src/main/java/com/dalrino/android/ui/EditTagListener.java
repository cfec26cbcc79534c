/*
 * Renames a tag from the edit dialog once its confirm button is clicked. After hiding the keyboard
 * it ignores input that is empty or equal to the original name. It then looks for an existing tag
 * with the new name and refuses with a toast if one is found. Otherwise it updates the row named
 * originalName with the new name and modification time. It then either toasts success and
 * refreshes ManageTagsActivity's empty message, or logs and toasts an error.
 */
package com.dalrino.android.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.provider.TagContract;

final class EditTagListener implements DialogInterface.OnClickListener {
	private final String originalName;
	private final EditText editText;
	private ManageTagsActivity activity;

	EditTagListener(ManageTagsActivity activity, EditText etEditTag, final String originalName) {
		this.activity = activity;
		this.editText = etEditTag;
		this.originalName = originalName;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		activity.inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		Editable newValue = editText.getText();
		// Re-entering the same name, e.g. "Work" for "Work", closes the dialog with no query and
		// no toast.
		if (newValue.toString().equals(originalName) || newValue.toString() == null
				|| !(newValue.toString().length() > 0)) {
			return;
		}
		// Check for uniqueness
		String[] projection = TagContract.PROJECTION;
		// This is a plain equality match, unlike the UPPER comparison used when adding a tag.
		String where = "name = ?";
		String newName = newValue.toString();
		String[] selectionArgs = new String[] {newName};
		Cursor cur = activity.getContentResolver().query(TagContract.CONTENT_URI, projection,
				where, selectionArgs, null);
		if (cur != null && cur.moveToFirst()) {
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.msg_tag_already_exist), Toast.LENGTH_SHORT).show();
		} else {
			// Save the tag
			ContentValues values = new ContentValues();
			values.put("name", newValue.toString());
			values.put("modified", System.currentTimeMillis());
			String selection = "name = ?";
			String[] selArgs = new String[] {
					originalName};

			ContentResolver resolver = activity.getContentResolver();

			int count = 0;
			// count receives the number of rows renamed; zero means no tag had the original name.
			if ((count = resolver.update(TagContract.CONTENT_URI, values, selection, selArgs)) > 0) {
				Toast.makeText(activity.getApplicationContext(),
						activity.getString(R.string.msg_edit_tag_success), Toast.LENGTH_SHORT)
						.show();
				ManageTagsActivity.updateEmptyMessage(activity);
			} else {
				Log.e("ManageTagsActivity", "Error while updating a tag.");
				Toast.makeText(activity.getApplicationContext(),
						activity.getString(R.string.msg_tag_update_error), Toast.LENGTH_LONG)
						.show();
			}
		}
		if (cur != null) cur.close();
	}
}
