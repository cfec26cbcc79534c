package com.dalrino.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.dalrino.android.R;

/**
 * CustomFastScrollView is a wrapper around another view that adds a scrollbar to quickly jump between sections.
 * CustomFastScrollView provides a fade animation for the handle button as well as a preview of the current section when
 * scrolling quickly.
 */
public class CustomFastScrollView extends FrameLayout implements ViewGroup.OnHierarchyChangeListener, AbsListView.OnScrollListener
{
    // the handle drawable that is drawn on the right side of the list view
    private Drawable handleDrawable;
    // background of the section preview
    private Drawable trackDrawable;

    private ListView listView;
    /**
     * Number of header views in front of the adapter items, added to every selected position.
     */
    private int headerCount;

    /**
     * Posts the fade runnable on the thread that created this view.
     */
    private Handler handler = new Handler();
    // keeps track whether the user has currently touched the handle and whether he is dragging
    private boolean dragging;

    // height of the handle button
    int handleHeight;
    // width of the handle button
    int handleWidth;
    // top Y position of the handle button
    int handleTop;
    private int previewHeight;
    private int previewWidth;
    private float previewTextSize;

    // handles the animation for fading the handle in and out
    private FastScrollFadeRunnable fadeRunnable;

    /**
     * Read from attributes and used as handleWidth.
     */
    private int handleInset;

    private BaseAdapter sectionAdapter;
    private Object[] sections;

    /**
     * First visible item as last reported to onScroll.
     */
    private int firstVisiblePosition;
    // set by scrolling; dragging the handle only jumps again after the list has scrolled
    private boolean sectionsStale;
    // whether the handle drawable has been changed by animation
    private boolean handleRepositioned;
    private boolean handleVisible;

    private RectF previewBounds;

    private String previewLabel;
    private Paint textPaint;

    private boolean showPreview;

    public CustomFastScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CustomFastScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    final void hideHandle() {
        this.handleVisible = false;
        invalidate();
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            // Without attrs all four stay 0.
            TypedArray taAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomFastScrollView);
            previewHeight = taAttrs.getDimensionPixelSize(R.styleable.CustomFastScrollView_fastScrollPreviewHeight, 0);
            previewWidth = taAttrs.getDimensionPixelSize(R.styleable.CustomFastScrollView_fastScrollPreviewWidth, 0);
            previewTextSize = taAttrs.getDimensionPixelSize(R.styleable.CustomFastScrollView_fastScrollTextSize, 0);
            handleInset = taAttrs.getDimensionPixelSize(R.styleable.CustomFastScrollView_fastScrollHandleInset, 0);
            taAttrs.recycle();
        }
        
        Resources resources = context.getResources();

        handleDrawable = resources.getDrawable(R.drawable.scrollbar_handle_accelerated_anim2);
        // The handle width comes from the inset attribute, not from the drawable, and also sets
        // the width of the touch area.
        handleWidth = handleInset;
        handleHeight = handleDrawable.getIntrinsicHeight();
        
        this.handleRepositioned = true;
        this.trackDrawable = resources.getDrawable(android.R.drawable.alert_dark_frame);
        // Starts stale so the first drag can jump before any scroll has happened.
        this.sectionsStale = true;
        // A FrameLayout skips its own drawing by default, and draw() would then not show the
        // handle.
        setWillNotDraw(false);
        // Lets onChildViewAdded pick up the ListView when it is inflated into this layout.
        setOnHierarchyChangeListener(this);
        
        previewBounds = new RectF();
        fadeRunnable = new FastScrollFadeRunnable(this);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(previewTextSize);
        // -1 is opaque white as an ARGB int.
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Internal method to reload sections from the adapter
     */
    private void refreshSections()
    {
        ListAdapter adapter = listView.getAdapter();
        if ((adapter instanceof HeaderViewListAdapter)) {
            headerCount = (((HeaderViewListAdapter)adapter).getHeadersCount());
            adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        }
        if ((adapter instanceof SectionIndexer)) {
            // An adapter implementing SectionIndexer must also extend BaseAdapter for this cast.
            this.sectionAdapter = ((BaseAdapter)adapter);
            this.sections = ((SectionIndexer)this.sectionAdapter).getSections();
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Children are drawn first so the handle and preview appear on top of the list.
        super.draw(canvas);
        // Only draw the handle if it is visible
        if (this.handleVisible)
        {
            int y = this.handleTop;
            int x = getWidth();
            // -1 means no fade is running, so it never matches the 0 that ends the fade below.
            int alpha = -1;
            // if animating fading, update the alpha for the handle
            if (this.fadeRunnable.fadeActive) {
                alpha = this.fadeRunnable.computeAlpha();
                // Only below 100 is the drawable made more transparent, at twice the fade value;
                // above it the alpha set in onScroll stays.
                if (alpha < 100) {
                    handleDrawable.setAlpha(alpha * 2);
                }
                // The handle slides out while it fades. Example: handleWidth 40 and alpha 100 give
                // left = x - 20, so the drawable is half as wide.
                int left = x - this.handleWidth * alpha / 200;
                this.handleDrawable.setBounds(left, 0, x, this.handleHeight);
                // set this flag so we know the drawable is not at the default position but needs to be reset
                // before going back into the scroll view
                this.handleRepositioned = true;
            }
            // draw at the y position of the last drag interaction
            canvas.translate(0.0F, y);
            this.handleDrawable.draw(canvas);
            // translate back so this offset is not used when drawing the preview to the canvas again
            canvas.translate(0.0F, -y);
            
            if ((this.dragging) && (this.showPreview))
            {
                this.trackDrawable.draw(canvas);
                // Centers the label vertically in previewBounds: the baseline sits one descent
                // below the middle line.
                float baseline = this.textPaint.descent() + (int)(this.previewBounds.top + this.previewBounds.bottom) / 2;
                canvas.drawText(this.previewLabel, ((int)(this.previewBounds.left + this.previewBounds.right) / 2), baseline, this.textPaint);
            }
            // if the visibility was not changed but we're supposed to be invisible it means the animation has finished
            else if (alpha == 0)
            {
                // hide
                fadeRunnable.fadeActive = false;
                hideHandle();
            }
            else
            {
                // invalidate only the part of the screen that needs updating
                this.invalidate(x - this.handleWidth, y, x, this.handleHeight + y);
            }
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child)
    {
        if ((child instanceof ListView))
        {
            this.listView = ((ListView)child);
            // Replaces any scroll listener set on the list before.
            this.listView.setOnScrollListener(this);
            refreshSections();
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child)
    {
        // Drops the removed list and its sections so no later jump uses them.
        if (child == this.listView) {
            this.listView = null;
            this.sectionAdapter = null;
            this.sections = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean intercept;
        // Takes over the gesture only for a down inside the visible handle's rectangle at the
        // right edge; every other touch reaches the list.
        if ((this.handleVisible) && (event.getAction() == MotionEvent.ACTION_DOWN) && (event.getX() > getWidth() - handleWidth) && (event.getY() >= this.handleTop) && (event.getY() <= this.handleTop + this.handleHeight)) {
            // set dragging flag then run into onTouchEvent()
            this.dragging = true;
            intercept = true;
        }
        else
        {
            intercept = false;
        }
        return intercept;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // if this is true it means the scrollview is not showing all list items at the same time
        if ((totalItemCount - visibleItemCount > 0) && (!this.dragging))
        {
            // reposition the handle when scrolling. scale it according to the size of the screen
            this.handleTop = ((getHeight() - this.handleHeight) * firstVisibleItem / (totalItemCount - visibleItemCount));
            // A fade shrinks the bounds in draw(); the full width is restored once before the
            // handle is drawn at full size again.
            if (this.handleRepositioned)
            {
                int width = getWidth();
                this.handleDrawable.setBounds(width - this.handleWidth, 0, width, this.handleHeight);
                this.handleRepositioned = false;
            }
        }
        // Set on every scroll, including the ones caused by a drag, which re-enables the next jump
        // in onTouchEvent.
        this.sectionsStale = true;
        // Only a real change of the first item revives the handle and restarts the fade timer.
        if (firstVisibleItem != this.firstVisiblePosition)
        {
            this.firstVisiblePosition = firstVisibleItem;
            if ((!this.handleVisible) || (this.fadeRunnable.fadeActive))
            {
                this.handleVisible = true;
                this.handleDrawable.setAlpha(200);
            }
            // Any pending fade is cancelled; the 1.5 s timer restarts only when not dragging,
            // since releasing the handle posts its own 1 s fade.
            this.handler.removeCallbacks(this.fadeRunnable);
            this.fadeRunnable.fadeActive = false;
            if (!this.dragging) {
                this.handler.postDelayed(this.fadeRunnable, 1500L);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.handleDrawable != null) {
            // Bounds start at y 0; draw() moves the handle to handleTop by translating the canvas.
            this.handleDrawable.setBounds(w - this.handleWidth, 0, w, this.handleHeight);
        }
        RectF previewBounds = this.previewBounds;
        // The preview is centered horizontally, a tenth of the height down. Example: width 480,
        // previewWidth 200, height 800 give left 140, right 340, top 80.
        previewBounds.left = ((w - this.previewWidth) / 2);
        previewBounds.right = (previewBounds.left + this.previewWidth);
        previewBounds.top = (h / 10);
        previewBounds.bottom = (previewBounds.top + this.previewHeight);
        this.trackDrawable.setBounds((int)previewBounds.left, (int)previewBounds.top, (int)previewBounds.right, (int)previewBounds.bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Same hit test as onInterceptTouchEvent but without the handleVisible check, for
            // touches that reach this view directly.
            if ((event.getX() > getWidth() - this.handleWidth) && (event.getY() >= this.handleTop) && (event.getY() <= this.handleTop + this.handleHeight))
            {
                this.dragging = true;
                // Sections are loaded on the first drag if none were found when the list was
                // added.
                if ((this.sectionAdapter == null) && (this.listView != null)) {
                    refreshSections();
                }
                // cancel the listview fling
                MotionEvent cancellingMotionEvent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                this.listView.onTouchEvent(cancellingMotionEvent);
                // obtain() takes the event from a pool, so it is returned right after the list has
                // consumed it.
                cancellingMotionEvent.recycle();
                return true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Only the up event that ends a handle drag is consumed; other ups go to the
            // superclass.
            if (this.dragging) {
            	this.dragging = false;
            	// start the fade animation again
                this.handler.removeCallbacks(this.fadeRunnable);
                this.handler.postDelayed(this.fadeRunnable, 1000L);
                return true;
            }
        }
        else if ((event.getAction() == MotionEvent.ACTION_MOVE) && (this.dragging))
        {
            int reservedMargin = 10;
            int height = getHeight();
            // The handle's bottom lands 10 pixels below the finger. Example: finger at y 500 with
            // a handle 100 high gives handleTop 410, which is then clamped to 0 .. height -
            // handleHeight.
            this.handleTop = ((int)event.getY() - this.handleHeight + reservedMargin);
            if (this.handleTop < 0) {
                this.handleTop = 0;
            }
            else if (this.handleTop + this.handleHeight > height) {
                this.handleTop = (height - this.handleHeight);
            }
            // Only one jump per list scroll: onScroll sets sectionsStale again, so move events
            // that arrive before the list has responded do not pile up setSelectionFromTop calls.
            if (this.sectionsStale)
            {
                // Fraction of the track above the handle, 0 at the top and 1 when the handle
                // touches the bottom.
                float fraction = (float) this.handleTop / (height - this.handleHeight);
                int count = this.listView.getCount();
                this.sectionsStale = false;
                // section shown in the preview, -1 if there is none
                int sectionIndex;
                // if we have at least two sections we can do better jump outs
                if ((this.sections != null) && (this.sections.length > 1))
                {
                    int numSections = this.sections.length;
                    // section the user is currently dragging to
                    int currentSectionIndex = (int)(numSections * fraction);
                    // this can happen if the user drags the handle to the end
                    if (currentSectionIndex >= numSections) {
                        currentSectionIndex = numSections - 1;
                    }
                    SectionIndexer indexer = (SectionIndexer)this.sectionAdapter;
                    // get the item position for that section
                    int itemPosSectionBegin = indexer.getPositionForSection(currentSectionIndex);
                    int nextSection = currentSectionIndex + 1;
                    // the item position of the next section
                    int nextSectionBeginPosition;
                    if (currentSectionIndex < numSections - 1) {
                        nextSectionBeginPosition = indexer.getPositionForSection(nextSection);
                    }
                    else {
                        nextSectionBeginPosition = count;
                    }
                    // if the next section begins at the same item, search backwards for a section that begins elsewhere
                    if (nextSectionBeginPosition == itemPosSectionBegin)
                    {
                        for (int prevIndex = currentSectionIndex - 1; prevIndex >= 0; prevIndex--)
                        {
                            int prevSectionBeginPosition = indexer.getPositionForSection(prevIndex);
                            if (prevSectionBeginPosition != itemPosSectionBegin)
                            {
                                currentSectionIndex = prevIndex;
                                itemPosSectionBegin = prevSectionBeginPosition;
                                break;
                            }
                        }
                    }
                    // check how many that are jumped over
                    int jumpOverCount = nextSection + 1;
                    // Sections that begin at the same item as the next section hold no items, so
                    // nextSection is pushed past them and the interpolation span also covers their
                    // share of the track.
                    while (jumpOverCount < numSections)
                    {
                        if (indexer.getPositionForSection(jumpOverCount) != nextSectionBeginPosition) {
                            break;
                        }
                        jumpOverCount++;
                        nextSection++;
                    }
                    float scrollPosition = (float) currentSectionIndex / numSections;
                    float nextSectionPosition = (float) nextSection / numSections;
                    // Interpolates inside the section span. Example with 4 sections and fraction
                    // 0.3: currentSectionIndex is 1, scrollPosition 0.25, nextSectionPosition 0.5;
                    // if section 1 starts at item 10 and section 2 at item 30, (0.05 * 20) / 0.25
                    // = 4, so jumpedPos is 14.
                    float fPosWithinSection = (fraction - scrollPosition) * (nextSectionBeginPosition - itemPosSectionBegin) / (nextSectionPosition - scrollPosition);
                    int jumpedPos = (int)fPosWithinSection + itemPosSectionBegin;
                    if (jumpedPos > count - 1) {
                        jumpedPos = count - 1;
                    }
                    // SectionIndexer positions count adapter items only, while the ListView also
                    // counts header views, so headerCount is added back.
                    this.listView.setSelectionFromTop(jumpedPos + this.headerCount, 0);
                    sectionIndex = currentSectionIndex;
                }
                else
                {
                    // With fewer than two sections the jump is proportional: fraction 0.5 over 200
                    // items selects item 100.
                    int jumpedPos = (int)(fraction * count);
                    this.listView.setSelectionFromTop(jumpedPos + this.headerCount, 0);
                    sectionIndex = -1;
                }
                if (sectionIndex >= 0)
                {
                    String str = this.sections[sectionIndex].toString();
                    this.previewLabel = str;
                    // A section label that is a single space still jumps but shows no preview.
                    this.showPreview = ((str.length() != 1) || (str.charAt(0) != ' ')) && (sectionIndex < this.sections.length);
                }
                else
                {
                    this.showPreview = false;
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
