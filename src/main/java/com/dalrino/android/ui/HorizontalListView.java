/*
 * All placement happens in onLayout. It turns the requested offset currentX into a shift dx from
 * shownX, removes children that the shift would push out, adds adapter views at either end, and
 * lays every child out from displayOffset. Scrolling only moves currentX through the Scroller and
 * requests a layout, and while the scroller runs a task is queued for another pass. firstPosition
 * and lastPosition bracket the adapter range held as children, and a new adapter or a data change
 * rebuilds them from item 0.
 */
package com.dalrino.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * An adapter view that lays its item views out in one row, left to right, and scrolls them
 * horizontally: drag, fling, tap (item click and selection), long press, and scrolling to an x
 * offset. Only the item views inside the view's width are kept as children; views scrolled out
 * are recycled for the next items.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	ListAdapter adapter;

	/*** Adapter position just left of the first child (-1 while the first item is shown) ***/
	int firstPosition = -1;

	/*** Adapter position just right of the last child ***/
	private int lastPosition = 0;

	/*** The x offset to show at the next layout (changed by scrolling) ***/
	int currentX;

	/*** The x offset shown at the last layout ***/
	private int shownX;

	/**
	 * Stays MAX_VALUE until the last item has been added, then becomes the offset that puts that
	 * item's right edge at the view's right edge.
	 */
	private int maxX = Integer.MAX_VALUE;

	/*** Left edge of the first child ***/
	private int displayOffset = 0;

	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Views taken out of the row are handed back to the adapter as convertView, and initView does
	 * not empty this queue.
	 */
	private final Queue<View> removedViews = new LinkedList<View>();
	private boolean dataChanged = false;
	private final DataSetObserver dataObserver = new HorizontalListDataObserver(this);

	OnItemSelectedListener itemSelectedListener;
	OnItemClickListener itemClickListener;
	OnItemLongClickListener itemLongClickListener;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private synchronized void initView() {
		firstPosition = -1;
		lastPosition = 0;
		displayOffset = 0;
		shownX = 0;
		currentX = 0;
		maxX = Integer.MAX_VALUE;
		scroller = new Scroller(getContext());
		gestureDetector = new GestureDetector(getContext(), new HorizontalListGestureListener(this));
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(listener);
		itemSelectedListener = listener;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
		itemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(listener);
		itemLongClickListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataObserver);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/*** The adapter's data changed: the children are rebuilt at the next layout ***/
	void onDataChanged() {
		// Only a flag; onLayout rebuilds the children at the offset last shown.
		dataChanged = true;
	}

	/*** Drops every child and starts again from the first item ***/
	synchronized void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	/*** A touch went down: a running scroll stops ***/
	boolean handleDown() {
		scroller.forceFinished(true);
		return true;
	}

	/*** A fling with the given horizontal velocity (pixels per second) ***/
	boolean handleFling(float velocityX) {
		synchronized (this) {
			// The velocity is negated because a leftward swipe (negative velocityX) must raise the
			// offset, and the fling stays within 0..maxX. For example, velocityX -1500 starts the
			// offset rising at 1500 px/s.
			scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
		}
		requestLayout();
		return true;
	}

	/**
	 * Scrolls smoothly so that the row shows from the x offset on
	 * @param x The x offset in pixels from the row's start
	 */
	public synchronized void scrollTo(int x) {
		// Moves by the difference; for example, currentX 100 and x 400 scroll 300 px forward over
		// the Scroller's default duration.
		scroller.startScroll(currentX, 0, x - currentX, 0);
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event even when a child handled it, and the two results are
		// combined with or.
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (adapter == null) {
			return;
		}

		if (dataChanged) {
			// initView zeroes shownX, so putting the old shown offset back into currentX makes dx
			// its negative. Items are then refilled from position 0 and shifted left by that
			// amount, which keeps the same stretch of the row visible.
			final int oldShownX = shownX;
			initView();
			removeAllViewsInLayout();
			currentX = oldShownX;
			dataChanged = false;
		}

		if (scroller.computeScrollOffset()) {
			currentX = scroller.getCurrX();
		}

		// Clamping also stops the scroller, so a fling ends at either end instead of pushing
		// against it.
		if (currentX <= 0) {
			currentX = 0;
			scroller.forceFinished(true);
		}
		if (currentX >= maxX) {
			currentX = maxX;
			scroller.forceFinished(true);
		}

		// How far the content moves on screen; for example, shownX 100 and currentX 130 give -30,
		// moving the children 30 px left.
		final int dx = shownX - currentX;

		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);

		shownX = currentX;

		if (!scroller.isFinished()) {
			// While the scroller has distance left, another pass is queued, and each pass advances
			// currentX through computeScrollOffset.
			post(new HorizontalListRelayoutTask(this));
		}
	}

	private void addAndMeasureChild(final View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// Adding with preventRequestLayout true schedules no further layout. Measuring AT_MOST the
		// view's own size keeps every child no wider or taller than the view.
		addViewInLayout(child, viewPos, params, true);
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	private void fillList(final int dx) {
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);

		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, final int dx) {
		// Tests where the right edge will be after the shift, and keeps asking the adapter for
		// views until the width is filled or the items run out.
		while (rightEdge + dx < getWidth() && lastPosition < adapter.getCount()) {
			View child = adapter.getView(lastPosition, removedViews.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();

			if (lastPosition == adapter.getCount() - 1) {
				// shownX + rightEdge is the row's end in offset terms. For example, with shownX 0,
				// width 480 and three 200 px items, 600 − 480 gives maxX 120; two items give −80,
				// which the next check clamps to 0, so the row cannot scroll.
				maxX = shownX + rightEdge - getWidth();
			}
			if (maxX < 0) {
				maxX = 0;
			}
			lastPosition++;
		}
	}

	private void fillListLeft(int leftEdge, final int dx) {
		while (leftEdge + dx > 0 && firstPosition >= 0) {
			View child = adapter.getView(firstPosition, removedViews.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			firstPosition--;
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(final int dx) {
		View child = getChildAt(0);
		// Children whose right edge would sit at or left of 0 after the shift leave from the
		// front, and displayOffset moves on to the next child's left edge.
		while (child != null && child.getRight() + dx <= 0) {
			displayOffset += child.getMeasuredWidth();
			removedViews.offer(child);
			removeViewInLayout(child);
			firstPosition++;
			child = getChildAt(0);
		}

		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removedViews.offer(child);
			removeViewInLayout(child);
			lastPosition--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(final int dx) {
		if (getChildCount() > 0) {
			// The shift is applied once to the first child's left edge, and the other children are
			// packed edge to edge after it with their tops at 0.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}
}
