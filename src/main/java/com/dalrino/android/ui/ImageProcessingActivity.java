/*
 * Takes an image path from the extras, decodes a downsampled bitmap and runs it through Leptonica:
 * conversion to 8-bit grey, unsharp masking, morphological background normalisation and Otsu
 * adaptive thresholding. The binarised bitmap is shown and written as a PNG with a random UUID
 * name under the Scans folder on external storage. All of this runs synchronously in onCreate, and
 * onSendToServerClick then hands the written file to SingleUploadActivity.
 */
package com.dalrino.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Enhance;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.dalrino.android.R;
import com.dalrino.android.utils.ImageUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageProcessingActivity extends Activity {

	private String outputFileName;
	private File outputFile;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ImageProcessingActivity", "onCreate");
		setContentView(R.layout.image_processing_view);

		Bundle extras = getIntent().getExtras();
		// The "imageFileUri" extra holds a plain path string here, which is wrapped directly in a
		// File.
		String fileName = extras.getString("imageFileUri");

		File file = null;
		if (fileName != null) {
			file = new File(fileName);
		}

		System.gc();
		// As in the prepare screen, the double sample size is truncated to the decoder's int
		// inSampleSize.
		double sampleSize = ImageUtilities.computeSampleSize(file, 33);
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = (int) sampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			finish();
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String log = "Start";

		log += ", Before reading bitmap";
		Log.i("ImageProcessingActivity", log);

		// The decoded bitmap is converted to a Leptonica Pix, and the log string grows one step at
		// a time so each Log.i call shows the progress so far.
		Pix pix0 = ReadFile.readBitmap(bitmap);

		log += ", after reading bitmap pix: " + pix0.getWidth() + " " + pix0.getHeight() + " " + pix0.getDepth();
		Log.i("ImageProcessingActivity", log);

		// Each step consumes the previous result, which is then recycled. pix1 is reassigned, and
		// only pix2 is passed to Binarize.
		Pix pix1 = Convert.convertTo8(pix0);
		pix0.recycle();
		Pix grey = pix1;
		pix1 = Enhance.unsharpMasking(pix1);
		grey.recycle();
		Pix pix2 = AdaptiveMap.backgroundNormMorph(pix1);
		pix1.recycle();

		log += ", before Binarize pix depth: " + pix2.getDepth();
		Log.i("ImageProcessingActivity", log);

		// The Otsu threshold is computed per 128x128 tile, with smoothing 1 in each direction and
		// a score fraction of 0.07; the result's depth is logged next.
		Pix pix3 = Binarize.otsuAdaptiveThreshold(pix2, 128, 128, 1, 1, 0.07f);
		pix2.recycle();

		log += ", after Binarize pix depth: " + pix3.getDepth();
		Log.i("ImageProcessingActivity", log);

		log += ", after deskew pix depth: " + pix3.getDepth();
		Log.i("ImageProcessingActivity", log);

		// The binary Pix is converted back to an Android bitmap, which is both displayed and
		// saved.
		Bitmap result = WriteFile.writeBitmap(pix3);
		pix3.recycle();

		log += ", after reading bmp from pix bmp: " + result.getWidth() + " " + result.getHeight();
		Log.i("ImageProcessingActivity", log);

		ImageView imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageBitmap(result);

		log += ", bmp should be set on the image end.";

		//save the image
		UUID uuid = UUID.randomUUID();
		this.outputFileName = uuid.toString() + ".png";

		//prepare the path of the file that will be generated
		this.outputFile = new File(Environment.getExternalStorageDirectory() + "/PageKeeper/Scans/", this.outputFileName);
		if (!this.outputFile.getParentFile().exists()){
			this.outputFile.getParentFile().mkdirs();
		}
		FileOutputStream fileOutStream;
		try {
			fileOutStream = new FileOutputStream(this.outputFile.getAbsolutePath());
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			result.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
			fileOutStream.close();
		} catch (IOException e) {
			// A write failure is only logged, so the file may be missing or incomplete when it is
			// sent.
			e.printStackTrace();
		}

		Log.i("ImageProcessingActivity", log);
	}

	public void onSendToServerClick(View target) {
		Intent imageProcessIntent = new Intent();
		imageProcessIntent.setClass(this, SingleUploadActivity.class);
		// This sends a file-scheme Uri under the same key that this activity itself reads as a
		// String path.
		imageProcessIntent.putExtra("imageFileUri", Uri.fromFile(this.outputFile));
		startActivity(imageProcessIntent);
	}

}
