/*
 * Uploads the scans queued in PendingScans to the processing service as one batch identified by a
 * random container UUID. onCreate takes the queued names and records their total in fileCount. It
 * then removes the first name, opens myImages/<name> on external storage and starts
 * UploadFirstPictureThread with this activity and that stream; the remaining names stay in
 * pendingFiles. The static uploadFile posts one JPEG stream and turns the service's XML reply into
 * a MobileServiceResponseStatus, and any exception becomes a status of false carrying the
 * exception's message. The two handlers created in the constructor are also given this activity.
 */
package com.dalrino.android.ui;

import com.dalrino.android.utils.HttpUtilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrino.android.R;
import com.dalrino.android.model.MobileServiceResponseStatus;
import com.dalrino.android.model.PendingScans;
import com.dalrino.android.xml.MobileServiceResponseHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.xml.sax.InputSource;

public class MultiUploadActivity extends Activity 
{

	Handler progressHandler;	
	Handler resultHandler;
	ProgressBar progressBar;
	ProgressBar waitingBar;
	TextView uploaderStatus;
	/**
	 * Generated once in onCreate and shared by every upload in this batch.
	 */
	UUID containerId;
	
	MobileServiceResponseStatus uploadResult;
	
	String fileName;
	ArrayList <String> pendingFiles;
	/**
	 * Total including the first file, because it is read before that file is removed from the
	 * list.
	 */
	int fileCount;
	String statusText;
	
	ArrayList <String> uploadedFiles = new ArrayList <String> ();
	
	private int fileIndex = 0;
	
	public MultiUploadActivity() 
	{
		uploadResult = null;
		progressHandler = new MultiUploadHandler(this);
		resultHandler = new MultiUploadFinishHandler(this);
	}
	
	/**
	 * 
	 * @param uploadFile file to upload in the form of stream
	 * @param fileName original name of the file
	 * @return response status
	 */
	static MobileServiceResponseStatus uploadFile(InputStream uploadFile, String fileName, int fileCount, UUID container)
	{
		// With fileCount 0 the filesNumber parameter is left out; otherwise it is appended, so
		// fileCount 3 adds &filesNumber=3. Uri.encode turns a name like "scan 1.jpg" into
		// "scan%201.jpg".
		String serviceCommand = fileCount==0?"ProcessFile.ashx?userName=user&password=PASSWORD_PLACEHOLDER&fileName="+Uri.encode(fileName)+"&containerId="+container.toString():"ProcessFile.ashx?userName=user&password=PASSWORD_PLACEHOLDER&fileName="+Uri.encode(fileName)+"&containerId="+container.toString()+"&filesNumber="+Integer.toString(fileCount);
		// The base URL and the command are joined directly, with nothing added in between.
		String serviceUrl = HttpUtilities.uploadServiceUrl() + serviceCommand;
		HttpURLConnection conn = null;
		DataOutputStream os = null;
		BufferedReader is = null;
		
		String result = new String();
		// This default status is returned only when an exception is caught; on success it is
		// replaced by the parser's status.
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
			
			os = new DataOutputStream(conn.getOutputStream()); 			
			// read from file and write to stream 
		    int bytesRead, bytesAvailable, bufferSize;
		    byte[] buffer;
		    int maxBufferSize = 1024*4;

		    // Each chunk is min(available(), 4096) bytes. With 10000 bytes available the reads are
		    // 4096, 4096 and 1808; then available() returns 0, a read of length 0 returns 0, and
		    // the loop ends. An empty stream writes nothing.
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
		    
			// The caller's stream is closed by this method once its bytes have been copied, so it
			// cannot be reused afterwards.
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
		
		// An empty queue makes get(0) throw IndexOutOfBoundsException. Removing index 0 changes
		// whichever list getFiles returned.
		pendingFiles = PendingScans.getInstance().getFiles();
		// With three queued names, fileCount is 3 and two names remain in pendingFiles after the
		// removal below.
		fileCount  = pendingFiles.size();
		containerId = UUID.randomUUID();
		fileName = pendingFiles.get(0);
		pendingFiles.remove(0);
		
		BufferedInputStream file = null;

		try 
		{
			file = new BufferedInputStream(new FileInputStream(Environment.getExternalStorageDirectory() + "/myImages/"+fileName));
			// The upload runs on its own thread, which is given this activity and the open stream.
			new UploadFirstPictureThread(this, file).start();
		} 
		catch (FileNotFoundException ex) 
		{
			// Shown only when the first file cannot be opened. The OK button's listener is given
			// this activity.
			AlertDialog errorDialog = new AlertDialog.Builder(MultiUploadActivity.this).create();
			errorDialog.setTitle("Picture not found...");
			errorDialog.setMessage("Terminate application ?");
			errorDialog.setButton("OK", new MultiUploadFinishListener(this));
			errorDialog.show();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
 }
