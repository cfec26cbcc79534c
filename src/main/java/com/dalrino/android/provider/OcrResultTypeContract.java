package com.dalrino.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the OCRResultType table.
 *
 */
public final class OcrResultTypeContract implements BaseColumns {
	private OcrResultTypeContract() {}

	/**
	 * The path the provider's UriMatcher knows for OCR result types.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + ProviderContract.AUTHORITY +
					"/ocr_result_type");

}
