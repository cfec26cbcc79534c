/*
 * Enumerates job states: submitted, processing, finished, expired, four failure kinds, False and
 * True.
 */
package com.dalrino.android.model;

public enum JobStatus {
	Submitted,
	Processing,
	Finished,
	Expired,
	FailedDownload,
	FailedConversion,
	FailedNoFunds,
	FailedInternalError,
	False,
	True
}
