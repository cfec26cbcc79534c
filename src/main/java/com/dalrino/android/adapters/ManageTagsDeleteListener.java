/*
 * Forwards a click on a tag row's delete button to the managing activity, passing along the
 * clicked view.
 */
package com.dalrino.android.adapters;

import android.view.View;

final class ManageTagsDeleteListener implements View.OnClickListener {
	
	private ManageTagsAdapter adapter;
		
	ManageTagsDeleteListener(ManageTagsAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View v) {
		adapter.activity.onDeleteTagClick(v);
	}
}
