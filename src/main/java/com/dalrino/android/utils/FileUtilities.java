package com.dalrino.android.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtilities {	

	/**
	 * Save the given byte array to a file and return the location of the file
	 * 
	 * */
	public static Uri saveByteImage(byte[] data, String filename, String relativePath) {
		FileOutputStream fos = null;

		// relativePath is appended directly to the storage path, so it must start with "/". The
		// result of mkdirs is not checked.
		File root = new File(Environment.getExternalStorageDirectory() + relativePath);
		if (!root.exists())
			root.mkdirs();
		File f = null;				

		try {
			System.gc();
			f = new File(root.toString() + "/" + filename);			
			fos = new FileOutputStream(f.getAbsolutePath());			
			fos.write(data);
			Log.i("FileUtilities",
					"storeByteImage - wrote bytes: " + data.length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			closeQuietly(fos);
		}
		// A failed open or write returns null above. An existing file is overwritten.
		return Uri.fromFile(f);		
	}
	
	/**
	 * Accepts null and swallows every Throwable from close.
	 */
	private static void closeQuietly(Closeable closeable) {
	    try {
	        if (closeable != null) {
	            closeable.close();
	        }
	    } catch (Throwable e) {
	    }
	}


	/**
	 * Save the bitmap as a file at the given location
	 */

	public static boolean saveBitmapAsJpeg(Bitmap src, String filePath, int quality){

		boolean saved = false;
		File outFile = new File(filePath);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		try {
			// compress returns false when the JPEG could not be written.
			saved = src.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		}
		finally {
			closeQuietly(fos);
		}
		return saved;
	}

	/**
	 * Delete the file at the given path.
	 */
	public static boolean deleteFile(String filePath){
		File file = new File(filePath);
		return file.delete();
	}

	/**
	 * Check if the file at the given path exists.
	 */
	public static boolean fileExists(String filePath){
		File file = new File(filePath);
		return file.exists();
	}
}
