package com.dalrino.android.ui;

/**
 * Layout task for Horizontal Listview component.
 */
final class HorizontalListRelayoutTask implements Runnable {

    /**
     * Parent HorizontalListView instance to refer to.
     */
    private HorizontalListView listView;

    /**
     * Constructor for this Layout task.
     *
     * @param view HorizontalListView instance owning this task.
     */
    HorizontalListRelayoutTask(final HorizontalListView view) {
        this.listView = view;
    }

    @Override
    public void run() {
        // requestLayout wrapped in a Runnable so it can be posted and run later.
        listView.requestLayout();
    }
}
