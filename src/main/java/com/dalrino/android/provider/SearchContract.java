/*
 * Content URI and column names for the FTS search rows that the Document triggers keep filled.
 */
package com.dalrino.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the full text search table.
 *
 */
public final class SearchContract implements BaseColumns {

	public static final Uri CONTENT_URI = Uri
			.parse("content://" + ProviderContract.AUTHORITY +
					"/search");

	/**
	 * After _id, the columns follow the search table's order: document_id, document_title,
	 * document_text.
	 */
	private static String[] PROJECTION = {
			SearchContract._ID,
			ProviderContract.COLUMN_DOCUMENT_ID,
			ProviderContract.COLUMN_DOCUMENT_TITLE,
			ProviderContract.COLUMN_DOCUMENT_TEXT };
}
