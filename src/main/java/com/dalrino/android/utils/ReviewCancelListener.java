/*
 * Records each cancel of a review dialog: the first cancel marks it as asked later, and any later
 * cancel marks the popup as displayed.
 */
package com.dalrino.android.utils;

import android.content.DialogInterface;

final class ReviewCancelListener implements DialogInterface.OnCancelListener {
    
    private final AppPreferences preferences;
    
    ReviewCancelListener(final AppPreferences p) {
        this.preferences = p;
    }
	
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (!this.preferences.isReviewPopupAskedLater()) {
            this.preferences.setReviewPopupAskedLater();
        }
        else {
            this.preferences.setReviewPopupDisplayed();
        }
    }
}
