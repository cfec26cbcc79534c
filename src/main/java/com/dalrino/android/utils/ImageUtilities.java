/*
 * Turns a photo file into a black-on-white PNG suitable for text recognition, plus several
 * standalone bitmap helpers (loading, scaling, cropping, rotating, unit conversion, media-store
 * lookup). preProcessImage is the main path: it calls computeSampleSize to pick a decode size from
 * free memory, decodes the file, and measures average brightness with getAverageColor and blur
 * through toYCbCrBytes. It then hands a Leptonica Pix to binarize up to three times, checking each
 * result's average against the original, and uses invertBitmap for light text before writing a
 * timestamped PNG under external storage. All methods are static and share no state, but Pix and
 * Bitmap objects are recycled explicitly, so the order of recycle calls matters.
 */
package com.dalrino.android.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.googlecode.eyesfree.opticflow.ImageBlur;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Enhance;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ImageUtilities {

	/**
	 * Compute a power-of-two sample size so that the decoded image fits into
	 * the given percentage of the currently free memory.
	 * 
	 * */
	public static double computeSampleSize(File file, int memoryAvailable) {
		int outWidth;
		int outHeight;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the dimensions are decoded here, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BitmapFactory.decodeStream(fis, null, options);
		try {
			if (fis != null) {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Estimated memory in use is the Java heap currently claimed plus native heap allocations;
		// the free estimate is the VM maximum minus this.
		double totalMemory = Runtime.getRuntime().totalMemory()
				+ Debug.getNativeHeapAllocatedSize();
		final double maxMemory = Runtime.getRuntime().maxMemory();
		// memoryAvailable percent of the free estimate: 80 gives four fifths, 40 two fifths.
		double bufferBytes = (maxMemory - totalMemory) * memoryAvailable / 100;
		outHeight = options.outHeight;
		outWidth = options.outWidth;
		// Halves both sides until an ARGB_8888 decode (4 bytes per pixel) fits bufferBytes. For
		// example, 4000x3000 needs 48,000,000 bytes; with a 20,000,000 buffer it becomes
		// 2000x1500, which needs 12,000,000.
		while (true) {
			if (outHeight * outWidth * 4 > bufferBytes) {
				outHeight = Math.round(outHeight / 2.0f);
				outWidth = Math.round(outWidth / 2.0f);
			} else {
				break;
			}
		}
		double outImageSize = Math.max(outHeight, outWidth);
		double inImageSize = Math.max(options.outHeight, options.outWidth);
		// The size ratio becomes a power-of-two exponent. For 2000/4000 = 0.5, log(0.5)/log(0.5) =
		// 1, so the result is 2; callers cast it to int for inSampleSize.
		double ratio = outImageSize / inImageSize, nPow2 = Math.log(ratio)
				/ Math.log(.5);
		nPow2 = Math.round(nPow2);
		double inSampleSize = Math.pow(2, nPow2);
		return inSampleSize;

	}

	/**
	 * Expects a value such as "16dip" and returns 16 times the screen density, truncated toward
	 * zero; without "dip", substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	public static int dipToPixels(Context activityContext, String value) {
		final float scale = activityContext.getResources()
				.getDisplayMetrics().density;
		return (int) (Float.valueOf(value.substring(0, value.indexOf("dip")))
				* scale);
	}
	
	/**
	 * Returns the mean grey level, 0 to 255, as the plain average of R, G and B per pixel
	 * (integer-divided), ignoring alpha. Rows are read one at a time so only one row buffer is
	 * allocated, and the long sum avoids int overflow on large images.
	 */
	private static int getAverageColor(Bitmap bitmap) {
        int averageColor = 0;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        long colorSum = 0;

        int[] rgbValues = new int[bitmapWidth];

        for (int y = 0; y < bitmapHeight; y+= 1) {
            bitmap.getPixels(rgbValues, 0, bitmapWidth, 0, y, bitmapWidth, 1);
            for (int x = 0; x < bitmapWidth; x+= 1) {
                colorSum += ((rgbValues[x] >> 16 & 0xFF) + (rgbValues[x] >> 8 & 0xFF) + (rgbValues[x] & 0xFF)) / 3;
            }
        }
        averageColor = (int) (colorSum / (bitmapWidth * bitmapHeight));
        return averageColor;
    }
	
	/**
	 * Rotates about the bitmap centre. When a new bitmap is produced the source is recycled, so
	 * callers must use only the returned bitmap. On OutOfMemoryError the unrotated source is
	 * returned.
	 */
	public static Bitmap rotate(Bitmap srcBitmap, int degrees) {
        if (degrees == 0 || null == srcBitmap) {
            return srcBitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, (float)srcBitmap.getWidth() / 2,(float) srcBitmap.getHeight() / 2);
        try {
        	Bitmap retVal;
        	retVal = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            if (srcBitmap != retVal) {
                srcBitmap.recycle();
                srcBitmap = retVal;
            }
        } catch (OutOfMemoryError ex) {
            // We have no memory to rotate. Return the original bitmap.
        }
        return srcBitmap;
    }	
	
	/**
	 * When imageCapture is false and the source is smaller than the target on either side, the
	 * source is centred unscaled on a new transparent canvas. Otherwise it is scaled to fill the
	 * target and then centre-cropped.
	 */
	public static Bitmap scaleAndCrop(Matrix m, Bitmap src, int desiredWidth, int desiredHeight, boolean imageCapture){
		Bitmap result;
		int widthDiff = src.getWidth() - desiredWidth;
		int heightDiff = src.getHeight() - desiredHeight;
		if (!imageCapture && (widthDiff < 0 || heightDiff < 0)) {
			result = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			// Example: src 300x500 into 400x400 gives diffX 0 and diffY 50, so srcRect is
			// (0,50,300,450). The insets are then 50 and 0, and dstRect is (50,0,350,400).
			int diffX = Math.max(0, widthDiff/2);
			int diffY = Math.max(0, heightDiff/2);

			Rect srcRect = new Rect(diffX, diffY, Math.min(desiredWidth, src.getWidth()) + diffX, Math.min(desiredHeight, src.getHeight()) + diffY);

			int leftInset = (desiredWidth - srcRect.width()) / 2;
			int topInset = (desiredHeight - srcRect.height()) / 2;
			Rect dstRect = new Rect(leftInset, topInset, desiredWidth - leftInset, desiredHeight - topInset);

			canvas.drawBitmap(src, srcRect, dstRect, null);
		} else {
			int srcWidth = src.getWidth();
			int srcHeight = src.getHeight();        
			int dstWidth  = desiredWidth;
			int dstHeight = desiredHeight;
			float sx;

			float srcAspect = (float)srcWidth/(float)srcHeight;
			float dstAspect = (float)dstWidth/(float)dstHeight;       
			float minimumScale = 0.9f;
			float maximumScale = 1f;
			// A wider source is scaled to match the target height, otherwise the target width, so
			// the scaled image covers the target in both dimensions. Scale factors from 0.9 to 1
			// are skipped, and the crop below trims the small excess.
			if(srcAspect > dstAspect) {
				sx = (float)dstHeight/(float)srcHeight;
				if(sx < minimumScale || sx > maximumScale){
					// This overwrites the caller's matrix with the scale.
					m.setScale(sx, sx);
				}
				else
					m = null;
			}
			else {
				sx = (float)dstWidth/(float)srcWidth;
				if(sx < minimumScale || sx > maximumScale){
					m.setScale(sx, sx);
				}
				else
					m = null;
			}
			Bitmap scaled;
			if(m != null){

				scaled = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
			}
			else{
				scaled = src;
			}

			// Resize the bitmap to desiredWidth x desiredHeight maintaining center
			int diffX = Math.max(0,scaled.getWidth() - desiredWidth);
			int diffY = Math.max(0,scaled.getHeight() - desiredHeight);
			// Example: 1000x800 into 400x400 gives sx = 0.5, so the scaled image is 500 high;
			// diffY 100 and diffX 225 give a 400x400 crop starting at (112,50).
			result = Bitmap.createBitmap(scaled, diffX / 2, diffY / 2, desiredWidth, desiredHeight);
			// Only the intermediate scaled copy is recycled; src stays owned by the caller.
			if(scaled != src)
				scaled.recycle();
		}        

		return result;
	}

	

	/**
	 * Runs Leptonica's tiled Otsu threshold on the optionally background-normalised pix and
	 * returns the result as a Bitmap.
	 */
	private static Bitmap binarize(Pix pix, boolean useAdaptMap, int tileSize, int smoothTileSize) {	
		// Without the adaptive map, normalized is the caller's pix itself. preProcessImage reuses that
		// same pix across retries.
		Pix normalized = pix;
		
		if(useAdaptMap){
			normalized = AdaptiveMap.backgroundNormMorph(pix);
		}
		Log.d("ImageUtilities", "Before Binarize pix depth: "+ normalized.getDepth());
		Pix binarized = Binarize.otsuAdaptiveThreshold(normalized, tileSize, tileSize, smoothTileSize, smoothTileSize, 0.03f);
		Log.d("ImageUtilities", "After Binarize pix depth: "+ binarized.getDepth());
		// The Bitmap is built before the binarized pix is recycled. The normalized pix is recycled
		// only when it is a new object, so the caller's pix survives for later retries.
		Bitmap bitmap = WriteFile.writeBitmap(binarized);
		binarized.recycle();
		if (useAdaptMap) {
			normalized.recycle();
		}
		Log.i("ImageUtilities", "After reading bmp from pix bmp, Width: "+ bitmap.getWidth() + " Height: " + bitmap.getHeight());
		return bitmap;
	}



	/**
	 * Decodes at full resolution. It returns null when the file cannot be opened or the stream
	 * fails to close.
	 */
	public static Bitmap loadBitmap(String filePath){

		File file = new File(filePath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		Bitmap bmp;
		bmp = BitmapFactory.decodeStream(fis, null, null);



		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			bmp = null;
		}

		return bmp;
	}

	/**
	 * Load the file specified by the given path in to a {@link Bitmap} using a
	 * scale so that the loaded image has a maximum height or width of 'size'.
	 * 
	 * */	
	public static Bitmap loadScaledBitmap(String filePath, int desiredSize){

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		File file = new File(filePath);
		try {
			FileInputStream inputStream = new FileInputStream(file);
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} 
		double inSampleSize;
		// Calculate inSampleSize

		if(options.outHeight > desiredSize || options.outWidth > desiredSize){
			// Example: 4000x3000 with desiredSize 1000 gives 0.25, exponent 2, sample size 4, and
			// a 1000x750 result. Rounding the exponent can leave the result above desiredSize: a
			// 2600-pixel side gives exponent 1.38, which rounds to 1, so the side becomes 1300.
			inSampleSize = desiredSize / (double) Math.max(options.outHeight, options.outWidth);
			// round to the nearest power of two
			double nPow2 = Math.log(inSampleSize)/Math.log(.5);
			nPow2 = Math.round(nPow2);
			inSampleSize = Math.pow(2, nPow2);
		}
		else
			inSampleSize = 1;//no downscaling is needed

		// Decode bitmap with inSampleSize set
		options = new BitmapFactory.Options();
		options.inSampleSize = (int) inSampleSize;		
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		} 

		Bitmap bitmap;

		try {
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		}
		catch (OutOfMemoryError err) {
			// Only one retry is made at double the sample size; a second OutOfMemoryError
			// propagates to the caller.
			options.inSampleSize *= 2;
			// The first decode has consumed the stream, so the retry reads the file anew.
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed close discards the decoded bitmap.
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Reads the file path from the media store's DATA column for the URI. It returns null when the
	 * query yields no cursor; managedQuery leaves the cursor's lifetime to the activity.
	 */
	public static String getPathFromUri(Uri uri, Activity a){

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = a.managedQuery(uri, projection, null, null, null);
		String path = null;
		if(cursor != null){
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}

	
	/**
	 * Swaps only exact opaque black and exact opaque white and leaves other colours alone; it
	 * edits the given bitmap in place and returns the same object.
	 */
	private static Bitmap invertBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w];
		for (int row = 0; row < h; row++) {
			bitmap.getPixels(pixels, 0, w, 0, row, w, 1);
			for (int i = 0; i < w; i++) {
				if(pixels[i] == Color.BLACK)
					pixels[i] = Color.WHITE;
				else if (pixels[i] == Color.WHITE)
					pixels[i] = Color.BLACK;
			}
			bitmap.setPixels(pixels, 0, w, 0, row, w, 1);
		}
		return bitmap;
	}

	/**
	 * Returns the saved PNG's absolute path, or null when imgPath is null or the file cannot be
	 * opened or closed.
	 */
	public static String preProcessImage(String imgPath) {
		Bitmap binarized;
		Pix pix;
		int originalAverage, binarizedAverage, averageOtsu;
		float blur;
		boolean darkText;

		String scanPath = null;
		if (imgPath != null) {
			File file = new File(imgPath);

			System.gc();
			double inSampleSize;
			// Lets the decode use 80 percent of the estimated free memory.
			int memoryAvailable = 80;
			//Get bounds and compute inSampleSize
			inSampleSize = ImageUtilities.computeSampleSize(file,
					memoryAvailable);

			//Now load bitmap in memory
			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = (int) inSampleSize; 
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = false;//No initial oil filter on the original image	
			FileInputStream inputStream;
			try {
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			} 

			Bitmap bitmap;

			try {
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			}
			catch (OutOfMemoryError err) {
				options.inSampleSize *= 2;
				// The first decode has consumed the stream, so the retry reads the file anew.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			}			

			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// This average of the untouched image is the reference the binarization checks below
			// compare against.
			originalAverage = getAverageColor(bitmap);
			Log.d("ImageUtilities", "Bitmap average Color: " + originalAverage);

			// Blur is measured on the bitmap before it is recycled; from here on all processing
			// uses the Pix copy.
			pix = ReadFile.readBitmap(bitmap);
			if(bitmap.getConfig() == Bitmap.Config.ARGB_8888){
				
				// The width and height passed here must match the centred window of at most
				// 256x256 that toYCbCrBytes extracts.
				blur = ImageBlur.isBlurred(toYCbCrBytes(bitmap), bitmap.getWidth() > 256 ? 256 : bitmap.getWidth(), bitmap.getHeight() > 256 ? 256 : bitmap.getHeight());
				Log.d("ImageUtilities", "Blur : " + blur);
			}
			else
				blur = 1;

			if(blur < 0.1){
				Log.d("ImageUtilities", "Picture is blurred, will enhance.");
				// Unsharp masking returns a new pix, so the old one is recycled once it has been
				// replaced.
				Pix blurred = pix;
				pix = Enhance.unsharpMasking(pix);
				blurred.recycle();
			}	
	
			bitmap.recycle();
			Log.d("ImageUtilities", "After reading bitmap pix depth: "+ pix.getDepth());			

			averageOtsu = AdaptiveMap.averageAfterOtsu(pix);

			Log.d("ImageUtilities", "Bitmap average Color after Otsu " + averageOtsu);

			//Check if text is dark or light

			if(averageOtsu < 100){
				darkText = false;
			}
			else
				darkText = true;

			// Dark text gets background normalisation with 128-pixel tiles; light text skips it
			// and uses 192-pixel tiles; both use smoothing 1.
			if(darkText){
				Log.d("ImageUtilities", "dark text");
				binarized = binarize(pix, true, 128, 1);
			} else {
				Log.d("ImageUtilities", "light text, skipping BackgroundNormMorph");
				binarized = binarize(pix, false, 192, 1);
			}

			binarizedAverage = getAverageColor(binarized);

			Log.d("ImageUtilities", "Bitmap average Color after the first normal process is finished: " + binarizedAverage);

			// For dark text, the result is retried when it is darker than the original or more
			// than 5 below averageOtsu; light text mirrors this. For example, with originalAverage 150,
			// averageOtsu 140 and binarizedAverage 130, 130 + 5 < 140, so it retries.
			if ((darkText && (binarizedAverage < originalAverage || binarizedAverage + 5 < averageOtsu))
					|| (!darkText && (binarizedAverage - 5 > averageOtsu || binarizedAverage > originalAverage))) {
				// Each rejected result is recycled before being replaced.
				binarized.recycle();
				Log.i("ImageUtilities",
						"Trying again without the BackgroundNormMorph, bigger tiles and no smoothing");
				// Retry: no BackgroundNormMorph, bigger tiles and no smoothing
				binarized = binarize(pix, false, 192, 0);

				binarizedAverage = getAverageColor(binarized);
				Log.d("ImageUtilities", "Bitmap average Color no AdaptMap: "
						+ binarizedAverage);
			}

			// This check runs whether or not the first retry happened and compares only against
			// the original average. The retry uses a 10000-pixel tile, so one threshold covers any
			// image up to that size.
			if ((darkText && binarizedAverage < originalAverage)
					|| (!darkText && (binarizedAverage > originalAverage))) {
				binarized.recycle();
				Log.i("ImageUtilities", "Trying again with Global Otsu no AdatpMap");
				// Retry: global Otsu, no AdaptMap
				binarized = binarize(pix, false, 10000, 0);

				binarizedAverage = getAverageColor(binarized);

				Log.d("ImageUtilities", "Bitmap average Color Global Otsu: "
						+ binarizedAverage);
			}

			//Check if lightText then we need to change source bitmap to black text on white
			if(!darkText){
				// Makes light text dark on white so every output has the same polarity.
				binarized = invertBitmap(binarized);
			}



			// File names have millisecond resolution; two calls within the same millisecond would
			// write the same file.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS")
					.format(new Date());
			String imageFileName =  timeStamp + ".png";

			File scanFile = new File(
					Environment.getExternalStorageDirectory() + "/Dalrino/Scans/", imageFileName);
			// The .nomedia marker is created only when the directory is newly made.
			if (!scanFile.getParentFile().exists()) {
				scanFile.getParentFile().mkdirs();
				File noMediaFile = new File(scanFile.getParentFile() + "/.nomedia");
				try {
					noMediaFile.createNewFile();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}			        

			// All binarize calls are finished, so the working pix is no longer needed.
			pix.recycle();//Cleanup
			Pix resultPix = ReadFile.readBitmap(binarized);			
			// The .png extension determines the written format.
			WriteFile.writeImpliedFormat(resultPix, scanFile);	
			resultPix.recycle();//Cleanup

			Log.d("ImageUtilities", "End of Image Pre-Process");
			scanPath = scanFile.getAbsolutePath();
		}

		return scanPath;
	}

	/**
	 * Convert the centre (at most 256x256) of the bitmap to interleaved YCbCr bytes.
	 */
	private static  byte[] toYCbCrBytes(Bitmap bitmap){

		// Takes a window of at most 256x256, centred by the offsets below; for a 1000-wide bitmap
		// offsetX is 372.
		int bitmapWidth = bitmap.getWidth() >256 ? 256 : bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight() > 256 ? 256 : bitmap.getHeight();
		int offsetX = 0, offsetY= 0;

		if (bitmap.getWidth() >256 ){
			offsetX = (bitmap.getWidth() - 256) / 2;
		}
		
		if (bitmap.getHeight() >256 ){
			offsetY = (bitmap.getHeight() - 256) / 2;
		}

		
		int[] bitmapPixels = new int[bitmapWidth * bitmapHeight];
		byte[] pixels = new byte[bitmapWidth * bitmapHeight * 3];

		double rgb_a[], YCbCr_a[];
		// These are the full-range BT.601 RGB-to-YCbCr coefficients. The chroma rows sum to zero,
		// so a grey pixel gives Cb and Cr of about 128.
		final double  a[][] = {{0.299, 0.587, 0.114}, {-0.168736, 
			-0.331264, 0.5}, {0.5, -0.418688, -0.081312}};

		int index = 0;

		// Using bitmapWidth as the stride packs the window rows contiguously into bitmapPixels.
		bitmap.getPixels(bitmapPixels, 0, bitmapWidth, offsetX, offsetY, bitmapWidth, bitmapHeight);

		for(int y = 0; y < bitmapHeight; y++){

			for(int x = 0; x < bitmapWidth; x++){

				rgb_a = new double[]{((bitmapPixels[(y*bitmapWidth)+x] >> 16) & 0xFF), 
						((bitmapPixels[(y*bitmapWidth)+x] >> 8) & 0xFF), 
						((bitmapPixels[(y*bitmapWidth)+x] >> 0) & 0xFF)};

				YCbCr_a = new double[]{	(a[0][0] * rgb_a[0] + a[0][1] * rgb_a[1] + a[0][2] * rgb_a[2]), 
						(a[1][0] * rgb_a[0] + a[1][1] * rgb_a[1] + a[1][2] * rgb_a[2] + 128.0), 
						(a[2][0] * rgb_a[0] + a[2][1] * rgb_a[1] + a[2][2] * rgb_a[2] + 128.0)};

				// Values are truncated to int; those above 127 keep their low 8 bits and show as
				// negative Java bytes. Output order is Y, Cb, Cr per pixel, row by row.
				pixels[index++] = (byte)(int)(YCbCr_a[0]);
				pixels[index++] = (byte)(int)(YCbCr_a[1]);
				pixels[index++] = (byte)(int)(YCbCr_a[2]);
			}
		}
		return pixels;
	}

}
