/*
 * Sends a shared-bundle account request for one subscriber as a JSON POST and reports the outcome
 * to a listener that must implement ISwitchSharedBundleListener. doInBackground builds the body
 * from four positional string parameters and sends it with the token in the Authorization header.
 * It turns the HTTP status and reply into either a three-slot result array or a ServerException
 * kept in the inherited _se field. onPostExecute checks _se first and, only when it is null, reads
 * slot 0 to choose between the success and error callbacks.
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

public class SwitchSharedBundle extends AsyncTaskBase<String, Void, String[]> {

	public interface ISwitchSharedBundleListener extends IAsyncTaskBaseListener {
		public void onSwitchSharedBundleSuccess(String[] status);
		public void onSwitchSharedBundleError(String message);
	}
	
	/**
	 * The cast rejects a listener without the interface at construction time and rethrows with a
	 * message naming it; _se starts null so onPostExecute reports no error unless doInBackground
	 * stores one.
	 */
	public SwitchSharedBundle(Object listener) {
		super();
		_se = null;
		try {
			this.setListener((ISwitchSharedBundleListener) listener);
		} catch (ClassCastException e) {
			throw new ClassCastException(listener.toString() + " must implement SwitchSharedBundle.ISwitchSharedBundleListener interface");
		}
	}
		
	@Override
	protected void generalErrorCallback() {
		this.getListener().onSwitchSharedBundleError(this.getErrorMessage());
	}
	
	@Override
	protected String[] doInBackground(String... params) {
		
		// Slot 0 holds "OK" or the server's RET_MSG, slot 1 the keyword and slot 2 the command,
		// echoed back so the listener can tell which request finished.
		String[] result = new String[3];
		
		HttpURLConnection urlConnection = null;

		// Parameters are token, subscriber number, keyword and command in that order; these reads
		// sit outside the try block, so fewer than four strings fail before any error is stored in
		// _se.
		String token = params[0];		
		String subno = params[1];
		
		String keyword = params[2];
		String command = params[3];
		
		try {

			JSONStringer jsonBuilder = new JSONStringer()
				.object()
					.key("subno").value(subno)
					.key("keyword").value(keyword)
					.key("source").value("MOBAPP")
					.key("command").value(command)
				.endObject();
			
			String jsonString = jsonBuilder.toString();
			
			URL url = new URL("https://203.0.113.10/ClientService.svc/SharedBundleAccountRequest");
			
			urlConnection = (HttpURLConnection) url.openConnection();
			
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The declared length and the written body both come from getBytes() with the default
			// charset, so the byte counts agree as the fixed-length mode requires.
			urlConnection.setFixedLengthStreamingMode(jsonString.getBytes().length);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Authorization", "token:" + token);
			
			// The close header is only sent on SDK levels above HONEYCOMB_MR2.
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				urlConnection.setRequestProperty("Connection", "close");
			}
			
			urlConnection.connect();

			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			
			out.write(jsonString.getBytes());

			out.flush();

			int responseCode = urlConnection.getResponseCode();
			String responseMessage = "";
			
			// Integer division keeps only the status class: 404 gives 4, 503 gives 5, and 200 or
			// 302 fall to the default branch that parses a normal body.
			int httpErrorCode = responseCode / 100;			
			
			// Once the task is cancelled the body is not read and null is returned instead of the
			// array.
			if (!this.isCancelled()) {					

				switch (httpErrorCode) {
					case 4:
						
						BufferedReader inputReader4xx = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				        
						responseMessage = inputReader4xx.readLine();
						
						// Quotes are stripped first, so a quoted body such as "401 ..." still
						// starts with 401 and gets the sign-in string resource appended; any other
						// 4xx body gets a Client Error prefix.
						responseMessage = responseMessage.replace("\"", "");
						
						if (responseMessage.indexOf("401") == 0) {
							responseMessage = responseMessage + getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
						} else {
							responseMessage = "Client Error: " + responseMessage;
						}
						
						inputReader4xx.close();
						
						throw new ServerException(responseMessage);

					case 5:
						
						BufferedReader inputReader5xx = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
						
						responseMessage = inputReader5xx.readLine();
						
						// A 5xx body that is valid JSON yields its inner_detail text; otherwise
						// the raw first line becomes the message.
						if (Globals.isJSONValid(responseMessage)) {
							JSONObject jsonResponse = new JSONObject(responseMessage);
							inputReader5xx.close();
							throw new ServerException(jsonResponse.getString("inner_detail"));
						} else {
							inputReader5xx.close();
							throw new ServerException(responseMessage);
						}
						
					default:
						
				        BufferedReader inputReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));				        
				        				        
				        // Only the first line of the reply is parsed; its
				        // SharedBundleAccountRequestResult object carries RETVAL, where 0 means
				        // success.
				        JSONObject jsonResponse = new JSONObject(inputReader.readLine());
				        
				        JSONObject resp = jsonResponse.getJSONObject("SharedBundleAccountRequestResult");
				        
				        int respCode = resp.getInt("RETVAL");
				        
				        if (respCode==0) {
				        	result[0] = "OK";
				        } else {
				        	result[0] = resp.getString("RET_MSG");
				        }
				        
				        result[1] = keyword;
				        result[2] = command;
				        
				        inputReader.close();				        				        
				}
			} else {
				result = null;
			}			
	        
		} catch (ServerException e) {
			// ServerException is caught first, so the messages built above pass through unchanged,
			// while other failures are wrapped with their class and text.
			_se = e;
		} catch (IOException e) {
			// Every IOException gets the same timeout note, whatever its cause.
			_se = new ServerException("IOException: " + e.toString() + " (Connection Timed Out)");
		} catch (Exception e) {
			_se = new ServerException("Exception: " + e.toString());
		} finally {
			
			// Runs on every path, including the thrown status errors, so the connection is
			// released each time.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
				
		return result;
	}
	
	@Override
	protected void onPostExecute(String[] result) {
		// A stored error takes precedence over the result; otherwise slot 0 decides, with "OK"
		// passing the whole array to the success callback and any other text going to the error
		// callback.
		if (_se != null) {
			this.getListener().onSwitchSharedBundleError(_se.getMessage());
		} else {
			if (result[0].equals("OK")) {
				this.getListener().onSwitchSharedBundleSuccess(result);
			} else {
				this.getListener().onSwitchSharedBundleError(result[0]);
			}
		}
	}
	
	/**
	 * Narrows the base listener to this task's interface, which the constructor's cast has already
	 * checked.
	 */
	@Override
	protected ISwitchSharedBundleListener getListener() {
		return (SwitchSharedBundle.ISwitchSharedBundleListener) super.getListener();
	}
}
