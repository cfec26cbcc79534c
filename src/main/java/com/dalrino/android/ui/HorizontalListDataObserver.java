package com.dalrino.android.ui;

import android.database.DataSetObserver;

/**
 * Data observer class implementation for Horizontal Listview component.
 */
final class HorizontalListDataObserver extends DataSetObserver {

    /**
     * Parent HorizontalListView instance to refer to.
     */
    private HorizontalListView listView;

    /**
     * Constructor for this data observer.
     *
     * @param view HorizontalListView instance owning this data observer.
     */
    HorizontalListDataObserver(final HorizontalListView view) {
        super();
        this.listView = view;
    }

    @Override
    public void onChanged() {
        // onDataChanged holds the list view's monitor, the same lock onScroll takes when it
        // changes currentX.
        synchronized (this.listView) {
            listView.onDataChanged();
        }

        // Redraw and relayout are requested outside the lock.
        listView.invalidate();
        listView.requestLayout();
    }

    @Override
    public void onInvalidated() {
        // On invalidation the view is reset rather than updated, then redrawn and laid out.
        listView.reset();
        listView.invalidate();
        listView.requestLayout();
    }
}
