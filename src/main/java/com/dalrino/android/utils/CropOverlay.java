/*
 * Draws and edits a crop selection laid over an image view. setup must run first: it copies the
 * image matrix, keeps the caller's crop RectF in image coordinates, records the aspect ratio and
 * loads the handle drawables. cropBounds, in image pixels, is the master value, and cropRect is
 * its screen projection through imageMatrix, recomputed after every change. hitTest turns a screen
 * point into an edge bitmask, which moveOrResize takes as its edge argument along with a
 * screen-pixel drag; moveOrResize converts the drag to image pixels, clamps it to imageBounds and
 * invalidates the view. draw paints the shading, border and handles from cropRect until freeze is
 * called.
 */
package com.dalrino.android.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalrino.android.R;

public final class CropOverlay {
    /**
     * Bit flags: edge hits are OR'd onto GROW_NONE, so a top-left corner yields 1|2|8 = 11, while
     * MOVE (32) stands alone.
     */
    private static final int GROW_NONE = 1;
    private static final int GROW_LEFT_EDGE = 2;
    private static final int GROW_RIGHT_EDGE = 4;
    private static final int GROW_TOP_EDGE = 8;
    private static final int GROW_BOTTOM_EDGE = 16;
    private static final int MOVE = 32;
    /**
     * Measured in image pixels, since it is compared against cropBounds.
     */
    private static final int MIN_CROP_DIMENSION = 25;
    /**
     * Screen-pixel tolerance around each edge inside which a touch counts as grabbing that edge.
     */
    private static final float HANDLE_RADIUS = 20F;
    private static final int OUTER_MOVE_DIST = 10;
    private static final int THICKNESS = 3;

    private View view;
    /**
     * Once set, draw paints nothing, and no method here clears it.
     */
    private boolean frozen;
    private ImageTouchMode mode = ImageTouchMode.None;
    private Drawable widthHandle;
    private Drawable heightHandle;
    private Drawable autoCropIndicator;

    private boolean fixedAspect = false;
    private float aspectRatio;
    private boolean circular = false;
    private final Paint outerPaint = new Paint();
    private final Paint innerPaint = new Paint();
    private final Paint borderPaint = new Paint();

    /**
     * Maps image coordinates to view coordinates; setup stores a copy of the caller's matrix.
     */
    public Matrix imageMatrix;
    public Rect cropRect;
    /**
     * The same RectF object passed to setup, so every move or resize also changes the caller's
     * rectangle.
     */
    public RectF cropBounds;

    private RectF imageBounds;
    public boolean showOverlay;

    public CropOverlay(View view) {
        this.view = view;
    }

    /**
     * Maps a copy of cropBounds through imageMatrix and rounds each edge. With a 2x scale,
     * (10,10,60,40) becomes (20,20,120,80).
     */
    private Rect computeDisplayRect() {
        RectF displayRect = new RectF(cropBounds.left, cropBounds.top,
                cropBounds.right, cropBounds.bottom);
        imageMatrix.mapRect(displayRect);
        return new Rect(Math.round(displayRect.left),
                Math.round(displayRect.top), Math.round(displayRect.right),
                Math.round(displayRect.bottom));
    }

    /**
     * Returns MOVE, GROW_NONE, or GROW_NONE with edge bits OR'd in; moveOrResize tests those bits.
     */
    public final int hitTest(float xPos, float yPos) {
        final Rect r = computeDisplayRect();
        int result = GROW_NONE;
        if (circular) {

            final float x = xPos - r.centerX();
            final float y = yPos - r.centerY();
            // With a radius of 40, a touch at (30,0) from the center is 10 from the circumference,
            // which is within the radius. x dominates and is positive, so the result is
            // GROW_RIGHT_EDGE.
            final int distFromCenter = (int) Math.sqrt(x * x + y * y);
            final int distFromCircumference = Math.abs(distFromCenter
                    - (cropRect.width() / 2));

            if (distFromCircumference <= HANDLE_RADIUS) {
                if (Math.abs(y) > Math.abs(x)) {
                    if (y < 0)
                        result = GROW_TOP_EDGE;
                    else
                        result = GROW_BOTTOM_EDGE;
                } else {
                    if (x < 0)
                        result = GROW_LEFT_EDGE;
                    else
                        result = GROW_RIGHT_EDGE;
                }

            } else if (distFromCenter < (cropRect.width() / 2)) {
                result = MOVE;
            }
        } else {
            // Limits an edge hit to the edge's own span plus the tolerance, so a point far past a
            // corner along the edge line doesn't count.
            final boolean verticalCheck = (yPos >= r.top - HANDLE_RADIUS)
                    && (yPos < r.bottom + HANDLE_RADIUS);
            final boolean horizCheck = (xPos >= r.left - HANDLE_RADIUS)
                    && (xPos < r.right + HANDLE_RADIUS);

            // The flags accumulate, so a touch near a corner grabs both adjacent edges.
            if ((Math.abs(r.left - xPos) < HANDLE_RADIUS) && verticalCheck)
                result |= GROW_LEFT_EDGE;
            if ((Math.abs(r.right - xPos) < HANDLE_RADIUS) && verticalCheck)
                result |= GROW_RIGHT_EDGE;
            if ((Math.abs(r.top - yPos) < HANDLE_RADIUS) && horizCheck)
                result |= GROW_TOP_EDGE;
            if ((Math.abs(r.bottom - yPos) < HANDLE_RADIUS) && horizCheck)
                result |= GROW_BOTTOM_EDGE;

            // MOVE is chosen only when no edge was hit.
            if (result == GROW_NONE && r.contains((int) xPos, (int) yPos))
                result = MOVE;
        }

        return result;
    }

    public final void freeze() {
        frozen = true;
    }

    /**
     * dx and dy are in screen pixels. An edge of exactly GROW_NONE does nothing.
     */
    public final void moveOrResize(int edge, float dx, float dy) {

        float xDiff = 0;
        float yDiff = 0;

        final Rect displayRect = computeDisplayRect();
        if (edge != GROW_NONE) {
            if (edge == MOVE) {
                // Converts screen movement to image movement: a crop 100 image pixels wide shown
                // 200 pixels wide gives 0.5, so a 40-pixel drag moves it 20.
                final float multiplierX = (cropBounds.width() / displayRect
                        .width());
                final float multiplierY = (cropBounds.height() / displayRect
                        .height());
                xDiff = dx * multiplierX;
                yDiff = dy * multiplierY;

                final Rect origCropRect = new Rect(cropRect);

                cropBounds.offset(xDiff, yDiff);

                // First pushes the crop right or down if it passed the left or top edge, then left
                // or up if it passed the right or bottom edge.
                cropBounds.offset(
                        Math.max(0, imageBounds.left - cropBounds.left),
                        Math.max(0, imageBounds.top - cropBounds.top));

                cropBounds.offset(
                        Math.min(0, imageBounds.right - cropBounds.right),
                        Math.min(0, imageBounds.bottom - cropBounds.bottom));

                // cropRect is recomputed before the union, so the invalidated area covers both the
                // old and the new position.
                cropRect = computeDisplayRect();

                // Union the origCropRect with the new cropRect (and invalidate
                // in the process) so that any bits that are newly revealed will
                // get re-drawn.
                origCropRect.union(cropRect);
                // Invalidate with a little padding to compensate for
                // anti-aliasing bits that may be on the border.
                origCropRect.inset(-OUTER_MOVE_DIST, -OUTER_MOVE_DIST);
                view.invalidate(origCropRect);

            } else {
                xDiff = dx;
                yDiff = dy;

                // Only grow along the axes of the edges being dragged.
                if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0)
                    yDiff = 0F;

                if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0)
                    xDiff = 0F;

                // Convert the displacement from screen-pixels into their
                // respective image-pixels.
                xDiff *= (cropBounds.width() / displayRect.width());
                yDiff *= (cropBounds.height() / displayRect.height());

                // The inset below grows both sides equally around the center, so a leftward drag
                // of the left edge (negative dx) must become positive growth. A drag of -10 at
                // scale 0.5 gives xDiff 5, which widens the crop by 10.
                if ((edge & GROW_LEFT_EDGE) != 0)
                    xDiff = -xDiff;

                if ((edge & GROW_TOP_EDGE) != 0)
                    yDiff = -yDiff;

                // If we are fixing the aspect ratio, adjust the other dimension
                // to match.
                if (fixedAspect) {
                    // Horizontal change takes priority: with an aspect ratio of 2, an xDiff of 10
                    // sets yDiff to 5.
                    if (xDiff != 0F)
                        yDiff = xDiff / aspectRatio;
                    else if (yDiff != 0F)
                        xDiff = yDiff * aspectRatio;
                }

                // Don't let the crop area grow beyond the image bounds.
                final RectF adjustedBounds = new RectF(cropBounds);
                // Growth counts twice because both sides move. An image 500 wide with a crop of
                // 480 caps an xDiff of 20 to 10.
                if (xDiff > 0F
                        && adjustedBounds.width() + 2F * xDiff > imageBounds
                        .width()) {
                    xDiff = (imageBounds.width() - adjustedBounds.width()) / 2F;
                    if (fixedAspect)
                        yDiff = xDiff / aspectRatio;
                }

                if (yDiff > 0F
                        && adjustedBounds.height() + 2F * yDiff > imageBounds
                        .height()) {
                    yDiff = (imageBounds.height() - adjustedBounds.height()) / 2F;

                    if (fixedAspect)
                        xDiff = yDiff * aspectRatio;
                }

                adjustedBounds.inset(-xDiff, -yDiff);

                // Don't let the crop area shrink below the minimum size.
                if (adjustedBounds.width() < MIN_CROP_DIMENSION) {
                    adjustedBounds.inset(
                            -(MIN_CROP_DIMENSION - adjustedBounds.width()) / 2F, 0F);

                }
                // With a fixed aspect ratio the minimum height follows the width minimum, so an
                // aspect ratio of 0.5 gives 50.
                final float minHeight;
                if (fixedAspect)
                    minHeight = (MIN_CROP_DIMENSION / aspectRatio);
                else
                    minHeight = MIN_CROP_DIMENSION;
                if (adjustedBounds.height() < minHeight) {

                    adjustedBounds.inset(0F,
                            -(minHeight - adjustedBounds.height()) / 2F);
                }

                // Don't let the crop area go outside the imageBounds. If
                // it does, offset it to stay in the imageBounds, keeping
                // the dimensions the same.
                if (adjustedBounds.left < imageBounds.left) {
                    adjustedBounds.offset(imageBounds.left
                                    - adjustedBounds.left,
                            0F);
                } else if (adjustedBounds.right > imageBounds.right) {
                    adjustedBounds.offset(-(adjustedBounds.right - imageBounds.right), 0F);
                }

                if (adjustedBounds.top < imageBounds.top) {
                    adjustedBounds.offset(0, imageBounds.top
                            - adjustedBounds.top);
                } else if (adjustedBounds.bottom > imageBounds.bottom) {
                    adjustedBounds.offset(0,
                            -(adjustedBounds.bottom - imageBounds.bottom));
                }

                // set() copies the values into cropBounds, so the object shared with the caller is
                // kept.
                cropBounds.set(adjustedBounds);
                cropRect = computeDisplayRect();
                view.invalidate();
            }

        }
    }

    public final void draw(Canvas canvas) {

        if (!frozen) {
            canvas.save();
            Path path = new Path();
            // Without the overlay only a border is drawn from cropRect, with no shading or
            // handles.
            if (!showOverlay) {
                // Without the overlay only a green border is drawn
                borderPaint.setColor(Color.GREEN);
                canvas.drawRect(cropRect, borderPaint);
            } else {

                Rect r = new Rect();
                view.getDrawingRect(r);

                if (circular) {

                    float w = cropRect.width();
                    float h = cropRect.height();

                    path.addCircle(cropRect.left + w / 2F,
                            cropRect.top + h / 2F, w / 2F, Path.Direction.CW);
                    borderPaint.setColor(0xFFEF04D6);
                } else {
                    // Draw "edges"

                    path.addRect(new RectF(cropRect), Path.Direction.CW);
                    borderPaint.setColor(0xFFFF8A00);

                }
                // Shade everything outside the crop area
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                // This branch runs only when showOverlay is true, so outerPaint is the one used.
                canvas.drawRect(r, showOverlay ? outerPaint : innerPaint);
                canvas.restore();

                canvas.drawPath(path, borderPaint);

                // Handles are hidden while the mode is Move.
                if (mode != ImageTouchMode.Move) {
                    if (circular) {

                        int width = autoCropIndicator.getIntrinsicWidth();
                        int height = autoCropIndicator.getIntrinsicHeight();
                        // cos(π/4)·r places the indicator at 45° on the circle. For a width of
                        // 200, r is 100, the offset rounds to 71, and the indicator centers at
                        // (cx+71, cy−71).
                        int radius = (int) Math.round(Math.cos(Math.PI / 4)
                                * (cropRect.width() / 2.0));
                        int indicatorLeft = cropRect.left + cropRect.width() / 2
                                + radius - width / 2;
                        int indicatorTop = cropRect.top + cropRect.height() / 2
                                - radius - height / 2;
                        autoCropIndicator.setBounds(indicatorLeft, indicatorTop, indicatorLeft
                                        + autoCropIndicator.getIntrinsicWidth(),
                                indicatorTop
                                        + autoCropIndicator
                                        .getIntrinsicHeight());
                        autoCropIndicator.draw(canvas);
                    } else {

                        final int left = cropRect.left + 1;
                        final int right = cropRect.right + 1;
                        final int top = cropRect.top + 4;
                        final int bottom = cropRect.bottom + 3;

                        final int widgetWidth = widthHandle
                                .getIntrinsicWidth() / 2;
                        final int widgetHeight = widthHandle
                                .getIntrinsicHeight() / 2;
                        final int widgetOffset = heightHandle
                                .getIntrinsicHeight() / 2;
                        final int heightOffset = heightHandle
                                .getIntrinsicWidth() / 2;

                        // The two width handles sit at the left and right edges at mid-height, and
                        // the two height handles at the top and bottom at mid-width. Each drawable
                        // is moved with setBounds between its two draws.
                        final int xMiddle = cropRect.left
                                + ((cropRect.right - cropRect.left) / 2);
                        final int yMiddle = cropRect.top
                                + ((cropRect.bottom - cropRect.top) / 2);
                        widthHandle.setBounds(left - widgetWidth, yMiddle
                                - widgetHeight, left + widgetWidth, yMiddle
                                + widgetHeight);
                        widthHandle.draw(canvas);

                        widthHandle.setBounds(right - widgetWidth, yMiddle
                                - widgetHeight, right + widgetWidth, yMiddle
                                + widgetHeight);
                        widthHandle.draw(canvas);

                        heightHandle
                                .setBounds(xMiddle - heightOffset, top
                                                - widgetOffset, xMiddle + heightOffset,
                                        top + widgetOffset);
                        heightHandle.draw(canvas);
                        heightHandle.setBounds(xMiddle - heightOffset, bottom
                                - widgetOffset, xMiddle + heightOffset, bottom
                                + widgetOffset);
                        heightHandle.draw(canvas);
                    }
                }

            }
        }
    }

    /**
     * Must run before hitTest, moveOrResize or draw, since they dereference imageMatrix,
     * cropBounds and the drawables. A circle forces a fixed aspect ratio. The ratio comes from the
     * initial bounds, so 200×100 gives 2.
     */
    public final void setup(Matrix imageMatrix, Rect imageRect,
                            RectF cropRect, boolean circle, boolean fixAspect) {
        if (circle)
            fixAspect = true;

        this.imageMatrix = new Matrix(imageMatrix);
        this.cropBounds = cropRect;
        this.imageBounds = new RectF(imageRect);
        this.fixedAspect = fixAspect;
        this.circular = circle;
        this.aspectRatio = this.cropBounds.width() / this.cropBounds.height();

        this.cropRect = computeDisplayRect();

        // Alpha 125 makes the gray shading semi-transparent.
        outerPaint.setARGB(125, 50, 50, 50);
        innerPaint.setARGB(125, 50, 50, 50);

        borderPaint.setStrokeWidth(THICKNESS);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        this.mode = ImageTouchMode.None;

        Resources r = view.getResources();
        widthHandle =
                r.getDrawable(com.dalrino.android.R.drawable.camera_crop_width);
        heightHandle =
                r.getDrawable(com.dalrino.android.R.drawable.camera_crop_height);
        autoCropIndicator = r
                .getDrawable(com.dalrino.android.R.drawable.indicator_autocrop);

    }

    /**
     * Invalidates only on a real change, since draw hides the handles in Move mode.
     */
    public final void setMode(ImageTouchMode newMode) {
        if (newMode != mode) {
            mode = newMode;
            view.invalidate();
        }
    }

    /**
     * Returns image-space coordinates, with each edge truncated by the int cast, so 10.7 becomes
     * 10.
     */
    public final Rect getCropRect() {
        return new Rect((int) cropBounds.left, (int) cropBounds.top,
                (int) cropBounds.right, (int) cropBounds.bottom);
    }

    /**
     * Recomputes the screen projection, for example after the public imageMatrix has been changed.
     */
    public final void refreshCropRect() {
        cropRect = computeDisplayRect();
    }

}
