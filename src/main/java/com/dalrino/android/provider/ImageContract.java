/*
 * Content URI and default column list for Image rows.
 */
package com.dalrino.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Image contract.
 * 
 */
public final class ImageContract implements BaseColumns {
	private ImageContract() {}

	public static final Uri CONTENT_URI = Uri.parse("content://" +
		ProviderContract.AUTHORITY + "/image");

	/**
	 * Lists all eight Image columns, with status placed ahead of the file paths rather than in
	 * table order.
	 */
	public static final String[] PROJECTION = {
		ImageContract._ID,
		ProviderContract.COLUMN_DOCUMENT_ID,
		ProviderContract.COLUMN_STATUS,
		ProviderContract.COLUMN_ORIGINAL_FILEPATH,
		ProviderContract.COLUMN_PREPARED_FILEPATH,
		ProviderContract.COLUMN_PREPARED_THUMB_FILEPATH,
		ProviderContract.COLUMN_OCR_PREPROCESSED_FILEPATH,
		ProviderContract.COLUMN_CREATED 
	};
}
