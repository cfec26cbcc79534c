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
	 * This path segment uses dots, unlike the underscore paths of the other contracts.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + ProviderContract.AUTHORITY +
					"/ocr.result.type");

}
