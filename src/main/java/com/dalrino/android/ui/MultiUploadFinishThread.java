/*
 * Runs the last step of a multi-upload on a background thread. It completes the upload result for
 * the container id, creates the service context and clears the status text. It then sends message
 * 0 to resultHandler.
 */
package com.dalrino.android.ui;

import com.dalrino.android.service.ServiceContextHolder;

final class MultiUploadFinishThread extends Thread {
    private MultiUploadActivity activity;

   MultiUploadFinishThread(MultiUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.uploadResult.complete(this.activity.containerId
            .toString());

        ServiceContextHolder.create(this.activity);
        this.activity.statusText = null;
        this.activity.resultHandler.sendEmptyMessage(0);
    }
}
