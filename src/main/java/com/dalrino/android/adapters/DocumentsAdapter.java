/*
 * Lists documents from a cursor under date headers (today, yesterday, this week, this month, last
 * month, this year, last year, older), chosen from the creation time in column 4. swapCursor first
 * rebuilds the section tables from the new cursor. bindItem then reads those tables through
 * getSectionForPosition and getPositionForSection, so a header shows only on the first row of each
 * group. Each bound row also queries the image provider for the document's first image to use as a
 * thumbnail. When an image exists, it queries the tag provider for the document's tag names. The
 * section tables must always describe the current cursor.
 */
package com.dalrino.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalrino.android.R;
import com.dalrino.android.provider.ImageContract;
import com.dalrino.android.provider.TagContract;
import com.dalrino.android.utils.ImageUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public final class DocumentsAdapter extends CursorAdapter implements SectionIndexer {
	
    /**
     * Maps a section label to the cursor position of its first row; for example, Yesterday maps to
     * 3 when rows 0 to 2 are from today.
     */
    private HashMap<String, Integer> sectionPositions;
    /**
     * Maps a cursor position to its section's index in sections; buildSections gives every row it
     * visits an entry.
     */
    private HashMap<Integer, Integer> sectionIndexByPosition;
    /**
     * Labels in the order their first row appears; these are copied into sections.
     */
    private ArrayList<String> sectionLabels;
	private String[] sections;
	
	public DocumentsAdapter(Context context) {
		// There is no cursor yet, and flags 0 mean the adapter neither requeries nor observes
		// content by itself; rows arrive through swapCursor.
		super(context, null, 0);
		
		// Builds empty tables, so getSections returns an empty array until the first cursor
		// arrives.
		buildSections(null);
	}

	private View bindItem(Context context, View view, Cursor cursor) {
		final ImageView thumbnail = (ImageView) view.findViewById(R.id.document_thumbnail);
		final TextView title = (TextView) view.findViewById(R.id.documentItemTitle);		
		final TextView tags = (TextView) view.findViewById(R.id.documentTags);
		final TextView textExcerpt = (TextView) view.findViewById(R.id.documentTextExcerpt);
		final TextView header = (TextView) view.findViewById(R.id.documentItemHeader);
		
		// The section comes from the tables built for this cursor, so they must already match it.
		final int section = getSectionForPosition(cursor.getPosition());	
		
		// The header shows only where its section starts: with Today at 0 and Yesterday at 3, row
		// 3 gets the Yesterday header and row 4 gets none. GONE is set explicitly because a
		// recycled view may still show a header.
		if (getPositionForSection(section) == cursor.getPosition()) {
			header.setText(sections[section]);
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
		
		title.setTypeface(null, Typeface.BOLD);

		// A value of 1 in column 2 bolds the excerpt and tags; any other value restores the plain
		// styles, which a recycled view also needs.
		if (cursor.getInt(2) == 1) {
			textExcerpt.setTypeface(null, Typeface.BOLD_ITALIC);
			tags.setTypeface(null, Typeface.BOLD);
		} else {
			textExcerpt.setTypeface(null, Typeface.ITALIC);
			tags.setTypeface(null, Typeface.NORMAL);
		}
				
		title.setText(cursor.getString(1));
	
		// The not-scanned message replaces a null or empty excerpt unless column 5 is 3; when it
		// is 3, column 6 is shown as it is, even if empty.
		if ( (cursor.getInt(5) != 3)
			&& (cursor.getString(6) == null || cursor.getString(6).equals("")) ) 
		{
			textExcerpt.setText(context.getString(R.string.msg_not_scanned_yet_dashboard));
		} else {		
			textExcerpt.setText(cursor.getString(6));
		}

		Uri uri = ImageContract.CONTENT_URI;				
		String sortOrder = null;
        
		String where = "document_id = ?";
		String args[] = new String[] { String.valueOf(cursor.getInt(0)) };
				
		// The first of up to two provider queries per row: images whose document_id equals column
		// 0.
		Cursor cur = context.getContentResolver().query(uri, ImageContract.PROJECTION, where, args, sortOrder);
										
		// Only the first image row supplies the thumbnail.
		if ( (cur != null) && (cur.moveToFirst()) ) {
			Bitmap thumbBitmap = null;
			String thumbName = cur.getString(4);			
	
			// With no thumbnail name, the full image at column 3 is scaled to the thumbnail
			// height. Otherwise the file at column 5 is loaded, and a null path leaves the
			// thumbnail empty.
			if ( (thumbName == null) || (thumbName.equalsIgnoreCase("")) ) {
				String path = cur.getString(3);
				thumbBitmap = ImageUtilities.loadScaledBitmap(path, ImageUtilities.dipToPixels(context, context.getResources().getString(R.dimen.scan_image_thumb_height)));
			} else {
				String path = cur.getString(5);
				
				if (path != null) {
					thumbBitmap = ImageUtilities.loadBitmap(cur.getString(5));
				}
			}
			
			// Closed here because the variable is reused for the tag query.
			cur.close();
			
			thumbnail.setImageBitmap(thumbBitmap);
			
			// The tag provider selects by the document/<id> path, so no selection or arguments are
			// passed.
			uri = Uri.withAppendedPath(TagContract.CONTENT_URI, "document/" + mCursor.getInt(0));
			sortOrder = null;
			where = null; 
			args = null;				
			
			cur = context.getContentResolver().query(uri, TagContract.PROJECTION, where, args, sortOrder);
			
			String tagsStr = null;
	        		
	        // Joins tag names from column 1 with ", ", so Work and Bills give "Work, Bills". The
	        // result is then prefixed with the plural label chosen for a count of 2.
	        if ( (cur != null) && (cur.moveToFirst()) ) {
	        	tagsStr = "";
	        	
	        	do {        		
	        		if (!cur.isFirst()) {
	        			tagsStr += ", "; 
	        		}
	        		
	        		String tagName = cur.getString(1);
	        		tagsStr += tagName;
	        		
	        	} while (cur.moveToNext());
	        		  
	        	tagsStr = tagsStr.trim();
	        	
	        	tagsStr = context.getResources().getQuantityString(R.plurals.label_document_tags, cur.getCount()) + " " + tagsStr;
	        } else {
	        	tagsStr = context.getString(R.string.msg_no_tags);
	        }
	        
	        tags.setText(tagsStr);
			
	        cur.close();
		} else {
			Log.w("DocumentsAdapter", "No images in the document");
			// A recycled row keeps no earlier document's thumbnail or tags
			thumbnail.setImageBitmap(null);
			tags.setText("");
			if (cur != null) {
				cur.close();
			}
		}
		
		return view;
	}
	
	/**
	 * Buckets rows by the creation time in column 4, against period starts computed once from the
	 * current time. The after() tests run from newest period to oldest, so a row lands in the
	 * first period it is later than. The loop leaves the cursor past its last row; CursorAdapter
	 * moves it to each position before binding.
	 */
	private void buildSections(Cursor cursor) {
		Calendar cal = null;
		Time currentDate = null;
		Time today = null;
		Time yesterday = null;
		Time thisWeek = null;
		Time thisMonth = null;
		Time lastMonth = null;
		Time thisYear = null;
		Time lastYear = null;
				
		sectionPositions = new HashMap<String, Integer>();
		sectionIndexByPosition = new HashMap<Integer, Integer>();		
		sectionLabels = new ArrayList<String>();
		
		// A null or empty cursor skips the loop and leaves every table empty.
		if ( (cursor != null) && (cursor.moveToFirst()) ) {	
			cal = Calendar.getInstance();
			
			currentDate = new Time();
			currentDate.setToNow();
				
			today = new Time();
			today.set(currentDate.monthDay, currentDate.month, currentDate.year);
			
			// Today at 00:00 moved back one day gives the midnight that starts yesterday.
			cal.set(currentDate.year, currentDate.month, currentDate.monthDay, 0, 0);
			cal.add(Calendar.DAY_OF_YEAR, -1);

			yesterday = new Time();
			yesterday.set(cal.getTimeInMillis());

			thisWeek = new Time();
			Calendar beginningOfTheWeek = Calendar.getInstance();
			// The week starts on the locale's first weekday, at hour 0 and minute 0.
			beginningOfTheWeek.set(Calendar.DAY_OF_WEEK, beginningOfTheWeek.getFirstDayOfWeek());
			beginningOfTheWeek.set(Calendar.HOUR_OF_DAY, 0);
			beginningOfTheWeek.set(Calendar.MINUTE, 0);				
			thisWeek.set(beginningOfTheWeek.getTimeInMillis());						

			thisMonth = new Time();
			Calendar beginningOfTheMonth = Calendar.getInstance();				
			beginningOfTheMonth.set(Calendar.YEAR, currentDate.year);
			beginningOfTheMonth.set(Calendar.MONTH, currentDate.month);
			beginningOfTheMonth.set(Calendar.DATE, 1);
			beginningOfTheMonth.set(Calendar.HOUR_OF_DAY, 0);
			beginningOfTheMonth.set(Calendar.MINUTE, 0);	
			thisMonth.set(beginningOfTheMonth.getTimeInMillis());
			
			lastMonth = new Time();
			// Moves the start of this month back one month, so 1 March becomes 1 February.
			beginningOfTheMonth.add(Calendar.MONTH, -1);
			lastMonth.set(beginningOfTheMonth.getTimeInMillis());
			
			thisYear = new Time();
			Calendar beginningOfTheYear = Calendar.getInstance();
			beginningOfTheYear.set(Calendar.YEAR, currentDate.year);
			beginningOfTheYear.set(Calendar.MONTH, Calendar.JANUARY);
			beginningOfTheYear.set(Calendar.DAY_OF_MONTH, 1);
			beginningOfTheYear.set(Calendar.HOUR_OF_DAY, 0);
			beginningOfTheYear.set(Calendar.MINUTE, 0);
			thisYear.set(beginningOfTheYear.getTimeInMillis());
			
			lastYear = new Time();
			Calendar beginningOfLastYear = Calendar.getInstance();
			beginningOfLastYear.set(currentDate.year - 1, Calendar.JANUARY, 1, 0, 0);
			lastYear.set(beginningOfLastYear.getTimeInMillis());			
			
			// Number of sections found so far; each row belongs to the latest one
			int section = 0;
					
			do {
				final long creationDate = cursor.getLong(4);        		        				        			

				final Time docCreated = new Time();
				docCreated.set(creationDate);
				
				// The comparison is strict: a row from 09:00 today is after today's midnight and
				// goes to Today, while one from 23:00 yesterday fails this test and goes to
				// Yesterday.
				if (docCreated.after(today)) {
					// A label is added only on its first row. For each row to point at its own
					// label, rows of one period must therefore be consecutive in the cursor.
					if (!sectionPositions.containsKey(mContext.getString(R.string.label_today))) {
						sectionPositions.put(mContext.getString(R.string.label_today), cursor.getPosition());
						sectionLabels.add(mContext.getString(R.string.label_today));
						
						section++;
					}
					
					final int indexByPosition = cursor.getPosition();
					sectionIndexByPosition.put(indexByPosition, section - 1);
				} else if (docCreated.after(yesterday)) {
					if (!sectionPositions.containsKey(mContext.getString(R.string.label_yesterday))) {
						sectionPositions.put(mContext.getString(R.string.label_yesterday), cursor.getPosition());
						sectionLabels.add(mContext.getString(R.string.label_yesterday));						

						section++;
					}
					
					final int indexByPosition = cursor.getPosition();
					sectionIndexByPosition.put(indexByPosition, section - 1);
				} else if (docCreated.after(thisWeek)) {
					if (!sectionPositions.containsKey(mContext.getString(R.string.label_this_week))) {
						sectionPositions.put(mContext.getString(R.string.label_this_week), cursor.getPosition());
						sectionLabels.add(mContext.getString(R.string.label_this_week));						

						section++;
					}
					
					final int indexByPosition = cursor.getPosition();
					sectionIndexByPosition.put(indexByPosition, section - 1);
				} else if (docCreated.after(thisMonth)) {
					if (!sectionPositions.containsKey(mContext.getString(R.string.label_this_month))) {
						sectionPositions.put(mContext.getString(R.string.label_this_month), cursor.getPosition());
						sectionLabels.add(mContext.getString(R.string.label_this_month));

						section++;
					}
					
					final int indexByPosition = cursor.getPosition();
					sectionIndexByPosition.put(indexByPosition, section - 1);				
				} else if (docCreated.after(lastMonth)) {
					if (!sectionPositions.containsKey(mContext.getString(R.string.label_last_month))) {
						sectionPositions.put(mContext.getString(R.string.label_last_month), cursor.getPosition());
						sectionLabels.add(mContext.getString(R.string.label_last_month));
						
						section++;
					}
					
					final int indexByPosition = cursor.getPosition();
					sectionIndexByPosition.put(indexByPosition, section - 1);			
				} else if (docCreated.after(thisYear)) {
					if (!sectionPositions.containsKey(mContext.getString(R.string.label_this_year))) {
						sectionPositions.put(mContext.getString(R.string.label_this_year), cursor.getPosition());
						sectionLabels.add(mContext.getString(R.string.label_this_year));
						
						section++;
					}
					
					final int indexByPosition = cursor.getPosition();
					sectionIndexByPosition.put(indexByPosition, section - 1);			
				}  else if (docCreated.after(lastYear)) {
					if (!sectionPositions.containsKey(mContext.getString(R.string.label_last_year))) {
						sectionPositions.put(mContext.getString(R.string.label_last_year), cursor.getPosition());
						sectionLabels.add(mContext.getString(R.string.label_last_year));
						
						section++;
					}
					
					final int indexByPosition = cursor.getPosition();
					sectionIndexByPosition.put(indexByPosition, section - 1);
				} else {
					if (!sectionPositions.containsKey(mContext.getString(R.string.label_older))) {
						sectionPositions.put(mContext.getString(R.string.label_older), cursor.getPosition());
						sectionLabels.add(mContext.getString(R.string.label_older));
						
						section++;
					}
					
					final int indexByPosition = cursor.getPosition();
					sectionIndexByPosition.put(indexByPosition, section - 1);					
				}
				
			} while(cursor.moveToNext());		
		}
		
		// Copied into an array because getSections returns Object[].
		sections = new String[sectionLabels.size()];
		
		for (int j = 0; j < sectionLabels.size(); j++) {
			sections[j] = sectionLabels.get(j);			
		}
	}
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {		
		bindItem(context, view, cursor);
	}	
	
	/**
	 * Returns the first row of the given section, or -1 when its label has no entry; sectionIndex
	 * must lie within sections.
	 */
	@Override
	public final int getPositionForSection(int sectionIndex) {
		int position = -1;
		
		if (sectionPositions.containsKey(sections[sectionIndex])) {
			position = sectionPositions.get(sections[sectionIndex]);
		}
		
		return position;
	}
	
	/**
	 * Returns the index stored by buildSections; the position must be a row of the cursor the
	 * tables were built from, because unboxing a missing entry throws.
	 */
	@Override
	public final int getSectionForPosition(int position) {
		final int section = sectionIndexByPosition.get(position);
		return section;
	}
	
	@Override
	public final Object[] getSections() {
		return sections;
	}
	
	/**
	 * Inflates without attaching to the parent, which the list does itself, and fills the row at
	 * once.
	 */
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return bindItem(context, inflater.inflate(R.layout.document_item, parent, false), cursor); 
	}
   
    /**
     * The tables are rebuilt before super.swapCursor notifies observers, so any rebind sees
     * sections for the new cursor. The support CursorAdapter's changeCursor also passes through
     * here.
     */
    @Override
    public final Cursor swapCursor(Cursor cursor) {    	
    	buildSections(cursor);
    	return super.swapCursor(cursor);    	
    }
}
