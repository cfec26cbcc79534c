/*
 * Shows tag names from column 1 of a cursor, each row with edit and delete buttons whose listeners
 * call back into the managing activity. When highlighting is on, a row is colored by comparing its
 * id in column 0 with selectedTagId.
 */
package com.dalrino.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrino.android.R;
import com.dalrino.android.ui.ManageTagsActivity;

public final class ManageTagsAdapter extends SimpleCursorAdapter {
	
	/**
	 * Package-private so the click listeners in this package can reach the activity.
	 */
	ManageTagsActivity activity;
	
	private Context context;
	private int itemLayoutId;
	private int selectedTagId;
	private boolean highlightSelection;
	
	public ManageTagsAdapter(ManageTagsActivity activity, String[] from, int[] to) {
		super(activity.getApplicationContext(), R.layout.manage_tags_item, null, from, to, 0);
		
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.itemLayoutId = R.layout.manage_tags_item;
		// Starts with no selected id and with highlighting off.
		this.selectedTagId = -1;
		this.highlightSelection = false;
	}
	
    /**
     * Reads mCursor, which the adapter has already moved to this row before binding.
     */
    @Override
	public final void bindView(View view, Context context, Cursor cursor) {		
    	TextView tagName = (TextView) view.findViewById(R.id.manage_tag_name);    	
    	
    	tagName.setText(mCursor.getString(1));
    	
		if (highlightSelection) {
			final int tagId = mCursor.getInt(0);
			
			if (selectedTagId == tagId) {
				tagName.setTextColor(Color.BLACK);
				tagName.setBackgroundColor(Color.WHITE);				
			} else {
				tagName.setTextColor(Color.WHITE);
				tagName.setBackgroundColor(Color.BLACK);
			}
		} 
	}
	
	/**
	 * Ids come from the cursor's _id column, so they stay the same across new cursors holding the
	 * same rows.
	 */
	@Override
	public final boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Listeners are attached once per inflated view and stay with it when it is recycled; bindView
	 * updates only the text and colors.
	 */
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(itemLayoutId, parent, false);

		final TextView tagName = (TextView) view.findViewById(R.id.manage_tag_name);				
		final ImageButton editButton = (ImageButton) view.findViewById(R.id.btn_edit_tag);
		final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.btn_delete_tag);

		editButton.setOnClickListener(new ManageTagsEditListener(this));
		deleteButton.setOnClickListener(new ManageTagsDeleteListener(this));
		
		tagName.setText(cursor.getString(1));
		
		if (highlightSelection) {
			final int tagId = cursor.getInt(0);	
			
			if (selectedTagId == tagId) {
				tagName.setTextColor(Color.BLACK);
				tagName.setBackgroundColor(Color.WHITE);				
			} else {
				tagName.setTextColor(Color.WHITE);
				tagName.setBackgroundColor(Color.BLACK);
			}
		} 
		
		return view;
	}
}
