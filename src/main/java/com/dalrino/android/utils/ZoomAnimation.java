/*
 * Animates a zoom over 300 ms by re-posting itself on the view's handler, each run setting the
 * scale for the elapsed time.
 */
package com.dalrino.android.utils;

final class ZoomAnimation implements Runnable {

    private final float centerX;
    private final float centerY;
    private final float duration;
    private final long startTime;
    private final float startScale;
    private final float scaleStep;
    private ImageViewTouchBase imageView;

    ZoomAnimation(final ImageViewTouchBase imageView, final long startTime, final float startScale, final float scaleStep, final float centerX, final float centerY) {
        this.imageView = imageView;
        this.duration = 300F;
        this.startTime = startTime;
        this.startScale = startScale;
        this.scaleStep = scaleStep;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public final void run() {
        final long now = System.currentTimeMillis();
        // Elapsed time is capped at the duration, so the last frame lands exactly on the end
        // scale. With startScale 1 and scaleStep 0.002, 150 ms gives 1.3 and any time past 300 ms
        // gives 1.6.
        final float currentMs = Math.min(duration, now - this.startTime);
        final float currentScale = this.startScale + this.scaleStep * currentMs;
        this.imageView.zoomTo(currentScale, this.centerX, centerY);
        if (currentMs < duration) {
            this.imageView.handler.post(this);
        }
    }
}
