/*
 * Opens OCRLanguagesActivity when its preference is clicked. The flag clears the language screen
 * from the task on a task reset, and returning true reports the click as consumed.
 */
package com.dalrino.android.ui;

import android.content.Intent;
import android.preference.Preference;

final class OpenOcrLanguagesListener implements Preference.OnPreferenceClickListener {
	private DalrinoPreferencesActivity activity;

	OpenOcrLanguagesListener(DalrinoPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setClassName(activity.getApplicationContext(), OCRLanguagesActivity.class.getName());
		activity.startActivity(intent);
		return true;
	}
}
