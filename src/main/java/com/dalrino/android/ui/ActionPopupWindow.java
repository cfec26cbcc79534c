package com.dalrino.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrino.android.R;

/**
 * Popup menu of tappable rows placed beside an anchor view, with an arrow pointing at the anchor's
 * center.
 */
public final class ActionPopupWindow extends PopupController {
    private LayoutInflater inflater;
    private View popupView;
    private ViewGroup tracksContainer;
    private ScrollView scroller;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private int nextItemIndex;
    private int animationMode;
    IndexSelectionCallback listener;

    public ActionPopupWindow(Context context) {
        super(context);
        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so show() must set layout params itself before measuring.
        popupView = inflater.inflate(R.layout.popup, null);

        // obtain reference to containing element
        tracksContainer = (ViewGroup) popupView.findViewById(R.id.tracks);

        // obtain reference to arrows
        arrowDown = (ImageView) popupView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) popupView.findViewById(R.id.arrow_up);

        // obtain reference to scrolling controller
        scroller = (ScrollView) popupView.findViewById(R.id.scroller);

        // set custom view for popup
        setContentView(popupView);

        // default to choosing the animation style from the anchor's horizontal position
        animationMode = 5;

        // initially, the next menu item will be added into top position
        nextItemIndex = 0;
    }

    /**
     * Works in screen coordinates. The popup goes above or below the anchor, whichever has more
     * room, and shrinks its scroller to fit if needed.
     */
    public final void show(View anchor) {
        super.show();

        // Obtain the anchor's location on screen
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0]
            + anchor.getWidth(), location[1] + anchor.getHeight());

        // Calculate coordinates and position of popup, at full height again after an earlier shrink
        scroller.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        int popupHeight = popupView.getMeasuredHeight();
        int popupWidth = popupView.getMeasuredWidth();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        int popupX = 0;
        int popupY = 0;

        // Calculate popup horizontal position
        if (anchorRect.left + popupWidth > screenWidth) {
            // if cropped by right side of screen, then align popup's right edge with the anchor's right edge
            popupX = anchorRect.left - (popupWidth - anchor.getWidth());
        }
        else if (anchor.getWidth() > popupWidth) {
            // else if popup fits within window, and button is wider than popup, then align popup center horizontally
            popupX = anchorRect.centerX() - (popupWidth / 2);
        }
        else { // all else failing, align popup with left edge of anchor view
            popupX = anchorRect.left;
        }

        // Calculate popup vertical position
        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;

        // Above only when there is strictly more room above. With screen height 800 and an anchor
        // spanning 300 to 400, there are 300 px above and 400 below, so it goes below.
        if (onTop) {

            if (popupHeight > anchorRect.top) { // Invoked popup is cropped at top of screen, so adjust size
                popupY = 15;
                // Shrinking the scroller makes rows scroll instead of being clipped. The next
                // show() measures at full height again.
                scroller.getLayoutParams().height = anchorRect.top
                    - anchor.getHeight();
            }
            else {
                popupY = anchorRect.top - popupHeight;
            }
        }
        else { // Show popup below the anchor, shrinking it if cropped at bottom of screen
            popupY = anchorRect.bottom;

            if (popupHeight > screenHeight - anchorRect.bottom) {
                scroller.getLayoutParams().height = screenHeight
                    - anchorRect.bottom;
            }
        }

        // Popup arrows:
        // Determine which arrow to place on popup and where
        int arrowId = onTop ? R.id.arrow_down : R.id.arrow_up;
        // Arrow position is relative to the popup's left edge. An anchor center of 200 with popupX
        // 120 puts the arrow's center 80 px in.
        int arrowPos = anchorRect.centerX() - popupX;
        ImageView arrowShowing = null;
        ImageView arrowHidden;
        // Read after popupView.measure() so the width is valid. The up arrow's width is also used
        // when placing the down arrow.
        final int arrowWidth = arrowUp.getMeasuredWidth();

        // Switch visibility on arrows
        arrowShowing = (arrowId == R.id.arrow_up) ? arrowUp : arrowDown;
        arrowHidden = (arrowId == R.id.arrow_up) ? arrowDown : arrowUp;
        arrowShowing.setVisibility(View.VISIBLE);

        // move arrow to designated position
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrowShowing.getLayoutParams();
        param.leftMargin = arrowPos - (arrowWidth / 2);
        arrowHidden.setVisibility(View.INVISIBLE);

        // Insert animation style to current popup window
        // Calculate reference point along horizontal coordinate
        final int reference = anchorRect.centerX() - arrowUp.getMeasuredWidth() / 2;

        // Modes 1 to 4 force a direction. Any other value leaves the window's current animation
        // style.
        switch (animationMode) {
            case 1: // grow from left
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                    : R.style.Animations_PopDownMenu_Left);
                break;

            case 2: // grow from right
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
                    : R.style.Animations_PopDownMenu_Right);
                break;

            case 3: // grow from center
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                    : R.style.Animations_PopDownMenu_Center);
                break;

            case 4: // reflect
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect
                    : R.style.Animations_PopDownMenu_Reflect);
                break;

            case 5: // choose by position of the anchor
                // Integer quarters of the screen width. At 800 px, references up to 200 grow from
                // the left, 201 to 599 from the center, and 600 or more from the right.
                if (reference <= screenWidth / 4) {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
                }
                else if (reference > screenWidth / 4
                    && reference < 3 * (screenWidth / 4)) {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                        : R.style.Animations_PopDownMenu_Center);
                }
                else {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
                        : R.style.Animations_PopDownMenu_Right);
                }
                break;
        }

        // Finally show the popup
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, popupX, popupY);
    }

    /**
     * Appends one row. A null icon or null label hides that view instead of leaving it empty.
     */
    public final void addItem(ActionItem actionItem) {
        String label = actionItem.getLabel();
        Drawable icon = actionItem.getIcon();

        View container = inflater.inflate(R.layout.action_item, null);

        ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        TextView text = (TextView) container.findViewById(R.id.tv_title);

        if (icon != null) {
            img.setImageDrawable(icon);
        }
        else {
            img.setVisibility(View.GONE);
        }

        if (label != null) {
            text.setText(label);
        }
        else {
            text.setVisibility(View.GONE);
        }

        // Copied so the listener keeps this row's index. Rows are only appended, so it equals the
        // row's position in the container.
        final int index = nextItemIndex;
        container.setOnClickListener(new ItemClickDismissListener(this, index));
        container.setFocusable(true);
        container.setClickable(true);

        tracksContainer.addView(container, nextItemIndex);
        nextItemIndex++;
    }

    public final void setListener(IndexSelectionCallback listener) {
        this.listener = listener;
    }
}
