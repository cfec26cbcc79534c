package com.dalrino.android.ui;

import android.net.Uri;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.dalrino.android.R;

/**
 * Listener class implementation for showing the full-size scan on click.
 */
final class PreviewClickListener implements
                                 View.OnClickListener {

    /**
     * Parent DocumentActivity instance to refer to.
     */
    private DocumentActivity activity;

    /**
     * Constructor for this listener.
     *
     * @param documentActivity DocumentActivity instance owning this listener.
     */
    PreviewClickListener(final DocumentActivity documentActivity) {
        this.activity = documentActivity;
    }

    @Override
    public void onClick(final View view) {
        // Get the correct image URI.
        activity.imageCursor.moveToPosition(activity.imageSwipe
            .getCurrentPage());
        // Get the image path for the full-size scan.
        String scanPath = activity.imageCursor.getString(4);
        // If there is no full-size image path, we'll use the standard one.
        if (scanPath == null || scanPath.equalsIgnoreCase("")) {
            scanPath = activity.imageCursor.getString(3);
        }
        // Make sure the path points to an absolute URI.
        Uri fullScanUri = Uri.parse("file://" + scanPath);
        // Build an HTML page showing the image.
        String htmlString =
                "<html><body><img src=\"" + fullScanUri.toString()
                + "\" align=center></body></html>";
        // Load up the image.
        activity.fullScanWebView.loadDataWithBaseURL(fullScanUri.getPath(),
            htmlString, "text/html", "utf-8", "");
        // Flip the layout.
        activity.imageTextFlipper.setAnimation(
            AnimationUtils.loadAnimation(activity.appContext,
                R.anim.slide_left));
        // Shows the flipper's child at index 2, using the slide-left animation set just before.
        activity.imageTextFlipper.setDisplayedChild(2);
        activity.fullImageShowing = true;
        // Hide the tags overlay.
        activity.hideTagsOverlay();
    }
}
