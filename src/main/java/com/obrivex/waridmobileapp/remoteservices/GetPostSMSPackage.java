/*
 * Sends a subscriber number to the SMS bundle endpoint in the background and reports either a
 * package string or an error message to a listener. doInBackground builds a small JSON body and
 * posts it with the caller's token. It turns the response into a two-slot result array, or into an
 * exception stored in _se. onPostExecute then chooses the callback: a set _se wins; otherwise
 * result[0] equal to "OK" means success with result[1] as the payload.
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

public class GetPostSMSPackage extends AsyncTaskBase<String, Void, String[]>
{
	public static interface IGetSMSPackageListener extends IAsyncTaskBaseListener
	{
		void onGetSMSPackageSuccess(String result);
		void onGetSMSPackageError(String message);
	}
	
	
	/**
	 * Throws a ClassCastException naming the listener when it does not implement
	 * IGetSMSPackageListener, so a wrong listener fails at construction.
	 */
	public GetPostSMSPackage(Object listener)
	{
		_se = null;
		
		try
		{
			setListener((GetPostSMSPackage.IGetSMSPackageListener) listener);
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(listener.toString()
					+ " must implement getPostSMSPackage.IGetSMSPackageListener interface");
		}
	}
	

	@Override
	protected String[] doInBackground(String... params)
	{
		// Slot 0 holds "OK" or the server's error text, and slot 1 holds the package value. Every
		// catch returns this same array, possibly still empty, so _se is what signals a failure.
		String[] result = new String[2];
		HttpURLConnection jc = null;
		
		try
		{
            // Expects the token at params[0] and the subscriber number at params[1]; fewer params
            // raise an exception caught below and reported with the Exception prefix.
            String token = params[0];
            String subno = params[1];
            
            
            JSONStringer objInfo = new JSONStringer()
            	.object()
            		.key("subno").value(subno)
            		.key("source").value("MOBAPP")
            	.endObject();
    
            String data = objInfo.toString();

            URL url = new URL("https://203.0.113.10/ClientService.svc/ViewSmsBundlePost"); 
            jc = (HttpURLConnection)url.openConnection();
            jc.setConnectTimeout(30000);
            jc.setReadTimeout(30000);
            jc.setRequestMethod("POST");
            jc.setDoInput(true);
            jc.setDoOutput(true);
            // The declared length must equal the bytes written below, which is why both use the
            // same data.getBytes() call.
            jc.setFixedLengthStreamingMode(data.getBytes().length);
            	
            //make some HTTP header nicety
            jc.setRequestProperty("Content-Type", "application/json");
            jc.setRequestProperty("Authorization", "token:" + token);
            
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            	jc.setRequestProperty("Connection", "close");
            
            //open
            jc.connect();
            
            //setup send
            OutputStream os = new BufferedOutputStream(jc.getOutputStream());
            os.write(data.getBytes());
            os.flush();
      
            // Keeps only the status class: 404 becomes 4, 503 becomes 5, and 200 becomes 2, which
            // falls to the default branch along with any other class.
            int statusCode = jc.getResponseCode()/100;
            
            //check if this async task cancelled
            if (isCancelled())
            	return null;
            
            switch (statusCode)
            {
	            case 4:  
	            {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getErrorStream()));	
	            	
	            	String msg = reader.readLine();
	            	// Quotes are stripped so that a body starting with 401 is found at index 0;
	            	// that message gets the sign-in redirect text appended, while other 4xx text
	            	// gets a Client Error prefix.
	            	msg = msg.replace("\"", "");
	            	if (msg.indexOf("401") == 0)
	            		msg += this.getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
	            	else
	            		msg = "Client Error: " + msg;
	            	reader.close();
	            	throw new ServerException(msg);
	            }
	            case 5: 
	            {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getErrorStream()));			
	            	
	            	String msg = reader.readLine();
	            	// A JSON error body contributes only its inner_detail field; anything else is
	            	// passed through as the raw first line.
	            	if (Globals.isJSONValid(msg))
	            	{
	            		JSONObject jsonResponse = new JSONObject(msg);
	            		reader.close();
	            		throw new ServerException(jsonResponse.getString("inner_detail"));
	            	}
	            	else
	            	{
	            		reader.close();
	            		throw new ServerException(msg);
	            	}
	            }
	            default://Acceptable...
	            {
	            	//read	
	                BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
	                
	                JSONObject jsonResponse = new JSONObject(reader.readLine());
	                JSONObject smsBundleResult = jsonResponse.getJSONObject("ViewSmsBundlePostResult");
	                
	                int RETVAL = smsBundleResult.getJSONObject("error").getInt("RETVAL");
	                
	                // RETVAL 0 and 11 both count as success, and any other value reports RET_MSG.
	                // For 11, slot 1 gets the fixed marker ZOOMLD instead of the smsPackage field.
	                if(RETVAL != 0 && RETVAL != 11)
	                	result[0] = smsBundleResult.getJSONObject("error").getString("RET_MSG");
	                else
	                {
	                	result[0] = "OK";
	                	if (RETVAL == 11)
	                		result[1] = "ZOOMLD";
	                	else
	                		result[1] = smsBundleResult.getString("smsPackage");
	                }
	                
	                reader.close();
	            	
	            	return result;
	            }
            }
		}
		catch (ServerException se)
		{
			_se = se;
			return result;
		}
        catch (IOException ioe)
        {
        	// Every IOException, whatever its cause, gets the Connection Timed Out suffix.
        	String msg = ioe.toString();
        	msg = "IOException: " + msg + " (Connection Timed Out)"; 
        	
        	_se = new ServerException(msg);
            return result;
        }
		catch (Exception e)
		{
			// Also catches JSON parse errors and keys missing from the response.
			String msg = e.toString();
            msg = "Exception: " + msg; 
        		
			_se = new ServerException(msg);
			return result;
		}
		finally
		{
			// Runs after each return path above, so the connection is released on success and on
			// failure alike.
			if (jc != null)
				jc.disconnect();
		}
	}

	
	@Override
	protected void onPostExecute(String[] result)
	{
		if (_se != null)
			getListener().onGetSMSPackageError(_se.getMessage());
        else
        {
	        if (result[0].equals("OK"))
	        {
	            getListener().onGetSMSPackageSuccess(result[1]);
	        }
	        else
	        {
	        	getListener().onGetSMSPackageError(result[0]);
	        }
        }
	}

	
	@Override
	protected IGetSMSPackageListener getListener()
	{
		return (IGetSMSPackageListener)super.getListener();
	}


	@Override
	protected void generalErrorCallback()
	{
		getListener().onGetSMSPackageError(getErrorMessage());
	}
	
	
}
