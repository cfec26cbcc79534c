/*
 * Handles the cancel button of a delete-tag confirmation by dismissing the dialog, so no tag is
 * removed.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class DeleteTagCancelListener implements DialogInterface.OnClickListener {
	private ManageTagsActivity activity;

	DeleteTagCancelListener(ManageTagsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
