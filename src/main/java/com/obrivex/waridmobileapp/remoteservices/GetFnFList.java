/*
 * Runs in the background to fetch a subscriber's friends-and-family numbers. It posts a JSON LIST
 * command with the caller's token, then uses the HTTP status to either parse a list or build a
 * ServerException. doInBackground stores any failure in the inherited _se field and returns a list
 * or null. onPostExecute checks _se first, so a stored error is reported ahead of any returned
 * value. A null result with no error means the account has the EMPLO voice package.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.FnFItem;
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

public class GetFnFList extends AsyncTaskBase<String, Void, ArrayList<FnFItem>> {
	

	/**
	 * onPostExecute calls exactly one of these two for each completed run.
	 */
	public interface IGetFnFListListener extends IAsyncTaskBaseListener {
		void onGetFnFListSuccess(ArrayList<FnFItem> result);
		void onGetFnFListError(String errorMessage);
	}

	/**
	 * Replaces a bare cast failure with a message naming the required interface, and clears _se so
	 * the task starts with no stored error.
	 */
	public GetFnFList(Object parent) {
		_se = null;
		try {
			this.setListener((IGetFnFListListener) parent);
		} catch (ClassCastException e) {
			throw new ClassCastException(parent.toString() + " must implement GetFnFList.IGetFnFListListener interface");
		}
	}
	
	@Override
	protected ArrayList<FnFItem> doInBackground(String... params) {
		// params must hold the token at index 0 and the target number at index 1; with fewer
		// elements this throws before the try block, so _se is never set.
		String fullToken = params[0];
		String target_msisdn = params[1];
		URL getUrl = null;
		HttpURLConnection urlConnection = null;
		JSONStringer fieldsObj = null;
		String postData = "";
		String inputLine = null;
		BufferedReader reader = null;
		int responseCode = 0;
		ArrayList<FnFItem> result = null;
		
		try {
			// Produces {"subno":...,"command":"LIST","source":"MOBAPP","type":"List"} with the
			// keys in this order.
			fieldsObj = new JSONStringer()
	    	.object()
	    		.key("subno").value(target_msisdn)
				.key("command").value("LIST")
				.key("source").value("MOBAPP")
				.key("type").value("List")
			.endObject();
			postData = fieldsObj.toString();
	    
			getUrl = new URL("https://203.0.113.10/ClientService.svc/FNFRequest");
			
			urlConnection = (HttpURLConnection) getUrl.openConnection();
			
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The declared length and the later write both use postData.getBytes() with the
			// default charset, so the two byte counts match.
			urlConnection.setFixedLengthStreamingMode(
									postData.getBytes().length);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Authorization","token:" + fullToken);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
				urlConnection.setRequestProperty("Connection", "close"); 
			}
			
			urlConnection.connect();
			
			OutputStream outputStream = new BufferedOutputStream(
					urlConnection.getOutputStream());
			outputStream.write(postData.getBytes());
			outputStream.flush();
			// getResponseCode blocks until the server answers, so the request has completed before
			// the cancel check.
			responseCode = urlConnection.getResponseCode();
			
			if (isCancelled())
				return null;
			
			JSONArray jsonArray = null;
			JSONObject jsonResponse = null;
			JSONObject fnfRequestResult = null;
			JSONObject item = null;
			String jsonString = "";
			String voicePackage = "";
			// Integer division groups statuses by class: 404 gives 4, 503 gives 5, and 200 or any
			// 1xx or 3xx status falls to default.
			switch (responseCode / 100) {
			case 4:
				reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				jsonString = "";
				inputLine = reader.readLine();
				while (inputLine != null) {
					jsonString += inputLine;
    				inputLine = reader.readLine();
    			}
				// Quotes are stripped so a JSON string body such as "401 ..." starts with 401 and
				// gets the sign-in text appended.
				jsonString = jsonString.replace("\"", "");
				String errorMessage = "";
				if (jsonString.indexOf("401") == 0)
					errorMessage = jsonString +
							getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
				else
					errorMessage = "Client Error: " + jsonString;
				
				reader.close();
				throw new ServerException(errorMessage);
				
			case 5:
				// Only the first line of the 5xx body is read; if it parses as JSON its
				// inner_detail field becomes the message, otherwise the raw line is used.
				reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				jsonString = reader.readLine();
				
				if (Globals.isJSONValid(jsonString)) {
					JSONObject jsonObject = null;
					jsonObject = new JSONObject(jsonString);
					reader.close();
					throw new ServerException(jsonObject.getString("inner_detail"));
				} else {
					reader.close();
					throw new ServerException(jsonString);
				}
				
			default:
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				jsonString = reader.readLine();
				// The success body must arrive on one line; a missing FNFRequestResult or
				// Voice_Package key throws a JSONException, which the generic Exception branch
				// reports.
				jsonResponse = new JSONObject(jsonString);
				fnfRequestResult = jsonResponse.getJSONObject("FNFRequestResult");
				voicePackage = fnfRequestResult.getString("Voice_Package");
				// Employee voice packages have no FnF list; a null result reports this
				if (voicePackage != null && voicePackage.equals("EMPLO"))
				{
					reader.close();
					return null;
				}
				
				// getJSONArray throws rather than returning null when P_FNF_LIST is absent, so
				// that case also ends in the generic Exception branch.
				jsonArray = jsonResponse.getJSONObject("FNFRequestResult").getJSONArray("P_FNF_LIST");
				
				result = new ArrayList<FnFItem>();
				
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						item = jsonArray.getJSONObject(i);
						String msisdn = item.getString("Number");
						// Spaces inside each number are removed, so "0321 1234567" becomes
						// "03211234567".
						msisdn = msisdn.replace(" ", "");
						result.add(new FnFItem(getListener().getActivity(), msisdn, null));				
					}
				}
			}
			reader.close();
			return result;
		} catch (ServerException se) {
			_se = se;
		} catch (IOException e) {
			// Every IOException gets the same Connection Timed Out suffix, whatever its cause.
			_se = new ServerException("IOException: " + e.toString() + " (Connection Timed Out)");
		} catch (Exception e) {
			_se = new ServerException("Exception: " + e.toString());
		} finally {
            // Runs on every exit, including the early returns and the thrown ServerExceptions.
            if(urlConnection!=null)
            	urlConnection.disconnect();
		}

		// Reached only after a caught exception; result may be a partly filled list, but _se is
		// set, so onPostExecute reports the error.
		return result;
	}
	
	@Override
	protected void onPostExecute(ArrayList<FnFItem> result) {
		
		if (_se != null)
			getListener().onGetFnFListError(_se.getMessage());
		else if (result == null) {
			// null with no stored error comes only from the EMPLO branch, so the employee-package
			// message is sent.
			String errMsg = getListener().getActivity().getResources().getString(R.string.fnf_employee_pkg_error);
			getListener().onGetFnFListError(errMsg);
		}
		else
			getListener().onGetFnFListSuccess(result);
	}
	
	@Override
	protected IGetFnFListListener getListener() {
		return (IGetFnFListListener)super.getListener();
	}
	
	@Override
	protected void generalErrorCallback() {
		getListener().onGetFnFListError(getErrorMessage());
	}

}
