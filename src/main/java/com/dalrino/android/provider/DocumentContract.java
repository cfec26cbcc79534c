/*
 * Names the content URI and the default column list for Document rows; the list covers all ten
 * columns that the Document table creates.
 */
package com.dalrino.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the Document table.
 *
 */
public final class DocumentContract implements BaseColumns {
	private DocumentContract() {}

	public static final Uri CONTENT_URI = Uri
			.parse("content://" + ProviderContract.AUTHORITY +
					"/document");

	public static final String[] PROJECTION = {
			DocumentContract._ID,
			ProviderContract.COLUMN_TITLE,
			ProviderContract.COLUMN_STATUS,
			ProviderContract.COLUMN_CHANGED_SINCE_LAST_VIEWED,
			ProviderContract.COLUMN_OCR_TEXT,
			ProviderContract.COLUMN_OCR_RESULT_TYPE_ID,
			ProviderContract.COLUMN_OCR_RESULT_FILEPATH,
			ProviderContract.COLUMN_OCR_LANGUAGE_ID,
			ProviderContract.COLUMN_CREATED,
			ProviderContract.COLUMN_MODIFIED, };
}
