/*
 * Hides the tags overlay when a fade-out animation ends. Setting it to GONE means it no longer
 * takes layout space. The start and repeat events need no action.
 */
package com.dalrino.android.ui;

import android.view.View;
import android.view.animation.Animation;

final class FadeOutListener implements Animation.AnimationListener {
    private DocumentActivity activity;

    FadeOutListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        this.activity.tagsOverlay.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
    }

}
