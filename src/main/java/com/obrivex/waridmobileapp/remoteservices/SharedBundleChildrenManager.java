/*
 * Runs one shared-bundle child request off the UI thread. doInBackground posts a JSON body built
 * from five string params to the service, turns the reply into a two-slot result and records
 * failures in _se. onPostExecute then routes either the result or the error to the listener. On
 * success, the child numbers collected in _children during the background step are handed back
 * with the command and the view that started the request. The constructor requires the calling
 * object to implement the listener interface.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;
import android.view.View;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SharedBundleChildrenManager extends AsyncTaskBase<String, Void, String[]>
{
	public static interface ISharedBundleChildrenManagerListener extends IAsyncTaskBaseListener
	{
		public void onSharedBundleChildrenManagerSuccess(String command, ArrayList<String> children, View sender);
		public void onSharedBundleChildrenManagerError(String msg);
	}
	
	/**
	 * Filled during doInBackground and passed to the success callback; nothing in this class
	 * clears it.
	 */
	ArrayList<String> _children;
	private View _sender;
	
	public SharedBundleChildrenManager(Object callingObject, View sender)
	{		
		_sender = sender;
		_children = new ArrayList<String>();
		
		_se = null;
		
        try 
        {
            // A caller that does not implement the listener is rethrown as a ClassCastException
            // naming the object, so the mistake surfaces at construction rather than at callback
            // time.
            setListener((SharedBundleChildrenManager.ISharedBundleChildrenManagerListener) callingObject);
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(callingObject.toString() + " must implement SharedBundleChildrenManager.ISharedBundleChildrenManagerListener interface");
        }
    }

	@Override
	protected String[] doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        // Slot 0 holds OK or the server's RET_MSG, and slot 1 holds the command; params must come
        // in the order token, subno, child subno, command, sub type.
        String[] result = new String[2];
        String token = params[0];
        String subno = params[1];
        String childSubno = params[2];
        String command = params[3];
        String subType = params[4];
        
		try
		{
			String json = new JSONStringer().object().key("subno").value(subno).key("Childsubno").value(childSubno).key("source").value("MOBAPP").key("command").value(command).key("subtype").value(subType).endObject().toString();
	        URL url = new URL("https://203.0.113.10/ClientService.svc/SharedBundleChildRequest");
	        
			connection = (HttpURLConnection) url.openConnection();
				
			connection.setConnectTimeout(30000);
		    connection.setReadTimeout(30000);
		    connection.setRequestMethod("POST");
		    connection.setDoInput(true);
		    connection.setDoOutput(true);
		    connection.setFixedLengthStreamingMode(json.getBytes().length);
		    connection.setRequestProperty("Content-Type", "application/json");
		    connection.setRequestProperty("Authorization", "token:" + token);
		    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		        connection.setRequestProperty("Connection", "close");
		    connection.connect();
		    
		    OutputStream postStream = new BufferedOutputStream(connection.getOutputStream());
		    
		    postStream.write(json.getBytes());
		    postStream.flush();
		 
		    // Reduces the HTTP code to its class, e.g. 200 gives 2 and 503 gives 5; any class
		    // other than 4 or 5, including 3, takes the default success path.
		    int statusCode = connection.getResponseCode() / 100;	    
		    
		    if(isCancelled() == true)
			{
				result = null;
			}
			else
			{	    
			    switch (statusCode)
			    {
			        default:
			        	BufferedReader postResponse = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			        	// Only the first line of the body is read, so the reply must be
			        	// single-line JSON.
			        	JSONObject jsonResponse = new JSONObject(postResponse.readLine());
			        	
			        	JSONObject resp = jsonResponse.getJSONObject("SharedBundleChildRequestResult");
		        		result[1] = command;
		        		
		        		if(resp.getInt("RETVAL") == 0)
		        		{
		        			result[0] = "OK";
		        			
		        			// A Get returns the full child list; for any other command the
		        			// affected child number itself is reported back.
		        			if(command.equals("Get"))
		        			{
		        				JSONArray childrenArray = resp.getJSONArray("ChildList");
			        			
			        			if(childrenArray != null && childrenArray.length() > 0)
			        			{
			        				String childNum;
			        				JSONObject childJsonObj;
			        				int len = childrenArray.length();
				        			for (int i=0; i < len; i++) 
				        			{
				        				childJsonObj = childrenArray.getJSONObject(i);
				        				childNum = childJsonObj.getString("Name");
				        				
				        				// Entries whose Name comes back as the text null are
				        				// skipped.
				        				if(childNum.equals("null") == false)
				        					_children.add(childNum);
				        			}
			        			}
		        			}
		        			else
		        			{
		        				_children.add(childSubno);
		        			}
		        		}
		        		else
		        		{
		        			result[0] = resp.getString("RET_MSG");
		        		}
			        	
			            postResponse.close();
			            break;
			        case 4:
			        	BufferedReader errorResponse = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
			             
			        	String errMsg = errorResponse.readLine();
			        	errMsg = errMsg.replace("\"", "");
			             
			        	// Quotes are stripped first, so a body such as "401 ..." starts with 401;
			        	// that case gets the sign-in redirect text appended, and other bodies are
			        	// prefixed with Client Error.
			        	errMsg = (errMsg.indexOf("401") == 0) ? 
									errMsg + getListener().getActivity().getResources().getString(R.string.redirect_to_sign) :
									"Client Error: " + errMsg;
							
			        	errorResponse.close();
			        	throw new ServerException(errMsg);
			        case 5:
			        	errorResponse = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
			        	errMsg = errorResponse.readLine();
			        	
			        	// A JSON error body yields its inner_detail field; plain text is used as
			        	// is.
			        	if(Globals.isJSONValid(errMsg))
			        	{		        		
				        	JSONObject errMsgJson = new JSONObject(errMsg);
				        	
				        	errorResponse.close();
				        	throw new ServerException(errMsgJson.getString("inner_detail"));
			        	}
			        	else
			        	{
			        		errorResponse.close();
			        		throw new ServerException(errMsg);
			        	}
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
			// Every IOException is labelled as a timeout. None of these wrapped messages contain
			// the user-level marker, so ServerException.getMessage shows the generic text for
			// them.
			exception = "IOException: " + exception + " (Connection Timed Out)";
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
    protected void onPostExecute(String[] result)
    {
        // An _se set in the background step takes precedence; otherwise a non-OK slot 0 is the
        // server's message and goes to the error callback.
        if(_se != null)
        {
        	getListener().onSharedBundleChildrenManagerError(_se.getMessage());

        }
        else
        {
        	if(result[0].equals("OK"))
        	{
        		getListener().onSharedBundleChildrenManagerSuccess(result[1], _children, _sender);
        	}
        	else
        	{
        		getListener().onSharedBundleChildrenManagerError(result[0]);
        	}

        	
        }        
    }
	
	@Override
	protected ISharedBundleChildrenManagerListener getListener()
	{
		return ((SharedBundleChildrenManager.ISharedBundleChildrenManagerListener) super.getListener());
	}

	@Override
	protected void generalErrorCallback()
	{
		getListener().onSharedBundleChildrenManagerError(getErrorMessage());
	}	  
}
