/*
 * Uploads one picture, whose file Uri arrives in the intent extra "imageFileUri", and acts on the
 * service's reply. onCreate opens the file and starts StreamUploadThread with this activity, the
 * stream and the file name. The static uploadFile posts the JPEG bytes and parses the XML reply
 * into a MobileServiceResponseStatus; any exception becomes a status of false. onUploadFinished
 * then reads uploadResult: success starts an UploadThread, while a false status or a missing
 * result finishes the activity. The two handlers built in the constructor are also given this
 * activity.
 */
package com.dalrino.android.ui;

import com.dalrino.android.utils.HttpUtilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrino.android.R;
import com.dalrino.android.model.MobileServiceResponseStatus;
import com.dalrino.android.xml.MobileServiceResponseHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.InputSource;

public class SingleUploadActivity extends Activity 
{
	ProgressBar progressBar;
	ProgressBar waitingBar;
	TextView uploaderStatus;
	Handler progressHandler;	
	Handler resultHandler;

	/**
	 * Public and null until something assigns it. onUploadFinished treats null as meaning no reply
	 * was received.
	 */
	public MobileServiceResponseStatus uploadResult;
	UploadThread uploadThread;
	/**
	 * Set only on the null-result path of onUploadFinished, just before finish.
	 */
	String errorMessage;
	
	public SingleUploadActivity() 
	{
		uploadResult = null;
		progressHandler = new UploadResultHandler(this);
		resultHandler = new FinishHandler(this);
	}
	
	// continues with processing when the upload succeeded, otherwise closes the activity
	static void onUploadFinished(SingleUploadActivity activity)
	{
		if (activity.uploadResult != null)
		{
			if (activity.uploadResult.getStatus())
			{
				activity.uploaderStatus.setText("Processing picture");
				// Replaces any earlier thread stored in the field.
				activity.uploadThread = new UploadThread(activity);
				activity.uploadThread.start();
			}
			else
			{
				activity.finish();
			}
		}
		else
		{
			activity.errorMessage = "Error - application does not send your picture !!!";
			activity.finish();
		}
	}
	
	/**
	 * 
	 * @param uploadFile file to upload in the form of stream
	 * @param fileName original name of the file
	 * @return response status
	 */
	static MobileServiceResponseStatus uploadFile(InputStream uploadFile, String fileName)
	{
		// The same command as the multi-file upload, but without containerId or filesNumber. For
		// example, "IMG 1.jpg" is sent as fileName=IMG%201.jpg.
		String serviceCommand = "ProcessFile.ashx?userName=user&password=PASSWORD_PLACEHOLDER&fileName="+Uri.encode(fileName);
		String serviceUrl = HttpUtilities.uploadServiceUrl() + serviceCommand;
		HttpURLConnection conn = null;
		DataOutputStream os = null;
		BufferedReader is = null;
		
		String result = new String();
		MobileServiceResponseStatus responseStatus = new MobileServiceResponseStatus();
		
		try
		{
			URL url = new URL(serviceUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.addRequestProperty("Content-Type", "image/jpeg");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The value is in milliseconds, so 500000 is 500 seconds. Only the connect timeout is
			// set here.
			conn.setConnectTimeout(500000);	
			
			os = new DataOutputStream(conn.getOutputStream()); 			
			// read from file and write to stream 
		    int bytesRead, bytesAvailable, bufferSize;
		    byte[] buffer;
		    int maxBufferSize = 1024*4;

		    // Chunks are min(available(), 4096) bytes. For 5000 bytes that gives reads of 4096 and
		    // 904, then a read of length 0 returns 0 and the loop stops.
		    bytesAvailable = uploadFile.available();
		    
		    bufferSize = Math.min(bytesAvailable, maxBufferSize);		        
		    buffer = new byte[bufferSize]; // create a buffer of maximum size 
		        
		    bytesRead = uploadFile.read(buffer, 0, bufferSize);
			while (bytesRead > 0)
		    {		    	
				os.write(buffer, 0, bytesRead);
				bytesAvailable = uploadFile.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = uploadFile.read(buffer, 0, bufferSize);
		    }
		    
			// Closes the caller's stream once all of it has been sent.
			uploadFile.close();
			os.flush();
									    
			// get response back from the service
			is = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine = "";
			while ((inputLine = is.readLine()) != null)
			{
				result += inputLine;
			}
			
			os.close();
			is.close();
			conn.disconnect();
			
			// parse the result to extract and return response status
			MobileServiceResponseHandler.parse(new InputSource(new StringReader(result)));
			responseStatus = MobileServiceResponseHandler.getStatus();
		}
		catch(MalformedURLException ex)
		{
			responseStatus.setError(ex.getMessage());
			responseStatus.setStatus(false);
			Log.e("SingleUploadActivity MalformedURL ", "Exception: " + ex.toString());
		}
		catch(IOException ex)
		{
			Log.e("SingleUploadActivity IO ", "Exception: " + ex.toString());
			responseStatus.setError(ex.getMessage());
			responseStatus.setStatus(false);
		}
		catch(Exception ex)
		{
			Log.e("SingleUploadActivity ", "Exception: " + ex.toString());
			responseStatus.setError(ex.getMessage());
			responseStatus.setStatus(false);
		}
		
		return responseStatus;						
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.uploader);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		waitingBar = (ProgressBar) findViewById(R.id.waitingBar);
		uploaderStatus = (TextView) findViewById(R.id.uploaderStatus);
		
		// get passed Bundle 
		final Bundle extras = getIntent().getExtras();
		// Without extras no upload starts, and only the layout is shown.
		if (extras != null) 
		{
			// get image's local path
			Uri uri = (Uri) extras.get("imageFileUri");
			File imageFile  = new File(uri.getPath());
			// Only the last path segment is sent as the file name: /sdcard/myImages/a.jpg gives
			// a.jpg.
			String fileName = imageFile.getName();

			InputStream file;
			try 
			{
				file = new BufferedInputStream(new FileInputStream(uri.getPath()));
				// The thread gets this activity, the opened stream and the bare file name.
				new StreamUploadThread(this, file, fileName).start();
			} 
			catch (FileNotFoundException ex) 
			{
				// Shown only when the file cannot be opened. The OK button's listener is given
				// this activity.
				AlertDialog errorDialog = new AlertDialog.Builder(SingleUploadActivity.this).create();
				errorDialog.setTitle("Picture not found...");
				errorDialog.setMessage("Terminate application ?");
				errorDialog.setButton("OK", new FinishDialogListener(this));
				errorDialog.show();
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
 }
