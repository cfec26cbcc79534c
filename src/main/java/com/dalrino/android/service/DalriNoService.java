/*
 * Runs OCR for one document in the background. An intent carrying a document content URI is
 * checked against the licensed user token. The document is marked in process (status 2) and each
 * of its images is preprocessed. The images are then uploaded to the OCR web service under one
 * random container id, and the server is polled until the text is ready. The text is appended to
 * the document's ocr_text (or replaces it when forceOCRLaunch is set), a default title may be
 * derived from it, and the document and images are marked done. Notification id 1 shows progress
 * and id 2 the outcome; every failure after locking resets the document to status 1, posts an
 * error notification and closes both cursors.
 */
package com.dalrino.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.dalrino.android.R;
import com.dalrino.android.model.JobResponseStatus;
import com.dalrino.android.model.MobileServiceResponseStatus;
import com.dalrino.android.model.JobStatus;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.ImageContract;
import com.dalrino.android.ui.DocumentActivity;
import com.dalrino.android.utils.AppPreferences;
import com.dalrino.android.utils.AppUtils;
import com.dalrino.android.utils.HttpUtilities;
import com.dalrino.android.utils.ImageUtilities;
import com.dalrino.android.utils.UserId;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, so two
 * documents are processed in sequence and the fields below are only touched by that thread.
 */
public class DalriNoService extends IntentService {

	/**
	 * Holds the most recently built notification, whether the progress one or a result one; each
	 * build overwrites it.
	 */
	private Notification notification;
	/**
	 * Assigned in onHandleIntent before the progress notification is posted; showNotification
	 * relies on it, so it must not run before that assignment.
	 */
	private NotificationManager notificationManager;
	
	public DalriNoService() {
		// The name passed here is used for the IntentService worker thread.
		super("DataService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started through intents; returning null means clients cannot bind to
		// it.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Polls the server until the OCR job is done and fetches the resulting text
	 * @param response the MobileServiceResponseStatus from the first portion of the OCR process
	 * @return the resulting OCR content, or "Error Occured in OCR - Code 082" when the job failed
	 */
	private String fetchOcrText(MobileServiceResponseStatus response) {
		Log.d("DalriNoService", "ocrContentResult");
		
		// Manage the transition between a fake container id and a null one
		if (response.getContainerId().equals("00000000-0000-0000-0000-000000000000")) {
			response.setContainerId(null);
		}
		
		String ocrContent = "";
		// counter counts completed status checks; with 50 checks about 5 seconds apart, polling
		// gives up after roughly 250 seconds.
		int counter = 0;
		// Check the status of the portion of the OCR process that deals with
		// the postprocessing logic conversion.
		while (((response.getProcessStatus() == JobStatus.Submitted) || 
				(response.getProcessStatus() == JobStatus.False))
				&& (counter < 50)) {
			try {
				// The wait comes before each check, so even the first status query happens 5
				// seconds after the upload.
				Thread.sleep(5000);
				Log.d("DalriNoService", "Try number: " + counter + " ocrContentResult Status: " + 
						response.getProcessStatus());
				// The returned status replaces response, so the loop condition and the switch
				// below always see the latest server state; if the call throws, the error is
				// logged and the loop repeats without incrementing counter.
				response = HttpUtilities.checkFileStatus(getApplicationContext(), HttpUtilities.ocrServiceUrl(), response);
				
				counter++;
			} catch (Exception ex) {
				Log.e("ERROR", ex.getMessage());
			}
		}
		// Reaching 50 checks, or ending with a null status, yields the error sentinel without the
		// status being examined.
		if (counter < 50 && response.getProcessStatus() != null) {
			Log.d("DalriNoService", "ocrContentResult Status: " + response.getProcessStatus());
			switch (response.getProcessStatus()) {
				case Submitted:
					ocrContent = "Submitted without respose";
					break;
				case True:
					// A True status fetches the processed content and takes its job id field as
					// the OCR text.
					JobResponseStatus jobResponse = HttpUtilities.
							getProcessedFileContent(getApplicationContext(), HttpUtilities.ocrServiceUrl(), response);
					Log.d("DalriNoService", "Status: "+ jobResponse.getStatus());
					ocrContent = jobResponse.getJobId();
					break;
				case Finished:
					// Finished fetches the same way, but leaves the text empty when the reply is
					// null.
					jobResponse = HttpUtilities.
						getProcessedFileContent(getApplicationContext(), HttpUtilities.ocrServiceUrl(), response);
					if (jobResponse != null) {
						ocrContent = jobResponse.getJobId();
					}
					break;
				case FailedNoFunds:
					ocrContent = "Failed ... No Funds";
					break;
					
			    case FailedDownload:
			    	ocrContent = "Failed download";
			    	break;
			    	
			    case FailedConversion:
			    	ocrContent= "Conversion failed";
			    	break;
			    	
			    case FailedInternalError:
			    	ocrContent = "Internal server error";
			    	break;
			    	
			    case Expired:
			    	ocrContent = "Session expired";
			    	break;
			    // Any status not listed, including one the server adds later, gets the sentinel
			    // directly.
			    default: 
			    	ocrContent = "Error Occured in OCR - Code 082";
				
			}
			// A failed job has no text: its message is logged and the caller gets the error
			if (response.getProcessStatus() != JobStatus.True && response.getProcessStatus() != JobStatus.Finished) {
				Log.e("DalriNoService", "OCR job ended " + response.getProcessStatus() + ": " + ocrContent);
				// Callers compare against this exact string, so the specific failure text set
				// above only reaches the log.
				ocrContent = "Error Occured in OCR - Code 082";
			}
		} else {
			ocrContent = "Error Occured in OCR - Code 082";
		}
		return ocrContent;
	}

	

	/**
	 * Builds a notification that opens DocumentActivity on dataUri with ACTION_VIEW and the
	 * fromNotification extra, then posts it in place of the progress notification.
	 */
	private void showNotification(int iconId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, Uri dataUri) {
	    long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(this, DocumentActivity.class);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.setData(dataUri);	
		notificationIntent.putExtra("fromNotification", true);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification = new Notification.Builder(this).setSmallIcon(iconId).setTicker(tickerText).setWhen(when)
				.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		// The notification is dismissed automatically once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Replacing the "in progress" notification (id 1) by the result notification (id 2)
		notificationManager.cancel(1);
	    notificationManager.notify(2, notification);
	}
	
	@Override
	/**
	 * Will start the work that will be performed in a separate thread (not the main thread !!!)
	 */
	protected void onHandleIntent(Intent intent) {
		
		// The data URI must be present, since it is dereferenced at once; it is both the document
		// to process and the target of every notification.
		Uri uri = intent.getData();
		String stringUri = uri.toString();
		String scheme = intent.getScheme();
		// When true, images already marked done (status 4) are uploaded again, and the new text
		// replaces ocr_text instead of being appended to it.
		boolean forceOCRLaunch = false;
				
		if (intent.getExtras() != null) {
			// getBooleanExtra already defaults to false, so the extras check only avoids the
			// lookup.
			forceOCRLaunch = intent.getBooleanExtra("forceOCRLaunch", false);
		}
		
		// Only content URIs under DocumentContract.CONTENT_URI do any work; image, media and file
		// URIs reach empty branches, and any other scheme is logged and ignored.
		if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			if (stringUri.contains(DocumentContract.CONTENT_URI.toString())) {
				
				// Creating a new AppPreferences instance each time.
				AppPreferences appPreferences = new AppPreferences(getApplicationContext());
				String userToken = appPreferences.getLicensedUserToken();
				// The instance is created just before the static getUserId read below and is not
				// kept.
				new UserId(getBaseContext());
				
				// Processing continues only when the stored licensed token equals the user id as a
				// string; otherwise the intent ends after logging, with no notification posted.
				if (!String.valueOf(UserId.getUserId()).equals(userToken)) {
					Log.e("DalriNoService", "This user do not have a verified license. Stopping Service.");
				} else {
					// Setting up the notification intent for the initial "Starting OCR" notification
					CharSequence tickerText = getString(R.string.notif_ocr_in_progress_ticker);
					CharSequence contentTitle = getString(R.string.notif_ocr_in_progress_title);
					CharSequence contentText = getString(R.string.notif_ocr_in_progress_content);
					
					// This assignment must happen before any showNotification call, since that
					// method uses the manager to cancel and post.
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				    long when = System.currentTimeMillis();

					Intent notificationIntent = new Intent(this, DocumentActivity.class);
					notificationIntent.setAction(Intent.ACTION_VIEW);
					notificationIntent.setData(uri);
					notificationIntent.putExtra("fromNotification", true);

					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat_st_notification_working)
							.setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentText(contentText)
							.setContentIntent(contentIntent).build();
					// Dismissing the notification once it is clicked
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
				    // Id 1 marks the progress notification that showNotification cancels when it
				    // posts the outcome as id 2.
				    notificationManager.notify(1, notification);
				    
					// Querying the Document
					Cursor docCursor = getContentResolver().query(uri, DocumentContract.PROJECTION, null, null, null);
					
					// An empty cursor means the URI matched no document. Columns used below are 0
					// for id, 1 for title, 2 for status, 4 for existing text and 7 for the OCR
					// language id.
					if (!docCursor.moveToFirst()) {
						// The URI does not point to an existing document, stopping
						Log.w("DalriNoService", "Invalid Document URI or unexistant document, URI: " + uri);
						// No document was found, so the progress notification is replaced by an
						// error one; the status is left untouched because nothing was locked.
						showNotification(
								R.drawable.ic_stat_st_notification_error, 
								getString(R.string.notif_ocr_error_ticker), 
								getString(R.string.notif_ocr_error_title), 
								getString(R.string.notif_ocr_error_content),
								uri);
						
						if (docCursor != null) {
							docCursor.close();
						}
					} else {
						// When already processing we should stop (column 2 is the document status)
						if (docCursor.getInt(2) == 2) {
							// Another pass already holds status 2, so this intent ends without
							// posting a result notification.
							Log.i("DalriNoService", "The document " + docCursor.getInt(0) + 
									" has been submitted to OCR processing while already being processed, aborting.");
							docCursor.close();
						} else {
							// Setting the document as being in process of being scanned so that we don't process again
							int updatedRows = AppUtils.setStatus(getContentResolver(), 2, docCursor);
							// Status 2 acts as a lock against a second intent for the same
							// document, and exactly one row must change. Every failure after this
							// point sets status 1 again so the document can be resubmitted.
							if (updatedRows != 1) {
								Log.e("DalriNoService", "Problem while updating the document status, document no: " + docCursor.getInt(0));
								
								showNotification(
										R.drawable.ic_stat_st_notification_error, 
										getString(R.string.notif_ocr_error_ticker), 
										getString(R.string.notif_ocr_error_title), 
										getString(R.string.notif_ocr_error_content),
										uri);
								
								if (docCursor != null) {
									docCursor.close();
								}
							} else {
								// Getting the images for the right document
								Cursor imageCursor = getContentResolver().query(
											ImageContract.CONTENT_URI,
											ImageContract.PROJECTION, 
											"document_id = ?", 
											new String[] { String.valueOf(docCursor.getInt(0)) },
											null);
								
								// Image columns used below are 0 for id, 2 for status, 3 and 4 for
								// source paths, and 6 for the preprocessed path.
								if (!imageCursor.moveToFirst()) {
									// No images to process
									Log.w("DalriNoService", "No images in the document");
									// With no images, the lock is released with status 1 before
									// the error is reported.
									AppUtils.setStatus(getContentResolver(), 1, docCursor);
									showNotification(
											R.drawable.ic_stat_st_notification_error, 
											getString(R.string.notif_ocr_error_ticker), 
											getString(R.string.notif_ocr_error_title), 
											getString(R.string.notif_ocr_error_content),
											uri);
									docCursor.close();
									imageCursor.close();
								} else {				
									// Preprocessing the images
									do {
										// Starts at 0, so an image whose preprocessing returns
										// null counts as a failure below.
										int updatedImageRows = 0;
										String imagePath = null;
										// Image already preprocessed
										if ((imageCursor.getInt(2) == 3) && (imageCursor.getString(6) != null)
											|| imageCursor.getInt(2) == 4) {
											// An image already preprocessed (status 3 with a path
											// in column 6) or done (status 4) counts as one
											// updated row, so the check below passes without
											// touching the image.
											updatedImageRows = 1;
										}
										else {
											// The column 4 path is preferred over column 3; if
											// both are null, imagePath stays null and is passed to
											// preProcessImage as is.
											if (imageCursor.getString(4) != null) {
												imagePath = imageCursor.getString(4);
											}
											else  {
												if (imageCursor.getString(3) != null) {
													imagePath = imageCursor.getString(3);
												}
											}
											
											// Pre process
											String preProcessedImagePath = ImageUtilities.preProcessImage(imagePath);
											// On success, the image row gets status 3 and its
											// preprocessed path. The row is addressed by appending
											// the image id to ImageContract.CONTENT_URI.
											if (preProcessedImagePath != null) {
												ContentValues values = new ContentValues();
												values.put("status", 3);
												values.put("ocr_pre_processed_filepath", preProcessedImagePath);
												Uri imageUri = Uri.withAppendedPath(ImageContract.CONTENT_URI, String.valueOf(imageCursor.getInt(0)));
												updatedImageRows = getContentResolver().update(imageUri, values, null, null);
											}
										}
										// The first image that fails aborts the whole document.
										// Images handled earlier keep status 3 and their path, so
										// a retry skips preprocessing them.
										if (updatedImageRows != 1) {
											Log.e("DalriNoService", "Problem while pre processing image no: " 
													+ imageCursor.getInt(0) + " filePath: " + imageCursor.getString(3));
											
											// Something went wrong, marking the image as not being in processing anymore
											AppUtils.setStatus(getContentResolver(), 1, docCursor);
											showNotification(
												R.drawable.ic_stat_st_notification_error, 
												getString(R.string.notif_ocr_error_ticker), 
												getString(R.string.notif_ocr_error_title), 
												getString(R.string.notif_ocr_error_content),
												uri);
											if (docCursor != null) {
												docCursor.close();
											}
											if (imageCursor != null) {
												imageCursor.close();
											}
											return;
										}
									} while (imageCursor.moveToNext());

									// Reloads the cursor so the statuses and preprocessed paths
									// just written are visible, since the upload loop reads column
									// 6.
									imageCursor.requery();
									
									List<String> jobIds = new ArrayList<String>();
									
									// Sending the pre-processed images to the server
									// Creating a container id to group the images
									UUID containerId = UUID.randomUUID();
									
									// Getting the number of files to upload
									imageCursor.moveToFirst();
									// Counts the images to upload: those not at status 4, or all
									// of them when forced. For example, three images with one at
									// status 4 give 2, or 3 when forced; the count is sent once as
									// filesNumber.
									int totalFilesCounter = 0;
									do {
										if (imageCursor.getInt(2) != 4 || forceOCRLaunch)
											totalFilesCounter++;
									} while (imageCursor.moveToNext());
									
									imageCursor.moveToFirst();
									
									// Stays 0 until the first upload URL gets filesNumber, then
									// becomes 1 and is incremented after each successful upload,
									// so it is 3 after two uploads. Later code only checks whether
									// it is still 0, meaning nothing was sent.
									int partFilesCounter = 0;
									// Upload the images and get the jobId
									MobileServiceResponseStatus responseStatus = null;
									long startTime = System.currentTimeMillis();
									do {
										// Skip images already processed
										if (imageCursor.getInt(2) != 4 || forceOCRLaunch) {
											// Column 6 holds the preprocessed path. All images of
											// one document share containerId, so the server can
											// group them.
											String imageFilePath = imageCursor.getString(6);
											File imageFile = new File(imageFilePath);
											// Constructing the URL to access the right mobile handler with the right params
											
											// Getting the correct OCR language
											String ocrLangString = AppUtils.getNameById(docCursor.getInt(7), getContentResolver());
											String uploadUrl = null;
											try {
												// Parameters are URL-encoded as UTF-8; the language
												// name comes from the document's column 7 id through
												// getNameById.
												uploadUrl = HttpUtilities.ocrServiceUrl() + "ProcessFile.ashx"
														+ "?" + "fileName=" + URLEncoder.encode(imageFile.getName(), "utf-8")
														+ "&" + "containerId=" + URLEncoder.encode(containerId.toString(), "utf-8")
														+ "&" + "language=" + URLEncoder.encode(ocrLangString, "utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.e("DalriNoService", "Error trying to URLEncode, stopping the process");
												e.printStackTrace();
												// Something went wrong, marking the image as not being in processing anymore
												AppUtils.setStatus(getContentResolver(), 1, docCursor);
												
												// Notification
												showNotification(
														R.drawable.ic_stat_st_notification_error, 
														getString(R.string.notif_ocr_error_connection_ticker), 
														getString(R.string.notif_ocr_error_connection_title), 
														getString(R.string.notif_ocr_error_connection_content),
														uri);
												
												if (docCursor != null) {
													docCursor.close();
												}
												if (imageCursor != null) {
													imageCursor.close();
												}
												return;
											}
											// Number of files can only be set once for all images
											if (partFilesCounter == 0) {
												uploadUrl += "&filesNumber=" + Integer.toString(totalFilesCounter);
												// Incrementing file counter so that we don't pass in this if clause afterwards
												partFilesCounter = 1;
											}
											// Guessing the mime type
											String mimeType = URLConnection.guessContentTypeFromName(imageFile.getName());
											// The type is guessed from the file extension; an
											// unknown extension is sent as image/png.
											if (mimeType == null) {
												mimeType = "image/png";
											}
											// Each upload returns a status holding a job id. Only
											// the last response is kept for polling, and
											// containerId is set on it afterwards.
											responseStatus = HttpUtilities.uploadFile(getApplicationContext(), uploadUrl, imageFile, mimeType);
											// A null response or a false status aborts the
											// document with the connection error; images uploaded
											// earlier in this run keep their status.
											if (responseStatus == null || !responseStatus.getStatus()) {
												Log.e("DalriNoService", "Stopping process, upload unsucessfull, imagePath: " 
														+ imageFile.getAbsolutePath() + " status: " + responseStatus);
												AppUtils.setStatus(getContentResolver(), 1, docCursor);
												
												showNotification(
														R.drawable.ic_stat_st_notification_error, 
														getString(R.string.notif_ocr_error_connection_ticker), 
														getString(R.string.notif_ocr_error_connection_title), 
														getString(R.string.notif_ocr_error_connection_content),
														uri);
												
												if (docCursor != null) {
													docCursor.close();
												}
												if (imageCursor != null) {
													imageCursor.close();
												}
												return;
											}
											else {
												jobIds.add(responseStatus.getJobId());
												partFilesCounter++;
											}
										}
									} while (imageCursor.moveToNext());
									
									ContentValues docValues = new ContentValues();
									// This is non-null only if the last upload succeeded, since
									// any failed upload returns early; when every image was
									// skipped, it stays null.
									if (responseStatus != null) {
										// All images were sent successfully.
										// Getting the OCR text from the postprocessed job
										responseStatus.setContainerId(containerId.toString());

										// Get the existing text if there is any
										String concatResults = docCursor.getString(4);
										
										// Existing text gets a newline separator before the new
										// text is added.
										if (concatResults == null) {
											concatResults = "";
										} else {
											concatResults += "\n";
										}
										
										String ocrText = fetchOcrText(responseStatus);
										// This matches the sentinel fetchOcrText returns for every
										// failure, including hitting the poll limit.
										if (ocrText.equalsIgnoreCase("Error Occured in OCR - Code 082")) {
											Log.e("DalriNoService", "Stopping process, error while trying to get OCR result");
											AppUtils.setStatus(getContentResolver(), 1, docCursor);
											showNotification(
													R.drawable.ic_stat_st_notification_error, 
													getString(R.string.notif_ocr_error_connection_ticker), 
													getString(R.string.notif_ocr_error_connection_title), 
													getString(R.string.notif_ocr_error_connection_content),
													uri);
											if (docCursor != null) {
												docCursor.close();
											}
											if (imageCursor != null) {
												imageCursor.close();
											}
											return;
										}
										
										// Form feeds and carriage returns become newlines; the
										// third replacement matches form feed again in regex hex
										// form, and a CRLF pair becomes two newlines.
										ocrText = ocrText.replaceAll("\f", "\n").replaceAll("\\r", "\n").replaceAll("\\x0c", "\n");
										// Without force, the trimmed text is appended after the
										// separator, so stored "abc" plus " def " gives
										// "abc\ndef"; with force, the stored text is dropped and
										// only "def" is kept.
										if (!forceOCRLaunch)
											concatResults += ocrText.trim();
										else
											concatResults = ocrText.trim();
										
										docValues.put("ocr_text", concatResults);
										
										// Setting the title if needed
										String docTitle = docCursor.getString(1);
										
										// Only a default title, meaning the untitled label
										// followed by exactly 8 more characters, is replaced. The
										// new title is up to the first four whitespace-separated
										// words of the full text, so "Quarterly sales report draft
										// text" becomes "Quarterly sales report draft".
										if (docTitle.startsWith(getString(R.string.label_untitled)) && (docTitle.length() == (getString(R.string.label_untitled).length() + 8))) {
											String[] words = concatResults.split("\\s+");
											String newTitle = "";
											int counter = 0;
											while (counter < words.length && counter < 4) {
												newTitle += words[counter] + " ";
												counter++;
											}

											docValues.put("title", newTitle.trim());
										}
										// Marking the document as changed since it was last viewed
										docValues.put("changed_since_last_viewed", 1);
										// Manually updating the last modified date
										docValues.put("modified", System.currentTimeMillis());
										
									} else if (partFilesCounter == 0) {
										// Nothing was uploaded, which happens when every image is
										// at status 4 and no force was requested.
										Log.e("DalriNoService", "No files sent");
										AppUtils.setStatus(getContentResolver(), 1, docCursor);
										showNotification(
												R.drawable.ic_stat_st_notification_error, 
												getString(R.string.notif_ocr_error_ticker), 
												getString(R.string.notif_ocr_error_title), 
												getString(R.string.notif_ocr_error_content),
												uri);
										if (docCursor != null) {
											docCursor.close();
										}
										if (imageCursor != null) {
											imageCursor.close();
										}
										return;
									}
									
									// Setting the new document status to processed
									
									docValues.put("status", 3);
									// Text, title, flags and status 3 are written in one update on
									// the document URI; exactly one row must change.
									updatedRows = getContentResolver().update(uri, docValues, null, null);
									
									if (updatedRows != 1) {
										Log.e("DalriNoService", "Problem while setting text on the document after doing OCR, document no: " + docCursor.getInt(0));
										AppUtils.setStatus(getContentResolver(), 1, docCursor);
										
										showNotification(
											R.drawable.ic_stat_st_notification_error, 
											getString(R.string.notif_ocr_error_ticker), 
											getString(R.string.notif_ocr_error_title), 
											getString(R.string.notif_ocr_error_content),
											uri);
										
										if (docCursor != null) {
											docCursor.close();
										}
										if (imageCursor != null) {
											imageCursor.close();
										}
									}
									else {
										// Setting all updated images to be done with OCR
										imageCursor.moveToFirst();
										// Every image row of the document is marked done,
										// including ones skipped during upload; the first failure
										// releases the document and stops.
										do {
											// Setting the images as done
											updatedRows = AppUtils.markDone(getContentResolver(), imageCursor);
											if (updatedRows != 1) {
												Log.e("DalriNoService", "Problem while updating the image status after doing OCR, image no: "
														+ imageCursor.getInt(0));
												
												showNotification(
														R.drawable.ic_stat_st_notification_error, 
														getString(R.string.notif_ocr_error_ticker), 
														getString(R.string.notif_ocr_error_title), 
														getString(R.string.notif_ocr_error_content),
														uri);
												
												AppUtils.setStatus(getContentResolver(), 1, docCursor);
												
												if (docCursor != null) {
													docCursor.close();
												}
												if (imageCursor != null) {
													imageCursor.close();
												}
												return;
											}
										} while (imageCursor.moveToNext());
										
										long endTime = System.currentTimeMillis();
										// The elapsed time covers uploading, polling and database
										// writes, but not preprocessing, which ran before
										// startTime was taken.
										Log.i("DalriNoService", "Total Time: " + (endTime - startTime)/1000 + " seconds.");
										
										// Notifying the user !!!
										
										showNotification(
												R.drawable.ic_stat_st_notification_done, 
												getString(R.string.notif_ocr_finished_ticker), 
												getString(R.string.notif_ocr_finished_title), 
												getString(R.string.notif_ocr_finished_content),
												uri);
										
										// Also updating the total of OCR scans done
										int previousTotalOCRScans = appPreferences.getScanCounter();
										// The scan counter grows by one per successfully processed
										// document, not per image.
										appPreferences.setScanCounter(previousTotalOCRScans + 1);

										if (docCursor != null) {
											docCursor.close();
										}
										
										if (imageCursor != null) {
											imageCursor.close();
										}
										
										Log.d("DalriNoService", "Finished successfully");
									}
								}
							}
						}
					}
				}
				
			} else if (stringUri.contains(ImageContract.CONTENT_URI.toString())) {
			} else if (stringUri.contains("media")) {
			}
		} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
		} else {
			// The scheme is neither content nor file.
			Log.w("DalriNoService", "Invalid URI: " + stringUri);
			return;
		}
	}

}
