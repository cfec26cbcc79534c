/*
 * Passes the preference's new value to updateDependentPrefs, so the value must be a Boolean or the
 * cast fails. Returning true lets the change be saved.
 */
package com.dalrino.android.ui;

import android.preference.Preference;

final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	private DalrinoPreferencesActivity activity;

	PreferenceChangeListener(DalrinoPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.updateDependentPrefs((Boolean) newValue);
		return true;
	}
}
