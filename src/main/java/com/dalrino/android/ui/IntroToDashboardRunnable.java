/*
 * Moves from the intro screen to the dashboard by starting DashboardActivity and then finishing
 * the intro activity, which drops the intro from the back stack.
 */
package com.dalrino.android.ui;

import android.content.Intent;

final class IntroToDashboardRunnable implements Runnable {
	private IntroActivity activity;

	IntroToDashboardRunnable(IntroActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Intent intent = new Intent();
		intent.setClass(activity, DashboardActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
