package com.dalrino.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

/**
 * Base image view that can be zoomed and panned.
 */
public abstract class ImageViewTouchBase extends ImageView {
    /* Matrices used for translating various kinds of states for re-consideration upon redraw */
    // The current zoom and scrolling of the image, applied on top of the base matrix.
    private Matrix suppMatrix;
    private Matrix baseMatrix; // The transformation used to fit an image into the view; rebuilt on layout

    /**
     * Reused on every call, so getImageViewMatrix() returns this shared instance. Callers must
     * copy it before the next call if they keep it.
     */
    private final Matrix displayMatrix = new Matrix();
    // The base matrix post-concatenated with the supplementary matrix

    // Upper limit for the zoom scale
    private float maxScale;
    private final float[] matrixValues = new float[9];
    protected final BitmapHolder bitmapHolder = new BitmapHolder();

    protected Handler handler;
    // The handler used to post the zoom animation steps

    private Runnable pendingRunnable;

    /**
     * -1 until the first layout pass records the real size.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
        suppMatrix = new Matrix();
        handler = new Handler();
        pendingRunnable = null;
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Returns post scale matrix.
     *
     * @return {@link Matrix}
     */
    private Matrix getImageViewMatrix() {
        // Base first, then supplementary, so zoom and pan apply in view space after the fit.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /**
     * Center the current bitmap within the viewport.
     */
    protected final void center() {
        if (bitmapHolder.getBitmap() == null) {
            return;
        }

        Matrix m = getImageViewMatrix();

        // The bitmap's rectangle measure in view space
        RectF bitmapRect = new RectF(0, 0, bitmapHolder.getBitmap().getWidth(), bitmapHolder.getBitmap().getHeight());
        m.mapRect(bitmapRect);

        final float bitmapHeight = bitmapRect.height();
        final float bitmapWidth = bitmapRect.width();

        final int viewHeight = getHeight();
        float deltaY = 0, deltaX = 0;

        // Per axis, a bitmap smaller than the view is centered; otherwise any gap at one edge is
        // closed. View height 1000, bitmap height 600 at top 100 gives deltaY = 200 - 100 = 100.
        if (bitmapHeight < viewHeight) {
            deltaY = (viewHeight - bitmapHeight) / 2 - bitmapRect.top;
        }
        else if (bitmapRect.top > 0) {
            deltaY = -bitmapRect.top;
        }
        else if (bitmapRect.bottom < viewHeight) {
            deltaY = getHeight() - bitmapRect.bottom;
        }

        final int viewWidth = getWidth();

        if (bitmapWidth < viewWidth) {
            deltaX = (viewWidth - bitmapWidth) / 2 - bitmapRect.left;
        }
        else if (bitmapRect.left > 0) {
            deltaX = -bitmapRect.left;
        }
        else if (bitmapRect.right < viewWidth) {
            deltaX = viewWidth - bitmapRect.right;
        }

        translate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    protected void translate(float deltaX, float deltaY) {
        suppMatrix.postTranslate(deltaX, deltaY);
    }

    // Combines the given scale with the current matrix
    protected void zoomTo(float scale, float centerX, float centerY) {
        // Limit maximum allowed scale
        if (scale > maxScale) {
            scale = maxScale;
        }

        float oldScale = getScale();
        // Relative factor applied on top of the current zoom. Going from 1.5 to 3 posts a scale of
        // 2.
        float deltaScale = scale / oldScale;

        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center();
    }

    /**
     * Returns the current scale value.
     *
     * @return float - current scale value
     */
    protected final float getScale() {
        suppMatrix.getValues(matrixValues);
        // Reads only the supplementary matrix, so the base fit scale is excluded. 1.0 means no
        // extra zoom.
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Performs panning of the bitmap (if zoomed in).
     */
    protected final void panBy(float dx, float dy) {
        translate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Animates zooming of the bitmap to the given scale.
     */
    protected final void zoomAnimated(float finalScale, float centerX, float centerY) {
        // Scale change per millisecond over 300 ms. Going from 1 to 2 gives 1/300 per ms.
        final float zoomRate = (finalScale - getScale()) / 300.0F;
        // Use the handler to perform deferred runnables
        final float initialScale = getScale();

        final long startTime = System.currentTimeMillis();

        handler.post(new ZoomAnimation(this, startTime, initialScale, zoomRate, centerX, centerY));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Back while zoomed resets to scale 1 about the view center and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && getScale() > 1.0f) {
            zoomTo(1.0f, getWidth() / 2F, getHeight() / 2F);
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;

        if (pendingRunnable != null) {
            Runnable deferredRunnable = pendingRunnable;
            // Cleared before running, so a layout triggered by the runnable cannot run it again.
            pendingRunnable = null;
            deferredRunnable.run();
        }

        if (bitmapHolder.getBitmap() != null) {
            // Fit the bitmap into the view, scaling it up by at most a factor of two, and center it
            final float width = getWidth();
            final float height = getHeight();
            final float bitmapWidth = bitmapHolder.getWidth();
            final float bitmapHeight = bitmapHolder.getHeight();
            baseMatrix.reset();
            // Fit scale, capped at 2. View 1000x800 with a 500x500 bitmap gives min(2, 1.6) = 1.6,
            // and the offsets become 100 and 0.
            final float scale = Math.min(Math.min(width / bitmapWidth, 2.0F), Math.min(height / bitmapHeight, 2.0F));
            // The holder's own matrix is applied before fitting, then the scale and centering.
            baseMatrix.postConcat(bitmapHolder.getMatrix());
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((width - bitmapWidth * scale) / 2F, (height - bitmapHeight * scale) / 2F);
            // Zoom up to four view pixels per bitmap pixel: a 2000x1500 bitmap in a 500x800 view
            // gives max(4, 1.875) * 4 = 16 on top of its fit scale of 0.25.
            maxScale = Math.max(bitmapWidth / viewWidth, bitmapHeight / viewHeight) * 4;
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * The shown bitmap with its size, read again by refresh(), and the matrix applied to it
     * before it is fitted into the view (none: the bitmap is drawn upright).
     */
    protected static final class BitmapHolder {
        private Bitmap bitmap;
        private int width;
        private int height;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** Reads the size of the current bitmap (0 without a bitmap). */
        public void refresh() {
            width = bitmap == null ? 0 : bitmap.getWidth();
            height = bitmap == null ? 0 : bitmap.getHeight();
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public Matrix getMatrix() {
            return new Matrix();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        Drawable d = getDrawable();

        if (d != null) {
            d.setDither(true);
        }

        bitmapHolder.setBitmap(bitmap);
        // Refresh runs after the new bitmap is stored so it works on that bitmap.
        bitmapHolder.refresh();
    }
}
