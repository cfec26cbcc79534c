/*
 * Turns touch gestures on a HorizontalListView into scrolling and item events. Down and fling are
 * handed to the list view. Scroll adds the horizontal distance to the view's currentX and asks for
 * a new layout. Long press and confirmed single tap find the child under the touch and report it.
 * Each reported position is firstPosition + 1 + child index.
 */
package com.dalrino.android.ui;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture listener class implementation for Horizontal ListView component.
 */
final class HorizontalListGestureListener
        extends GestureDetector.SimpleOnGestureListener {

    /**
     * Parent HorizontalListView instance to refer to.
     */
    private HorizontalListView listView;

    /**
     * Constructor for this Gesture Listener.
     *
     * @param view HorizontalListView instance owning this Gesture Listener
     */
    HorizontalListGestureListener(final HorizontalListView view) {
        super();
        this.listView = view;
    }

    @Override
    public boolean onDown(final MotionEvent event) {
        return listView.handleDown();
    }

    @Override
    public boolean onFling(final MotionEvent heldEvent,
            final MotionEvent releasedEvent,
            final float vX,
            final float vY) {

        // Only the horizontal velocity is passed on, so the vertical part of a fling has no
        // effect.
        return listView.handleFling(vX);
    }

    @Override
    public void onLongPress(final MotionEvent event) {
        int childCount = listView.getChildCount();
        Rect viewRect = new Rect();

        // Each child's bounds are tested in turn, and the break stops at the first one that holds
        // the touch point. A press that lands on no child fires nothing.
        for (int i = 0; i < childCount; i++) {
            View child = listView.getChildAt(i);
            int left = child.getLeft();
            int right = child.getRight();
            int top = child.getTop();
            int bottom = child.getBottom();

            viewRect.set(left, top, right, bottom);

            if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                // Fire the long click event for the view.
                if (listView.itemLongClickListener != null) {
                    // For example, with firstPosition 4, the third child (i = 2) is reported as
                    // position 7, and its id is the adapter's id for item 7.
                    listView.itemLongClickListener.onItemLongClick(listView,
                        child,
                        listView.firstPosition + 1 + i,
                        listView.adapter.getItemId(i
                            + (listView.firstPosition + 1)));
                }

                break;
            }
        }
    }

    @Override
    public boolean onScroll(final MotionEvent heldEvent,
                            final MotionEvent releasedEvent,
                            final float vX,
                            final float vY) {

        // GestureDetector passes the distance scrolled since the last call, so a finger moving
        // left gives a positive value and raises currentX. The lock is the same list-view monitor
        // that HorizontalListDataObserver takes around onDataChanged.
        synchronized (this.listView) {
            listView.currentX += (int) vX;
        }

        // The new layout is what moves the children to the updated currentX.
        listView.requestLayout();

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event) {
        Rect viewRect = new Rect();

        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            int left = child.getLeft();
            int right = child.getRight();
            int top = child.getTop();
            int bottom = child.getBottom();

            viewRect.set(left, top, right, bottom);

            // The click listener runs before the selection listener, and both get the same
            // position and id.
            if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                // Fire a click event for the view.
                if (listView.itemClickListener != null) {
                    listView.itemClickListener.onItemClick(listView,
                        child,
                        listView.firstPosition + 1 + i,
                        listView.adapter.getItemId(listView.firstPosition + 1
                            + i));
                }

                // Fire a selection event for the view.
                if (listView.itemSelectedListener != null) {
                    listView.itemSelectedListener.onItemSelected(listView,
                        child,
                        listView.firstPosition + 1 + i,
                        listView.adapter.getItemId(listView.firstPosition + 1
                            + i));
                }

                break;
            }
        }

        // Returns true even when no child was hit, so every confirmed tap counts as handled.
        return true;
    }
}
