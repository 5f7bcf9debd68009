/*
 * Signs a subscriber in by posting an empty request whose Authorization header carries the
 * subscriber id, PIN and app version, then hands the parsed login result to the listener.
 * doInBackground does the network work and leaves either a JSONObject result or a ServerException
 * in _se. onPostExecute checks _se first and calls exactly one of the two listener methods. The
 * constructor requires the caller to implement the listener interface.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInUser extends AsyncTaskBase<String, Void, JSONObject>
{
	public static interface ISignInUserListener extends IAsyncTaskBaseListener
	{
		public void onSignInUserSuccess(JSONObject loginRes);
		public void onSignInUserError(String msg);
	}	
	
	public SignInUser(Object callingObject)
	{
		_se = null;
		
        try 
        {
            // Casting here makes a caller without the listener interface fail at construction with
            // a ClassCastException naming it.
            setListener((ISignInUserListener) callingObject);
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(callingObject.toString() + " must implement SignInUser.ISignInUserListener interface");
        }
    }

	@Override
	protected JSONObject doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        JSONObject result = null;
        // Params must be subscriber id, PIN and app version, in that order.
        String subscriber_id = params[0];
        String subscriber_pin = params[1];
        String app_ver = params[2];
        int statusCode;
        
		try
		{
			URL url = new URL("https://203.0.113.10/ClientService.svc/loginUser");
			connection = (HttpURLConnection) url.openConnection();
					
			connection.setConnectTimeout(30000);
		    connection.setReadTimeout(30000);
		    connection.setRequestMethod("POST");
		    connection.setDoInput(true);
		    connection.setDoOutput(true);
		    // No body is written because the request carries everything in headers, so the fixed
		    // length is zero.
		    connection.setFixedLengthStreamingMode(0);
		    connection.setRequestProperty("Content-Type", "application/json");
		    
		    // Builds e.g. login:12345:6789:1.0 from the three params, separated by colons.
		    String user_info = "login:" + subscriber_id + ":" + subscriber_pin + ":" + app_ver;
		    connection.setRequestProperty("Authorization", user_info);
		    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		        connection.setRequestProperty("Connection", "close");
		    connection.connect();
		 
		    // The HTTP code is divided by 100: classes 4 and 5 become errors, and every other
		    // class is parsed as a login reply.
		    statusCode = connection.getResponseCode() / 100;
		    
		    switch (statusCode)
		    {
		        default:
		        	final BufferedReader postResponse = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		        	JSONObject jsonResponse = new JSONObject(postResponse.readLine());
		            // LoginUserResult holds a JSON document as a string, so it is parsed a second
		            // time; a missing key or bad inner text lands in the JSONException handler.
		            jsonResponse = new JSONObject(jsonResponse.getString("LoginUserResult"));
		            result = jsonResponse;
		            postResponse.close();
		            break;
		        case 4:
		             final BufferedReader errorResponse = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
		             String errMsg = errorResponse.readLine();
		             errMsg = errMsg.replace("\"", "");
		             
		             // A body starting with 401 after quote removal gets the sign-in redirect text
		             // added; any other 4xx body is prefixed with Client Error.
		             errMsg = (errMsg.indexOf("401") == 0) ? 
		            				errMsg + getListener().getActivity().getResources().getString(R.string.redirect_to_sign) :
		            				"Client Error: " + errMsg;
		             
		             errorResponse.close();
		             throw new ServerException(errMsg);
		        case 5:
		        	final BufferedReader serverErrorResponse = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
		        	errMsg = serverErrorResponse.readLine();
		        	
		        	// Uses inner_detail when the first line is JSON, otherwise the raw line.
		        	if(Globals.isJSONValid(errMsg))
		        	{		        		
			        	JSONObject errMsgJson = new JSONObject(errMsg);
			        	
			        	serverErrorResponse.close();
			        	throw new ServerException(errMsgJson.getString("inner_detail"));
		        	}
		        	else
		        	{
		        		serverErrorResponse.close();
		        		throw new ServerException(errMsg);
		        	}
		    }
		}
		catch(ServerException se)
		{
			_se = se;
		}
		catch (IOException e)
		{
			String exception = e.toString();
			exception = "IOException: " + exception + " (Connection Timed Out)";
			_se = new ServerException(exception);
		}
		catch(JSONException e)
		{
			// JSON failures get their own label, distinct from the general Exception case below.
			String exception = e.toString();
			exception = "JSONException: " + exception;
			_se = new ServerException(exception);
		}
		catch(Exception e)
		{
			String exception = e.toString();
			exception = "Exception: " + exception;
			_se = new ServerException(exception);
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
		
        return result;
    }

	@Override
    protected void onPostExecute(JSONObject result)
    {
        if(_se != null)
        {
        	// A recorded failure wins over any result, so the success callback runs only when no
        	// exception was stored.
        	getListener().onSignInUserError(_se.getMessage());
        }
        else
        {
        	getListener().onSignInUserSuccess(result);
        }
    }
	
	@Override
	protected ISignInUserListener getListener()
	{
		return ((SignInUser.ISignInUserListener) super.getListener());
	}

	@Override
	protected void generalErrorCallback()
	{
		getListener().onSignInUserError(getErrorMessage());
	}	  	
}
