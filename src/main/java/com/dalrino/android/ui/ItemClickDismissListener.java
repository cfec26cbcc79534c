package com.dalrino.android.ui;

import android.view.View;

/**
 * Listener class implementation for dismissing the ActionPopupWindow on
 * menu item click.
 */
final class ItemClickDismissListener implements
        View.OnClickListener {
    /**
     * ActionPopupWindow we need to dismiss.
     */
    private ActionPopupWindow owner;

    /**
     * Selected position.
     */
    private final int position;

    /**
     * Listener constructor.
     * @param aOwner ActionPopupWindow to dismiss
     * @param aPosition Index selected
     */
    ItemClickDismissListener(final ActionPopupWindow aOwner,
            final int aPosition) {
        this.owner = aOwner;
        this.position = aPosition;
    }

    @Override
    public void onClick(final View v) {
        // The callback is optional, and the popup is dismissed either way.
        if (this.owner.listener != null) {
            this.owner.listener.onIndexSelected(position);
        }

        // Dismissal comes after the callback, so the popup is still open while the callback runs.
        this.owner.dismiss();
    }

}
