/*
 * Lists the names of the files in the myImages folder of external storage, sorted, in a fresh list
 * on every call, through one shared instance.
 */
package com.dalrino.android.model;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The scans waiting to be uploaded: the files in external storage /myImages/.
 */
public final class PendingScans {

	private static final PendingScans instance = new PendingScans();

	private PendingScans() {}

	public static PendingScans getInstance() {
		return instance;
	}

	/**
	 * The names of the pending files in name order, in a new list on each call.
	 */
	public ArrayList<String> getFiles() {
		ArrayList<String> files = new ArrayList<String>();
		String[] names = new File(Environment.getExternalStorageDirectory(), "myImages").list();
		// File.list returns null when the folder is missing or cannot be read, and the list is
		// then empty.
		if (names != null) {
			// Natural String order, so "scan10" sorts before "scan2".
			Arrays.sort(names);
			files.addAll(Arrays.asList(names));
		}
		return files;
	}
}
