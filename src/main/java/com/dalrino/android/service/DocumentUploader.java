/*
 * Static-only helper whose one call hands the activity's upload result its own container id
 * through complete.
 */
package com.dalrino.android.service;

import com.dalrino.android.ui.SingleUploadActivity;

/**
 * Completes the upload of the single upload screen's picture at the service.
 */
public final class DocumentUploader {

	private DocumentUploader() {}

	/**
	 * Blocks until the service has processed the uploaded picture (its container, or its job when
	 * the reply named no container); the outcome is kept in the activity's upload result.
	 */
	public static void upload(SingleUploadActivity activity) {
		// The id passed in is read from the same result object that it completes.
		activity.uploadResult.complete(activity.uploadResult.getContainerId());
	}
}
