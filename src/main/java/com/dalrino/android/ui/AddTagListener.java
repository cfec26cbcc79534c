/*
 * Adds a tag typed into a dialog's text field when the dialog's button is clicked. The soft
 * keyboard is hidden first, and empty input ends the click with nothing stored. Otherwise the tag
 * provider is searched for a name matching the input regardless of case. A match shows an "already
 * exists" toast; no match inserts a row with name, created and modified times, then asks
 * ManageTagsActivity to refresh its empty-list message.
 */
package com.dalrino.android.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.provider.TagContract;

final class AddTagListener implements DialogInterface.OnClickListener {

    private final EditText editText;
    private ManageTagsActivity activity;

    AddTagListener(ManageTagsActivity activity, EditText etAddTag) {
        this.activity = activity;
        this.editText = etAddTag;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        activity.inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        Editable value = editText.getText();
        if (value.toString() == null || !(value.toString().length() > 0)) {
            return;
        }
        // Check for uniqueness
        String[] projection = TagContract.PROJECTION;
        // UPPER on both sides makes the check ignore case, so "Work" is refused when "work" is
        // already stored.
        String where = "UPPER(name) = UPPER(?)";
        String[] selectionArgs = new String[] {
            value.toString()};
        Cursor cur = activity.getContentResolver().query(TagContract.CONTENT_URI,
                projection, where, selectionArgs, null);
        if (cur != null && cur.moveToFirst()) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.msg_tag_already_exist), Toast.LENGTH_SHORT).show();
        } else {
            // Save the tag
            ContentValues values = new ContentValues();
            values.put("name", value.toString());
            values.put("created", System.currentTimeMillis());
            values.put("modified", System.currentTimeMillis());
            // A null Uri from insert counts as failure; only a successful insert refreshes the
            // empty message.
            if (activity.getContentResolver().insert(TagContract.CONTENT_URI, values) == null) {
                Log.e("ManageTagsActivity", "Error while inserting a new tag.");
                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.msg_tag_add_error), Toast.LENGTH_SHORT).show();
            } else {
                ManageTagsActivity.updateEmptyMessage(activity);
            }
        }
        // The cursor is closed after either branch, once the toast or the insert is done.
        if (cur != null) cur.close();
    }
}
