/*
 * Makes ScrollView's intercept decision also depend on a GestureDetector built on
 * VerticalScrollGestureListener, and turns off the fading edges.
 */
package com.dalrino.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

// a ScrollView that only intercepts touches its gesture detector accepts

public class VerticalOnlyScrollView extends ScrollView {
	private GestureDetector gestureDetector;

	public VerticalOnlyScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    // Uses the GestureDetector constructor that takes no Context. The listener holds this
	    // view.
	    gestureDetector = new GestureDetector(new VerticalScrollGestureListener(this));
	    setFadingEdgeLength(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// The base class is called first on every event, so ScrollView's own tracking always sees
		// the event. Touches are intercepted only when both the detector and the base class return
		// true.
		boolean superOnInterceptTouchEvent = super.onInterceptTouchEvent(e);
		// Feed the event to the gesture detector.
		boolean onTouchEvent = gestureDetector.onTouchEvent(e); 
		// Only intercept when the detector handled the event.
		if (!onTouchEvent) return false;
		return superOnInterceptTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
}
