package com.dalrino.android.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;

import com.dalrino.android.utils.FileUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;

final class CapturedPictureCallback implements Camera.PictureCallback {

    private CaptureActivity activity;


    CapturedPictureCallback(CaptureActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onPictureTaken(byte[] bytedata, Camera camera) {
        // callback when image is captured (resides in byte array)

        // Steps
        // 1. unmute audio
        // 2. given captured image, write file
        // 2b. Ask the media scanner to add the new file to the MediaProvider,
        // 2c. Determine if occurred well
        // 3. Start the image post-capture activity

        if (bytedata != null) {

            // Unmute audio
            ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .setStreamMute(AudioManager.STREAM_SYSTEM, false);

            // Generate file name
            final String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());
            // Second-resolution name plus ".jpg". Two captures within the same second get the same
            // name.
            final String fileName = new StringBuilder(
                timeStamp).append(".jpg").toString();

            // Save the captured image and remember whether successful
            final Uri uri = FileUtilities.saveByteImage(bytedata, fileName,
                "/Dalrino/");
            // A null URI means the save failed, and the capture activity is finished instead.
            if (uri != null) {
                // ask the media scanner to add the new file to the MediaProvider
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                // Pass in the file's original path to the post-capture activity
                final Intent postCaptureIntent = new Intent();
                postCaptureIntent.setClass(activity.appContext, ImagePrepareActivity.class);
                postCaptureIntent.putExtra("imageOriginalFilePath", uri.getPath());
                // Also inform post-capture activity that image was captured from the camera
                postCaptureIntent.putExtra("imageFromCamera", true);
                postCaptureIntent.putExtra("documentId", activity.documentId);

                // Request code 4 comes back with the result of the post-capture activity.
                activity.startActivityForResult(postCaptureIntent, 4);
            }
            else { // image save was unsuccessful
                activity.finish();
            }
        }
    }
}
