/*
 * Content URI and column list for the OCRLanguage rows that DatabaseCreateTask seeds.
 */
package com.dalrino.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the OCRLanguage table.
 *
 */
public final class OcrLanguageContract implements BaseColumns {
	private OcrLanguageContract() {}

	public static final Uri CONTENT_URI = Uri.parse("content://" 
		+ ProviderContract.AUTHORITY + "/ocr_language");

	/**
	 * Covers _id and the four fields read from each line of the language resource.
	 */
	public static final String[] PROJECTION = {
		OcrLanguageContract._ID,
		ProviderContract.COLUMN_NAME,
		ProviderContract.COLUMN_DISPLAY_NAME,
		ProviderContract.COLUMN_LOCALE,
		ProviderContract.COLUMN_DICTIONARY_SUPPORT,
	};
}
