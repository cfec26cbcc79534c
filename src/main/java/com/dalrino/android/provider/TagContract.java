/*
 * Content URI and default column list for Tag rows.
 */
package com.dalrino.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the Tag table.
 *
 */
public final class TagContract implements BaseColumns {
	private TagContract() {}

	public static final Uri CONTENT_URI = Uri
			.parse("content://" + ProviderContract.AUTHORITY +
					"/tag");

	/**
	 * Covers all four Tag columns; created and modified must be set on insert.
	 */
	public static final String[] PROJECTION = {
			TagContract._ID,
			ProviderContract.COLUMN_NAME,
			ProviderContract.COLUMN_CREATED,
			ProviderContract.COLUMN_MODIFIED };
}
