/*
 * Closes a dialog opened from the preferences screen when its button is clicked, with no other
 * effect.
 */
package com.dalrino.android.ui;

import android.content.DialogInterface;

final class PreferencesDismissListener implements DialogInterface.OnClickListener {
	private DalrinoPreferencesActivity activity;

	PreferencesDismissListener(DalrinoPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
