/*
 * Stand-in for the SwipeView of Jason Fry's android tools library (uk.co.jasonfry.android.tools.ui).
 * Only the members the app calls.
 */
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A paging horizontal scroll view: its single child is a horizontal container holding one page
 * per added view, every page as wide as the page width (the screen width unless set). A drag
 * ends on the nearest page; every change of page is reported to the page change listener.
 */
public class SwipeView extends HorizontalScrollView {

    /** Receives the page changes of a SwipeView. */
    public interface OnPageChangedListener {
        void onPageChanged(int oldPage, int newPage);
    }

    private final LinearLayout container;
    private final int screenWidth;
    private int pageWidth;
    private int currentPage;
    private OnPageChangedListener pageChangedListener;

    public SwipeView(Context context) {
        this(context, null);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        pageWidth = screenWidth;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        super.addView(container, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The container holding the pages. */
    public LinearLayout getChildContainer() {
        return container;
    }

    /** Adds a page at the end; the page gets the page width. */
    @Override
    public void addView(View page) {
        ViewGroup.LayoutParams params = page.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params.width = pageWidth;
        }
        container.addView(page, params);
    }

    public int getPageCount() {
        return container.getChildCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Sets the width of a page and returns the margin that centres such a page on the screen.
     */
    public int setPageWidth(int width) {
        pageWidth = width;
        return (screenWidth - pageWidth) / 2;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    /** Jumps to the page. */
    public void scrollToPage(int page) {
        showPage(page, false);
    }

    /** Scrolls smoothly to the page. */
    public void smoothScrollToPage(int page) {
        showPage(page, true);
    }

    private void showPage(int page, boolean smooth) {
        final int count = getPageCount();
        if (page >= count) {
            page = count - 1;
        }
        if (page < 0) {
            page = 0;
        }
        if (smooth) {
            smoothScrollTo(page * pageWidth, 0);
        } else {
            scrollTo(page * pageWidth, 0);
        }
        final int oldPage = currentPage;
        currentPage = page;
        if (pageChangedListener != null && oldPage != page) {
            pageChangedListener.onPageChanged(oldPage, page);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A scroll asked for before the pages had their size is applied once they have it.
        scrollTo(currentPage * pageWidth, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean handled = super.onTouchEvent(event);
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pageWidth > 0) {
            smoothScrollToPage((getScrollX() + pageWidth / 2) / pageWidth);
        }
        return handled;
    }

    /** A fling ends on a page like a drag does, so the free fling is not run. */
    @Override
    public void fling(int velocityX) {
    }
}
