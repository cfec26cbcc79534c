/*
 * Dismisses the controller's popup window when a touch lands outside it and consumes that event.
 * Every other touch returns false so the view handles it normally.
 */
package com.dalrino.android.ui;

import android.view.MotionEvent;
import android.view.View;

final class TouchDismissListener implements View.OnTouchListener {
    private PopupController dialogHolder;

    TouchDismissListener(PopupController dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            this.dialogHolder.popupWindow.dismiss();
            return true;
        }
        return false;
    }

}
