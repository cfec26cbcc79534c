/*
 * Content URIs for the document_full path and its tag sub-path; no columns are declared here.
 */
package com.dalrino.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * DocumentFull contract.
 *  
 */
public final class DocumentFullContract implements BaseColumns {
	private DocumentFullContract() {}

	public static final Uri CONTENT_URI = Uri.parse("content://" + 
		ProviderContract.AUTHORITY + "/document_full");

	public static final Uri TAG_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "tag");
}
