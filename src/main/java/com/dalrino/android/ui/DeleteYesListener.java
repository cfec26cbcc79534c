/*
 * Confirms deletion of the document the activity shows. It stops managing the cursor and
 * unregisters the content observer, deletes the cursor's row, and then either returns to the
 * dashboard or reports an error.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.utils.AppUtils;

final class DeleteYesListener implements DialogInterface.OnClickListener {

    private DocumentActivity activity;

    DeleteYesListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Stops the activity from managing the cursor before the row under it is removed.
        this.activity.stopManagingCursor(this.activity.documentCursor);
        // The deleted document is not to be reloaded
        this.activity.contentResolver.unregisterContentObserver(this.activity.documentObserver);
        final int deletedRows =
            AppUtils.deleteRow(this.activity.contentResolver, this.activity.documentCursor);

        // Only exactly one deleted row counts as success; any other count takes the error path.
        if (deletedRows == 1) {
            final Intent intent = new Intent();
            intent.setClass(this.activity.appContext, DashboardActivity.class);
            this.activity.startActivity(intent);
            Toast.makeText(this.activity.appContext, this.activity.getString(R.string.msg_delete_document_success), Toast.LENGTH_SHORT).show();
            // Finishing closes the document screen, so going back does not return to the deleted
            // document.
            this.activity.finish();
        }
        else {
            // On failure the observer stays unregistered and the activity stays open.
            Log.e("DocumentActivity", "Problem while deleting the document.");
            Toast.makeText(this.activity.appContext, this.activity.getString(R.string.msg_document_delete_error), Toast.LENGTH_LONG).show();
        }
    }
}
