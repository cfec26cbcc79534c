/*
 * Turns a tap on a thumbnail strip item into a page change in DocumentActivity. It hides the tags
 * overlay, preloads images around the tapped page and the current page, then smooth-scrolls
 * imageSwipe to the tapped position.
 */
package com.dalrino.android.ui;

import android.view.View;
import android.widget.AdapterView;

final class ThumbnailClickListener implements AdapterView.OnItemClickListener {
    private DocumentActivity activity;

    ThumbnailClickListener(DocumentActivity activity) {
        this.activity = activity;
    }

    /**
     * thumbsScrollEnabled is lowered around the switch so DocumentScrollListener leaves the thumbnail
     * strip the user just tapped; this holds only if the scroll callback runs during the switch
     * call.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        // position is the adapter index of the tapped thumbnail and is used directly as a page
        // index. The current page is read for the preload before the scroll starts, so it is still
        // the old page.
        activity.hideTagsOverlay();

        // preload images
        activity.preloadPageImages(position, activity.imageSwipe.getCurrentPage());

        // prevent the thumbs image scrolling when scrolling the images
        activity.thumbsScrollEnabled = false;
        // switch to the selected image
        activity.imageSwipe.smoothScrollToPage(position);
        // re-enable thumbs image scrolling on image flippings
        activity.thumbsScrollEnabled = true;
    }
}
