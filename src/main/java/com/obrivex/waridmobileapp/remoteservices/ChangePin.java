/*
 * Sends a PIN change request for a subscriber as JSON in an HTTPS POST on a background thread and
 * reports the outcome to a listener. doInBackground records any failure as a ServerException in
 * _se instead of throwing it. onPostExecute then calls the error or the success callback depending
 * on whether _se is set. The listener passed to the constructor also supplies the activity for the
 * connectivity check and the error text.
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

public class ChangePin extends AsyncTaskBase<String, Void, Boolean> {

	public static interface IChangePinListener extends IAsyncTaskBaseListener {
		public void onChangePinError(String mgs);
		public void onChangePinSuccess(Boolean success);
	}

	/**
	 * Fails at once with a ClassCastException naming the context if it does not implement
	 * IChangePinListener.
	 */
	public ChangePin(Object context) {
		_se = null;
		try {
			setListener((IChangePinListener) context);
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ChangePin.IChangePinListener interface");
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result = false;
		HttpURLConnection connection = null;
		
		// Parameters are positional: token, subscriber number, current PIN, new PIN; fewer than
		// four throws here, outside the try, so it is not caught below.
		final String token = params[0];

		final String subno = params[1];
		final String xPin = params[2];
		final String nPin = params[3];

		try {
			JSONStringer objInfo = new JSONStringer()
			.object()
			.key("subno").value(subno)
			.key("xPin").value(xPin)
			.key("nPin").value(nPin)
			.endObject();
			
			final String sendingData = objInfo.toString();
			
			URL url = new URL("https://203.0.113.10/ClientService.svc/ChangePIN");

			connection = (HttpURLConnection) url.openConnection();
			
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			
			// The declared length comes from the same getBytes call used for writing, so it
			// matches the body that is sent.
			connection.setFixedLengthStreamingMode(sendingData.getBytes().length);
			
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", "token:" + token);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				connection.setRequestProperty("Connection", "close");
			}
			connection.connect();
			
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(sendingData.getBytes());
			os.flush();
			
			// Only the status class is kept: 404 becomes 4, 503 becomes 5, and 200 falls to the
			// default branch.
			int statusCode = connection.getResponseCode() / 100;
			// A cancelled task returns null without recording an error.
			if (isCancelled()) {
				result = null;
			} else
			switch (statusCode) {

			case 4:
				BufferedReader rdErr = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				String txtErr = rdErr.readLine();
				txtErr = txtErr.replace("\"", "");
				String msg;
				// A first line that starts with 401 gets the sign-in redirect text appended; any
				// other client error gets a "Client Error: " prefix.
				if(txtErr.indexOf("401") == 0)
				{
					msg = txtErr + getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
				}
				else
					
				msg = "Client Error: " + txtErr;
				
				rdErr.close();
				throw new ServerException(msg);

			case 5:
				BufferedReader rdServerErr = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				String serverError = rdServerErr.readLine();
				// A JSON body yields its inner_detail field as the message; otherwise the raw
				// first line is used.
				if (Globals.isJSONValid(serverError)) {
					JSONObject jsonResponse = new JSONObject(serverError);
					rdServerErr.close();
					throw new ServerException(jsonResponse.getString("inner_detail"));
				} else {
					rdServerErr.close();
					throw new ServerException(serverError);
				}
				
			default:
				BufferedReader rdSuccess = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				// Only the first line of the body is parsed; if ChangePINResult is missing, the
				// JSONException ends up in the generic handler below.
				JSONObject jsonResponse = new JSONObject(rdSuccess.readLine());

				result = jsonResponse.getBoolean("ChangePINResult");

				rdSuccess.close();
				break;
			}
		} catch (ServerException se) {
			_se = se;
		} catch (IOException ioe) {
			String msg = ioe.toString();
			// Every IOException gets the same timeout label, whatever its cause.
			msg = "IOException: " + msg + " (Connection Timed Out)";
			_se = new ServerException(msg);
		} catch (Exception ex) {
			String msg = ex.toString();
			msg = "Exception: " + msg;
			_se = new ServerException(msg);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A recorded error takes precedence; otherwise the parsed result is passed on.
		if (_se != null) {
			getListener().onChangePinError(_se.getMessage());
		} else {
			getListener().onChangePinSuccess(result);
		}
	}
	
	@Override
	protected IChangePinListener getListener() {
		// The constructor only accepts listeners of this type, so the cast holds.
		return (IChangePinListener) super.getListener();
	}

	@Override
	protected void generalErrorCallback() {
		getListener().onChangePinError(getErrorMessage());
	}
}
