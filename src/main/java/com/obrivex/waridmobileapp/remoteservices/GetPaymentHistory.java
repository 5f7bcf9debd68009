/*
 * Runs in the background to fetch the payment history for the account behind a token. It sends a
 * POST with no body, then uses the HTTP status to either throw an error or parse a list, and
 * passes the outcome to the listener. Failures are stored in the inherited _se field.
 * onPostExecute reports _se if it is set and otherwise passes the returned value to the success
 * callback, which can receive null when P_RESP is not SUCCESS or the JSON cannot be parsed.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.PaymentHistory;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPaymentHistory extends AsyncTaskBase<String, Void, ArrayList<PaymentHistory>> {

	public interface IGetPaymentHistoryListener extends IAsyncTaskBaseListener {
		void onGetPaymentHistorySuccess(ArrayList<PaymentHistory> result);
		void onGetPaymentHistoryError(String errorMessage);
	}
	
	/**
	 * Performs the same listener check and _se reset as the GetFnFList constructor.
	 */
	public GetPaymentHistory(Object parent) {
		_se = null;
		try {
			this.setListener((IGetPaymentHistoryListener) parent);
		} catch (ClassCastException e) {
			throw new ClassCastException(parent.toString() + " must implement GetPaymentHistory.IGetPaymentHistoryListener interface");
		}
	}
	
	@Override
	protected ArrayList<PaymentHistory> doInBackground(String... params) {
		// Only params[0], the token, is used; the request carries no subscriber number.
		String fullToken = params[0];
		URL getUrl = null;
		HttpURLConnection urlConnection = null;
		String postData = "";
		String inputLine = null;
		BufferedReader reader = null;
		int responseCode = 0;
		ArrayList<PaymentHistory> result = null;
		String jsonString = "";
		try {
			getUrl = new URL("https://203.0.113.10/ClientService.svc/GetPaymentHistory");
			
			urlConnection = (HttpURLConnection) getUrl.openConnection();
			
			
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// postData stays empty, so the declared body length is zero and nothing is written
			// before the response code is read.
			urlConnection.setFixedLengthStreamingMode(
									postData.getBytes().length);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Authorization","token:" + fullToken);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
				urlConnection.setRequestProperty("Connection", "close"); 
			}
			
			urlConnection.connect();
			
			
			responseCode = urlConnection.getResponseCode();
			
			if (isCancelled())
				return null;
			
			JSONArray jsonArray = null;
			JSONObject jsonResponse = null;
			JSONObject paymentHistoryResult = null;
			JSONObject item = null;
			String respMsg = "";
			// Uses the same status grouping as GetFnFList: 4xx and 5xx throw, and anything else is
			// parsed as success.
			switch (responseCode / 100) {
			case 4:
				reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				// Only the first line of the 4xx body is read; its quotes are then stripped before
				// the 401 prefix check.
				jsonString = reader.readLine();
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
				// The whole success payload must arrive on the first line.
				jsonString = reader.readLine();
				
				jsonResponse = new JSONObject(jsonString);
				paymentHistoryResult = jsonResponse.getJSONObject("GetPaymentHistoryResult");
				respMsg = paymentHistoryResult.getString("P_RESP");
				// A P_RESP other than SUCCESS leaves result null, which onPostExecute passes on as
				// a successful null list.
				result = null;
				if (respMsg.equals("SUCCESS")) {
					jsonArray = paymentHistoryResult.getJSONArray("P_PAYMENT_HISTORY");
					result = new ArrayList<PaymentHistory>();
					for (int i = 0; i < jsonArray.length(); i++) {
						item = jsonArray.getJSONObject(i);
						// Each entry passes its Amount, Date and Type strings in that order; a
						// missing key throws a JSONException, so the task returns null with no
						// error.
						result.add(new PaymentHistory(item.getString("Amount"), 
								item.getString("Date"),
								item.getString("Type")));
					}
				}
			}
			reader.close();
			return result;
		} catch (ServerException se) {
			_se = se;
		} catch (IOException e) {
			_se = new ServerException("IOException: " + e.toString() + " (Connection Timed Out)");
		} catch (JSONException e1) {
			// parse errors yield a null result without an error
		} catch (Exception e) {
			_se = new ServerException("Exception: " + e.toString());
		} finally {
            if(urlConnection!=null)
            	urlConnection.disconnect();
		}

		// Reached only after a caught exception, so any partly built list is discarded.
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<PaymentHistory> result) {
		
		// With no stored error, result goes to the success callback even when it is null.
		if (_se != null)
			getListener().onGetPaymentHistoryError(_se.getMessage());
		else
			getListener().onGetPaymentHistorySuccess(result);
	}
	
	@Override
	protected IGetPaymentHistoryListener getListener() {
		return (IGetPaymentHistoryListener)super.getListener();
	}
	
	@Override
	protected void generalErrorCallback() {
		getListener().onGetPaymentHistoryError(getErrorMessage());
	}
}
