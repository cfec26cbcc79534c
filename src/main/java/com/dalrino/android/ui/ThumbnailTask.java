package com.dalrino.android.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.dalrino.android.R;
import com.dalrino.android.utils.FileUtilities;
import com.dalrino.android.utils.ImageUtilities;

import java.util.Arrays;

/**
 * Image processing code for size reduction of a scanned image.
 */
public final class ThumbnailTask extends AsyncTask {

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
     * Construct a new ThumbnailTask instance.
     *
     * @param imagePrepareActivity Parent ImagePrepareActivity instance.
     */
    public ThumbnailTask(final ImagePrepareActivity imagePrepareActivity) {
        super();
        this.activity = imagePrepareActivity;
    }

    /**
     * Saves the image and a smaller-size bitmap for thumbnail display.
     *
     * @param params    Bitmap to process (typically just one).
     * @return          Whether the thumbnail was saved.
     */
    private Boolean createThumbnail(final Bitmap... params) {
        // We are typically processing only one bitmap at a time.
        if (params.length != 1) {
            // Exactly one bitmap is required. Zero or several throws on the worker thread.
            throw new IllegalArgumentException(
                "We expect to process only one bitmap");
        }
        
        Boolean success = false;
        // The lock guards the assignment of the bitmap field.
        synchronized (lock) {
            bitmap = params[0];
        }

        // Any exception below turns the result into false. The full-size image is written first,
        // at JPEG quality 100.
        try {
            // Save the full-size image.
            FileUtilities.saveBitmapAsJpeg(bitmap,
                activity.preparedFilePath, 100);
            
            // Save a thumbnail.
            
            // Calculate the conversion size in pixels.
            int thumbLengthInPixels = ImageUtilities.dipToPixels(
                activity.context,
                activity.context.getResources().getString(
                    R.dimen.scan_image_thumb_height));

            // thumbFilePath cuts preparedFilePath at its first ".jpg" and appends "_thumb.jpg":
            // /x/scan.jpg becomes /x/scan_thumb.jpg. Without ".jpg", substring(0, -1) throws and
            // the result is false.
            Bitmap matrixRes;

            try {
                // Generate a scaled image.
                matrixRes = ImageUtilities.scaleAndCrop(
                    new Matrix(), // No rotation.
                    bitmap, //Input bitmap.
                    thumbLengthInPixels, // Thumbnail width.
                    thumbLengthInPixels, // Thumbnail height.
                    activity.growCrop); // True: crop to square.
            } catch (Exception e) {
                e.printStackTrace();
                // A scaling failure returns false at once, before thumbFilePath is set.
                return false;
            }
            // Store the resultant thumbnail file path.
            activity.thumbFilePath =
                activity.preparedFilePath.substring(0, activity.preparedFilePath.indexOf(".jpg"))
                + "_thumb" + ".jpg";

            // Save the scaled bitmap for thumbnails.
            boolean saved = FileUtilities.saveBitmapAsJpeg(matrixRes,
                activity.thumbFilePath, 60);

            // The source bitmap is recycled only after both saves; it must not be drawn
            // afterwards.
            bitmap.recycle();
            // The result reflects the thumbnail save, written at quality 60.
            success = saved;
        } catch (Exception e) {
            // Something went wrong.
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    @Override
    protected Object doInBackground(final Object... params) {
        // The raw execute call hands over an Object[], so its bitmaps are copied into a Bitmap[].
        return createThumbnail(Arrays.copyOf(params, params.length, Bitmap[].class));
    }

    @Override
    public void onCancelled() {
        // A cancel only closes the progress dialog; neither completion callback runs.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(final Object rawResult) {
        // createThumbnail returns a non-null Boolean on every path that returns a value.
        Boolean result = (Boolean) rawResult;
        // The progress dialog is closed before either callback runs.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }

        if (result) {
            ImagePrepareActivity.onPreparedImageSaved(activity);
        } else {
            activity.showSaveError();
        }
    }
}
