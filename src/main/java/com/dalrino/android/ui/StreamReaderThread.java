package com.dalrino.android.ui;

import java.io.InputStream;

/**
 * Thread class for reading the raw HTTP stream of the web response.
 */
final class StreamReaderThread extends Thread {
    /**
     * Raw input stream from the response.
     */
    private final InputStream stream;

    /**
     * File name to read into.
     */
    private final String fileName;

    /**
     * Parent activity.
     */
    private SingleUploadActivity activity;

    /**
     * Construct a new instance of this StreamReaderThread.
     *
     * @param container Parent activity.
     * @param iStream  InputStream to read.
     * @param name  File name to write into.
     */
    StreamReaderThread(
                       final SingleUploadActivity container,
                       final InputStream iStream,
                       final String name) {
        this.activity = container;
        this.stream = iStream;
        this.fileName = name;
    }

    @Override
    public void run() {
        // Retrieve the HTTP response.
        activity.uploadResult = SingleUploadActivity.uploadFile(stream, fileName);

        // uploadResult is assigned before the message is sent, so UploadResultHandler reads the
        // parsed response.
        activity.progressHandler.sendEmptyMessage(0);
    }
}
