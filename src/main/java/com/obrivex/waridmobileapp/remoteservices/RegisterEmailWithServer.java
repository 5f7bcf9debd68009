/*
 * Sends a subscriber number and email address as JSON to the SaveEmailAddress endpoint on a
 * background thread and reports the outcome to the listener bound by the constructor.
 * doInBackground puts the token from params[0] in the Authorization header. It turns the response
 * into either a boolean or a ServerException kept in _se, and disconnects in finally once a
 * connection was opened. onPostExecute then runs on the UI thread and picks the success or error
 * callback from the returned boolean, taking the message from _se when one was recorded.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONStringer;

public class RegisterEmailWithServer extends AsyncTaskBase<String, Void, Boolean> {

    public interface IRegisterEmailWithServerListener extends IAsyncTaskBaseListener {
        public void onRegisterEmailWithServerSuccess(boolean result);
        public void onRegisterEmailWithServerError(String errorMessage);
    }

    /**
     * The cast makes a client without the listener interface fail here, with a message naming the
     * interface, rather than later inside a callback; _se starts cleared so only errors from this
     * run reach onPostExecute.
     */
    public RegisterEmailWithServer(Object client){
        _se = null;
        try {
            setListener((IRegisterEmailWithServerListener)client);
        }catch(ClassCastException e) {
            throw new ClassCastException(client.toString() + " must implement RegisterEmailWithServer.IRegisterEmailWithServerListener interface");
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        String token = params[0];
        Boolean regres = false;
        try{
            JSONStringer objInfo =  new JSONStringer()
                    .object()
                    .key("subno").value(params[1])
                    .key("Email").value(params[2])
                    .endObject();
            String stringMessage = objInfo.toString();


            URL requestUrl = new URL("https://203.0.113.10/ClientService.svc/SaveEmailAddress");
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(stringMessage.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "token:" + token);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            urlConnection.connect();
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(stringMessage.getBytes());
            out.flush();

            int responseCode = urlConnection.getResponseCode();

            // For a cancelled task AsyncTask calls onCancelled instead of onPostExecute, so this
            // false reaches no listener callback from this class.
            if(isCancelled()){
                // if a cancel is detected, then cancel execution
                return false;
            }

            // Integer division groups statuses by class, e.g. 503/100 is 5 and 404/100 is 4; 2xx,
            // 3xx and a -1 from an unreadable status line all fall to default and are read as a
            // success body.
            switch(responseCode/100){
                case 5:
                    BufferedReader reader5 = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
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
                case 4:
                    BufferedReader reader4 = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    stringResponse = reader4.readLine();
                    // Quotes are stripped so a JSON string body such as "401 Unauthorized" becomes
                    // 401 Unauthorized; the 401 branch is chosen by the body text starting with
                    // 401, not by the status code.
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
                    reader.close();
                    // A missing or false SaveEmailAddressResult leaves regres false with _se still
                    // null, so onPostExecute reports it through the error callback using
                    // getErrorMessage().
                    regres = jsonResponse.optBoolean("SaveEmailAddressResult", false);
            }

        }catch(ServerException se){
            _se = se;
            return false;
        }catch(Exception e) {
            String errorMessage = e.toString();
            errorMessage = "Exception: " + errorMessage;
            _se = new ServerException(errorMessage);
            return false;
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();

            }
        }
        return regres;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // result is never null here because every path of doInBackground returns false or regres,
        // which starts false, so unboxing cannot throw.
        if(result){
            getListener().onRegisterEmailWithServerSuccess(result);
        }else{
            getListener().onRegisterEmailWithServerError(_se != null ? _se.getMessage() : getErrorMessage());
        }
    }
    @Override
    protected IRegisterEmailWithServerListener getListener() {
        return (IRegisterEmailWithServerListener) super.getListener();
    }
    @Override
    protected void generalErrorCallback(){
        getListener().onRegisterEmailWithServerError(getErrorMessage());
    }
}
