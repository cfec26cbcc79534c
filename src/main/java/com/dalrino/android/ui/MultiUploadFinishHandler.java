/*
 * Finishes the multi-upload activity on any message; the message's id and content are ignored.
 */
package com.dalrino.android.ui;

import android.os.Handler;
import android.os.Message;

final class MultiUploadFinishHandler extends Handler {
	private MultiUploadActivity activity;

	MultiUploadFinishHandler(MultiUploadActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {
        this.activity.finish();
    }
}
