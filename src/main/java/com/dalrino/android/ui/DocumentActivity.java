package com.dalrino.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.dalrino.android.R;
import com.dalrino.android.adapters.ScanImageThumbsAdapter;
import com.dalrino.android.adapters.TagsAdapter;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.ImageContract;
import com.dalrino.android.provider.TagContract;
import com.dalrino.android.service.DalriNoService;
import com.dalrino.android.utils.AppPreferences;
import com.dalrino.android.utils.AppUtils;
import com.dalrino.android.utils.FileUtilities;
import com.dalrino.android.utils.ImageUtilities;
import com.dalrino.android.utils.UserId;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import uk.co.jasonfry.android.tools.ui.SwipeView;

/**
 * Screen for a single document: the pages of its images in a swipe view, the OCR text in a short
 * and a full-screen form, and its tags. It opens either with VIEW (an existing document) or with
 * INSERT (an image to add, creating the document if needed). Loader ids: 1 loads all tags for the
 * suggestion overlay, 3 loads this document's tags, and 4 loads this document's images.
 */
public final class DocumentActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks {
	
	boolean thumbsScrollEnabled ;
	
	/*** Indicates if the full text page is being shown ***/
	boolean fullTextShowing ;
	
	/*** Indicates if a full image is being viewed ***/
	boolean fullImageShowing ;
	
	boolean initialLoad ;
	
	boolean documentReloading ;
	
	/*** Indicates if the tagsOverlay is being shown ***/
	private boolean tagsOverlayShowing;
	
	/**
	 * File name returned by AppUtils.capturePhoto. It is resolved under "/Dalrino/" on
	 * external storage, both to build the image path and to delete the file when the capture is
	 * cancelled or retaken.
	 */
	private String cameraFileName ;
	
	/*** Indicates if the insert document process finished and the document has its own uri ***/
	private boolean insertFinished;
	
	/*** The id of the document the image was inserted into ***/
	private int insertedDocumentId;
	
	Uri documentUri;
	
	boolean licenseChecked ;
	private LicenseCheckerCallback licenseCallback;
	private LicenseChecker licenseChecker;
	
	/*** Reference to the application context ***/
	Context appContext;
	Cursor documentCursor;
	Cursor tagCursor;
	Cursor imageCursor;
	String ocrLanguage ;
	private LayoutInflater inflater;
	private ScanImageThumbsAdapter thumbAdapter;
	
	private TagsAdapter tagBarAdapter;
	private SimpleCursorAdapter tagAdapter;
	ContentObserver documentObserver;
	
	ImageButton sendOcrButton;
	ImageButton saveButton;

	ViewFlipper imageTextFlipper;
	WebView fullScanWebView;
	
	SwipeView imageSwipe;
	
	/*** Document title edit box ***/
	private EditText titleEdit;
	Button titleDoneButton;
	
	TextView ocrText;
	EditText fullOcrEdit;
	ListView tagSuggestionList;
	HorizontalListView documentTagList;
	HorizontalListView thumbsList;
	private TextView tagsLabel;
	private TextView noTagsMessage;
	LinearLayout tagsOverlay;
	
	AppPreferences settings;
	
	private ProgressDialog loadingDialog;
	ContentResolver contentResolver ;
	InputMethodManager inputMethod;
	private String documentTitle;

	/*** Menu to show the "share action" ***/
	private ActionPopupWindow shareMenu;
	private String documentId;
	
	/*** Dialog to show the feedback options ***/
	private ThumbsDialog feedbackDialog;
	
	/*** Indicate if this document was opened by a notification ***/
	private boolean fromNotification;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	static final int CAMERA_LIBRARY_REQ = 1 ;
	static final int CAMERA_CUSTOM_REQ = 2 ;
	static final int CAMERA_INTENT_REQ = 3 ;
	static final int IMAGE_PREPARE_REQ = 4 ;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.document_view);
		
		initialLoad = true;

		fullTextShowing = false ;

		fullImageShowing = false ;

		thumbsScrollEnabled = true;

		sendOcrButton = (ImageButton) findViewById(R.id.btn_send_ocr);
		saveButton = (ImageButton) findViewById(R.id.btn_save);
		imageSwipe = (SwipeView) findViewById(R.id.image_swipe);
		titleEdit = (EditText) findViewById(R.id.documentTitle);
		titleDoneButton = (Button) findViewById(R.id.btn_title_done);
		
		ocrText = (TextView)findViewById(R.id.ocrText);
		fullOcrEdit = (EditText)findViewById(R.id.ocrTextFull);

		tagSuggestionList = (ListView)findViewById(R.id.tag_list_to_add);
		
		thumbsList = (HorizontalListView)findViewById(R.id.scanImageThumbs_list);
		fullScanWebView = (WebView)findViewById(R.id.full_scan_image);
		
		documentTagList = (HorizontalListView)findViewById(R.id.document_tag_list);
		tagsOverlay = (LinearLayout)findViewById(R.id.tags_overlay);
		noTagsMessage = (TextView) findViewById(R.id.msg_no_tags_overlay);
		
		tagsLabel = (TextView)findViewById(R.id.label_document_tags);
		
		imageTextFlipper = (ViewFlipper)findViewById(R.id.image_text_flipper);
		
		// Default no overlay when initialized
		tagsOverlay.setVisibility(View.INVISIBLE);
		
		// Default hide the save button and edit text mode
		saveButton.setVisibility(View.GONE);
		titleDoneButton.setVisibility(View.GONE);
		
		
		// Check if the document is being inserted (so we don't have to reload it)
		if(savedInstanceState != null){
			// The insert state survives recreation. Without it, a recreated INSERT activity would
			// add the same image to the document again instead of reloading the document.
			this.insertFinished = savedInstanceState.getBoolean("documentActivity.insert.document.finished", false);
			this.insertedDocumentId = savedInstanceState.getInt("documentActivity.insert.document.finished.id", -1);
			this.cameraFileName = savedInstanceState.getString("documentActivity.camera.file");
			// Read here, as refreshDocumentViews runs before onRestoreInstanceState.
			this.tagsOverlayShowing = savedInstanceState.getBoolean("documentActivity.showing.tagsoverlay", false);
		} else {
			// Default not being inserted
			this.insertFinished = false ;
			// -1 means no image has been inserted by this activity yet.
			this.insertedDocumentId = -1 ;
		}
		
		this.appContext = getApplicationContext();
		settings = new AppPreferences(this.getApplicationContext());

	    this.inputMethod = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    
		this.contentResolver = getContentResolver();
		
		this.inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Initial scale 1 (percent) opens the image fully zoomed out, with the wide viewport off.
		// The built-in controls let the user zoom in.
		fullScanWebView.getSettings().setBuiltInZoomControls(true);
		fullScanWebView.getSettings().setUseWideViewPort(false);
		fullScanWebView.setInitialScale(1);
		
		// Set the options to the share menu
		ActionItem shareTextItem = new ActionItem();
		shareTextItem.setLabel(this.getString(R.string.label_share_text));
		
		ActionItem shareImageItem = new ActionItem();
		shareImageItem.setLabel(this.getString(R.string.label_share_image));
		
		this.shareMenu = new ActionPopupWindow(this);
		this.shareMenu.addItem(shareTextItem);
		this.shareMenu.addItem(shareImageItem);
		this.shareMenu.setListener(new ShareSelectionCallback(this));
		
		// Initialize and set the thumbs adapter to the gallery
		thumbAdapter = new ScanImageThumbsAdapter (getApplicationContext());
		thumbsList.setAdapter(thumbAdapter);
		thumbsList.setOnItemClickListener(new ThumbnailClickListener(this));
			
		this.ocrText.setOnClickListener(new DocumentEditClickListener(this));
			 
		this.titleEdit.setOnClickListener(new DocumentSelectAllClickListener(this));
		this.titleEdit.setOnTouchListener(new DocumentTouchListener(this));
		this.titleEdit.setOnFocusChangeListener(new DocumentFocusListener(this));
		this.titleEdit.setOnEditorActionListener(new DocumentEditorActionListener(this));
 		
    	String[] from = new String[] { "name" };
    	int[] to = new int[] { R.id.manage_tag_name };
    	
    	this.tagBarAdapter = new TagsAdapter(this,R.layout.tag_bar_item, from, to ,false,-1);
		this.documentTagList.setAdapter(this.tagBarAdapter);
		
		this.documentTagList.setOnItemClickListener(new DocumentTagItemClickListener(this));
		
		// Loader 1 only queries the tag table, so it can start before any document is loaded.
		// Loaders 3 and 4 read documentCursor and are started from refreshDocumentViews.
		this.getSupportLoaderManager().initLoader(1, null, this);
		
		from = new String[] { "name" };
    	to = new int[] { R.id.btn_tag };
	    
		tagAdapter = new SimpleCursorAdapter(this, R.layout.tag_overlay_item, null, from, to,0);
		tagSuggestionList.setAdapter(tagAdapter);
		
		tagSuggestionList.setOnItemClickListener(new DocumentAddTagClickListener(this));
        
        // Without extras, fromNotification keeps its default of false.
        if(getIntent().getExtras()!=null)
        	// Check if this document was opened by notification
        	this.fromNotification = getIntent().getExtras().getBoolean("fromNotification", false);
        
        // Load the document and all related information
        loadDocumentFromIntent();
        
       
        // The help dialog is shown on every creation until the settings report it as shown.
        if(!settings.isReadDocumentHelp()){
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	
        	alertDialogBuilder.setTitle(R.string.help_document_title);
        	alertDialogBuilder.setMessage("- " + getString(R.string.help_document_1) 
         			+ "\n\n- " +  getString(R.string.help_document_2) 
         			+ "\n\n- " + getString(R.string.help_document_3) 
         			+ "\n\n- " + getString(R.string.help_document_4) 
         			+ "\n\n- " + getString(R.string.help_document_5) 
         			+ "\n\n- " + getString(R.string.help_document_6) )
    	        	.setPositiveButton(getString(R.string.btn_understood), new DocumentHelpReadListener(this))
    	        	.setNegativeButton(getString(R.string.btn_read_later), new DismissDialogListener( this));
        	
        	alertDialogBuilder.show();		
        }
        
        
	}
	
	@Override
	protected final void onStop(){
		super.onStop();

		// Clean up memory
		this.imageSwipe.getChildContainer().removeAllViews();
		
	}
    
	/**
	 * Loads a document using an intent parameter
	 */
	private void loadDocumentFromIntent() {
		
		// This dialog is cancelled in onLoadFinished, once loader 4 delivers the images, or when
		// the document cannot be loaded.
		this.loadingDialog = ProgressDialog.show(this, getString(R.string.msg_loading), getString(R.string.msg_wait), true);

        final Intent intent = getIntent();
        
        // Default VIEW action to avoid multiple null checks
        String action = Intent.ACTION_VIEW;
        if (intent.getAction() != null) {
            action = intent.getAction();
        }
        
        this.documentUri = intent.getData();
        
        // Only VIEW and INSERT load anything. On a first load with any other action,
        // documentCursor stays null and the activity finishes below.
        if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
        	this.loadDocument(this.documentUri);
        }
        if (action.equalsIgnoreCase(Intent.ACTION_INSERT)) {
        	// The image was already added on an earlier pass, so the document is reloaded by its
        	// stored id rather than inserting the image again.
        	if(this.insertFinished && this.insertedDocumentId != -1){
        		this.documentUri = Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(insertedDocumentId));
				this.loadDocument(documentUri);
				
			}else {
				this.addImageFromIntent(intent);
			}
		}
        
        // loadDocument may already have shown a toast and called finish on this path.
        if (this.documentCursor == null || !this.documentCursor.moveToFirst()) {
        	this.loadingDialog.cancel();
        	finish();
        } else {
        	this.refreshDocumentViews();
        }
        
        // Registered in onResume, which follows; it observes every URI under the document
        // content URI, descendants included, not only this document.
        this.documentObserver = new DocumentContentObserver(this, new Handler());
        
        // Get the name of the OCR language specified in settings
        this.ocrLanguage = AppUtils.getNameById(settings.getOcrLanguage(),contentResolver);
        // Default to English as a last resource
        if(ocrLanguage == null){
        	ocrLanguage = "English";
        }
		
	}

	/**
	 * Loads a document with the specified URI
	 * 
	 * @param uri
	 *            The URI to the document to load
	 */
	final void loadDocument(final Uri uri) {

		// Only the first row is used. Callers must check moveToFirst before reading columns.
		this.documentCursor = queryDocument(uri);
		
		if (this.documentCursor != null && this.documentCursor.moveToFirst()) {
			
			// The managed cursor follows the activity lifecycle, so it is deactivated and
			// requeried along with it.
			this.startManagingCursor(this.documentCursor);
			
			// 0 means not changed
			if(this.documentCursor.getInt(3) == 1){
				// Reset the flag to 0
				ContentValues cv = new ContentValues();
				
	        	// Clearing the flag here means the "changed" mark is reset once the document has
	        	// been opened.
	        	cv.put("changed_since_last_viewed", 0);

	       		int updatedDocuments = contentResolver.update(uri, cv, null, null);

	    		// Error message
	       		if(updatedDocuments != 1)
	       			Log.e("DocumentActivity", "Problem while setting Document.CHANGED_SINCE_LAST_VIEW to 0");
			}
			
		} else {
			Log.e("DocumentActivity", "Could not read document: " + uri);
			Toast.makeText(appContext, getString(R.string.msg_document_not_exist),Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Column indexes used throughout this class follow DocumentContract.PROJECTION: 0 id, 1 title,
	 * 2 status, 3 changed-since-viewed flag, 4 OCR text, 7 OCR language id. Status values used
	 * here: 1 is set when images are added, 2 is treated as "in process", and 3 is treated as
	 * "processed".
	 */
	private Cursor queryDocument(final Uri uri){
		
		return this.contentResolver.query(uri, DocumentContract.PROJECTION, null, null, null);
	}

	/**
	 * Adds the image specified by the intent to the document, creating the
	 * document first if it doesn't exist yet
	 * 
	 * @param intent
	 *            The intent that specified the document and the image to add
	 */
	private void addImageFromIntent(final Intent intent) {

		// Get the file path of the selected image from bundle
		final String originalFilePath = intent.getExtras().getString("imageOriginalFilePath");

		// Insert or update the document and then insert the image
		if (FileUtilities.fileExists(originalFilePath)) {

			// Check if it's a new document
			if (!AppUtils.isInteger(this.documentUri.getLastPathSegment())) {
				
				// Get the current timestamp
				final ContentValues values = new ContentValues();
				// The title is the "untitled" label followed by today's date as eight digits
				// (yyyyMMdd).
				final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				final String now = formatter.format(new Date());

				values.put("title", this.getString(R.string.label_untitled) + now);
				// New documents start with status 1. created and modified get the same timestamp
				// only approximately, since currentTimeMillis is read twice.
				values.put("status", 1);
				values.put("created", System.currentTimeMillis());
				values.put("modified", System.currentTimeMillis());

				final Uri uri = this.contentResolver.insert(DocumentContract.CONTENT_URI, values);

				if (uri == null) {
					Log.e("DocumentActivity","Problem while inserting a new document.");
					Toast.makeText(appContext, this.getString(R.string.msg_document_add_error), Toast.LENGTH_LONG).show();
					return;
				} else {
					this.documentUri = uri ;
					
					this.documentCursor = this.queryDocument(this.documentUri);
					if (this.documentCursor != null && this.documentCursor.moveToFirst()) {
						this.startManagingCursor(this.documentCursor);
						
					} else {
						Log.e("DocumentActivity","Could not read document: " + documentUri);
						Toast.makeText(appContext,this.getString(R.string.msg_document_read_error, documentUri.getFragment()),Toast.LENGTH_LONG).show();
						
						return;
					}
				}
			} else {
				
				this.documentCursor = this.queryDocument(this.documentUri);
				
				if (this.documentCursor != null && this.documentCursor.moveToFirst()) {
					this.startManagingCursor(this.documentCursor);
					
					// Clear the status
					ContentValues values = new ContentValues();
					values.put("status", 1);
					
					values.put("modified", System.currentTimeMillis());
					
					// The update is addressed by the id from the cursor, not by documentUri as
					// passed in.
					Uri docUri = Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(this.documentCursor.getInt(0)));
					int updatedDocuments = contentResolver.update(docUri, values, null, null);

		    		// Error message
		    		if(updatedDocuments != 1){
		    			Log.e("DocumentActivity", "Problem while updating the document status, document no: " + this.documentCursor.getInt(0));
		 				finish();
		 				return;
		    		}
		    		
		    		// Reload the cursor
					this.documentCursor.requery();
					this.documentCursor.moveToFirst();
					
				} else {
					Log.e("DocumentActivity","Could not read document: " + documentUri);
					Toast.makeText(appContext,this.getString(R.string.msg_document_read_error, documentUri.getFragment()),Toast.LENGTH_LONG).show();
					return;
				}
			}

			final ContentValues values = new ContentValues();
			// The image row is linked to the document by its id, column 0.
			values.put("document_id", this.documentCursor.getInt(0));
			values.put("created", System.currentTimeMillis());

			// Get the prepared file path from bundle
			final String preparedFilePath = intent.getExtras().getString("imagePreparedFilePath");
			
			// A prepared file that exists gives status 2 and records the prepared path, plus the
			// thumbnail path if one was sent. Otherwise only the original path is stored, with
			// status 1.
			if (FileUtilities.fileExists(preparedFilePath)) {

				values.put("status", 2);
				values.put("prepared_filepath", preparedFilePath);
				
				// Check if the thumbnail path is send on the intent
				final String preparedThumbFilePath = intent.getExtras().getString("imagePreparedThumbFilePath");
				
				if(preparedThumbFilePath != null){
					values.put("prepared_thumb_filepath", preparedThumbFilePath);
				}
				
			} else {
				values.put("status", 1);

			}
			
			values.put("original_filepath", originalFilePath);

			final Uri uri = this.contentResolver.insert(ImageContract.CONTENT_URI, values);

			if (uri == null) {
				Log.e("DocumentActivity","Problem while inserting a new image.");
				Toast.makeText(appContext, this.getString(R.string.msg_image_add_error),Toast.LENGTH_LONG).show();
				return;
			} else {

				// From now on, loadDocumentFromIntent reloads by insertedDocumentId instead of
				// calling this method again. onSaveInstanceState keeps both values across
				// recreation.
				this.insertFinished = true;
				// Update the id for later use
				this.insertedDocumentId = this.documentCursor.getInt(0);
				
				// Flip back from the text page so the new image can be seen.
				if(this.fullTextShowing){
					this.showImagesPage();
				}
				
			}
			
		} else {
			// The image file does not exist
			Log.e("DocumentActivity", "Image does not exists: " + originalFilePath);
			Toast.makeText(appContext, this.getString(R.string.msg_image_dont_exists, originalFilePath),Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	public final void onActivityResult(final int requestCode,final int resultCode, final Intent data) {

		String imageFilePath;
		
		switch (requestCode) {
		case CAMERA_LIBRARY_REQ: // Picked a photo from the library
			// If the user picked a photo, create an intent to handle the photo
			if (resultCode == RESULT_OK) {

				// The file path comes from ImageUtilities.getPathFromUri. When that yields null, the
				// raw path of the URI is used.
				final Uri selectedImageUri = data.getData();
				
				// Fallback to uri if dataColumn is null
				final String dataColumn = selectedImageUri.getPath();
				// Get the file path
				final String value = ImageUtilities.getPathFromUri(selectedImageUri, this);
				
				imageFilePath = (value == null) ? dataColumn : value;
				
				final Intent launchPrepareIntent = new Intent(this, ImagePrepareActivity.class);
				
				launchPrepareIntent.putExtra("imageOriginalFilePath", imageFilePath);
				// documentId was set by onAddFromGalleryClick just before the picker was started.
				launchPrepareIntent.putExtra("documentId", documentId);
				
				this.startActivityForResult(launchPrepareIntent, IMAGE_PREPARE_REQ);
			}
		break;
		case CAMERA_INTENT_REQ: // Take a photo with the default camera
			if (resultCode == RESULT_OK) {
				
				// The camera wrote its image to this path, built from cameraFileName.
				imageFilePath = Environment.getExternalStorageDirectory() + "/Dalrino/" + this.cameraFileName;
				
				final Intent launchPrepareIntent = new Intent(this, ImagePrepareActivity.class);
				launchPrepareIntent.putExtra(
						"imageOriginalFilePath",
						imageFilePath);
				launchPrepareIntent.putExtra("imageFromCamera", true);
				launchPrepareIntent.putExtra("documentId", documentId);
				
				this.startActivityForResult(launchPrepareIntent, IMAGE_PREPARE_REQ);
			} else if(resultCode == RESULT_CANCELED){
				// Cancelling removes the file reserved for the capture.
				final File file = new File(Environment.getExternalStorageDirectory() + "/Dalrino/", this.cameraFileName);
				file.delete();
			}
			break;
		case CAMERA_CUSTOM_REQ:
			
			switch(resultCode){
			case RESULT_OK:
				
				this.documentUri = data.getData();
				
				this.addImageFromIntent(data);
				// The result intent becomes the activity's intent. A later loadDocumentFromIntent,
				// and the INSERT check in onLoadFinished, then read its action and data.
				this.setIntent(data);
				break;
			// Result code 2 discards the previous capture file and starts a new capture, replacing
			// cameraFileName.
			case 2:
				
				
				final File oldFile = new File(Environment.getExternalStorageDirectory() + "/Dalrino/", this.cameraFileName);
				oldFile.delete();
				this.cameraFileName = AppUtils.capturePhoto(this);
				
				break;
			}
			
			break;
		case IMAGE_PREPARE_REQ:
			
			switch(resultCode){
			case RESULT_OK:

				this.documentUri = data.getData();
				this.addImageFromIntent(data);
				this.setIntent(data);

				break;
			// Same retake handling as for CAMERA_CUSTOM_REQ.
			case 2:
				
				final File oldFile = new File(Environment.getExternalStorageDirectory() + "/Dalrino/", this.cameraFileName);
				oldFile.delete();
				this.cameraFileName = AppUtils.capturePhoto(this);
				
				break;
			}
			
			break;
		}
	}
	
	/**
	 * Reloads the document when the activity is restarted
	 */
	@Override
	protected final void onRestart(){
		super.onRestart();
		// Reload to pick up changes made while the activity was stopped, and to rebuild the image
		// pages cleared in onStop.
		this.loadDocumentFromIntent();
		
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids 2 to 6 must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, Menu.NONE,
				R.string.menu_send_feedback).setIcon(
				R.drawable.ic_menu_send);
		menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_search)
				.setIcon(R.drawable.ic_menu_search);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_help).setIcon(
				R.drawable.ic_menu_help);
		menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_about)
				.setIcon(R.drawable.ic_menu_about);
		menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_settings).setIcon(
				R.drawable.ic_menu_preferences);

		return true;
	}
	
	/**
	 * Child 0 of the flipper is the images page, and child 1 is the full-text page.
	 */
	final void showImagesPage(){

		// Show images/text
		imageTextFlipper.setAnimation(AnimationUtils.loadAnimation(appContext,
				R.anim.slide_right));
		imageTextFlipper.setDisplayedChild(0);

		// Show send OCR button and hide the save button
		sendOcrButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.GONE);
		
		fullTextShowing = false ;
		
	}
	

	/**
	 * Define the behavior of the options menu
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {

		Intent intent = null;
		String title ;
		String url ;

		switch (item.getItemId()) {
		case 2:
			this.feedbackDialog = AppUtils.showRatingDialog(this, !this.settings.isReviewPopupDisplayed(),this.settings);
			break;
		case 5:
			this.onSearchRequested();
			break;
		case 3:

			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			title = getString(R.string.title_help_document);
			// Resolves to the help_getting_started.html asset.
			url = "file:///android_asset/%%%.html".replace("%%%", "help_getting_started");
			intent.putExtra("title", title);
			intent.putExtra("url", url);
			intent.setClassName(this,WebActivity.class.getName());
			startActivity(intent);

			break;
		case 4:

			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			title = getString(R.string.title_about);
			url = "file:///android_asset/%%%.html".replace("%%%", "about");
			intent.putExtra("title", title);
			intent.putExtra("url", url);
			intent.setClassName(this,WebActivity.class.getName());
			startActivity(intent);
			break;
		case 6:
			// Start the preferences activity
			intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setClassName(this,DalrinoPreferencesActivity.class.getName());
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onBackPressed(){
		
		if (this.fullTextShowing) {
			// Check if the text was modified before changing
			if(!this.fullOcrEdit.getText().toString().equals(this.ocrText.getText().toString())){
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				// Construct and show a save text confirm dialog
	        	
	        	alertDialogBuilder.setMessage(getString(R.string.msg_save_text_confirm))
	        	.setCancelable(false)
	        	.setPositiveButton(getString(R.string.btn_yes), new SaveTextListener(this))
	        	.setNegativeButton(getString(R.string.btn_no), new DiscardTextListener( this));
	        	alertDialogBuilder.create().show();				
			} else {
				showImagesPage();
			}
			
			
		} else if(this.fullImageShowing){
			// Show images flipper
			this.imageTextFlipper.setAnimation(AnimationUtils.loadAnimation(appContext,R.anim.slide_right));
			this.imageTextFlipper.setDisplayedChild(0);
			
			// false clears only the in-memory cache; disk files are kept.
			this.fullScanWebView.clearCache(false);
			
			this.fullImageShowing = false;
		}else if(this.tagsOverlay.getVisibility() == View.VISIBLE){
			// Hide the tag overlays
			this.hideTagsOverlay();
		} else {
			final String currentTitle = titleEdit.getEditableText().toString();
			// Check if the title was changed before finish
			if(!currentTitle.equals(this.documentCursor.getString(1))){
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				
	        	// Construct and show a save title confirm dialog 
	        	alertDialogBuilder.setMessage(getString(R.string.msg_save_title_confirm))
	        	.setCancelable(false)
	        	.setPositiveButton(getString(R.string.btn_yes), new SaveTitleListener(this,currentTitle))
	        	.setNegativeButton(getString(R.string.btn_no), new FinishOnClickListener(this));
	        	alertDialogBuilder.create().show();
			}else {
				// returnToDashboard only starts the dashboard when this screen was opened from a
				// notification.
				returnToDashboard();
				finish();
			}
		}
		
	}
	
	/*************************************************************************
	 * Button action methods 
	 ***********************************************************************/
	 /**
	  * Action to trigger on the home button click on the action bar
	  * Go to documents dashboard
	  * @param v
	  */
	  public final void onHomeClick(final View v){
	   final Intent intent = new Intent();
	   intent.setClass(appContext, DashboardActivity.class);
	   startActivity(intent);
	  }
	
	public final void onAddFromGalleryClick(final View view) {
		
		// Always hide suggestion overlay
		hideTagsOverlay();
		
		// Check if the document is in process, in this case the 
		// changes can't be done
		if(this.documentCursor.getInt(2) != 2){
			
			// Kept for onActivityResult, which forwards it to ImagePrepareActivity.
			this.documentId = String.valueOf(this.documentCursor.getInt(0));
			
			final Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			this.startActivityForResult(Intent.createChooser(intent,
					this.getString(R.string.label_add_from_gallery)), CAMERA_LIBRARY_REQ);
		} else {
			Toast.makeText(appContext, getString(R.string.msg_document_in_process), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Method to add an image to the document from the default camera or the customized one
	 * @param view
	 */
	public final void onAddFromCameraClick(final View view) {
		
		// Always hide suggestion overlay
		this.hideTagsOverlay();
		
		// Check if the document is in process, in this case the 
		// changes can't be done
		if(this.documentCursor.getInt(2) != 2){
			
			if(settings.isUseDalrinoCamera()){
				
				
				final Intent intent = new Intent();
				intent.setClass(appContext, CaptureActivity.class);
				intent.putExtra("documentId", String.valueOf(this.documentCursor.getInt(0)));
				this.startActivityForResult(intent, CAMERA_CUSTOM_REQ);
				
			} else {
				this.cameraFileName = AppUtils.capturePhoto(this);
			}
			
		} else {
			Toast.makeText(appContext, this.getString(R.string.msg_document_in_process), Toast.LENGTH_SHORT).show();
		}
			
	}
	
	public final void onOverlayClick(final View view){
		this.hideTagsOverlay();
	}
	
	/**
	 * Trigger to delete the current document
	 * @param v
	 */
	public final void onDeleteClick(final View v){
		this.hideTagsOverlay();
		
		// A document in process (status 2) cannot be deleted.
		if(this.documentCursor.getInt(2) != 2){
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	
        	alertDialogBuilder.setMessage(getString(R.string.msg_delete_document_confirm))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.btn_yes), new DeleteYesListener(this))
			.setNegativeButton(getString(R.string.btn_no), new DeleteNoListener(this));
        
			alertDialogBuilder.create().show();
        
		} else {
			Toast.makeText(appContext, this.getString(R.string.msg_document_in_process), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Shows the dialog asking why the user is not happy
	 * @param view
	 */
	public final void onThumbsDownClick(final View view){
		
		if(this.feedbackDialog != null){
			this.feedbackDialog.dismiss();
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// set dialog message
		alertDialogBuilder.setMessage(this.getString(R.string.label_why_not_happy))
			.setOnCancelListener(new ThumbsDownCancelListener(this))
			.setPositiveButton(this.getString(R.string.btn_yes), new ThumbsDownYesListener(this))
			.setNegativeButton(this.getString(R.string.btn_no),new ThumbsDownNoListener(this));

			alertDialogBuilder.show();
		
	}
	
	
	/**
	 * Opens the market page of the application
	 * @param view
	 */
	public final void onThumbsUpClick(final View view){
		this.settings.setReviewPopupDisplayed();
		this.feedbackDialog.dismiss();
		
		final Intent mkt = new Intent();
		mkt.setAction(Intent.ACTION_VIEW);
		mkt.addCategory(Intent.CATEGORY_BROWSABLE);
		mkt.setData(Uri.parse("https://market.android.com/details?id=com.dalrino.android"));
		startActivity(mkt);
	}
	
	/**
	 * Remembers that the user wants to be asked again later and closes the rating dialog
	 * @param view
	 */
	public final void onAskMeLaterClick(final View view){
		this.settings.setReviewPopupAskedLater();
		this.feedbackDialog.dismiss();
	}
	
	/**
	 * Dismiss the tags overlay if it's being shown
	 */
	final void hideTagsOverlay (){
		
		// Fill-after is off, so once the fade ends the view draws at full opacity again unless its
		// visibility is changed.
		if(this.tagsOverlay.getVisibility() == View.VISIBLE){
			// fade the view out
			final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500);
			anim.setFillAfter(false);
			anim.setAnimationListener(new FadeOutListener (this));
			
			this.tagsOverlay.startAnimation(anim);
			
		}
	}
	
	final void restartTagsLoader(){
		this.getSupportLoaderManager().restartLoader(1, null, this);
	}
	
	/**
	 * Starts the dashboard activity when the document was opened by a notification,
	 * unless the dashboard is the calling activity
	 */
	final void returnToDashboard (){
		if(this.fromNotification){
			// If the class that invoked this activity is DashboardActivity we just have to dismiss ourselves
			if(this.getCallingActivity() == null || !DashboardActivity.class.getName().equals(this.getCallingActivity().getClassName())){
				final Intent intent = new Intent();
				intent.setClass(appContext, DashboardActivity.class);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Launches a share intent passing the image file path and the type
	 */
	public final void shareImage(){
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
		
		// Get the file path of the page shown (the prepared file, else the original, as in
		// addPageImage) and guess the content type for the share intent
		this.imageCursor.moveToPosition(this.imageSwipe.getCurrentPage());
		String imageFilePath = this.imageCursor.getString(4);
		if(imageFilePath == null || imageFilePath.equalsIgnoreCase("")){
			imageFilePath = this.imageCursor.getString(3);
		}
		final Uri stream = Uri.parse("file://" + imageFilePath);
		String contentType = URLConnection.guessContentTypeFromName(imageFilePath);
		
		if(contentType == null){
			
			imageFilePath = imageFilePath.substring(imageFilePath.lastIndexOf(".")+1);
			
			contentType = "image/*";
			
			if(imageFilePath.equalsIgnoreCase("jpg") || imageFilePath.equalsIgnoreCase("jpeg") ){
				contentType = "image/jpeg";
			} else if(imageFilePath.equalsIgnoreCase("png") ){
				contentType = "image/png";
			}
		}
		
		intent.setType(contentType);
		
		intent.putExtra(Intent.EXTRA_STREAM,stream);
		startActivity(Intent.createChooser(intent,"Share Image"));
	}
	
	public final void shareSelectedText (){
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.setType("text/plain");
		
		final int start = fullOcrEdit.getSelectionStart();
		final int end = fullOcrEdit.getSelectionEnd();
		
		// A selection made backwards has start greater than end. The bounds are ordered so
		// substring always gets start ≤ end: start 10, end 4 gives substring(4, 10).
		final int selectionStart = (start>=end) ? end : start ; 
		final int selectionEnd = (start>=end) ? start : end ; 
		
		String text = this.fullOcrEdit.getText().toString().substring(selectionStart, selectionEnd);

		// An empty selection (start == end) gives "", so the whole short OCR text is shared
		// instead.
		if (text == null || text.length() == 0) {
			text = this.ocrText.getText().toString();
		}
		
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent,"Share Text"));
	}
	
	/**
	 * Show the tags overlay to select/add tags to the document
	 * @param view
	 */
	public final void onAddTagToDocumentClick(final View view){
		
		if(this.tagsOverlay.getVisibility() == View.INVISIBLE || this.tagsOverlay.getVisibility() == View.GONE){
			
			this.tagsOverlay.setVisibility(View.VISIBLE);
			
			// fade the view in
			final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			
			this.tagsOverlay.startAnimation(anim);
			
		} else {
			this.hideTagsOverlay();
		}
		
	}
	
	/**
	 * Add a new tag when pressing the add (+) button
	 * 
	 * @param view
	 *            The view that activated the listener
	 */
	public final void onAddTagClick(final View view) {

		final EditText tagName = new EditText(this);
		tagName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		// Forces the keyboard up for the dialog's input field, with no hide flags.
		this.inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		
		new AlertDialog.Builder(this)
		.setTitle(this.getString(R.string.label_tag_add))
		.setView(tagName).        
		setPositiveButton("Ok", new AddTagOkListener(this, tagName))
		.setNegativeButton("Cancel",new DialogHideKeyboardListener(this, tagName)).show();
	}
	
	/**
	 * Send the text to be processed by OCR
	 * @param v
	 */
	public final void onSendOCRClick(final View v){
		
		// Always hide suggestion overlay
		hideTagsOverlay();
		
		if(AppUtils.isNetworkAvailable(appContext)){

			// If there's no OCR language specified, we set it to the one in settings
			if(this.documentCursor.getInt(7) <= 0){
				this.setOcrLanguage(this.settings.getOcrLanguage());
			}
			
			// If the document is being processed it can't be sent again
			if(this.documentCursor.getInt(2) == 2 )	{
				
				Toast.makeText(appContext, this.getString(R.string.msg_document_in_process), Toast.LENGTH_LONG).show();
			} else if(this.documentCursor.getInt(2) == 3 ) {
				
				// Check OCR language against settings configuration
				final int ocrLanguageId = this.documentCursor.getInt(7);
				final int localeLanguageId = this.settings.getOcrLanguage();
					
				// The document was processed in a language other than the current setting, so the
				// user is asked whether to process it again.
				if(ocrLanguageId != localeLanguageId){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					// Construct and show a change OCR language confirm dialog
			        alertDialogBuilder.setMessage(getString(R.string.msg_change_ocr_language,
				        	 AppUtils.getNameById(ocrLanguageId,contentResolver),
				        	 AppUtils.getNameById(localeLanguageId,contentResolver)))
			        	.setCancelable(true)
			        	.setPositiveButton(getString(R.string.btn_yes), new ChangeOcrLanguageListener(this))
			        	.setNegativeButton(getString(R.string.btn_no), new OcrLanguageNoListener(this));
			        	alertDialogBuilder.create().show();
				}else {
					// The document was already processed in this language
					Toast.makeText(appContext, this.getString(R.string.msg_document_already_processed, 
							AppUtils.getNameById(ocrLanguageId,contentResolver)), Toast.LENGTH_LONG).show();
				}
			} else {
				this.initLicensing(false);
			}
		} else {
			Toast.makeText(appContext, this.getString(R.string.msg_internet_not_available), Toast.LENGTH_LONG).show();
		}
	}
	
	/*
	 * Init the LicenseChecker and LicenseCallBack objects and run the
	 * license check when a device id is available
	 */
	final void initLicensing(final boolean fromManageOCRList){
		
		// Stores the argument on the activity, where it is read outside this method.
		this.licenseChecked = fromManageOCRList;
    
		this.licenseCallback = new DocumentLicenseCallback (this);
	
		// The instance is discarded. It is created before the static getUserId read below.
		new UserId(appContext);
	   
	    // This will be null if not available
	   final UUID uuid = UserId.getUserId();
	   
	    // Without a device id no license check runs, so nothing further happens for this request.
	    if(uuid != null){
	    	this.licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(
					AppUtils.keyBytes, this.getPackageName(),uuid.toString())), AppUtils.publicKey);

	        this.licenseChecker.checkAccess(licenseCallback);
	    }

	}
	
	/**
	 * Starts the OCR service for the current document and shows the scan help if needed
	 * @param forceOcrLaunch Passed to the service to force the OCR launch
	 */
	final void launchOcr(final boolean forceOcrLaunch){
		
		final Intent intent = new Intent(this, DalriNoService.class);
		intent.setAction("com.dalrino.android.OCR");
		// The service receives the document URI built from its id.
		intent.setData(Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(this.documentCursor.getInt(0))));
		intent.putExtra("forceOCRLaunch", forceOcrLaunch);
		this.startService(intent);
		
		Toast.makeText(appContext, this.getString(R.string.msg_scanning_started, this.ocrLanguage), Toast.LENGTH_SHORT).show();
		
		// The scan help is shown after every launch until the settings report it as shown.
		if(!settings.isReadScanHelp()){
			new AlertDialog.Builder(this)
			.setTitle(R.string.help_scan_title)
			.setMessage("- " + getString(R.string.help_scan_1)
					+ "\n\n- " + getString(R.string.help_scan_2)
					+ "\n\n- " + getString(R.string.help_scan_3)
					+ "\n\n- " + getString(R.string.help_scan_4))
			.setPositiveButton(getString(R.string.btn_understood), new ScanHelpReadListener(this))
			.setNegativeButton(getString(R.string.btn_read_later), new CancelDialogListener(this)).show();
		}
	}
	
	final void setOcrLanguage(final int languageId){
		
		final ContentValues values = new ContentValues();
		
		values.put("ocr_language_id", languageId);

		// Addressed by documentUri, which onActivityResult may have replaced.
		final int updatedDocuments = this.contentResolver.update(this.documentUri, values, null, null);

		// Error message
		if(updatedDocuments != 1){
			Log.e("DocumentActivity", "Problem while setting Document.OCR_LANGUAGE_ID to " + languageId);
		} else {
			
			//Refresh the document cursor
			this.documentCursor.requery();
			this.documentCursor.moveToFirst();
		}
	
	}
	
	/**
	 * Save the text edited by the user in the fullscreen text
	 * @param v
	 */
	public final void onSaveClick(final View v){
		this.saveOcrText();
	}
	
	/**
	 * Saves the full text if it was modified
	 */
	final void saveOcrText(){
		
		final ContentValues values = new ContentValues();
		
		final String text = this.fullOcrEdit.getText().toString();
		
		// Check if the text was modified before saving
		if(!text.equals(this.ocrText.getText().toString())){
			
			values.put("ocr_text", text);
			values.put("modified", System.currentTimeMillis());
			
			final Uri uri = Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(this.documentCursor.getInt(0)));
			
			final int updatedDocuments = this.contentResolver.update(uri, values, null, null);
			
			// Error/Success message
			if(updatedDocuments == 1){
	
				// Change the text in the mini text view
				this.ocrText.setText(text);
				
				Toast.makeText(appContext, this.getString(R.string.msg_save_text_successfull), Toast.LENGTH_SHORT).show();
			} else {
				Log.e("DocumentActivity", "Problem while saving the text.");
				Toast.makeText(appContext, this.getString(R.string.msg_document_text_save_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Handles a save document title button click
	 * @param v The view that was clicked (done button)
	 */
	public final void onSaveDocumentTitleClick(final View v){
		
		// Here we just have to check if the document title has changed and save it
		final String currentTitle = this.titleEdit.getEditableText().toString();
		
		this.saveDocumentTitle(currentTitle);
		// Set the view as done
		this.titleDoneButton.setVisibility(View.GONE);
		
		// Close the keyboard
		this.inputMethod.hideSoftInputFromWindow(this.titleEdit.getWindowToken(), 0);
		
		
	}
	
	/**
	 * Show the general search view
	 * @param view
	 */
	public final void onSearchClick(final View view){
		this.onSearchRequested();
	}
	
	/**
	 * Opens the manage tags activity
	 * @param view
	 */
	public final void onManageTagsClick(final View view){
		final Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setClassName(this, ManageTagsActivity.class.getName());
		startActivity(intent);
	}
	
	/*********************************************************************** 
	 * End of button action methods 
	 ***********************************************************************/
	
	/**
	 * Handles a document title save request
	 * @param currentTitle The title to save
	 */
	final void saveDocumentTitle(final String currentTitle){
		
		// Check if the title was modified before saving
		if(!currentTitle.equals(this.documentCursor.getString(1))){
			
			final ContentValues values = new ContentValues();
			
			values.put("title", currentTitle);
			values.put("modified", System.currentTimeMillis());
			
			final Uri uri = Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(this.documentCursor.getInt(0)));
			
			// Unregister content observer to avoid cicles
			this.contentResolver.unregisterContentObserver(this.documentObserver);
			
			final int updatedDocuments = this.contentResolver.update(uri, values, null, null);
			
			// Register again the document observer
			this.contentResolver.registerContentObserver(DocumentContract.CONTENT_URI, true,this.documentObserver);
			
			// Error/Success message
			if(updatedDocuments == 1){
				
				//Refresh the document cursor
				this.documentCursor.requery();
				this.documentCursor.moveToFirst();
				
				Toast.makeText(appContext, this.getString(R.string.msg_save_title_successfull), Toast.LENGTH_SHORT).show();
			} else {
				Log.e("DocumentActivity", "Problem while saving the new document title: " + currentTitle);
				Toast.makeText(appContext, this.getString(R.string.msg_document_title_save_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public final void onShareClick(final View v){
		
		// Always hide suggestion overlay
		hideTagsOverlay();
		
		// Status 3 or stored OCR text means there is text to offer. Otherwise only the image can
		// be shared.
		if(this.documentCursor.getInt(2) == 3 
			|| this.documentCursor.getString(4) != null ){
			// In this case we have to show the index selection menu for sharing
			if(this.fullTextShowing){
				// If we are in text mode we share the selected text only
				this.shareSelectedText();
			// Check if the image is not being shown
			} else if(!this.fullImageShowing){
				// Get the location of the button from the view
				shareMenu.show(v);
			} else {
				// If we are in image mode we share the current image
				this.shareImage();
			}
		} else {
			// Share the current image
			this.shareImage();
		}
		
	}
	
	public final void onSeeMoreClick(final View v){
		
		
		// Show full text from ocr text, as a tap on the excerpt does
		new DocumentEditClickListener(this).onClick(v);
		
	}
	
	/**
	 * Keeps images only on the pages around the selection and frees the others. Moving forward
	 * from 2 to 3 clears pages 0 and 1 and loads page 4 if it exists; pages 2 and 3 already hold
	 * images. A jump of more than one or two pages also loads the new page and the page before it.
	 */
	public final void preloadPageImages(final int currentSelected,final int nextSelected){
		
		
		if(nextSelected > currentSelected){
			
			// Remove all the past one
			for(int i = 0; i < nextSelected; i++){
				
				// Keeps page nextSelected - 1, the neighbour just left behind.
				if (nextSelected - i > 1){
					((ViewGroup)this.imageSwipe.getChildContainer().getChildAt(i)).removeAllViews();
				}
			}
			
			// Load the next one, as long as we are not in the last one
			if(nextSelected != this.imageSwipe.getPageCount() - 1){
				this.addPageImage(nextSelected + 1);
			}
			
			if(nextSelected - currentSelected > 1){
				this.addPageImage(nextSelected);
			}
			
			if(nextSelected - currentSelected > 2){
				this.addPageImage(nextSelected-1);
			}
			
		}else {
			
			// Remove all the following ones
			for(int i = this.imageSwipe.getPageCount() - 1; i > nextSelected; i--){
				
				// Keeps page nextSelected + 1.
				if (i - nextSelected > 1){
					((ViewGroup)this.imageSwipe.getChildContainer().getChildAt(i)).removeAllViews();
				}
			}
			
			// Load the previous one, as long as we are not in the first one
			if(nextSelected != 0){
				this.addPageImage(nextSelected - 1);
			}
			
			if(currentSelected - nextSelected > 1){
				this.addPageImage(nextSelected);
			}
			
			if(currentSelected - nextSelected > 2){
				this.addPageImage(nextSelected+1);
			}
		}
		
		
	}


	@Override
	@SuppressWarnings("unchecked")
	public final Loader onCreateLoader(final int id, final Bundle args) {
		
		CursorLoader cursorLoader = null;
		Uri uri ;
		
        // Ids 1, 3 and 4 must match onLoadFinished and onLoaderReset. Any other id returns null.
        switch (id) {
        case 3:
        	// Tags of this document only, addressed by appending "document/<id>" to the tag URI.
        	uri = Uri.withAppendedPath(TagContract.CONTENT_URI, "document/" + this.documentCursor.getInt(0));
        	cursorLoader = new CursorLoader(this, uri ,TagContract.PROJECTION, null, null, null);
        	break;
        case 1:
        	  	 
        	cursorLoader = new CursorLoader(this, TagContract.CONTENT_URI,
        			TagContract.PROJECTION, null, null, null);
        	
        	break;
        case 4:
        	// All images whose document_id is this document's id, in the provider's default order.
        	cursorLoader = new CursorLoader(this,ImageContract.CONTENT_URI,ImageContract.PROJECTION,"document_id = ?" ,new String[]{String.valueOf(this.documentCursor.getInt(0))} , null);
        	break;
        }
        
        return cursorLoader;
	}

    @Override
    public final void onLoadFinished(final Loader loader,final Object data) {
    	
    	final Cursor cursor = (Cursor) data;
    	
    	final int loaderID = loader.getId();
    	
    	switch(loaderID){
    	case 3:
    		
    		// In this loader we fill the textvew with a string, in the other loaders we fill a listview
	    	// Swap the new cursor in.
	    	this.tagBarAdapter.swapCursor(cursor);
	    	
	    	this.tagCursor = cursor ;
	    	if(cursor != null){
	    		// Set the no of tags label
	    		if(!cursor.moveToFirst()){
	    			
	    			// With no tags, the label uses the plural form for 0 followed by the "none"
	    			// text.
	    			this.tagsLabel.setText(getResources().getQuantityString(R.plurals.label_document_tags,0) + " "+ getString(R.string.msg_none));
	    		} else {
	    			this.tagsLabel.setText(getResources().getQuantityString(R.plurals.label_document_tags,cursor.getCount()));
	    		}
	    	}
        	break;
    	case 1:

        	// Swap the new cursor in.
        	this.tagAdapter.swapCursor(cursor);
        	
        	// A null or empty tag cursor shows the "no tags" message instead of the list.
        	if(cursor != null && cursor.getCount() > 0){
        		this.noTagsMessage.setVisibility(View.GONE);
        		this.tagSuggestionList.setVisibility(View.VISIBLE);
        		
        	} else {
        		this.tagSuggestionList.setVisibility(View.GONE);
        		
        		this.noTagsMessage.setText(R.string.msg_no_tags);
        		this.noTagsMessage.setVisibility(View.VISIBLE);
        		
        	}
        	break;
    	case 4:
    		
        	// Swap the new cursor in.
        	this.thumbAdapter.swapCursor(cursor);
        	
        	this.imageCursor = cursor ;
        	
        	if(cursor != null && cursor.moveToFirst()){
        		
        		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    			
    			// Pages are rebuilt from scratch on every delivery: one empty FrameLayout per
    			// image row. Images are filled in later by addPageImage.
    			this.imageSwipe.getChildContainer().removeAllViews();
    			
    			// Calculate the width of the center margin
    			final int width = this.imageSwipe.setPageWidth(display.getWidth());

    			for(int i = 0; i < cursor.getCount(); i++){
        			final FrameLayout page = new FrameLayout(this);
        			
        			// The first page gets the margin on its left and the last page on its right.
        			// With a single image only the left margin is set. Middle pages keep default
        			// layout params.
        			if(i == 0 ){
        				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, ImageUtilities.dipToPixels(appContext, getString(R.dimen.scan_image_height)));
        				lp.leftMargin = width ;
        				page.setLayoutParams(lp);
        				
        			} else if(i == cursor.getCount()-1){
        				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, ImageUtilities.dipToPixels(appContext, getString(R.dimen.scan_image_height)));
        				lp.rightMargin = width ;
        				page.setLayoutParams(lp);
        			}
        			
        			this.imageSwipe.addView(page);
        		}
    			
    			final DocumentScrollListener listener = new DocumentScrollListener(this);
				
    			this.imageSwipe.setOnPageChangedListener(listener);
    			
    			// An INSERT intent opens on the last page; anything else opens on the first.
    			if(this.getIntent() != null && this.getIntent().getAction() != null 
    					&& this.getIntent().getAction().equalsIgnoreCase(Intent.ACTION_INSERT)){
    				// For insert we show from the end
    				this.updatePageImageWindow(cursor, cursor.getCount()-1 );
    				
    				// Scroll the document tag list to the last image position
    				this.documentTagList.scrollTo(cursor.getCount()-1);
    				
    			}else {
    				this.updatePageImageWindow(cursor, 0);
    			}    			
    			
    			loadingDialog.cancel();
        		
        	} else {
        		Log.w("DocumentActivity", "No images in the document");
        		loadingDialog.cancel();
        	}
    		
    		break;
    	}
    }

    @Override
    public final void onLoaderReset (final Loader loader){
    	// Releases the adapters' references before the loader closes the cursor.
    	final int loaderID = loader.getId();
    	
    	switch(loaderID){
    	case 1:
        	// This is called when the last Cursor provided to onLoadFinished()
        	// is about to be closed.
    		this.tagAdapter.swapCursor(null);    		
        	break;
    	case 3:
    		this.tagBarAdapter.swapCursor(null);
    		break;
    	case 4:
    		this.thumbAdapter.swapCursor(null);
    		break;
    	}
    }
    
    /**
     * Loads the selected page and its neighbours and clears pages further away. clearPageImages
     * has an exclusive end, so a call with start == end clears nothing.
     */
    private void updatePageImageWindow(final Cursor cursor,final int selected){
    
    	this.clearPageImages(selected, selected);
    	this.addPageImage(selected);
		
		if(cursor.getCount() > 1){
			if(selected == 0){
				
				if(cursor.getCount() > 2){
					this.clearPageImages(2, cursor.getCount()-1);
				}
				this.addPageImage(1);
				
			} else {
				 if(cursor.getCount() > 2){
					 this.clearPageImages(0, cursor.getCount() - 3);
				 }
				 
				 if(selected == (cursor.getCount() - 1)){
					 this.addPageImage(selected-1);
				 } else {
					 if(cursor.getCount() > 3){
						 this.clearPageImages(0, selected-2);
						 this.clearPageImages(selected+2, cursor.getCount()-1);
					 }
					 
					 this.addPageImage(selected+1);
					 this.addPageImage(selected-1); 
				 }
			}
		}
		
		// Set the correct scrolling
		this.imageSwipe.scrollToPage(selected);
    }
    
    /**
     * Removes the images of the swipe view pages from start (inclusive) to end (exclusive)
     */
    private void clearPageImages(final int start, final int end){
    	// Pages start to end - 1. Every index must be an existing page, or getChildAt returns
    	// null.
    	for(int i = start; i < end; i++){
    		((ViewGroup)this.imageSwipe.getChildContainer().getChildAt(i)).removeAllViews();
    	}
    }
    
    /**
     * Adds an image view to the selected position on the swipe view
     * @param selected The page to set the image to
     */
    private void addPageImage(final int selected){

    	// Add the imageview to the page
    	final ImageView imageView = (ImageView) inflater.inflate(R.layout.swipe_item, imageSwipe,false);

    	imageView.setClickable(true);
    	imageView.setOnClickListener(new PreviewClickListener(this));
    	
    	// Moves the shared imageCursor. Its other readers, shareImage and PreviewClickListener, move
    	// it to the page shown first.
    	this.imageCursor.moveToPosition(selected);
    	
    	// Bitmaps are decoded scaled to the display width.
    	final int width = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		
    	
		String filePath = this.imageCursor.getString(4);
		
		// Prefers the prepared file (column 4). Falls back to the original (column 3) when the
		// prepared path is null or empty.
		if(filePath == null || filePath.equalsIgnoreCase("")){
			filePath = this.imageCursor.getString(3);
		}
		
		Bitmap bmp = ImageUtilities.loadScaledBitmap(filePath, width);

		imageView.setImageBitmap(bmp);
    	
		((ViewGroup)imageSwipe.getChildContainer().getChildAt(selected)).addView(imageView);
		
    }
	
	@Override
	protected final void onSaveInstanceState(final  Bundle bundle){
		
		bundle.putBoolean("documentActivity.showing.fulltext", this.fullTextShowing);
		// Restored into tagsOverlayShowing and applied in refreshDocumentViews.
		bundle.putBoolean("documentActivity.showing.tagsoverlay", this.tagsOverlay.isShown());
		bundle.putBoolean("documentActivity.insert.document.finished",this.insertFinished);
		bundle.putInt("documentActivity.insert.document.finished.id",this.insertedDocumentId);
		bundle.putString("documentActivity.camera.file", this.cameraFileName);
		
		super.onSaveInstanceState(bundle);        
		
	}
	
	@Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      this.fullTextShowing = savedInstanceState.getBoolean("documentActivity.showing.fulltext", false);
      
      if(this.fullTextShowing){
    	  // Child 1 is the full-text page.
    	  this.imageTextFlipper.setDisplayedChild(1);
      }
      
      this.tagsOverlayShowing = savedInstanceState.getBoolean("documentActivity.showing.tagsoverlay", false);
      
  }
	
	@Override
	protected final void onResume() {
		super.onResume();
		
		// The observer is null until loadDocumentFromIntent has run.
		if(this.documentObserver != null)
		this.contentResolver.registerContentObserver(DocumentContract.CONTENT_URI, true,this.documentObserver);
	}

    
	@Override
	protected final void onPause() {
		super.onPause();
		// Unregisters the observer registered in onResume.
		this.contentResolver.unregisterContentObserver(this.documentObserver);
		
		if(this.feedbackDialog != null)
			this.feedbackDialog.dismiss();
		
	}

	/**
	 * Refresh the full text and the mini version
	 */
	final void refreshDocumentViews() {
		
		// Restart the loader to requery and update the UI
		this.getSupportLoaderManager().restartLoader(4, null, this);
		
		// Update the ocr text views if the document was processed
		if ((this.documentCursor.getInt(2) == 3)
				|| this.documentCursor.getString(4) != null) {
			this.ocrText.setText(this.documentCursor.getString(4));
			this.ocrText.invalidate();

			this.fullOcrEdit.setText(this.documentCursor.getString(4));
			this.fullOcrEdit.setEnabled(true);
		} else {
			this.ocrText.setText(this.getString(R.string.msg_not_scanned_yet));
		}
		
		// Set the title
		this.documentTitle = this.documentCursor.getString(1);
		this.titleEdit.setText(this.documentTitle);
		
		// Loader 3 reads the document id when created, so it is restarted whenever the document is
		// reloaded.
		this.getSupportLoaderManager().restartLoader(3, null, this);
		
		this.restartTagsLoader();
		
		this.documentReloading = false;
		
		// Hide the keyboard
		this.inputMethod.hideSoftInputFromWindow(this.ocrText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Show the tags overlay if it was being shown
		if(tagsOverlayShowing){
			this.tagsOverlay.setVisibility(View.VISIBLE);
		}
		
	}
	
}
