/*
 * Moves a multi-upload forward one file per message. Each message first records the previous
 * upload's job id. It then starts an UploadPictureThread for the next pending file, or ends the
 * run when the queue is empty. The activity's fields hold the state shared with the upload
 * threads, and each thread signals progressHandler when it finishes.
 */
package com.dalrino.android.ui;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class MultiUploadHandler extends Handler {
    private MultiUploadActivity activity;

    MultiUploadHandler(MultiUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Runs at the start of every message, so the result left by the last upload is recorded
        // before the next upload replaces it.
        if (this.activity.uploadResult != null) {
            this.activity.uploadedFiles.add(this.activity.uploadResult.getJobId());
        }

        // An empty queue ends the run and the waiting bar is shown. A successful last result
        // starts the finish thread; a failed result finishes the activity at once.
        if (this.activity.pendingFiles.size() == 0) {
            this.activity.progressBar.setVisibility(View.GONE);
            this.activity.waitingBar.setVisibility(View.VISIBLE);
            if (activity.uploadResult != null) {
                if (activity.uploadResult.getStatus()) {
                    activity.uploaderStatus.setText("Processing pictures");
                    new MultiUploadFinishThread(activity).start();
                }
                else {
                    activity.finish();
                }
            }
            else {
                // With no result at all, an error text is stored before finishing.
                activity.statusText = "Error - application does not send your picture !!!";
                activity.finish();
            }
        }
        else {
            // Takes the head of the queue. With fileCount 5 and 3 pending before the removal, 2
            // remain and the label reads "Upload picture (3/5)".
            this.activity.fileName = this.activity.pendingFiles.get(0);
            this.activity.pendingFiles.remove(0);
            String label = "Upload picture (" + Integer.toString(this.activity.fileCount - this.activity.pendingFiles.size()) + "/" + Integer.toString(this.activity.fileCount) + ")";
            this.activity.uploaderStatus.setText(label);

            String name = activity.fileName;
            BufferedInputStream buf;

            try {
                // Reads the file from the myImages folder on external storage and hands the
                // buffered stream to a new upload thread.
                buf = new BufferedInputStream(new FileInputStream(Environment.getExternalStorageDirectory() + "/myImages/" + name));
                UploadPictureThread uploader = new UploadPictureThread(activity, buf);
                uploader.start();
            }
            catch (FileNotFoundException e) {
                // A missing file starts no upload thread, so no further progress message follows
                // from here. The alert's OK then finishes the activity.
                AlertDialog alert = new AlertDialog.Builder(activity).create();
                alert.setTitle("Picture not found...");
                alert.setMessage("Terminate application ?");
                alert.setButton("OK",
                        new MultiUploadErrorFinishListener(activity));
                alert.show();
            }
        }
    }
}
