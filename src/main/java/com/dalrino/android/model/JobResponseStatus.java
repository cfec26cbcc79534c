/*
 * Holds a job reply's authentication flag, status, job id and error. Only status and job id have
 * getters; the other two are set but not read back here.
 */
package com.dalrino.android.model;

public final class JobResponseStatus {

	private Boolean authenticated;
	private Boolean status;
	private String jobId;	
	private String error;
	
	public JobResponseStatus() {}

	public final Boolean getStatus() {
		return this.status;
	}

	public final void setAuthenticated(Boolean autenticated) {
		this.authenticated = autenticated;
	}

	public final void setError(String error) {
		this.error = error;
	}

	public final String getJobId() {
		return this.jobId;
	}

	public final void setStatus(Boolean status) {
		this.status = status;
	}

	public final void setJobId(String jobId) {
		this.jobId = jobId;
	}
}
