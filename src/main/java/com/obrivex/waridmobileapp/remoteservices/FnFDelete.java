/*
 * Posts a JSON body carrying a subscriber number, a command, source "MOBAPP" and type "Delete" to
 * the FNFRequest endpoint off the UI thread, then passes the outcome to an IFnFDeleteListener.
 * doInBackground either fills a two-slot result array or stores a ServerException in the inherited
 * _se field. onPostExecute checks _se first and reads the array only when _se is null, so a
 * failure recorded in _se wins over whatever the array holds.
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class FnFDelete extends AsyncTaskBase<String, Void, String[]> {
	public interface IFnFDeleteListener extends IAsyncTaskBaseListener{
		void onFnFDeleteSuccess(String message);
		void onFnFDeleteError(String errormessage);
	}
	
	/**
	 * _se is cleared because onPostExecute treats any non-null _se as failure; a listener that
	 * does not implement IFnFDeleteListener is rejected with a ClassCastException naming the
	 * required interface.
	 */
	public FnFDelete(Object mListener) {
		super();
    	_se = null;
    	
	    try {  
	    	this.setListener((IFnFDeleteListener) mListener);  
	    	  
	    } catch (ClassCastException e) {  
	        throw new ClassCastException(mListener.toString()  
	    		+ " must implement FnFDelete.IFnFDeleteListener interface");  
	    }  		
	}
	
	@Override
	protected String[] doInBackground(String... params) {
		// Slot 0 holds "OK" or an error text and slot 1 the text passed to onFnFDeleteSuccess;
		// params must hold token, subscriber number, command and, on the success path, that text
		// at index 3.
		String[] result = new String[2];
		
		HttpURLConnection urlConnection = null;
		
		String token = params[0];
		String subno = params[1];
		String cmd = params[2];
		try {
			JSONStringer objInfo = new JSONStringer()
				.object()
					.key("subno").value(subno)
					.key("command").value(cmd)
					.key("source").value("MOBAPP")
					.key("type").value("Delete")
				.endObject();
			
			String httpData = objInfo.toString();			

			URL url = new URL("https://203.0.113.10/ClientService.svc/FNFRequest");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The declared length and the written bytes both come from getBytes() with the same
			// default charset, so the two always match.
			urlConnection.setFixedLengthStreamingMode(httpData.getBytes().length);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Authorization", "token:"+token);
			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
				urlConnection.setRequestProperty("Connection", "close");
			}
			
			urlConnection.connect();
			
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			out.write(httpData.getBytes());
			out.flush();
			
			int statusCode = urlConnection.getResponseCode();
			// Integer division groups codes by hundreds, e.g. 404 / 100 = 4 and 503 / 100 = 5;
			// every other family, 2xx included, falls to the default branch.
			int responseFamily = statusCode / 100;
			
			// The request has already been sent by the time cancellation is checked here; a
			// cancelled task returns null instead of a result.
			if (isCancelled()){
				result = null;
				return result;
			}
			
			switch (responseFamily) {
				case 4:
					
					BufferedReader errReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
					
					String errTemp = errReader.readLine();										
					// Only the first line of the error body is read; quotes are stripped, and a
					// text starting with "401", such as "401 Unauthorized", gets the sign-in
					// redirect string appended instead of the "Client Error: " prefix.
					errTemp = errTemp.replace("\"", "");

					String errorMessage;
					if (errTemp.indexOf("401") == 0) {
						errorMessage = errTemp + getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
					}
					else{
						errorMessage = "Client Error: " + errTemp;
					}
					
					
					errReader.close();
					throw new ServerException(errorMessage);
				case 5:
					
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));

					
					String errorTemp = errorReader.readLine();
					
					// A JSON error body contributes only its inner_detail field; anything else is
					// passed on as the raw first line.
					if (Globals.isJSONValid(errorTemp))	{						
						JSONObject errorJsonObject = new JSONObject(errorTemp);
						String errorMmessage = errorJsonObject.getString("inner_detail");
						errorReader.close();
						throw new ServerException(errorMmessage);
					}
					else {
						errorReader.close();
						throw new ServerException(errorTemp);
					}
				default:
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				
					
					JSONObject jsonObject = new JSONObject(reader.readLine());
					
					JSONObject fnfRequestResultObj = jsonObject.getJSONObject("FNFRequestResult");
					
					String pResp  = fnfRequestResultObj.getString("P_RESP");
					if (pResp == null) {
						result[0] = "An Unknow Error occured while executing the request";
					} else if (!pResp.equals("Success")) {
						result[0] = pResp;
					}
					else {
						result[0] = "OK";
					}
					result[1] = params[3];
					
					reader.close();
			}
		}
		catch (ServerException ex){
			_se = ex;
		}
		catch (IOException ex) {
			String err = ex.toString();
			
			err = "IOException: " + err + " (Connection Timed Out)";
			_se = new ServerException(err);
		}
		catch (JSONException ex){
			// A malformed reply leaves _se null, so onPostExecute reports this text through
			// onFnFDeleteError.
			result[0] = "An Unknow Error occured while executing the request";
		}
		catch (Exception ex) {
			String err = ex.toString();
			err = "Exception: " + err;
			_se = new ServerException(err);
		}
		finally{
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}
	
	@Override
    protected void onPostExecute(final String[] data) {
		if (_se != null){
			getListener().onFnFDeleteError(_se.getMessage());
		}
		else {
			if (data[0].equals("OK")){
				getListener().onFnFDeleteSuccess(data[1]);
			}
			else{
				getListener().onFnFDeleteError(data[0]);	
			}
		}
	}
    
    @Override
    protected IFnFDeleteListener getListener(){
    	return (IFnFDeleteListener)super.getListener();
    }
    
    @Override
	protected void generalErrorCallback(){
		getListener().onFnFDeleteError(getErrorMessage());
	}

}
