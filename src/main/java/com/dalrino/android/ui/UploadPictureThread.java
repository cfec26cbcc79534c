/*
 * Uploads one later picture of a multi-upload on a background thread. It shows the "Upload picture
 * (n/total)" label, leaves the result in uploadResult and signals progressHandler.
 */
package com.dalrino.android.ui;

import java.io.InputStream;

final class UploadPictureThread extends Thread {
    private MultiUploadActivity activity;
    private final InputStream inputStream;

    UploadPictureThread(MultiUploadActivity activity, InputStream inputStream) {
        this.activity = activity;
        this.inputStream = inputStream;
    }

    @Override
    public final void run() {
        // Computed after the handler removed this file from the queue, so with 5 files and 2
        // pending it reads "Upload picture (3/5)".
        String label = "Upload picture ("
                + Integer.toString(this.activity.fileCount
                        - this.activity.pendingFiles.size()) + "/"
                + Integer.toString(this.activity.fileCount) + ")";
        this.activity.runOnUiThread(() -> this.activity.uploaderStatus.setText(label));
        // Passes 0 where the first upload passes fileCount. The job id is not recorded here; the
        // result is left in uploadResult for whoever handles the progress message.
        this.activity.uploadResult = MultiUploadActivity.uploadFile(
            this.inputStream, this.activity.fileName, 0,
            this.activity.containerId);
        this.activity.progressHandler.sendEmptyMessage(0);
    }
}
