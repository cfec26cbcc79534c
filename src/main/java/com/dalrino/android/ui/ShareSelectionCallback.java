/*
 * Routes a choice from an index-based share list to the owning DocumentActivity, which carries out
 * the actual text or image share.
 */
package com.dalrino.android.ui;

final class ShareSelectionCallback implements IndexSelectionCallback {
	private DocumentActivity activity;

	ShareSelectionCallback(DocumentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onIndexSelected(int index) {
		// Index 0 shares the selected text; every other index shares the image.
		if (index == 0) {
			activity.shareSelectedText();
		} else {
			activity.shareImage();
		}
	}
}
