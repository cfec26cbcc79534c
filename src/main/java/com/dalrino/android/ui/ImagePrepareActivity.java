/*
 * Lets the user rotate and crop a picture before it is added to a document. onCreate takes the
 * source path from an ACTION_SEND stream or from the extras, reads the picture's orientation from
 * the MediaStore, and decodes a downsampled bitmap rotated by the saved and MediaStore angles.
 * onResume lays a centred crop overlay over that bitmap, and the rotate buttons add 90 degrees
 * either way and hand the bitmap to ImageRotateTask. onOKClick copies the crop region, optionally
 * fits it to an output size, picks a timestamped target path and passes the result to
 * ThumbnailTask. onPreparedImageSaved then either returns RESULT_OK with the paths or opens
 * DocumentActivity for shared pictures, while the saving flag blocks a second save until it or
 * showSaveError clears it.
 */
package com.dalrino.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.utils.AppPreferences;
import com.dalrino.android.utils.AppUtils;
import com.dalrino.android.utils.CropOverlay;
import com.dalrino.android.utils.FileUtilities;
import com.dalrino.android.utils.ImageTouchMode;
import com.dalrino.android.utils.ImageUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePrepareActivity extends FragmentActivity{

	Context context = this;
	/**
	 * When true, the MediaStore lookup is skipped, the retake button stays visible, and cancelling
	 * deletes the source file.
	 */
	private boolean fromCamera = false;
	/**
	 * Decides in onPreparedImageSaved whether to open DocumentActivity or return a result to the
	 * caller.
	 */
	boolean fromShareIntent;
	/**
	 * Decoded and rotated working image; the crop rectangles are in its pixel coordinates, not the
	 * original file's.
	 */
	Bitmap bitmap;
	String originalFilePath;
	private TextView titleView;
	protected boolean cropReady;
	protected boolean saving;
	CropImageView imageView;
	protected CropOverlay cropRegion;
	private Matrix imageMatrix;
	String documentId = null;
	private String preparedFileName;
	/**
	 * Set to -90 or 90 by the most recent rotate click, just before ImageRotateTask starts.
	 */
	int rotationStep;
	/**
	 * Net total of user turns in degrees, for example -180 after two left turns; it survives
	 * recreation through onSaveInstanceState.
	 */
	private int rotation;
	private int rotationMediaStore;
	String preparedFilePath;
	String thumbFilePath;
	AppPreferences preferences;
	private ThumbsDialog feedbackDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ImagePrepareActivity", "onCreate");
		setContentView(R.layout.image_prepare_view);
		preferences = new AppPreferences(ImagePrepareActivity.this.getApplicationContext());
		//get invoked from somewhere else
		if(getIntent().getAction() !=null && getIntent().getAction().equals(Intent.ACTION_SEND)){
			Bundle extras = getIntent().getExtras();
			if (extras != null) {	
				Uri imageUri = (Uri) extras.get(Intent.EXTRA_STREAM);
				if (imageUri != null) {		            	
					// Content URIs are resolved to a file path through ImageUtilities, and any
					// other scheme uses the URI's path part directly.
					if(imageUri.getScheme().equals("content")) {
						originalFilePath =  ImageUtilities.getPathFromUri(imageUri, ImagePrepareActivity.this);
					} else {
						originalFilePath = imageUri.getPath();
					}
					// A path inside the app's own data directory is dropped, so the check below
					// finishes the activity instead of preparing it.
					if (originalFilePath != null && isInAppDataDir(originalFilePath)) {
						originalFilePath = null;
					}
				}
			}
			if (originalFilePath != null && originalFilePath.length() > 0) {
				fromShareIntent = true;
			} else {
				finish();
				return;
			}
		}
		else {
			//get the extra parameters from the intent
			fromShareIntent = false;
			Bundle extras = getIntent().getExtras();
			// Outside a share, the extras must be present, since getString is called on them
			// without a null check.
			documentId = extras.getString("documentId");
			originalFilePath = extras.getString("imageOriginalFilePath");
			fromCamera = extras.getBoolean("imageFromCamera", false);
		}
			
		// On recreation the stored angles are reused, so the MediaStore is not queried again.
		if (savedInstanceState != null) {
			rotation = savedInstanceState.getInt("ImagePrepareActivity.rotation", 0);
			rotationMediaStore = savedInstanceState.getInt("ImagePrepareActivity.rotation.mediastore", 0);
		} else {
			rotation = 0;
			
			//find the rotation state in the MediaStore for non-camera pictures
			if (fromCamera == false) {
				// The external image table is matched on the DATA column first, and the internal
				// table is tried only when that gives no row.
				Cursor cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] {MediaStore.Images.ImageColumns.ORIENTATION},
						MediaStore.MediaColumns.DATA + " = ?",
						new String[] {originalFilePath},
						null);
				if (cursor != null && cursor.moveToFirst()) { 
					rotationMediaStore = cursor.getInt(0);
				} else {
					//maybe it is an internal file
					if (cursor != null) cursor.close();
					cursor = getContentResolver().query(
							MediaStore.Images.Media.INTERNAL_CONTENT_URI,
							new String[] {MediaStore.Images.ImageColumns.ORIENTATION},
							MediaStore.MediaColumns.DATA + " = ?",
							new String[] {originalFilePath},
							null);
					if (cursor != null && cursor.moveToFirst()) {
						rotationMediaStore = cursor.getInt(0);
					} else {
						//not found in the MediaStore - default 0
						Log.w("ImagePrepareActivity", "Could not find " + originalFilePath + " in the MediaStore. Rotation set to 0.");
						rotationMediaStore = 0;
					}
				}
				cursor.close();

			} else {
				rotationMediaStore = 0;
			}
		}
		
		titleView = (TextView) this.findViewById(R.id.title);
		this.titleView.setText(getString(R.string.title_prepare_image));

		File imageFile = null;
		if (originalFilePath != null) {
			imageFile = new File(originalFilePath);
		}
		// Starts as the source file's name and is replaced by a timestamped name in onOKClick.
		preparedFileName = imageFile.getName();
		
		if (!fromCamera) {
			ImageButton retakeButton = (ImageButton) findViewById(R.id.btn_retake);
			ImageView separatorView = (ImageView) findViewById(R.id.btn_retake_separator);
			retakeButton.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
		}
				
		//create a bitmap from the file, but consume less memory
		System.gc();
		// computeSampleSize returns a double that is truncated to the int inSampleSize, and the
		// decoder shrinks each dimension by that factor.
		double sampleSize = ImageUtilities.computeSampleSize(imageFile, 40);
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = (int) sampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(imageFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Nothing to prepare: the caller gets RESULT_CANCELED
			finish();
			return;
		}
		// The stream is closed right after decoding, even if the decode returned null.
		bitmap = BitmapFactory.decodeStream(fis, null, options);
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		//rotate the bitmap related to the last saved state
		int newRotation = rotation + rotationMediaStore;
		if (newRotation != 0) {
			System.gc();
			//normalize the angle into the range [0, 360)
			float degrees = newRotation;
			float normalizedDegrees;
			if (degrees == 0.0F) {
				normalizedDegrees = 0.0F;
			} else {
				float turns = degrees / 360.0F;
				// Worked values: -90 gives turns -0.25, (int)(-1.25) is -1, so the result is 270.
				// 450 gives (int)1.25 = 1, so the result is 90. 360 is left as is and the next
				// check maps it to 0.
				normalizedDegrees = degrees - (degrees < 0.0F ? (int) (turns - 1.0F) : degrees > 360.0F ? (int) turns : 0) * 360.0F;
				if (normalizedDegrees == 360.0F) {
					normalizedDegrees = 0.0F;
				}
			}
			bitmap = ImageUtilities.rotate(bitmap, (int) normalizedDegrees);
		}

		//set the bitmap
		imageView = (CropImageView) findViewById(R.id.image);
		imageView.setImageBitmap(bitmap);
		
		//init the crop settings
		aspectX = 0;
		aspectY = 0;
		outputWidth = 0;
		outputHeight = 0;
		keepAspect = true;
		growCrop = true;
		
		
		//hide the status bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
		// The help dialog appears on every creation while the preferences report it unread.
		if(!preferences.isReadPrepareHelp()) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.help_prepare_title)
			.setMessage("- " + getString(R.string.help_prepare_1)+"\n\n" +"- "+ getString(R.string.help_prepare_2)+"\n\n" +"- "+ getString(R.string.help_prepare_3))
			.setPositiveButton(getString(R.string.btn_understood), new ImagePrepareHelpReadListener(this))
			.setNegativeButton(getString(R.string.btn_read_later), new ImagePrepareDismissListener(this))
			.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 2, 3, 4 and 6 are the ones matched in onOptionsItemSelected.
		menu.add(0, 2, 0, R.string.menu_send_feedback).setIcon(R.drawable.ic_menu_send);
		menu.add(0, 3, 0, R.string.menu_help).setIcon(R.drawable.ic_menu_help);
		menu.add(0, 4, 0, R.string.menu_about).setIcon(R.drawable.ic_menu_about);
		menu.add(0, 6, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent helpIntent;
		switch (item.getItemId()) {
		case 3:
			helpIntent = new Intent(Intent.ACTION_VIEW);
			helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			helpIntent.putExtra("title", getString(R.string.title_help_image_prepare));
			helpIntent.putExtra("url", "file:///android_asset/help_getting_started.html");
			helpIntent.setClassName(ImagePrepareActivity.this, WebActivity.class.getName());
			startActivity(helpIntent);
			break;
		case 4:
			helpIntent = new Intent(Intent.ACTION_VIEW);
			helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			helpIntent.putExtra("title", getString(R.string.title_about));
			helpIntent.putExtra("url", "file:///android_asset/about.html");
			helpIntent.setClassName(ImagePrepareActivity.this, WebActivity.class.getName());
			startActivity(helpIntent);
			break;
		case 2:
			// Kept so that onPause and the thumbs handlers can dismiss the rating dialog.
			feedbackDialog = AppUtils.showRatingDialog(this, !preferences.isReviewPopupAskedLater(), preferences);
			break;
		case 6:
			helpIntent = new Intent();
			helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			helpIntent.setClassName(ImagePrepareActivity.this, DalrinoPreferencesActivity.class.getName());
			startActivity(helpIntent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	/**
	 * cropRegion is null until onResume has run initCropRegion, and the saving flag stops repeated
	 * taps while a save is running.
	 */
	public void onOKClick(View target) {
		if (saving) return;
		if (cropRegion == null) {
			showSaveError();
			return;
		}

		saving = true;

		// Copy cropped section of original bitmap into croppedBitmap
		Rect cropRect = cropRegion.getCropRect();
		int width = cropRect.width();
		int height = cropRect.height();

		Bitmap croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedBitmap);
		Rect dstRect = new Rect(0, 0, width, height);
		canvas.drawBitmap(bitmap, cropRect, dstRect, null);

		// Keep the original bitmap and give this sub-bitmap to the save function.
		Bitmap givenToSaveBitmap;

		if (outputWidth == 0 || outputHeight == 0) {
			givenToSaveBitmap = croppedBitmap;		    		    	
		}
		else {
			if (keepAspect) {
				// regular scaling
				Matrix m = new Matrix();
				// scaleAndCrop can return its input, so the crop is recycled only when a different
				// bitmap came back; otherwise the bitmap about to be saved would be freed.
				givenToSaveBitmap = ImageUtilities.scaleAndCrop(
						m, croppedBitmap, outputWidth, outputHeight,
						growCrop);
				if (croppedBitmap != givenToSaveBitmap) {
					croppedBitmap.recycle();
				}
			}
			else {
				// distorted scale to output params
				Bitmap b = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				Rect r = cropRegion.getCropRect();
				Rect dstRect2 = new Rect(0, 0, outputWidth, outputHeight);

				// now center
				int widthLeftOver = r.width() - dstRect2.width();
				int heightLeftOver = r.height() - dstRect2.height();
				int widthOffset = widthLeftOver/2;
				int heightOffset = heightLeftOver/2;

				r.inset(Math.max(0, widthOffset), Math.max(0, heightOffset));
				dstRect2.inset(Math.max(0, -widthOffset), Math.max(0, -heightOffset));

				c.drawBitmap(bitmap, r, dstRect2, null);
				// This branch draws from the original bitmap, so the earlier copy is not needed.
				croppedBitmap.recycle();
				givenToSaveBitmap = b;
			}
		}

		//generate a file name based on timestamp
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		preparedFileName = timeStamp + ".jpg";
		//prepare the path of the file that will be generated
		File preparedFile = new File(Environment.getExternalStorageDirectory() + "/PageKeeper/Prepared/", preparedFileName);
		// A .nomedia file is added only when this code creates the folder; an existing folder is
		// left as it is.
		if (!preparedFile.getParentFile().exists()){
			preparedFile.getParentFile().mkdirs();

			//also add a .nomedia file
			File nomediaFile = new File(preparedFile.getParentFile()+"/.nomedia");
			try {
				nomediaFile.createNewFile();

			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		// preparedFilePath is assigned before ThumbnailTask starts, and onPreparedImageSaved later
		// returns it to the caller.
		preparedFilePath = preparedFile.getAbsolutePath();
		new ThumbnailTask(this).execute(givenToSaveBitmap);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
	 * separator stops a sibling directory that shares the prefix, such as dataDir plus "2", from
	 * matching. A path that cannot be resolved counts as inside the directory and is rejected.
	 */
	private boolean isInAppDataDir(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Clearing saving lets the user press OK again after a failure.
	 */
	final void showSaveError() {
		saving = false;
		Toast.makeText(getApplicationContext(), getString(R.string.msg_saving_image_problem), Toast.LENGTH_LONG).show();
	}

	/**
	 * Static and given the activity explicitly. It clears saving and builds an ACTION_INSERT
	 * intent whose data is the document URI with documentId appended, or the bare collection URI
	 * when there is no document yet.
	 */
	static void onPreparedImageSaved(ImagePrepareActivity activity) {
		activity.saving = false;
		Uri documentsUri = DocumentContract.CONTENT_URI;
		Uri uri = activity.documentId != null ? Uri.withAppendedPath(documentsUri, activity.documentId) : documentsUri;
		Intent resultIntent = new Intent();
		resultIntent.setAction(Intent.ACTION_INSERT);
		resultIntent.setData(uri);
		resultIntent.putExtra("imageOriginalFilePath", activity.originalFilePath);
		resultIntent.putExtra("imagePreparedFilePath", activity.preparedFilePath);
		resultIntent.putExtra("imagePreparedThumbFilePath", activity.thumbFilePath);
		if (activity.fromShareIntent) {
			//started from a share intent: continue in the document screen
			resultIntent.setClass(activity.context, DocumentActivity.class);
			activity.startActivity(resultIntent);
		} else {
			activity.setResult(RESULT_OK, resultIntent);
			activity.finish();
		}
	}
	
	/**
	 * Only camera shots are deleted, because those files were taken for this flow; files from the
	 * gallery or a share are kept.
	 */
	public void onCancelClick(View target) {
		if(fromCamera) {
			
			FileUtilities.deleteFile(originalFilePath);
		}
		setResult(RESULT_CANCELED); 
		finish();
	}

	/**
	 * Result code 2 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0). The button is hidden
	 * unless the picture came from the camera.
	 */
	public void onRetakeClick(View target) {
		FileUtilities.deleteFile(originalFilePath);
		setResult(2);
		finish();
	}
	
    /**
     * rotation is updated before the task runs, so a recreation during the task still reapplies
     * the new angle to the freshly decoded bitmap.
     */
    public void onRotateLeftClick(View v) {
        System.gc();
        rotation = rotation - 90;
        rotationStep = -90;
        new ImageRotateTask(ImagePrepareActivity.this).execute(bitmap);
    }

    public void onRotateRightClick(View v) {
        System.gc();
        rotation = rotation + 90;
        rotationStep = 90;
        new ImageRotateTask(ImagePrepareActivity.this).execute(bitmap);
    }
    
    /**
     * Both angles are stored because onCreate applies their sum to a newly decoded bitmap, rather
     * than keeping the rotated one.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("ImagePrepareActivity.rotation", rotation);
    	outState.putInt("ImagePrepareActivity.rotation.mediastore", rotationMediaStore);
    }

	/**
	 * aspectX and aspectY of 0 mean a free crop, and circleCrop is never set to true in this
	 * class.
	 */
	private int aspectX;
	private int aspectY;
	private int outputWidth;
	private int outputHeight;
	private boolean keepAspect;
	boolean growCrop = true;
	private boolean circleCrop = false;

	/**
	 * With 16:9 on a 1000x800 image, aspectX is larger, so cropHeight is 1000*9/16 = 562 and the
	 * crop is centred at y = (800-562)/2 = 119. With 3:4, cropWidth is 800*3/4 = 600 and x = 200.
	 * Because onResume calls this every time, any adjustment the user made is reset.
	 */
	final void initCropRegion() {
		imageMatrix = imageView.getImageMatrix();
		// Clearing first stops repeated resumes from stacking overlays, so index 0 below is always
		// the overlay just added.
		imageView.cropRegions.clear();
		CropOverlay overlay = new CropOverlay(imageView);
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		Rect imageRect = new Rect(0, 0, imageWidth, imageHeight);
		
		int width;
		int height;
		if (aspectX == 0 || aspectY == 0) {
			width = imageWidth;
			height = imageHeight;
		}
		else {
			// fit the requested aspect ratio into the image
			int cropWidth = imageWidth;
			int cropHeight = imageHeight;
			
			if (aspectX > aspectY) {
				cropHeight = cropWidth * aspectY / aspectX; 
			} else {
				cropWidth = cropHeight * aspectX / aspectY;
			}
			
			width = cropWidth;
			height = cropHeight;
		}

		int x = (imageWidth - width) / 2;
		int y = (imageHeight - height) / 2;
		
		RectF cropRect = new RectF(x, y, x + width, y + height);
		// The last argument marks the crop as fixed-aspect only when both aspect values are
		// non-zero.
		overlay.setup(imageMatrix, imageRect, cropRect, circleCrop, aspectX != 0 && aspectY != 0);
		overlay.setMode(ImageTouchMode.Grow);
		imageView.cropRegions.add(overlay);
		imageView.invalidate();
		imageView.invalidate();
		cropRegion = imageView.cropRegions.get(0);
		cropRegion.showOverlay = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//dismiss dialogs
		if(progressDialog != null)progressDialog.dismiss();
		if(feedbackDialog != null)feedbackDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initCropRegion();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	ProgressDialog progressDialog;

	/**
	 * feedbackDialog is dismissed without a null check, so this handler relies on the rating
	 * dialog having been opened from menu item 2.
	 */
	public void onThumbsUpClick(View target) {
		preferences.setReviewPopupDisplayed();
		feedbackDialog.dismiss();
		Intent browserIntent = new Intent();
		browserIntent.setAction(Intent.ACTION_VIEW);
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browserIntent.setData(Uri.parse("https://market.android.com/details?id=com.dalrino.android"));
		startActivity(browserIntent); 
	}

	public void onAskMeLaterClick(View target) {
		preferences.setReviewPopupAskedLater();
		feedbackDialog.dismiss();
	}

	/**
	 * Unlike the other two rating handlers, this one checks feedbackDialog for null before
	 * dismissing it and then asks a follow-up question.
	 */
	public void onThumbsDownClick(View target) {
		if(feedbackDialog != null)feedbackDialog.dismiss();
		new AlertDialog.Builder(this)
		.setMessage(getString(R.string.label_why_not_happy))
		.setOnCancelListener(new ImagePrepareCancelListener(this))
		.setPositiveButton(getString(R.string.btn_yes), new ImagePrepareThumbsDownListener(this))
		.setNegativeButton(getString(R.string.btn_no), new ImagePrepareThumbsDownNoListener(this))
		.show();
	}

}
