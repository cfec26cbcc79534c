package com.dalrino.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Handler class implementation for Finish events.
 */
final class FinishHandler extends Handler {
	/**
	 * Parent activity.
	 */
	private SingleUploadActivity activity;
	
	/**
	 * Constructor for this result Handling thread.
	 * 
	 * @param container Parent activity.
	 */
	FinishHandler(final SingleUploadActivity container) {
		// The no-argument Handler binds to the creating thread's Looper; creating it on a thread
		// without one throws.
		super();
		this.activity = container;
	}

	@Override
    public void handleMessage(final Message msg) {
		// We are done.
		activity.finish();
    }
}
