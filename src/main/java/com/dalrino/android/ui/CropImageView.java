/*
 * Shows an image that can be panned and zoomed and keeps a list of crop overlays aligned with it:
 * every translate or zoom is copied into each overlay's imageMatrix and its on-screen rectangle is
 * refreshed. Touch handling reads state from the hosting ImagePrepareActivity. While saving,
 * touches are refused; while cropReady is set, touches only choose which overlay is shown, and
 * lifting the finger hands the shown overlay to the activity and calls freeze on the others.
 * Otherwise a touch grabs an overlay and moves or resizes it, and the view pans so the region
 * stays inside its bounds.
 */
package com.dalrino.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalrino.android.utils.CropOverlay;
import com.dalrino.android.utils.ImageTouchMode;
import com.dalrino.android.utils.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles multiple crop overlays and forwards touch events onto them for
 * handling drawing and so on.
 */
class CropImageView extends ImageViewTouchBase {
    /**
     * Hit-test code of the overlay grabbed on the last down event, passed to moveOrResize on each
     * move.
     */
    private int activeHandle;
    ArrayList<CropOverlay> cropRegions = new ArrayList<CropOverlay>();
    /**
     * Position of the previous touch event, so each move applies only the change since the last
     * one.
     */
    private float touchX;
    private float touchY;
    /**
     * Overlay being dragged; null when no drag is in progress.
     */
    private CropOverlay activeRegion = null;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }    

    /**
     * Hides every overlay, then shows only the first one in list order whose hit test is not
     * outside, so at most one is shown afterwards; if the touch hits none, all stay hidden.
     */
    private void selectRegionAt(MotionEvent event) {
        /* reset all crop regions */
        for (int i = 0; i < cropRegions.size(); i++) {
            CropOverlay o = cropRegions.get(i);
            o.showOverlay = false;
            o.refreshCropRect();
        }

        /* see if touch event is on any crop regions (hit test 1: outside) */
        int i = 0;
        while (i < cropRegions.size()) {
            CropOverlay o = cropRegions.get(i);
            int handle = o.hitTest(event.getX(), event.getY());
            if (handle != 1) {
                /* show the overlay for this region */
                if (!o.showOverlay) {
                    o.showOverlay = true;
                    o.refreshCropRect();
                }
                break;
            }
            i++;
        }
        invalidate();
    }

    /**
     * Keep the given region in window bounds.
     */
    private void keepRegionInBounds(CropOverlay region) {
        // left_dist is positive only when the rect starts left of the view's left edge, right_dist
        // is negative only when it ends past the right edge. For example, with the view from 0 to
        // 480 and a rect from -20 to 300, left_dist is 20 and right_dist 0, so the image pans 20
        // pixels right; left and top win when both sides overflow.
        Rect rect = region.cropRect;

        /* find distances to bounds */
        int left_dist = Math.max(0, getLeft() - rect.left);
        int right_dist = Math.min(0, getRight() - rect.right);

        int top_dist = Math.max(0, getTop() - rect.top);
        int bottom_dist = Math.min(0, getBottom() - rect.bottom);

        /* pan if bounds exceeded */
        int delta_x = left_dist != 0 ? left_dist : right_dist;
        int delta_y = top_dist != 0 ? top_dist : bottom_dist;

        if (delta_x != 0 || delta_y != 0) {
            panBy(delta_x, delta_y);
        }
    }

    @Override
    protected final void translate(float deltaX, float deltaY) {
        // The overlays get the same translation as the image, so the regions stay fixed on the
        // picture.
        super.translate(deltaX, deltaY);
        for (int i = 0; i < cropRegions.size(); i++) {
            CropOverlay cropRegion = cropRegions.get(i);
            cropRegion.imageMatrix.postTranslate(deltaX, deltaY);
            cropRegion.refreshCropRect();
        }
    }

    @Override
    protected final void zoomTo(float scale, float centerX, float centerY) {
        // After zooming, each overlay copies the whole image matrix rather than applying a change.
        super.zoomTo(scale, centerX, centerY);
        for (Iterator<CropOverlay> i = cropRegions.iterator(); i.hasNext();) {
            CropOverlay region = i.next();
            Matrix matrix = getImageMatrix();
            region.imageMatrix.set(matrix);
            region.refreshCropRect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < cropRegions.size(); i++) {
            cropRegions.get(i).draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Nothing to lay out without a bitmap
        if (bitmapHolder.getBitmap() == null)
            return;

        // Each overlay takes the current image matrix; shown overlays then zoom the image so the
        // region fills at most 60 percent of the view's width or height.
        for (Iterator<CropOverlay> it = cropRegions.iterator(); it.hasNext();) {
            CropOverlay region = it.next();
            Matrix matrix = getImageMatrix();
            region.imageMatrix.set(matrix);
            region.refreshCropRect();

            if (region.showOverlay) {
                Rect r = region.cropRect;
                float w = r.width();
                float h = r.height();

                /* how much of original window should we take up */
                float initSizePct = 0.6F;
                /* ensure region is entirely visible and centered in canvas */
                float maxZoom = Math.min(getWidth() / w * initSizePct, getHeight() / h * initSizePct);
                // For a 200 by 100 region in a 480 by 800 view at scale 1, maxZoom is
                // min(480/200*0.6, 800/100*0.6) = min(1.44, 4.8) = 1.44, so zoom is 1.44; zoom
                // never goes below 1.
                float zoom = getScale() * maxZoom;
                zoom = Math.max(1, zoom);

                /* zoom in on region */
                if (Math.abs(zoom - getScale()) / zoom > .1) {
                    // The animation runs only when the target differs from the current scale by
                    // more than 10 percent of the target; 1.44 against 1 gives 0.31, so it zooms.
                    // The centre is first mapped from image to view coordinates through the image
                    // matrix.
                    float[] coord = { region.cropBounds.centerX(), region.cropBounds.centerY() };
                    getImageMatrix().mapPoints(coord);
                    zoomAnimated(zoom, coord[0], coord[1]);
                }

                keepRegionInBounds(region);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cast throws ClassCastException unless the view is hosted by an ImagePrepareActivity;
        // while it is saving, false leaves the event unconsumed.
        ImagePrepareActivity imageCropActivity = (ImagePrepareActivity) getContext();
        if (imageCropActivity.saving) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (imageCropActivity.cropReady) {
                selectRegionAt(event);
            } else {
                for (int i = 0; i < cropRegions.size(); i++) {
                    CropOverlay cropRegion = cropRegions.get(i);
                    int hit = cropRegion.hitTest(event.getX(), event.getY());
                    // hit test 1: outside, 32: inside
                    if (hit != 1) {
                        // Only the first overlay hit in list order is grabbed; 32 selects a move,
                        // any other code that is not outside selects a resize.
                        activeHandle = hit;
                        activeRegion = cropRegion;
                        touchX = event.getX();
                        touchY = event.getY();
                        activeRegion.setMode((activeHandle == 32 ? ImageTouchMode.Move
                                : ImageTouchMode.Grow));
                        break;
                    }

                }
            }
            break;

        case MotionEvent.ACTION_UP:
            if (imageCropActivity.cropReady) {
                /* check whether the user selected a region */
                for (int i = 0; i < cropRegions.size(); i++) {
                    CropOverlay cropRegion = cropRegions.get(i);
                    // The first shown overlay becomes the activity's cropRegion and cropReady is
                    // cleared; returning here skips the recentering below and leaves activeRegion
                    // unchanged.
                    if (cropRegion.showOverlay) {
                        /* remember the selected region */
                        imageCropActivity.cropRegion = cropRegion;

                        /* hide other overlays */
                        for (int j = 0; j < cropRegions.size(); j++) {
                            if (j != i) {
                                cropRegions.get(j).freeze();
                            }
                        }

                        /* reset app state */
                        imageCropActivity.cropReady = false;
                        return true;
                    }
                }
            } else if (activeRegion != null) {
                activeRegion.setMode(ImageTouchMode.None);
            }
            // Ends any drag, so later moves are ignored until the next down event grabs an
            // overlay.
            activeRegion = null;
            break;

        case MotionEvent.ACTION_MOVE:
            if (imageCropActivity.cropReady) {
                selectRegionAt(event);
            } else if (activeRegion != null) {
                // The change since the previous event is applied, then touchX and touchY advance,
                // so changes are not counted twice.
                activeRegion.moveOrResize(activeHandle, event.getX() - touchX, event.getY() - touchY);
                touchX = event.getX();
                touchY = event.getY();
                keepRegionInBounds(activeRegion);
            }
            break;
        }

        /* reset image view on up */
        switch (event.getAction()) {
        // Recentering happens on every up that reaches here, and on moves only while the image is
        // unzoomed.
        case MotionEvent.ACTION_UP:
            center();
            break;
        case MotionEvent.ACTION_MOVE:
            if (getScale() == 1) {
                center();
            }
            break;
        }

        // Returning true keeps this view receiving the rest of the gesture after the down event.
        return true;
    }
}
