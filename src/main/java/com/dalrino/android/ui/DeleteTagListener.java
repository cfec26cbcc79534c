/*
 * Deletes the tag whose name was given at construction, once the dialog's confirm button is
 * clicked. The tag provider removes rows with exactly that name. A positive row count shows a
 * success toast naming the tag and refreshes ManageTagsActivity's empty message. Zero rows logs an
 * error and shows a longer error toast.
 */
package com.dalrino.android.ui;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.provider.TagContract;

final class DeleteTagListener implements DialogInterface.OnClickListener {
    private final String tagName;
    private ManageTagsActivity activity;

    DeleteTagListener(ManageTagsActivity activity, String tagName) {
        this.activity = activity;
        this.tagName = tagName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Delete the tag
        int count = 0;
        ContentResolver resolver = activity.getContentResolver();
        String where = "name = ?";
        String[] selectionArgs = new String[] {
            tagName};
        // count stays 0 when no row has this exact name, which leads to the error branch.
        count = resolver.delete(TagContract.CONTENT_URI, where, selectionArgs);
        if (count > 0) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.msg_delete_tag_success, tagName),
                    Toast.LENGTH_SHORT).show();
            ManageTagsActivity.updateEmptyMessage(activity);
        } else {
            Log.e("ManageTagsActivity", "Problem while deleting the tag.");
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.msg_tag_delete_error), Toast.LENGTH_LONG).show();
        }
    }
}
