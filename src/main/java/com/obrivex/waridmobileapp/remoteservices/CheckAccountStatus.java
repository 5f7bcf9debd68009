/*
 * Posts a subscriber number as JSON to the GetAccountStatus endpoint in the background and turns
 * the reply into a return code, optional subscriber details and an optional list of questions.
 * doInBackground stores the return code and AuthResult in fields and keeps any failure in _se
 * instead of throwing. onPostExecute then reads those fields and calls either the success or the
 * error callback, followed by onTaskFinihed. The constructor requires an object implementing the
 * listener interface, since every callback is reached through getListener.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.AuthResult;
import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.QuestionAnswer;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Takes one String, the subscriber number, and yields the parsed questions, or null when the reply
 * has no question list or the request fails.
 */
public class CheckAccountStatus extends AsyncTaskBase<String, Void, QuestionAnswer[]> {

	public interface ICheckAccountStatusEventsListener extends
			IAsyncTaskBaseListener {

		/**
		 * ret is the reply's retVal; questions and authRes are null when the reply omits Question
		 * or SubInfo.
		 */
		public abstract void onCheckAccountStatusEventSuccess(int ret, QuestionAnswer[] questions, AuthResult authRes);

		public abstract void onCheckAccountStatusEventError(String errorMessage);

		public abstract void onTaskFinihed();

	}

	/**
	 * Both fields are written by doInBackground and read later by onPostExecute; they keep these
	 * defaults when the reply lacks the matching data.
	 */
	private int retval = 0;
	private AuthResult authRes = null;

	public CheckAccountStatus(Object context) {
		// Starting with no error matters because onPostExecute treats any non-null _se as failure.
		this._se = null;
		try {
			this.setListener((ICheckAccountStatusEventsListener) context);
		} catch (ClassCastException e) {

			throw new ClassCastException(
					context.toString()
							+ " must implement CheckAccountStatus.ICheckAccountStatusEventsListener interface");
		}
	}

	@Override
	protected QuestionAnswer[] doInBackground(String... params) {

		HttpURLConnection connection = null;
		QuestionAnswer[] qas = null;
		// Only params[0] is read, and this line sits before the try, so an empty argument list
		// throws out of the task.
		String subno = params[0];

		try {

			// Produces a body such as {"subno":"123"}.
			JSONStringer objInfo = new JSONStringer().object()
					.key("subno")
					.value(subno)
					.endObject();

			String message = objInfo.toString();

			URL url = new URL("https://203.0.113.10/ClientService.svc/GetAccountStatus");

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Fixed-length mode needs the exact byte count, taken from the same getBytes() used
			// when writing, so both use the default charset.
			connection.setFixedLengthStreamingMode(message.getBytes().length);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", "account");
			
			// On API levels above HONEYCOMB_MR2 the request asks the server to close the
			// connection after the reply.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				connection.setRequestProperty("Connection", "close");
			}

			connection.connect();

			OutputStream out = new BufferedOutputStream(
					connection.getOutputStream());

			out.write(message.getBytes());

			out.flush();

			// Dividing by 100 keeps the status class: 200 gives 2, 404 gives 4, 503 gives 5, and
			// any class other than 4 or 5 is parsed as a normal reply.
			int statusCode = connection.getResponseCode() / 100;

			switch (statusCode) {
			default:

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));

				// Only the first line of the body is parsed, so the JSON reply must fit on one
				// line.
				JSONObject jsonResponse = new JSONObject(reader.readLine());
				
				JSONObject statusInfo = jsonResponse.getJSONObject("GetAccountStatusResult");
				
				retval = statusInfo.getInt("retVal");
 
				// isNull is true for a missing key and for a JSON null alike, so both leave
				// authRes null.
				if (!statusInfo.isNull("SubInfo")) {
					JSONObject subInfo = statusInfo.getJSONObject("SubInfo");
					authRes = new AuthResult(subInfo.getInt("RETVAL"), subInfo.getString("SUBNO"), subInfo.getString("SUB_TYPE"));
				}
					

				if (!statusInfo.isNull("Question")) {
					JSONArray jsonQuestions = statusInfo.getJSONArray("Question");
					qas = new QuestionAnswer[jsonQuestions.length()];
					
					for (int i = 0; i < jsonQuestions.length(); i++) {
						// Each entry is read as a string and parsed again, which accepts both
						// nested objects and strings that contain JSON.
						JSONObject jsonq = new JSONObject(jsonQuestions.getString(i));
						
						qas[i] = new QuestionAnswer(jsonq.getInt("Id"), jsonq.getString("Question"), null);
					}
				}

				reader.close();
				break;

			case 4:

				BufferedReader clientErrReader = new BufferedReader(
						new InputStreamReader(connection.getErrorStream()));

				boolean hasEnded = false;

				String clientErrMsg = "";

				// All lines of the error body are joined with no separator between them.
				while (!hasEnded) {
					String tmp = clientErrReader.readLine();
					if (tmp == null)
						hasEnded = true;
					else
						clientErrMsg += tmp;
				}

				clientErrMsg = clientErrMsg.replace("\"", "");

				// A message starting with 401, such as "401 Unauthorized" after quotes are
				// stripped, gets the redirect_to_sign text appended; anything else is prefixed
				// with "Client Error: ".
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

				// A JSON error body is reduced to its inner_detail text; any other body is passed
				// on as read.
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

			// Failures are stored rather than rethrown, so doInBackground returns normally and
			// onPostExecute picks the error path.
			_se = se;

		} catch (IOException ex) {

			String message = ex.toString();

			message = "IOException: " + message + " (Connection Timed Out)";

			_se = new ServerException(message);

		} catch (Exception ex) {

			// Catches everything else, including JSONException from a missing key or a malformed
			// reply.
			String message = ex.toString();

			message = "Exception: " + message;

			_se = new ServerException(message);

		} finally {
			// Runs on every path, including the ones that throw ServerException.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return qas;
	}

	@Override
	protected void onPostExecute(QuestionAnswer[] result) {

		if (_se != null) {

			getListener().onCheckAccountStatusEventError(_se.getMessage());

		} else {

			getListener().onCheckAccountStatusEventSuccess(this.retval, result, this.authRes);

		}

		getListener().onTaskFinihed();
	}

	@Override
	protected ICheckAccountStatusEventsListener getListener() {

		return (ICheckAccountStatusEventsListener) super.getListener();
	}

	@Override
	protected void generalErrorCallback() {

		// Reports the base class's error message through the same error and finish callbacks that
		// onPostExecute uses.
		getListener().onCheckAccountStatusEventError(getErrorMessage());
		getListener().onTaskFinihed();

	}
}
