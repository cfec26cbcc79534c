/*
 * Switches the document screen from its image to its OCR text on click: it slides the flipper to
 * child 1, swaps the send-OCR button for the save button and calls saveOcrText.
 */
package com.dalrino.android.ui;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.dalrino.android.R;

final class DocumentEditClickListener implements View.OnClickListener {
	private DocumentActivity activity;

	DocumentEditClickListener(DocumentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.hideTagsOverlay();
		// if no text was found/entered don't switch into
		// edit mode.
		if (!(activity.documentCursor.getString(4) == null || "".equals(activity.documentCursor.getString(4)))) {
			activity.imageTextFlipper.setAnimation(AnimationUtils.loadAnimation(
					activity.appContext, R.anim.slide_left));
			activity.imageTextFlipper.setDisplayedChild(1);
			activity.fullTextShowing = true;
			activity.sendOcrButton.setVisibility(View.GONE);
			activity.saveButton.setVisibility(View.VISIBLE);
			activity.saveOcrText();
		}
	}
}
