/*
 * Wraps a single Context in a final class whose instances can only be obtained through the static
 * create factory.
 */
package com.dalrino.android.service;

import android.content.Context;

public final class ServiceContextHolder {

	private Context context;
	
	private ServiceContextHolder(Context context) {
		 this.context = context;
	}
	
	public static ServiceContextHolder create(Context context) {
		return new ServiceContextHolder(context);
	}
	
}
