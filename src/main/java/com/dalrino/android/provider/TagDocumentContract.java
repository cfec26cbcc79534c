/*
 * Content URI and column names for TagDocument, the link rows that join tags to documents.
 */
package com.dalrino.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the TagDocument table.
 *
 */

public final class TagDocumentContract implements BaseColumns {
	private TagDocumentContract() {}

	public static final Uri CONTENT_URI = Uri
			.parse("content://" + ProviderContract.AUTHORITY +
					"/tag_document");

	/**
	 * Has no _id because the table's primary key is the (tag_id, document_id) pair, so a tag links
	 * a given document at most once.
	 */
	private static String[] PROJECTION = {
			ProviderContract.COLUMN_TAG_ID,
			ProviderContract.COLUMN_DOCUMENT_ID };

}
