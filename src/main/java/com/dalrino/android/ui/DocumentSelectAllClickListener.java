/*
 * Hides the tag overlay, selects the whole text of the clicked view and shows the title done
 * button; the clicked view must be an EditText or the cast fails.
 */
package com.dalrino.android.ui;

import android.view.View;
import android.widget.EditText;

/**
 * Selects all text when clicked and shows the done button.
 */
final class DocumentSelectAllClickListener implements View.OnClickListener {
	private DocumentActivity activity;

	DocumentSelectAllClickListener(DocumentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.hideTagsOverlay();
		EditText editText = (EditText) v;
		editText.setSelection(0, editText.getText().length());
		activity.titleDoneButton.setVisibility(View.VISIBLE);
		activity.hideTagsOverlay();
	}
}
