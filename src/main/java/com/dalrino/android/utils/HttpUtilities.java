/*
 * Sends requests to the given mobile service URL and turns the replies into status objects. Each
 * request method appends the status token and user id through buildStatusUrl, calls
 * configureKeepAlive, then runs up to ten attempts, repeating only after an IOException and
 * sleeping between tries. Status checks and uploads hand the reply to
 * MobileServiceResponseHandler.parse and then read the result with its static getStatus, so those
 * two calls share state and must stay in that order; the processed-content call keeps the raw
 * reply text instead. Base addresses come from system properties with built-in defaults.
 */
package com.dalrino.android.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.dalrino.android.model.JobResponseStatus;
import com.dalrino.android.model.MobileServiceResponseStatus;
import com.dalrino.android.xml.MobileServiceResponseHandler;

/**
 * Class in charge of handling communication towards the server
 * 
 *
 */
public final class HttpUtilities {

    /** The OCR service's address: the setting dalrino.ocr.url, else the address the app names. */
    public static String ocrServiceUrl() {
        return System.getProperty("dalrino.ocr.url", "https://secure.ocrservice.example/mobilehandlers/");
    }

    /** The upload screens' service: the setting dalrino.upload.url, else the address they name. */
    public static String uploadServiceUrl() {
        return System.getProperty("dalrino.upload.url", "http://203.0.113.10:2001/");
    }
	/**
	 * Check the server for a file processing status
	 * 
	 * @param appContext The context of the calling activity
	 * @param mobileServiceUrl The URL of the server
	 * @param request The status request to be sent to the server
	 * @return The MobileServiceResponseStatus object filled with the datas from the server
	 */
	public static MobileServiceResponseStatus checkFileStatus(Context appContext, String mobileServiceUrl, MobileServiceResponseStatus request) {
    	String checkEndpoint;
    	// Counts executed attempts; the loop stops at ten even when a retry is still wanted.
    	int attempts = 0;
    	boolean doRetry = false; 
    	
    	// A container id longer than five characters wins; otherwise the job id is sent. For
    	// example, a container id of "12345" is exactly five characters, so the request uses
    	// jobId.
    	if (request.getContainerId().length() > 5){
    		checkEndpoint = mobileServiceUrl + "CheckFileStatus.ashx?" + "containerId=" + request.getContainerId();
    	}else{
    		checkEndpoint = mobileServiceUrl + "CheckFileStatus.ashx?" + "jobId=" + request.getJobId(); 	
    	}
    	
    	// buildStatusUrl adds its parameters with a leading '&', after the query started just
    	// above.
    	checkEndpoint = buildStatusUrl(appContext, checkEndpoint);
    	
    	configureKeepAlive();
    	
    	MobileServiceResponseStatus status;
    	// One client serves every attempt and is shut down only after the loop ends.
    	HttpClient httpClient = new DefaultHttpClient(createHttpParams());
    	HttpPost httpPost = new HttpPost(checkEndpoint);

    	HttpResponse response;

    	httpPost.addHeader("Accept", "text/xml");
    	httpPost.addHeader("Content-Type", "application/xml");
    	
    	do {
    		// A fresh status each attempt means the returned object describes only the last
    		// attempt.
    		status = new MobileServiceResponseStatus();
    		doRetry = false;
    		
    		try {
    			attempts ++;
    			// The XML body is rebuilt from request.toXml() before each execution.
    			httpPost.setEntity(new StringEntity(request.toXml()));
    			response = httpClient.execute(httpPost);
    			HttpEntity entity = response.getEntity();

    			// parse stores its result in the handler's static state and getStatus on the next
    			// line reads it, so no other parse may run in between.
    			MobileServiceResponseHandler.parse(new InputSource(entity.getContent()));
    			// The result is read through the handler's static accessor.
    			status = MobileServiceResponseHandler.getStatus();
    			
    			if ((status.getContainerId().equals("00000000-0000-0000-0000-000000000000"))) { 
	        		status.setContainerId(null);	                			
                } 

    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    			status.setError(e.getMessage());
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    			status.setError(e.getMessage());
    		} catch (IOException e) {
    			e.printStackTrace();
    			status.setError(e.getMessage());
    			doRetry = true;

                try {
					// Waits one second before the next try; this also runs after the tenth
					// failure, just before the loop gives up.
					Thread.sleep(1000);   
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();					
				}  
    		} catch (IllegalStateException e) {
    			e.printStackTrace();
    			status.setError(e.getMessage());
    		} catch (SAXException e) {
    			e.printStackTrace();
    			status.setError(e.getMessage());
    		}
    	} while (doRetry == true && attempts < 10);    		
    	httpClient.getConnectionManager().shutdown();
    	
    	// Return the values
    	return status;        
    }	
	
	/**
	 * Upload a file to the mobile server
	 * 
	 * @param appContext The context of the calling activity
	 * @param mobileServiceUrl The URL of the server
	 * @param image The image to be sent to the server
	 * @param contentType Tells the web server which kind of file is sent
	 * @return The MobileServiceResponseStatus object filled with the datas from the server
	 */
	public static MobileServiceResponseStatus uploadFile(Context appContext, String mobileServiceUrl, File image, String contentType) { 
    	String responseString = new String();
		InputStream in = null;
		URL url;
		HttpURLConnection urlConnection = null;
		DataOutputStream dos;
		// Returned as is when every attempt fails; failures set its error and a false status flag.
		MobileServiceResponseStatus status = new MobileServiceResponseStatus();
		long startTS = 0L;
		int attempts = 0;
    	boolean doRetry = false; 
    	
    	// Unlike the other requests, the service URL is used as given plus these parameters; no
    	// endpoint name is added.
    	mobileServiceUrl = buildStatusUrl(appContext, mobileServiceUrl);
    	
    	configureKeepAlive();
    	
    	do{
	    	attempts ++;
	    	urlConnection = null;
	    	try {
		        // The file is reopened on each attempt; if it is missing the method returns at
		        // once without retrying.
		        try {
			        in = new BufferedInputStream(new FileInputStream(image));
		        } catch (FileNotFoundException e) {
		        	Log.e("HttpUtilities", "Stopping process, this image was not found: " + image.getAbsolutePath());
		        	status.setError(e.getMessage());
					status.setStatus(false);
					return status;
		        }

		        url = new URL(mobileServiceUrl);		                		
		                		
		        urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setDoInput(true);
		        urlConnection.setDoOutput(true);
		        urlConnection.setUseCaches(false);
		        // Both the connect and read timeouts are thirty seconds per attempt.
		        urlConnection.setConnectTimeout(30000);
		        urlConnection.setReadTimeout(30000);
		        urlConnection.setRequestMethod("POST");
		        urlConnection.setRequestProperty("Content-Type", contentType);
		        urlConnection.setRequestProperty("Connection", "Keep-Alive");

		        // Timing starts before the body is written, so the logged time covers sending the
		        // file and reading the reply.
		        startTS = System.currentTimeMillis();
		        dos = new DataOutputStream(urlConnection.getOutputStream());
	      
		        int bytesAvailable = 0;
		        // The buffer is sized once from the first available() value, capped at 4096. For a
		        // 10,000-byte file the reads are 4096, 4096 and 1808 bytes, after which
		        // available() is zero, read returns 0 and the loop ends.
		        bytesAvailable = Math.min(in.available(), 4096);
		        byte[] buffer = new byte[bytesAvailable];
		        int bytesRead = in.read(buffer, 0, bytesAvailable);    
		        while (bytesRead > 0){
		        	dos.write(buffer, 0, bytesRead);
		          
		          bytesAvailable = Math.min(in.available(), 4096);  
		                        
		          bytesRead = in.read(buffer, 0, bytesAvailable);                           
		        }
	      
		        in.close();
		        dos.flush();
		        // getInputStream waits for the server's reply; for an HTTP error status
		        // HttpURLConnection throws an IOException here, which leads to a retry.
		        BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	      
		        String line;
		        while((line = r.readLine()) != null) {
		            // Lines are joined without any separator.
		            responseString = responseString + line;
		        }
		        
		        dos.close();
		        r.close();
		        urlConnection.disconnect();
		                        		
		        // Integer division gives whole seconds: 2,999 ms logs as 2.
		        Log.i("HttpUtilities","Upload Time: " + ((System.currentTimeMillis() - startTS) / 1000) + " seconds.");                         

		        // Same parse-then-getStatus pairing on the handler's static state as in
		        // checkFileStatus.
		        MobileServiceResponseHandler.parse(new InputSource(new StringReader(responseString)));
		        status = MobileServiceResponseHandler.getStatus();
		        doRetry = false;

		        Log.i("HttpUtilities", "Finished uploading a file to the server with status: " + status.getStatus());
		        return status;				        
	        } catch (MalformedURLException e) {
	        	Log.e("HttpUtilities", "UploadFile MalformedURL Exception");
	        	status.setError(e.getMessage());
				status.setStatus(false);
				doRetry = false;
	        } catch (IOException e) {
	        	// Asking for the response code may itself throw an IOException; that one is only
	        	// printed.
	        	try {
					Log.e("HttpUtilities", "UploadFile Response Code: " + urlConnection.getResponseCode() + " - " + urlConnection.getResponseMessage() + " IO Exception");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	        	
	        	status.setError(e.getMessage());
				status.setStatus(false);
				// I/O failures are the only retried case here, up to ten attempts with five
				// seconds between them.
				doRetry = true;
	        	
                try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();					
				}    																		
	        }catch (Exception e){
				Log.e("HttpUtilities", "UploadFile Exception ");
				status.setError(e.getMessage());
				status.setStatus(false);
				doRetry = false;          	
	        } finally {
	        	// Whichever way the attempt ends, its file and connection are let go.
	        	try {
	        		// On the success path the stream was already closed above, so this close
	        		// matters only after an early exception.
	        		if (in != null) in.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        	if (urlConnection != null) urlConnection.disconnect();
	        }	
    	} while (doRetry == true && attempts < 10);    		
    			           
    	// Return the values
    	return status;        
    }

	/**
	 * Appends statusEnc and userId parameters, each URL-encoded as UTF-8, and returns the result;
	 * both start with '&', so they follow any query the URL already carries.
	 */
	private static String buildStatusUrl(Context appContext, String mobileServiceUrl) {
		String check1 =  String.valueOf(17);
		String check2 = String.valueOf(98463051);
		// The token is the two number strings followed by a constant; one substring replacement is
		// applied to it before encoding.
		String check3 = check1 + check2 + "STATUS_KEY_PLACEHOLDER";
		
		// Constructing a UserId makes sure the shared id is loaded before the static getUserId
		// reads it.
		UserId userId = new UserId(appContext);
		UUID uuid = userId.getUserId();
		String userIdString = uuid.toString();
		
		try {
			mobileServiceUrl += "&statusEnc=" + URLEncoder.encode(check3.replace("kh23", "24lkr"), "utf-8");
			mobileServiceUrl += "&userId=" + URLEncoder.encode(userIdString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return mobileServiceUrl;
	}	
	
    @SuppressWarnings("deprecation")
	private static HttpParams createHttpParams() {
        // Thirty seconds to connect and sixty seconds of socket inactivity before a read gives up;
        // used by both HttpClient-based requests.
        final HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        return params;
    }
    
	/**
	 * Fetches the processed result for a job or container; the reply text itself is returned in
	 * the job id field rather than parsed as XML.
	 */
	public static JobResponseStatus getProcessedFileContent(Context appContext, String mobileServiceUrl, MobileServiceResponseStatus request) {
		Log.d("HttpUtilities", "getProcessedFileContext: " + mobileServiceUrl);
    	int attempts = 0;
    	boolean doRetry = false; 
    	JobResponseStatus status; 
    	
    	// Same choice as checkFileStatus: container id when longer than five characters, else job
    	// id.
    	if (request.getContainerId().length() > 5){
    		mobileServiceUrl += "GetProcessedFileContent.ashx?" + "containerId=" + request.getContainerId();
    	}else{
    		mobileServiceUrl += "GetProcessedFileContent.ashx?" + "jobId=" + request.getJobId(); 	
    	}
    	
    	mobileServiceUrl = buildStatusUrl(appContext, mobileServiceUrl);
    	
    	configureKeepAlive();
    	
    	do {
    		attempts ++;
    		// A new client is built for every attempt and shut down in the finally block.
    		HttpClient httpClient = new DefaultHttpClient(createHttpParams());
    		HttpPost httpPost = new HttpPost(mobileServiceUrl);

    		HttpResponse response;

    		httpPost.addHeader("Accept", "text/xml");
    		httpPost.addHeader("Content-Type", "application/xml");
    		doRetry = false;
    		
    		// Defaults are reset each attempt to authenticated and successful with empty error and
    		// job id. Failures set the error and clear the status flag.
    		status = new JobResponseStatus();
    		status.setAuthenticated(true);
    		status.setError("");
    		status.setStatus(true);
    		status.setJobId("");
    		
    		try {
    			httpPost.setEntity(new StringEntity(request.toXml()));
    			response = httpClient.execute(httpPost);
    			HttpEntity entity = response.getEntity();

    			BufferedReader r;

    			// The body is decoded as UTF-16 and each line gets a trailing newline, so the
    			// saved text always ends with one; trim removes it before the E123 check.
    			r = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-16"));
    			String responseString = "";
    			String line;
    			while ((line = r.readLine()) != null){
    				responseString += line + "\n";
    			}

    			//Check if it is an error 123
    			if (responseString.trim().equals("E123")){
    				Log.e("HttpUtilities", "Error code E123 sent from the server");

    				status.setError("Error while processing picture");
    				status.setStatus(false);
    				// The job id also receives the message, so a caller reading that field sees
    				// the message instead of content.
    				status.setJobId("Error while processing picture");

    			}else{
    				status.setJobId(responseString);
    			}

    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    			status.setError(e.getMessage());
    			status.setStatus(false);
    		} catch (IOException e) {
    			e.printStackTrace();
    			status.setError(e.getMessage());
    			status.setStatus(false);
    			// Only I/O failures retry, after a two-second pause, up to ten attempts; protocol
    			// and state errors end the loop at once.
    			doRetry = true;
    			
                try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();					
				} 
    		} catch (IllegalStateException e) {
    			e.printStackTrace();
    			status.setError(e.getMessage());
    			status.setStatus(false);
    		} finally {
    			// The attempt's client is shut down, closing its connection and the response.
    			httpClient.getConnectionManager().shutdown();
    		}
    	} while (doRetry == true && attempts < 10);    		
    	
    	// Return the values
    	return status;        
    }
    
    /*
    * Disables HTTP keep-alive on API levels below 8
    */
    private static void configureKeepAlive() {
    	// Build.VERSION.SDK is the API level as a string, hence the parse. The property is
    	// process-wide and never reset, so on those levels it affects every later URL connection;
    	// repeating it per request changes nothing.
    	if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
    	}
    }   
}
