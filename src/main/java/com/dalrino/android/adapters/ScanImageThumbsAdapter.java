/*
 * Shows one thumbnail per row of a scan-image cursor. It loads the stored thumbnail file when the
 * row names one and otherwise scales down the full image.
 */
package com.dalrino.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrino.android.R;
import com.dalrino.android.utils.ImageUtilities;

public final class ScanImageThumbsAdapter extends CursorAdapter {
		    
	public ScanImageThumbsAdapter(Context context) {
		super(context, null, 0);
	}

	private static View bindThumbnail(Context context, View view, Cursor cursor) {
		final ImageView thumb = (ImageView) view.findViewById(R.id.scan_image_thumbnail);
		
		Bitmap thumbBitmap = null;
		
		// Column 4 holds the thumbnail name; null or empty means none was stored.
		String thumbName = cursor.getString(4);
		
		if ( (thumbName == null) || (thumbName.equalsIgnoreCase("")) ) {
			String thumbHeight = context.getResources().getString(R.dimen.scan_image_thumb_height);
			// Keeps the text before "dip" in the dimension value. That text must contain "dip",
			// because otherwise indexOf returns -1 and substring throws.
			thumbHeight = thumbHeight.substring(0, thumbHeight.indexOf("dip"));
						
			String imagePath = cursor.getString(3);
			
			// Converts to pixels with the screen density: a height of 80 at density 1.5 gives 120.
			float scale = Float.valueOf(thumbHeight).floatValue() * context.getResources().getDisplayMetrics().density;
			
			thumbBitmap = ImageUtilities.loadScaledBitmap(imagePath, (int)scale);
		} else {
			String path = cursor.getString(5);
			
			// With a null path the bitmap stays null, so the image is cleared rather than keeping
			// a recycled one.
			if (path != null) {
				thumbBitmap = ImageUtilities.loadBitmap(cursor.getString(5));
			}
		}
		thumb.setImageBitmap(thumbBitmap);
		
		return view;
	}
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		bindThumbnail(context, view, cursor);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return bindThumbnail(context, inflater.inflate(R.layout.scan_image_thumbs_item, parent, false), cursor);
	}	
}
