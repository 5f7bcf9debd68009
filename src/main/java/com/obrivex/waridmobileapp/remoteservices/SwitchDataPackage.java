/*
 * Asks the server on a background thread to switch a subscriber's data package through the GPRSAct
 * endpoint, then reports the outcome to a listener on the UI thread. doInBackground posts a JSON
 * body and sorts the reply by HTTP status class. It either fills a two-slot result array or stores
 * a ServerException in the inherited _se field. onPostExecute checks _se before it reads the
 * result, so any caught failure reaches onSwitchDataPackageError, and a RETVAL of 0 reaches
 * onSwitchDataPackageSuccess with the keyword.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONStringer;

public class SwitchDataPackage extends AsyncTaskBase<String, Void, String[]> {

	//Declare Listener class
	public interface ISwitchDataPackageListener extends IAsyncTaskBaseListener {
        public void onSwitchDataPackageSuccess(String keyword);
        public void onSwitchDataPackageError(String errMessage);
    }

    //Constructor
	@SuppressWarnings("unchecked")
    public SwitchDataPackage(Object activity) {
        // Clearing _se matters because onPostExecute treats any non-null _se as a failure of this
        // run.
        _se = null;
        try {
        	// The object passed in must implement the listener; a wrong type fails here, and the
        	// rethrown exception names the missing interface.
        	setListener((ISwitchDataPackageListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SwitchDataPackage.ISwitchDataPackageListener interface");
        }
    }

	@Override
	protected ISwitchDataPackageListener getListener() {
		// Narrows the base listener so the package-specific callbacks can be called without
		// casting at each use.
		return (ISwitchDataPackageListener)super.getListener();
	}

	//Background Work
	@Override
	protected String[] doInBackground(String... params) {
			// String[] parameters for background thread
			String[] result = new String[2];
			// params must hold the token, subscriber number and keyword, in that order. They are
			// read before the try, so fewer than three values throws out of the task instead of
			// being stored in _se.
			String token = params[0];
			String subno = params[1];
			String keyword = params[2];

			HttpURLConnection urlConnection = null;

			try {
        		//Create json object
				JSONStringer objInfo = new JSONStringer()
        			.object()
        				.key("subno").value(subno)
        				.key("command").value(keyword)
        				.key("source").value("MOBAPP")
            		.endObject();
        		// Produces a body such as {"subno":"...","command":"<keyword>","source":"MOBAPP"}.
        		String postData = objInfo.toString();

				//Set URL and open connection
				URL url = new URL("https://203.0.113.10/ClientService.svc/GPRSAct");
				urlConnection = (HttpURLConnection) url.openConnection();

				//Now Configure the Request
				urlConnection.setConnectTimeout(30000);
				// Both the connect wait and the read wait are capped at 30 seconds; a timeout
				// surfaces as an IOException below.
				urlConnection.setReadTimeout(30000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// For setting fixed-length streaming mode
		        urlConnection.setFixedLengthStreamingMode(postData.getBytes().length);
				urlConnection.setRequestProperty("Content-Type", "application/json");
		        // The token is sent in the Authorization header with a "token:" prefix.
		        urlConnection.setRequestProperty("Authorization","token:"+token);
		        
		        // Disable keep-alive on SDK 14 and later
		        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		            urlConnection.setRequestProperty("Connection", "close");
		                
				//Write Data 
				urlConnection.connect();
				// The body is written after connect(), and flush pushes the buffered bytes out
				// before the response code is requested.
				OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
				os.write(postData.getBytes());
				os.flush();
			
				//Process Response
				int HttpResult = (urlConnection.getResponseCode() / 100);
		    
		    	// Integer division above reduces the status to its class: 401 gives 4, 503 gives 5
		    	// and 200 gives 2. A cancelled task returns null, and AsyncTask then calls
		    	// onCancelled instead of onPostExecute.
		    	if (isCancelled()){
		    		result = null;
		    		return result;
		    	}

		    	// Only classes 4 and 5 are treated as errors; every other class, 3xx included,
		    	// falls to default and reads the normal input stream. Neither error case falls
		    	// through, because each ends by throwing.
		    	switch (HttpResult){	    		
		    		case 4:
		    			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
			            // Only the first line of the error body is read, and its quotes are
			            // stripped. A quoted "401 Invalid token" becomes 401 Invalid token
			            // followed by the sign-in text, while "Bad request" becomes "Client Error:
			            // Bad request".
			            String errorData = br.readLine();
			            errorData = errorData.replace("\"", "");
			            if (errorData.indexOf("401") == 0){
		                	errorData = errorData +
		                			getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
		                }else{
		                	errorData = "Client Error: " + errorData;
		                	}
		                br.close();
			            throw new ServerException(errorData);
		    		case 5:
		    			br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
			            String errExcp = br.readLine();
			            // A JSON error body gives its inner_detail field as the message; any other
			            // body is passed on as read.
			            if(Globals.isJSONValid(errExcp)){
			            	JSONObject jsonObject = new JSONObject(errExcp); 
			            	br.close();
			            	throw new ServerException(jsonObject.getString("inner_detail"));
			            }else{
			            	br.close();
			            	throw new ServerException(errExcp);
			            	}
		    		default:
		    			br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		    			// The reply is parsed from its first line as JSON whose GPRSActResult
		    			// object holds RETVAL and, on failure, RET_MSG.
		    			JSONObject jsonResponse = new JSONObject(br.readLine());
		    			JSONObject resp = jsonResponse.getJSONObject("GPRSActResult");
		    			int respCode = resp.getInt("RETVAL");
		    			// RETVAL 0 stores the "OK" marker that onPostExecute compares against; any
		    			// other value stores the server's message. The keyword is set in both
		    			// cases.
		    			if(respCode == 0)
		    				result[0] = "OK";
		    			else {
		    				result[0] = resp.getString("RET_MSG");
		    				}
		    			//Since background thread returns array of strings, we only pass keyword value successfully
		    			//processed on to the main thread handler
		    			result[1] = params[2];
		    			br.close();
		    	}			
			} catch (ServerException se){
		    	// ServerException is caught first, so messages built above reach the listener
		    	// without an extra prefix.
		    	_se = se;
			} catch (IOException ioe){
				String ioex = ioe.toString();
		    	// Every IOException gets the "(Connection Timed Out)" suffix, not only timeouts.
		    	ioex = "IOException: " + ioex + " (Connection Timed Out)";
		    	_se = new ServerException(ioex);
			} catch (Exception ex){
				String exc = ex.toString();
		    	exc = "Exception: " + exc;
		    	// Other failures, such as a missing JSON key, are wrapped with an "Exception: "
		    	// prefix.
		    	_se = new ServerException(exc);
			} finally {
				if (urlConnection != null){
					// Runs on every path, including the cancellation return and each thrown error.
					urlConnection.disconnect();
				}
			}
			// After a caught error, the array still holds nulls; _se is set, so onPostExecute does
			// not read them.
			return result;
		}

	//Main thread work
	@Override
	protected void onPostExecute(String[] result) {
	    //Runs on the UI thread after doInBackground method
		if (_se != null){
			//Exception in background thread occurred
			getListener().onSwitchDataPackageError(_se.getMessage());
		}else{
			//No exception in background thread
			if (result[0].equals("OK")){
				//Passes on the keyword
				getListener().onSwitchDataPackageSuccess(result[1]);
			}else{
				//Server returned an error message
				getListener().onSwitchDataPackageError(result[0]);
			}
		}
	}

	@Override
	protected void generalErrorCallback() {
		// Errors detected by the base class go to the same error callback, carrying the base
		// class's message.
		getListener().onSwitchDataPackageError(getErrorMessage());
	}

}
