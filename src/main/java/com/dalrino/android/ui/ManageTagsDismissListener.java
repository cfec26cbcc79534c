/*
 * Closes a dialog on the tag management screen when its button is clicked; it only dismisses and
 * changes no data.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class ManageTagsDismissListener implements DialogInterface.OnClickListener {
	private ManageTagsActivity activity;

	ManageTagsDismissListener(ManageTagsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
