/*
 * Shows a cursor's tags as a strip of labels with border images between them, optionally
 * highlighting the tag whose id matches selectedTagId. The same bindTag fills both new and
 * recycled views.
 */
package com.dalrino.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrino.android.R;

public final class TagsAdapter extends SimpleCursorAdapter {
	
	private Context context;
	private int itemLayoutId;
	private int selectedTagId;
	private boolean highlightSelection;
	
	/**
	 * The layout, the highlighting flag and the selected id all come from the caller.
	 */
	public TagsAdapter(Context context, int layout, String[] from, int[] to, boolean highlightSelectedItem, int selectedId) {
		super(context, layout, null, from, to, 0);
		
		this.context = context;
		itemLayoutId = layout;
		selectedTagId = selectedId;
		highlightSelection = highlightSelectedItem;
	}
	
	private View bindTag(View view, Cursor cursor) {
		final TextView tag = (TextView)view.findViewById(R.id.btn_tag);    	
    	final ImageView leftBorder = (ImageView)view.findViewById(R.id.tag_left_border);
    	final ImageView rightBorder = (ImageView)view.findViewById(R.id.tag_right_border);
    	
    	final String tagName = cursor.getString(1);
    	
    	tag.setText(tagName);
    	    	
    	// Borders depend on the row's place: with tags A, B and C, A shows only its right border,
    	// B shows both and C only its left. A single tag shows none.
    	if (cursor.getCount() > 1) {    		
    		if (cursor.isFirst()) {
    			leftBorder.setVisibility(View.GONE);
    			rightBorder.setVisibility(View.VISIBLE);
    		} else if (cursor.isLast()) {
    			leftBorder.setVisibility(View.VISIBLE);
    			rightBorder.setVisibility(View.GONE);
    		} else {
    			leftBorder.setVisibility(View.VISIBLE);
    			rightBorder.setVisibility(View.VISIBLE);
    		}
    	} else {
    		leftBorder.setVisibility(View.GONE);
    		rightBorder.setVisibility(View.GONE);
    	}
    	
    	// The selected tag is black on white and the others white on transparent; both branches
    	// set the colors, so recycled views are reset.
    	if (highlightSelection) {
    		final int tagId = cursor.getInt(0);
    		
    		if (selectedTagId == tagId) {    		
    			tag.setTextColor(Color.BLACK);
    			tag.setBackgroundColor(Color.WHITE);    		
    		} else {
    			tag.setTextColor(Color.WHITE);
    			tag.setBackgroundColor(Color.TRANSPARENT);
    		}
    	}
    	
		return view;		
	}
	
	/**
	 * Only stores the id; views use it when they are next bound.
	 */
	public final void setSelectedTagId(int tagId) {
		selectedTagId = tagId;		
	}

    @Override
	public final void bindView(View view, Context context, Cursor cursor) {
    	bindTag(view, cursor);	
	}
	
	/**
	 * Ids come from the cursor's _id column.
	 */
	@Override
	public final boolean hasStableIds() {
		return true;
	}

    @Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(itemLayoutId, parent, false);		
		
		view = bindTag(view, cursor);
		
		return view;
	}
}
