/*
 * Opens ManageTagsActivity when its preference is clicked. The flag clears that screen from the
 * task when the task is reset, and returning true marks the click as handled.
 */
package com.dalrino.android.ui;

import android.content.Intent;
import android.preference.Preference;

final class OpenManageTagsListener implements Preference.OnPreferenceClickListener {
	private DalrinoPreferencesActivity activity;

	OpenManageTagsListener(DalrinoPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setClassName(activity.getApplicationContext(), ManageTagsActivity.class.getName());
		activity.startActivity(intent);
		return true;
	}
}
