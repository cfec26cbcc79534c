/*
 * Rotates one bitmap on a worker thread by the activity's rotationStep. Back on the main thread it
 * closes the activity's progress dialog, stores the result as the activity's bitmap, shows it in
 * the image view and calls initCropRegion. The activity's fields are read when the task runs, so
 * rotationStep is taken at run time, not when the task is built.
 */
package com.dalrino.android.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dalrino.android.utils.ImageUtilities;

import java.util.Arrays;

/**
 * Image processing code for rotation of a scanned image.
 */
public final class ImageRotateTask extends AsyncTask {

    /**
     * Parent ImagePrepareActivity instance to refer to.
     */
    private ImagePrepareActivity activity;

    /**
     * Synchronized lock object.
     */
    private final Object lock = new Object();

    /**
     * Raw image data unprocessed.
     */
    private Bitmap bitmap;

    /**
     * Construct a new ImageRotateTask instance.
     *
     * @param imagePrepareActivity Parent ImagePrepareActivity instance.
     */
    public ImageRotateTask(final ImagePrepareActivity imagePrepareActivity) {
        super();
        this.activity = imagePrepareActivity;
    }

    /**
     * Processes a bitmap (Rotation of a user-supplied image).
     *
     * @param params    Bitmap to process (typically just one).
     * @return          Processed bitmap.
     */
    private Bitmap processBitmap(final Bitmap... params) {
        // We are typically processing only one bitmap at a time.
        if (params.length != 1) {
            // Exactly one bitmap is required. Zero or several throws on the worker thread.
            throw new IllegalArgumentException(
                "We expect to process only one bitmap");
        }

        synchronized (this.lock) {
            this.bitmap = params[0];
        }

        Bitmap matrixRes = null;

        try {
            // If rotation throws, matrixRes stays null and that null is returned.
            matrixRes = ImageUtilities.rotate(bitmap,
                activity.rotationStep);
        } catch (Exception e) {
            // Any exception from rotate is printed here and not rethrown.
            e.printStackTrace();
        }

        return matrixRes;
    }

    /**
     * A non-Bitmap argument makes Arrays.copyOf throw ArrayStoreException before any processing
     * starts.
     */
    @Override
    protected Object doInBackground(final Object... params) {
        // The raw execute call hands over an Object[], so its bitmaps are copied into a Bitmap[].
        return processBitmap(Arrays.copyOf(params, params.length, Bitmap[].class));
    }

    /**
     * Runs on the main thread after a cancel, in place of onPostExecute.
     */
    @Override
    public void onCancelled() {
        // A cancel only closes the progress dialog; the preview is not shown.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(final Object rawResult) {
        Bitmap result = (Bitmap) rawResult;
        // A null dialog is skipped.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        // result can be null after a failed rotation. It is still stored and shown, and the
        // preview still opens.
        activity.bitmap = result;
        activity.imageView.setImageBitmap(activity.bitmap);
        // Called last, once activity.bitmap and the image view already hold the result.
        activity.initCropRegion();
    }
}
