package com.dalrino.android.ui;

import android.os.SystemClock;

public final class FastScrollFadeRunnable implements Runnable {

    private long startTime;
    private long duration;
    boolean fadeActive;
    private CustomFastScrollView scrollView;

    public FastScrollFadeRunnable(CustomFastScrollView customFastScrollView) {
		scrollView = customFastScrollView;
    }

    /**
     * Alpha falls linearly from 200 to 0 over duration: 100 ms into a 200 ms fade gives 200 -
     * 100*200/200 = 100.
     */
    final int computeAlpha() {
        // Default is 200 (no fade). If fading is due, calculate it:

        int currentAlpha = 200; // default: no fade

        if (fadeActive) {

            long currentTime = SystemClock.uptimeMillis();

            // Returning 0 past the end is what makes run() finish the fade.
            if (currentTime > startTime + duration) {
                // The fade has finished
                return 0;

            } else {
                // The fade is currently active
                currentAlpha = (int) (200L - (currentTime - startTime) * 200L / duration);
            }
        }

        return currentAlpha;
    }

    @Override
    public final void run() {
        // The first run starts a 200 ms fade; later runs only continue it until alpha reaches 0.
        if (!fadeActive) {
            duration = 200L; // fade time in milliseconds
            startTime = SystemClock.uptimeMillis();

            fadeActive = true;

            scrollView.invalidate(); // guarantees at least one more redraw

        }

        // While still visible, only the thumb rectangle at the right edge is redrawn each pass.
        if (computeAlpha() > 0) {

            int pixTop = scrollView.handleTop;
            int pixRight = scrollView.getWidth();

            // Repaint only the area of the scroll thumb
            scrollView.invalidate(pixRight - scrollView.handleWidth, pixTop, pixRight, pixTop + scrollView.handleHeight);

        } else {
            // Fade finished
            fadeActive = false;
            // fadeActive is cleared first, so the next run() starts a fresh fade.
            scrollView.hideHandle();
        }
    }
}
