package com.dalrino.android.ui;

import com.dalrino.android.R;
import com.dalrino.android.utils.ImageUtilities;

import uk.co.jasonfry.android.tools.ui.SwipeView;

final class DocumentScrollListener implements SwipeView.OnPageChangedListener {
    private DocumentActivity activity;

    DocumentScrollListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageChanged(int firstVisibleItem, int lastVisibleItem) {
        // scroll the thumbnails to the appropriate position
        if (activity.thumbsScrollEnabled) {
            // Offset is padded thumbnail height in pixels times lastVisibleItem, e.g. 60 px and
            // item 3 give 180 px. Skipped while thumbsScrollEnabled is false.
            activity.thumbsList.scrollTo(ImageUtilities.dipToPixels(
                    activity.appContext, activity.getString(R.dimen.scan_image_thumb_height_with_padding)) * lastVisibleItem);
        }

        // Preloading runs whether or not thumbsScrollEnabled is set.
        activity.preloadPageImages(firstVisibleItem, lastVisibleItem);
    }
}
