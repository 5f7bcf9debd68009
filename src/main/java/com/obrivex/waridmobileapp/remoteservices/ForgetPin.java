/*
 * Sends a subscriber number to the ForgetPasswordV2 endpoint off the UI thread and turns the reply
 * into a ForgetPinData holding an email and a list of questions for an IForgotPinResponseListener.
 * doInBackground returns null on any failure and records the reason in the inherited _se field.
 * onPostExecute chooses success or error from _se alone, so the listener receives either the
 * parsed data or a message.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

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

public class ForgetPin extends AsyncTaskBase<String, Void, ForgetPin.ForgetPinData>{
	/**
	 * Result of a successful request: the email from the reply and one QuestionAnswer per returned
	 * question.
	 */
	public static class ForgetPinData {
		public String email;
		public QuestionAnswer[] questions;
	}
	
	public interface IForgotPinResponseListener extends IAsyncTaskBaseListener{
		void onForgetPinResponseSuccess(ForgetPinData response);
		void onForgetPinResponseError(String errormessage);
	}
	
	/**
	 * _se is cleared so onPostExecute does not report a stale error; the cast check throws a
	 * ClassCastException naming the interface the listener must implement.
	 */
	public ForgetPin(Object mListener) {
		super();
    	_se = null;
    	
	    try {  
	    	this.setListener((IForgotPinResponseListener) mListener);  
	    	  
	    } catch (ClassCastException e) {  
	        throw new ClassCastException(mListener.toString()  
	    		+ " must implement ForgetPin.IForgotPinResponseListener interface");  
	    }  		
	}
	
	@Override
	protected ForgetPinData doInBackground(String... params) {
		ForgetPinData authResponse = null;
		HttpURLConnection urlConnection = null;
		
		String subno = params[0];
		try {
			JSONStringer objInfo = new JSONStringer()
				.object()
					.key("subno").value(subno)
				.endObject();
			
			String httpData = objInfo.toString();			

			URL url = new URL("https://203.0.113.10/ClientService.svc/ForgetPasswordV2");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setFixedLengthStreamingMode(httpData.getBytes().length);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			// The Authorization header here is the fixed value "Forget"; only params[0], the
			// subscriber number, is read from params.
			urlConnection.setRequestProperty("Authorization", "Forget");
			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
				urlConnection.setRequestProperty("Connection", "close");
			}
			
			urlConnection.connect();

			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			out.write(httpData.getBytes());
			out.flush();
			
			int statusCode = urlConnection.getResponseCode();
			int responseFamily = statusCode / 100;
			switch (responseFamily) {
				case 4:
					
					
					BufferedReader errReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
					
					String errTemp = "";
					// Every line of the 4xx body is joined before quotes are stripped, so a
					// multi-line body is judged on its joined text; a leading "401" appends the
					// sign-in redirect string instead of the "Client Error: " prefix.
					String errRead =  errReader.readLine();
					while(errRead != null){
						errTemp += errRead;
						errRead = errReader.readLine();
					}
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
					
					BufferedReader throwExceptionReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
					
					String errorTemp = throwExceptionReader.readLine();
					// On 5xx, a JSON body yields its inner_detail field as the message; otherwise
					// the raw first line is used.
					if (Globals.isJSONValid(errorTemp))	{						
						JSONObject errorJsonObject = new JSONObject(errorTemp);
						String errorMmessage = errorJsonObject.getString("inner_detail");
						throwExceptionReader.close();
						throw new ServerException(errorMmessage);
					}
					else {
						throwExceptionReader.close();
						throw new ServerException(errorTemp);
					}
				default:
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				
					
					JSONObject jsonObject = new JSONObject(reader.readLine());

					JSONObject forgetPasswordResult = jsonObject.getJSONObject("ForgetPasswordV2Result");
					
					// optString gives an empty string when Email is absent, whereas a missing
					// Question array throws and ends up reported as an error.
					String email = forgetPasswordResult.optString("Email");
					JSONArray qArray = forgetPasswordResult.getJSONArray("Question");
					QuestionAnswer[] questions = new QuestionAnswer[qArray.length()];
					for(int i=0;i<qArray.length();i++){
						// Each element is read as text and parsed again into its own JSONObject
						// before Id and Question are taken; the third QuestionAnswer argument is
						// passed as null.
						JSONObject arObject = new JSONObject(qArray.getString(i));
						questions[i] = new QuestionAnswer(arObject.getInt("Id"), arObject.getString("Question"), null);
					}
					authResponse = new ForgetPinData();
					authResponse.email = email;
					authResponse.questions = questions;
					
					reader.close();
			}
		}
		catch (ServerException ex){
			_se = ex;
		}
		catch (IOException ex) {
			String err = ex.toString();
			
			// Every IOException, whatever its cause, gets the " (Connection Timed Out)" suffix in
			// the message sent to the listener.
			err = "IOException: " + err + " (Connection Timed Out)";
			_se = new ServerException(err);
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
		return authResponse;
	}
	
	@Override
    protected void onPostExecute(final ForgetPinData data) {
		if (_se != null){
			getListener().onForgetPinResponseError(_se.getMessage());
		}
		else {
			getListener().onForgetPinResponseSuccess(data);	
		}
	}
    
    @Override
    protected IForgotPinResponseListener getListener(){
    	return (IForgotPinResponseListener)super.getListener();
    }
    
    @Override
	protected void generalErrorCallback(){
		// Sends the base class's error message through the same error callback that onPostExecute
		// uses.
		getListener().onForgetPinResponseError(getErrorMessage());
	}

}
