/*
 * Posts a subscriber number, a security question id, an answer and an isEmail flag to the
 * RetrievePasswordV2 endpoint, with the fixed Authorization value "Retrieve". doInBackground
 * converts the response into the boolean RetrievePasswordV2Result or into a ServerException held
 * in _se, and disconnects in finally once a connection exists. onPostExecute calls the listener's
 * error callback whenever _se is set and otherwise passes on the server's boolean.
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

public class RetrievePin extends AsyncTaskBase<String,Void, Boolean> {

    public interface IRetrieveResponseListener extends IAsyncTaskBaseListener {
        public void onRetrieveResponseSuccess(Boolean result);
        public void onRetrieveResponseError(String errorMessage);
    }

    public RetrievePin(Object client){
        _se = null;
        try {
            setListener((IRetrieveResponseListener)client);
        }catch(ClassCastException e) {
            throw new ClassCastException(client.toString() + " must implement RetrievePin.IRetrieveResponseListener interface");
        }
    }
    @Override
    protected Boolean doInBackground(String... params) {
        // res stays null unless RetrievePasswordV2Result was read; onPostExecute relies on _se,
        // not on this null, to detect failure.
        Boolean res = null;
        String subno = params[0];
        String questionID = params[1];
        String answer = params[2];
        boolean isEmail;

        // The comparison is case-sensitive: only the exact string "TRUE" sends isEmail true, so
        // "true" or "yes" send false.
        if(params[3].equals("TRUE")){
            isEmail = true;
        }else{
            isEmail = false;
        }

        HttpURLConnection urlConnection = null;
        try {
            JSONStringer objInfo =  new JSONStringer()
                            .object()
                                .key("subno").value(subno)
                                .key("questionId").value(Integer.parseInt(questionID))
                                .key("answer").value(answer)
                                .key("isEmail").value(isEmail)
                            .endObject();
            String stringMessage = objInfo.toString();

            URL requestUrl = new URL("https://203.0.113.10/ClientService.svc/RetrievePasswordV2");
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(stringMessage.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "Retrieve");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            urlConnection.connect();

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(stringMessage.getBytes());
            out.flush();

            int responseCode = urlConnection.getResponseCode();
            // Status 502 gives 5 and 403 gives 4; any other class, 2xx included, is read from
            // getInputStream as the success body.
            switch (responseCode/100) {
                case 5: // this is a server error
                    BufferedReader reader5 = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    // Only the first line of the error body is used; a JSON body without
                    // inner_detail makes getString throw, and the generic catch then reports the
                    // JSONException instead.
                    String stringResponse = reader5.readLine();
                    if(Globals.isJSONValid(stringResponse)){
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        reader5.close();
                        throw new ServerException(jsonResponse.getString("inner_detail"));
                    }
                    else {
                        reader5.close();
                        throw new ServerException(stringResponse);
                    }
                case 4: // this is a client error
                    BufferedReader reader4 = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    stringResponse = reader4.readLine();
                    // An empty error body makes readLine return null, and replace then throws
                    // NullPointerException, which lands in the generic catch.
                    stringResponse = stringResponse.replace("\"", "");

                    String errorMsg;
                    if (stringResponse.indexOf("401") == 0){
                        errorMsg = (stringResponse + getListener().getActivity().getResources().getString(R.string.redirect_to_sign));

                    }else {
                        errorMsg = ("Client Error: " + stringResponse);
                    }

                    reader4.close();
                    throw new ServerException(errorMsg);
                default:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    JSONObject jsonResponse = new JSONObject(reader.readLine());
                    // getBoolean throws when the key is missing, so an unexpected success body
                    // becomes an error, not a false result.
                    res = jsonResponse.getBoolean("RetrievePasswordV2Result");
                    reader.close();
            }

        }catch(ServerException se) {
            _se = se;
            return res;
        }catch(IOException e){
            String errorMessage = e.toString();
            errorMessage = "IOException: " + errorMessage;
            // The same suffix is added for every IOException, including failures that are not
            // timeouts.
            errorMessage += " (Connection Timed Out)";
            _se = new ServerException(errorMessage);
            return res;
        }catch(Exception e) {
            String errorMessage = e.toString();
            errorMessage = "Exception: " + errorMessage;
            _se = new ServerException(errorMessage);
            return res;
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A recorded exception always takes precedence, so onRetrieveResponseSuccess receives the
        // server's true or false only from a fully parsed response.
        if(_se != null){
            getListener().onRetrieveResponseError(_se.getMessage());
        }
        else{
            getListener().onRetrieveResponseSuccess(result);
        }

    }
    @Override
    protected IRetrieveResponseListener getListener() {
        return (IRetrieveResponseListener) super.getListener();
    }
    @Override
    protected void generalErrorCallback(){
        getListener().onRetrieveResponseError(getErrorMessage());
    }
}
