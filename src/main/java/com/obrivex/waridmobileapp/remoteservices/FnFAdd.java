/*
 * Sends an "Add" request with source "MOBAPP" to the FNFRequest endpoint and reports the outcome
 * to a listener. doInBackground takes a token, a subscriber number and a command, in that order.
 * It returns a two-slot array: slot 0 holds "OK" or an error text, and slot 1 echoes the command.
 * HTTP and I/O failures go into _se. onPostExecute reports _se if it is set; otherwise it calls
 * the success callback with the command when slot 0 is "OK", and the error callback with slot 0
 * when it is not. This listener declares no finish callback.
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

public class FnFAdd extends AsyncTaskBase<String, Void, String[]> {

	public interface IFnFAddListener extends IAsyncTaskBaseListener {

		/**
		 * message receives the command string that was sent, not text from the server.
		 */
		public abstract void onFnFAddSuccess(String message);

		public abstract void onFnFAddError(String errorMessage);

	}

	public FnFAdd(Object context) {

		this._se = null;

		try {
			this.setListener((IFnFAddListener) context);
		} catch (ClassCastException e) {

			throw new ClassCastException(context.toString()
					+ " must implement FnFAdd.IFnFAddListener interface");
		}
	}

	@Override
	protected String[] doInBackground(String... params) {

		// Slot 0 carries the outcome text and slot 1 the echoed command; both stay null if a
		// transport or HTTP error occurs before they are filled.
		String[] answer = new String[2];
		HttpURLConnection connection = null;

		String token = params[0];
		String subno = params[1];

		try {

			// With command "X" this builds
			// {"subno":"123","command":"X","source":"MOBAPP","type":"Add"}.
			JSONStringer objInfo = new JSONStringer().object()
					.key("subno").value(subno).key("command")
					.value(params[2]).key("source")
					.value("MOBAPP").key("type")
					.value("Add").endObject();

			String message = objInfo.toString();

			URL url = new URL("https://203.0.113.10/ClientService.svc/FNFRequest");

			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(message.getBytes().length);
			connection.setRequestProperty("Content-Type", "application/json");
			// The token is sent in the Authorization header with a "token:" prefix.
			connection.setRequestProperty("Authorization", "token:" + token);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				connection.setRequestProperty("Connection", "close");
			}

			connection.connect();

			OutputStream out = new BufferedOutputStream(
					connection.getOutputStream());

			out.write(message.getBytes());

			out.flush();

			int statusCode = connection.getResponseCode() / 100;

			// A cancelled task skips reading the body and returns null in place of the array.
			if (this.isCancelled()) {
				answer = null;
				return answer;
			}

			switch (statusCode) {
			default:

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));

				JSONObject jsonResponse = new JSONObject(reader.readLine());

				JSONObject resp = jsonResponse
						.getJSONObject("FNFRequestResult");

				// The P_RESP text is mapped into slot 0: "Success" becomes "OK", and any other
				// text, for example "Limit reached", is passed on unchanged.
				String requestResult = resp.getString("P_RESP");
				
				if (requestResult == null) {
					answer[0] = "An Unknow Error occured while executing the request";
				} else if (!requestResult.equals("Success")) {
					answer[0] = requestResult;
				} else {
					answer[0] = "OK";
				}
				// The command is copied back so the success callback can say what was added.
				answer[1] = params[2];

				reader.close();

				break;

			case 4:

				BufferedReader clientErrReader = new BufferedReader(
						new InputStreamReader(connection.getErrorStream()));

				String clientErrMsg = clientErrReader.readLine();

				// Quotes are stripped before the 401 check, so a body of "\"401 ...\"" still
				// matches.
				clientErrMsg = clientErrMsg.replace("\"", "");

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

				// A JSON error body yields its inner_detail field; plain text is used as the
				// message.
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

			message = "IOException: " + message + " (Connection Timed Out)";

			_se = new ServerException(message);

		} catch (JSONException js) {

			// A parse failure is not stored in _se; instead slot 0 gets generic text, so
			// onPostExecute reports it through onFnFAddError.
			answer[0] = "An Unknow Error occured while executing the request";

		} catch (Exception ex) {

			String message = ex.toString();

			message = "Exception: " + message;

			_se = new ServerException(message);

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return answer;
	}

	@Override
	protected void onPostExecute(String[] result) {

		if (_se != null) {

			getListener().onFnFAddError(_se.getMessage());

		} else {

			// Relies on slot 0 being set; an I/O or HTTP failure leaves it null, but in that case
			// _se is set and this branch is not reached.
			if (result[0].equals("OK")) {
				getListener().onFnFAddSuccess(result[1]);
			} else {
				getListener().onFnFAddError(result[0]);
			}

		}

	}

	@Override
	protected IFnFAddListener getListener() {

		return (IFnFAddListener) super.getListener();
	}

	@Override
	protected void generalErrorCallback() {

		// Only the error callback is called here, since this listener has no finish method.
		getListener().onFnFAddError(getErrorMessage());

	}
}
