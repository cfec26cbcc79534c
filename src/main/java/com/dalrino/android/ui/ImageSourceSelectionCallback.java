package com.dalrino.android.ui;

import android.content.Intent;

import com.dalrino.android.R;

/**
 * Listener class for an image source selection in a popup.
 */
final class ImageSourceSelectionCallback implements IndexSelectionCallback {

    /**
     * Parent Dashboard Activity instance to refer to.
     */
    private DashboardActivity activity;

    /**
     * Constructor for this listener.
     *
     * @param dashboardActivity DashboardActivity instance owning this listener.
     */
    ImageSourceSelectionCallback(final DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }

    @Override
    public void onIndexSelected(final int selectedIndex) {
        // Index 0 starts a new document. Any other index, including out-of-range ones, opens the
        // image chooser.
        if (selectedIndex == 0) {
            DashboardActivity.startScan(activity);
        } else {
            Intent selectPhotoIntent = new Intent();

            // Any image MIME type is accepted.
            selectPhotoIntent.setType("image/*");
            selectPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1 identifies the gallery result. The chooser is titled with
            // label_select_from_gallery.
            activity.startActivityForResult(Intent.createChooser(
                selectPhotoIntent, activity.getString(
                    R.string.label_select_from_gallery)), 1);
        }
    }
}
