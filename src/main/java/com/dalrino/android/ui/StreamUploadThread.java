/*
 * Runs the upload of one picture stream off the calling thread. run passes the stream and name to
 * SingleUploadActivity.uploadFile and stores what it returns in the activity's uploadResult field.
 * It then posts an empty message to the activity's progressHandler, so handling of the result goes
 * on on that handler's thread.
 */
package com.dalrino.android.ui;

import java.io.InputStream;

/**
 * Thread class for uploading the picture's stream and keeping the service's response.
 */
final class StreamUploadThread extends Thread {
    /**
     * Stream of the file to upload.
     */
    private final InputStream stream;

    /**
     * Name the file is uploaded under.
     */
    private final String fileName;

    /**
     * Parent activity.
     */
    private SingleUploadActivity activity;

    /**
     * Construct a new instance of this StreamUploadThread.
     *
     * @param container Parent activity.
     * @param iStream  InputStream to read.
     * @param name  Name the file is uploaded under.
     */
    StreamUploadThread(
                       final SingleUploadActivity container,
                       final InputStream iStream,
                       final String name) {
        this.activity = container;
        this.stream = iStream;
        this.fileName = name;
    }

    /**
     * The stream is handed to uploadFile as is and is not closed here. If uploadFile throws, run
     * ends before the message is sent and the handler is never notified.
     */
    @Override
    public void run() {
        // Upload the file and keep the parsed response.
        activity.uploadResult = SingleUploadActivity.uploadFile(stream, fileName);

        // uploadResult is assigned before the message is sent, so UploadResultHandler reads the
        // parsed response.
        activity.progressHandler.sendEmptyMessage(0);
    }
}
