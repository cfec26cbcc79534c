/*
 * Uploads the first picture of a multi-upload on a background thread. It posts the progress label
 * to the UI thread, stores the upload result and job id on the activity, then signals
 * progressHandler so the remaining files can follow.
 */
package com.dalrino.android.ui;

import java.io.InputStream;

final class UploadFirstPictureThread extends Thread {
    private MultiUploadActivity activity;
    private final InputStream inputStream;

    UploadFirstPictureThread(MultiUploadActivity activity, InputStream inputStream) {
        this.activity = activity;
        this.inputStream = inputStream;
    }

    @Override
    public final void run() {
        // The count is done is fileCount minus pending; with 5 files and 4 pending the label reads
        // "Upload picture (1/5)".
        String label = "Upload picture ("
                + Integer.toString(this.activity.fileCount - this.activity.pendingFiles.size()) + "/"
                + Integer.toString(this.activity.fileCount) + ")";
        // Built on this thread but applied through runOnUiThread, because views may only be
        // changed on the UI thread.
        this.activity.runOnUiThread(() -> this.activity.uploaderStatus.setText(label));
        // Unlike the later uploads, this call passes fileCount as the third argument.
        this.activity.uploadResult = MultiUploadActivity.uploadFile(
            this.inputStream, this.activity.fileName,
            this.activity.fileCount, this.activity.containerId);
        if (this.activity.uploadResult != null) {
            // A null result records no job id.
            this.activity.uploadedFiles.add(this.activity.uploadResult.getJobId());
        }
        this.activity.progressHandler.sendEmptyMessage(0);
    }
}
