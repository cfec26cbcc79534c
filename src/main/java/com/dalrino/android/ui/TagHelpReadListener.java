/*
 * Holds the ManageTagsActivity only to reach its prefs. The clicked button id is ignored, so any
 * button wired here records the tag help as read.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

/**
 * Confirm button of the manage-tags help dialog; marks that help as read, then closes.
 */
final class TagHelpReadListener implements DialogInterface.OnClickListener {
	private ManageTagsActivity activity;

	TagHelpReadListener(ManageTagsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		activity.prefs.setReadTagHelp();
		dialog.dismiss();
	}
}
