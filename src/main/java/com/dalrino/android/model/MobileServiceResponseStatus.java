package com.dalrino.android.model;

import com.dalrino.android.utils.HttpUtilities;

import android.text.TextUtils;
import android.util.Log;

import com.dalrino.android.xml.MobileServiceResponseHandler;

import java.net.URL;

/**
 * Result of a mobile service call as read from its XML reply. A field stays unset until its setter
 * is called.
 */
public final class MobileServiceResponseStatus {

	private Boolean authenticated;
	private Boolean status;
	private String jobId;
	private String containerId = "";
	private String error;
	private JobStatus processStatus;
	
	public MobileServiceResponseStatus() {}
	
	public final Boolean getStatus() {
		return this.status;
	}

	public final void setProcessStatus(JobStatus jobStatus) {
		this.processStatus = jobStatus;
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
	
	public final String getContainerId() {
		return this.containerId;
	}
	
	// An all-zero GUID means there is no container
	public final void setContainerId(String containerId) {
		this.containerId = containerId.contentEquals("00000000-0000-0000-0000-000000000000") ? "" : containerId;
	}

	public final JobStatus getProcessStatus() {
		return processStatus;
	}

	/**
	 * Completes the container (the job when the id is five characters or fewer) at the upload
	 * screens' service: asks its status every 5 s while it is submitted, at most 50 times, and keeps
	 * the last status, process status and error.
	 */
	public final void complete(String containerId) {
		setContainerId(containerId);
		String serviceUrl = HttpUtilities.uploadServiceUrl()
				+ "CheckFileStatus.ashx?userName=user&password=PASSWORD_PLACEHOLDER&"
				+ (this.containerId.length() > 5 ? "containerId=" + this.containerId : "jobId=" + jobId);
		for (int tries = 0; tries < 50; tries++) {
			try {
				if (tries > 0) {
					Thread.sleep(5000);
				}
				MobileServiceResponseHandler.parse(new org.xml.sax.InputSource(new URL(serviceUrl).openStream()));
				MobileServiceResponseStatus reply = MobileServiceResponseHandler.getStatus();
				status = reply.status;
				processStatus = reply.processStatus;
				error = reply.error;
			} catch (Exception e) {
				Log.e("MobileServiceResponseStatus", "Completing " + serviceUrl + " failed: " + e);
				status = false;
				error = e.getMessage();
				return;
			}
			if (processStatus != JobStatus.Submitted) {
				return;
			}
		}
	}

	/**
	 * authenticated and status must be set before this is called, because toString is called on
	 * them. An unset error or jobId is written as the text "null". The error is escaped, as it may
	 * hold any text.
	 */
	public final String toXml() {
		StringBuilder xml = new StringBuilder();
		
		xml.append("<MobileServiceResponseStatus>");
		xml.append("<Autenticated>").append(authenticated.toString()).append("</Autenticated>");
		xml.append("<Error>").append(TextUtils.htmlEncode(String.valueOf(error))).append("</Error>");
		xml.append("<Status>").append(status.toString()).append("</Status>");
		xml.append("<JobId>").append(jobId).append("</JobId>");
		xml.append("<ContainerId>").append(containerId).append("</ContainerId>");
		xml.append("</MobileServiceResponseStatus>"); 
		
		return xml.toString();
	}
}
