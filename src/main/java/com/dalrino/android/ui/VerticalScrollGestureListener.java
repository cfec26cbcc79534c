package com.dalrino.android.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener class implementation for detecting vertical swipe.
 */
final class VerticalScrollGestureListener extends
                                          GestureDetector.SimpleOnGestureListener {

    /**
     * Parent VerticalOnlyScrollView instance to refer to.
     */
    private VerticalOnlyScrollView view;

    /**
     * Constructor for this Gesture Listener.
     *
     * @param docView VerticalOnlyScrollView instance owning this listener.
     */
    VerticalScrollGestureListener(
                                  final VerticalOnlyScrollView docView) {
        super();
        this.view = docView;
    }

    @Override
    public boolean onScroll(final MotionEvent heldEvent,
                            final MotionEvent releasedEvent,
                            final float vX, final float vY) {
        boolean result = false;

        try {
            // The scroll is claimed only when vertical distance beats horizontal: vY 10 and vX 4
            // give true, and equal distances give false.
            result = Math.abs(vY) > Math.abs(vX);
        } catch (Exception e) {
            // Do nothing.
        }

        return result;
    }
}
