/*
 * Forwards a click on a tag row's edit button to the managing activity, passing along the clicked
 * view.
 */
package com.dalrino.android.adapters;

import android.view.View;

final class ManageTagsEditListener implements View.OnClickListener {
	
	private ManageTagsAdapter adapter;
		
	ManageTagsEditListener(ManageTagsAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View v) {		
		adapter.activity.onEditTagClick(v);
	}
}
