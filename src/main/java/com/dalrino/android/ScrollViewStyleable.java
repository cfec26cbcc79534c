package com.dalrino.android;

/**
 * Attributes of CustomFastScrollView (res/values/attrs.xml), in the order it reads them:
 * 0 preview width, 1 preview height, 2 preview text size, 3 handle inset.
 */
public final class ScrollViewStyleable {

    private ScrollViewStyleable() {
    }

    public static final int[] FastScrollStyleable = {
        R.attr.fastScrollPreviewWidth,
        R.attr.fastScrollPreviewHeight,
        R.attr.fastScrollTextSize,
        R.attr.fastScrollHandleInset
    };
}
