package com.dalrino.android.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Controller class for popups.
 */
public class PopupController {
    
    /**
     * PopupWindow object to make view stuff popups easier to create.
     */
    protected PopupWindow popupWindow;

    /**
     * View to display in the popup.
     */
    private View contentView;

    /**
     * Window manager to display above activity in the focus stack.
     */
    protected WindowManager windowManager;
    
    /**
     * Background drawable for the popups.
     */
    private Drawable background = null;
    
    /**
     * Local context for context-specific services.
     */
    private Context context;
    
    /**
     * Construct a new instance of the popup.
     *
     * @param context Context for context-specific services.
     */
    public PopupController(Context context) {
        this.context = context;
        // The PopupWindow is created once per controller and reused by every later call to show().
        popupWindow = new PopupWindow(this.context);

        // Every touch on the popup passes through TouchDismissListener, which is handed this
        // controller.
        popupWindow.setTouchInterceptor(new TouchDismissListener(this));

        this.windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Show the popup.
     */
    protected final void show() {
        // setContentView must be called before show(); without a content view this throws
        // IllegalStateException.
        if (this.contentView == null) {
            throw new IllegalStateException(
                "setContentView was not called with a view to display.");
        }
        
        // A background is always set: the custom one if present, otherwise an empty
        // BitmapDrawable.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        
        // Width and height follow the content view's own measured size.
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        // Focusable plus outside-touchable lets the popup take key input and also receive touches
        // outside its bounds.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // The content view is applied last, after all window settings.
        popupWindow.setContentView(this.contentView);
    }

    /**
     * Dismisses this PopupWindow.
     */
    public final void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Set the content view of the popup.
     *
     * @param root Content view of the popup.
     */
    public final void setContentView(View root) {
        this.contentView = root;
        // The field is kept so show() can check it; passing null here makes a later show() throw.
        this.popupWindow.setContentView(root);
    }
}
