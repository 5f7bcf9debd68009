/*
 * Asks the isServiceInstalled endpoint whether a service is installed for a subscriber and
 * equipment ID, authenticating with a token. It passes the boolean answer back together with an
 * action type supplied by the caller. doInBackground expects four strings, in order: subscriber
 * number, equipment ID, token and action type. It saves the action type in a field so that
 * onPostExecute can return it unchanged. Failures are kept in _se, and onPostExecute calls the
 * error or success callback accordingly, then always calls onTaskFinihed.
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

public class CheckServiceStatus extends AsyncTaskBase<String, Void, Boolean> {

	public interface IServiceStatusListener extends IAsyncTaskBaseListener {

		/**
		 * isActivated is the server's boolean and _actionType is the fourth argument given to
		 * execute, returned as is.
		 */
		public abstract void onServieStatusRequestSuccess(Boolean isActivated, String _actionType);

		public abstract void onServieStatusRequestError(String errorMessage);

		public abstract void onTaskFinihed();

	}
	
	/**
	 * Set from params[3] before the request, so it is available to onPostExecute only through this
	 * field.
	 */
	private String _actionType = null;

	public CheckServiceStatus(Object context) {
		this._se = null;
		try {
			this.setListener((IServiceStatusListener) context);
		} catch (ClassCastException e) {

			throw new ClassCastException(
					context.toString()
							+ " must implement CheckServiceStatus.IServiceStatusListener interface");
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {

		HttpURLConnection connection = null;
		// Stays null when the request fails, so the success callback is the only one that receives
		// a value.
		Boolean result = null;

		// All four indices are read outside the try, so fewer than four arguments throw out of the
		// task.
		String subno = params[0];
		String equipID = params[1];
		String token = params[2];
		_actionType = params[3];

		try {

			// Produces a body such as {"subno":"123","equipID":"abc"}.
			JSONStringer objInfo = new JSONStringer().object()
					.key("subno")
					.value(subno)
					.key("equipID")
					.value(equipID)
					.endObject();

			String message = objInfo.toString();

			URL url = new URL("https://203.0.113.10/ClientService.svc/isServiceInstalled");

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(message.getBytes().length);
			connection.setRequestProperty("Content-Type", "application/json");
			// The header value is the token with a "token:" prefix, for example "token:abc".
			connection.setRequestProperty("Authorization", "token:" + token);
			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				connection.setRequestProperty("Connection", "close");
			}

			connection.connect();

			OutputStream out = new BufferedOutputStream(
					connection.getOutputStream());

			out.write(message.getBytes());

			out.flush();

			// The status class decides the branch: 4 and 5 read the error stream, and every other
			// class is parsed as a successful reply.
			int statusCode = connection.getResponseCode() / 100;

			switch (statusCode) {
			default:

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));

				JSONObject jsonResponse = new JSONObject(reader.readLine());
 
				// A missing isServiceInstalledResult key throws JSONException, which ends up in
				// the general Exception branch.
				result = jsonResponse.getBoolean("isServiceInstalledResult");

				reader.close();
				break;

			case 4:

				BufferedReader clientErrReader = new BufferedReader(
						new InputStreamReader(connection.getErrorStream()));

				// Unlike the 5xx branch, only the first line of the client error body is kept.
				String clientErrMsg = clientErrReader.readLine();

				clientErrMsg = clientErrMsg.replace("\"", "");

				// A 401 message gets the redirect_to_sign string appended; any other 4xx text is
				// prefixed with "Client Error: ".
				if (clientErrMsg.indexOf("401") == 0)
					clientErrMsg += getListener().getActivity().getResources()
							.getString(R.string.redirect_to_sign);
				else
					clientErrMsg = "Client Error: " + clientErrMsg;

				clientErrReader.close();

				throw new ServerException(clientErrMsg);

			case 5:

				BufferedReader serverErrReader = new BufferedReader(
						new InputStreamReader(connection.getErrorStream()));

				String serverErrMsg = serverErrReader.readLine();

				// JSON error bodies give up only their inner_detail field; non-JSON text is used
				// as the message directly.
				if (Globals.isJSONValid(serverErrMsg)) {

					JSONObject serverErrObject = new JSONObject(serverErrMsg);
					serverErrReader.close();

					throw new ServerException(
							serverErrObject.getString("inner_detail"));
				}

				serverErrReader.close();

				throw new ServerException(serverErrMsg);
			}

		} catch (ServerException se) {

			_se = se;

		} catch (IOException ex) {

			String message = ex.toString();

			// Wraps the exception text, for example "IOException: java.net.SocketTimeoutException
			// (Connection Timed Out)".
			message = "IOException: " + message + " (Connection Timed Out)";

			_se = new ServerException(message);

		} catch (Exception ex) {

			String message = ex.toString();

			message = "Exception: " + message;

			_se = new ServerException(message);

		} finally {
			// Disconnects on success and on every failure path.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// Any stored failure wins, and result is not looked at in that case.
		if (_se != null) {

			getListener().onServieStatusRequestError(_se.getMessage());

		} else {

			getListener().onServieStatusRequestSuccess(result, _actionType);

		}

		getListener().onTaskFinihed();
	}

	@Override
	protected IServiceStatusListener getListener() {

		return (IServiceStatusListener) super.getListener();
	}

	@Override
	protected void generalErrorCallback() {

		// Sends the base class's error message and then signals completion, matching the order
		// used by onPostExecute.
		getListener().onServieStatusRequestError(getErrorMessage());
		getListener().onTaskFinihed();

	}
}
