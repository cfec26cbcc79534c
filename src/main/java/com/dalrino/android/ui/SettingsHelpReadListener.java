/*
 * Button listener for the preferences screen's help dialog: it records in the activity's prefs
 * that the settings help was read, then dismisses the dialog.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class SettingsHelpReadListener implements DialogInterface.OnClickListener {
	private DalrinoPreferencesActivity activity;

	SettingsHelpReadListener(DalrinoPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		// Only marks the settings help as read and closes; no other preference changes.
		activity.prefs.setReadSettingsHelp();
		dialog.dismiss();
	}
}
