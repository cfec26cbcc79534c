package com.dalrino.android.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Handler class implementation for ending events.
 */
final class UploadResultHandler extends Handler {
	/**
	 * Parent activity.
	 */
	private SingleUploadActivity activity;
	
	/**
	 * Constructor for this result Handling thread.
	 * 
	 * @param container Parent activity.
	 */
	UploadResultHandler(final SingleUploadActivity container) {
		super();
		this.activity = container;
	}

	@Override
    public void handleMessage(final Message msg) {
		// We should not be displaying the progress bar.
		activity.progressBar.setVisibility(View.GONE);

		// Show the waiting bar while the reply is acted on.
		activity.waitingBar.setVisibility(View.VISIBLE);
		// Runs on the handler's thread. The progress bar is hidden and the waiting bar shown
		// before the result is acted on.
		SingleUploadActivity.onUploadFinished(activity);
	}
}
