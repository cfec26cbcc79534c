/*
 * Handles the confirm button of the add-tag dialog. It hides the soft keyboard and ignores an
 * empty name. It then checks case-insensitively whether a tag with that name already exists, and
 * if not inserts a new tag row through the activity's content resolver. The activity provides the
 * input method manager, the resolver, the application context and the overlay and loader helpers
 * used on each path.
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

final class AddTagOkListener implements DialogInterface.OnClickListener {
    private final EditText nameField;
    private DocumentActivity activity;

    AddTagOkListener(DocumentActivity activity, final EditText nameField) {
        this.activity = activity;
        this.nameField = nameField;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Runs first so the keyboard closes on every path, including the empty-name one.
        this.activity.inputMethod.hideSoftInputFromWindow(this.nameField.getWindowToken(), 0);
        final Editable input = this.nameField.getText();
        if (input.toString() != null && input.toString().length() > 0) {
            final String[] selectTagArgs = { input.toString() };

            // UPPER on both sides makes a typed "Work" match a stored "work", so names that differ
            // only in case count as duplicates.
            Cursor cursor = this.activity.contentResolver.query(
                TagContract.CONTENT_URI,
                TagContract.PROJECTION,
                "UPPER(name) = UPPER(?)",
                selectTagArgs, null);
            // A matching row means the name is taken: the cursor is closed, the overlay hidden and
            // a short message shown, and nothing is inserted.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
                this.activity.hideTagsOverlay();
                Toast.makeText(this.activity.appContext,
                    this.activity.getString(R.string.msg_tag_already_exist),
                    Toast.LENGTH_SHORT).show();
            }
            else {
                ContentValues values = new ContentValues();
                values.put("name", input.toString());
                // Both timestamps are epoch milliseconds read by two separate calls.
                values.put("created",
                        Long.valueOf(System.currentTimeMillis()));
                values.put("modified",
                        Long.valueOf(System.currentTimeMillis()));

                // A null URI from insert counts as failure: the error is logged, the overlay
                // hidden and a long message shown.
                if (this.activity.contentResolver.insert(
                        TagContract.CONTENT_URI, values) == null) {
                    Log.e("DocumentActivity",
                            "Error while inserting a new tag.");
                    if (cursor != null) {
                        cursor.close();
                    }
                    this.activity.hideTagsOverlay();
                    Toast.makeText(this.activity.appContext,
                        this.activity.getString(R.string.msg_tag_add_error),
                        Toast.LENGTH_LONG).show();
                }
                else {
                    // On success the tags loader is restarted so the list picks up the new tag;
                    // this path does not hide the overlay.
                    this.activity.restartTagsLoader();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        else {
            // Empty input only closes the overlay, with no message.
            this.activity.hideTagsOverlay();
        }
    }
}
