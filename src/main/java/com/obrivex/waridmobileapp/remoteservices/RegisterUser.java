/*
 * Registers a subscriber by posting the subscriber number, a security question id, its answer and
 * an email to the RegisterUserV2 endpoint, with the fixed Authorization value "Register" instead
 * of a token. doInBackground turns a success response into an AuthResult and each caught failure
 * into a ServerException stored in _se, then returns whatever authres holds. onPostExecute decides
 * by _se, not by the result, calling the error or success callback and then onTaskFinihed in both
 * cases.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.AuthResult;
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

public class RegisterUser extends AsyncTaskBase<String,Void, AuthResult> {

    public interface IRegisterUserListener extends IAsyncTaskBaseListener {
        public void onRegisterUserSuccess(AuthResult ar);
        public void onRegisterUserError(String error);
        /**
         * Called after the success or error callback, both from onPostExecute and from
         * generalErrorCallback.
         */
        public void onTaskFinihed();
    }

    public RegisterUser(Object client){
        _se = null;
        try {
            setListener((IRegisterUserListener)client);
        }catch(ClassCastException e) {
            throw new ClassCastException(client.toString() + " must implement RegisterUser.IRegisterUserListener interface");
        }
    }

    @Override
    protected AuthResult doInBackground(String... params) {
        AuthResult authres = null;
        String subno = params[0];
        // parseInt runs before the try, so a non-numeric question id throws out of doInBackground
        // instead of being recorded in _se.
        int qId = Integer.parseInt(params[1]);
        String answer = params[2];
        String email = params[3];

        HttpURLConnection urlConnection = null;
        try {

            JSONStringer objInfo =  new JSONStringer()
                    .object()
                    .key("subno").value(subno)
                    .key("questionId").value(qId)
                    .key("answer").value(answer)
                    .key("email").value(email)
                    .endObject();
            String stringMessage = objInfo.toString();

            URL requestUrl = new URL("https://203.0.113.10/ClientService.svc/RegisterUserV2");
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(stringMessage.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "Register");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            urlConnection.connect();
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(stringMessage.getBytes());
            out.flush();

            int responseCode = urlConnection.getResponseCode();

            switch (responseCode/100) {
                case 5: // this is a server error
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
                case 4: // this is a client error
                    BufferedReader reader4 = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    // All lines of the error body are joined, with line breaks dropped, so a
                    // multi-line message reaches the listener whole rather than only its first
                    // line.
                    String str_400_response="";
                    String stringLine = reader4.readLine();
                    while (stringLine != null) {
                        str_400_response += stringLine;
                        stringLine = reader4.readLine();
                    }
                    str_400_response = str_400_response.replace("\"", "");

                    String errorMsg;
                    // E.g. a body of "401 Session expired" starts with 401 and gets the
                    // redirect_to_sign text appended, while Bad request becomes "Client Error: Bad
                    // request".
                    if (str_400_response.indexOf("401") == 0){
                        errorMsg = (str_400_response + getListener().getActivity().getResources().getString(R.string.redirect_to_sign));

                    }else {
                        errorMsg = ("Client Error: " +str_400_response);
                    }

                    reader4.close();
                    throw new ServerException(errorMsg);
                default:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // The result field is itself a JSON string, so it is parsed a second time:
                    // {"RegisterUserV2Result":"{\"SubInfo\":{...}}"} yields the SubInfo object
                    // whose RETVAL, SUBNO and SUB_TYPE build the AuthResult; any missing key
                    // throws JSONException into the generic catch.
                    JSONObject jsonResponse = new JSONObject(reader.readLine());
                    String str_SubInfo = jsonResponse.getString("RegisterUserV2Result");
                    JSONObject joSubInfo = new JSONObject(str_SubInfo);
                    joSubInfo = joSubInfo.getJSONObject("SubInfo");
                    authres = new AuthResult(joSubInfo.getInt("RETVAL"), joSubInfo.getString("SUBNO"),joSubInfo.getString("SUB_TYPE"));

                    reader.close();
            }

        }catch(ServerException se) {
            // authres is null here unless only the close after parsing failed; onPostExecute
            // ignores it whenever _se is set.
            _se = se;
            return authres;
        }catch(IOException e){
            // The " (Connection Timed Out)" suffix is added to every IOException, whatever its
            // cause.
            String errorMessage = e.toString();
            errorMessage = "IOException: " + errorMessage;
            errorMessage += " (Connection Timed Out)";
            _se = new ServerException(errorMessage);
            return authres;

        }catch(Exception e) {
            String errorMessage = e.toString();
            errorMessage = "Exception: " + errorMessage;
            _se = new ServerException(errorMessage);
            return authres;
        }
        finally {
            if(urlConnection != null) {

                urlConnection.disconnect();
            }
        }
        return authres;
    }

    @Override
    protected void onPostExecute(AuthResult result) {

        if(_se != null){// exception was thrown
            getListener().onRegisterUserError(_se.getMessage());
        }
        else{
            getListener().onRegisterUserSuccess(result);
        }
        getListener().onTaskFinihed();

    }
    @Override
    protected IRegisterUserListener getListener() {
        return (IRegisterUserListener) super.getListener();
    }
    @Override
    protected void generalErrorCallback() {
        // Reports getErrorMessage() and still calls onTaskFinihed, in the same order as
        // onPostExecute.
        getListener().onRegisterUserError(getErrorMessage());
        getListener().onTaskFinihed();
    }
}
