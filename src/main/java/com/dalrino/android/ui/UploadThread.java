package com.dalrino.android.ui;

import com.dalrino.android.service.DocumentUploader;

/**
 * Thread class for uploading the document.
 */
final class UploadThread extends Thread {
    /**
     * Parent activity.
     */
    private SingleUploadActivity activity;

    /**
     * Constructor for this upload thread.
     *
     * @param container Parent activity.
     */
    UploadThread(final SingleUploadActivity container) {
        this.activity = container;
    }

    @Override
    public void run() {
        // Clear anything we already had as a result.
        activity.uploadResult.setError("");

        // Blocks this background thread until the upload call returns.
        DocumentUploader.upload(activity);

        // Ready for the next upload.
        activity.uploadThread = null;

        // uploadThread is cleared before the finish message is sent, so the handler sees no
        // running upload.
        activity.resultHandler.sendEmptyMessage(0);
    }
}
