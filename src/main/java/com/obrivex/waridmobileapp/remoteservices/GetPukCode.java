/*
 * Fetches a PUK code off the UI thread. doInBackground posts a JSON body holding the CNIC to a
 * remote service, with the token in the Authorization header. onPostExecute then hands the outcome
 * to the listener that the constructor cast from its argument. Failures inside doInBackground's
 * try block are not thrown out of it; they are caught and kept in _se, which onPostExecute checks
 * first to choose the error or success callback. Callers must pass the token at params index 0 and
 * the CNIC at index 1.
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

public class GetPukCode extends AsyncTaskBase<String, Void, String> {


    // Container Activity must implement this interface
    public interface IGetPukCodeListener extends IAsyncTaskBaseListener {
        public void onGetPukCodeSuccess(String pukcode);
        public void onGetPukCodeError(String errorMsg);
    }


    /**
     * Accepts any object but requires it to implement IGetPukCodeListener; a mismatch is rethrown
     * as a ClassCastException naming the object, so a wrong caller fails here rather than when a
     * result arrives.
     */
    public GetPukCode(Object context) {

        super();
        // Cleared so that onPostExecute takes the success branch unless doInBackground records a
        // failure.
        _se = null;
        try {
            setListener((IGetPukCodeListener) context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement GetPukCode.IGetPukCodeListener interface");
        }
    }

    @Override
    protected String doInBackground(String... params) {

        String pukcode = null;
        HttpURLConnection urlConnection = null;

        // Both params are read outside the try block, so fewer than two arguments raise an
        // exception instead of being recorded in _se.
        String token = params[0];
        String cnic = params[1];

        try {

            URL url = new URL("https://203.0.113.10/ClientService.svc/PCodeRetrieve");

            // Builds {"cnic":"<value>"}; JSONStringer escapes the value, so quotes inside the CNIC
            // cannot break the body.
            JSONStringer objInfo = new JSONStringer().object().
                                            key("cnic").value(cnic).
                                            endObject();


            String strInfo = objInfo.toString();

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Fixed-length streaming needs the exact byte count that is written later; both places
            // call getBytes() with the default charset, so the two counts agree.
            urlConnection.setFixedLengthStreamingMode(strInfo.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "token:" + token);
            // Connection: close is sent only on API levels above HONEYCOMB_MR2 (13).
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            urlConnection.connect();


            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(strInfo.getBytes());
            os.flush();



            // Integer division groups the status, e.g. 404 / 100 = 4 and 503 / 100 = 5; any other
            // group, 2xx or 3xx, falls to the default success branch.
            int responseCategory = urlConnection.getResponseCode()/100;
            // Once the response code is known, a cancelled task returns null without reading a
            // body or setting _se.
            if(isCancelled()) {
                return null;
            }
            switch(responseCategory)
            {
                case 4:
                    //Client Error
                    BufferedReader readerClientError = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String strClientError = readerClientError.readLine();
                    // Only the first line of the error body is read. Quotes are stripped so a JSON
                    // string such as "401 ..." starts at index 0; only such 401 messages get the
                    // sign-in redirect text appended, and all others get the Client Error prefix.
                    strClientError = strClientError.replace("\"", "");
                    if (0==strClientError.indexOf("401"))
                    {
                        strClientError += getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
                    }
                    else
                    {
                        strClientError = "Client Error: " + strClientError;
                    }
                    readerClientError.close();
                    throw new ServerException(strClientError);

                case 5:
                    //Server Error
                    BufferedReader readerServerError = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String strServerError = readerServerError.readLine();
                    // If the first line parses as JSON, its inner_detail field becomes the
                    // message; otherwise the raw line is used.
                    if(Globals.isJSONValid(strServerError))
                    {
                        JSONObject jObjServerError = new JSONObject(strServerError);
                        readerServerError.close();
                        throw new ServerException(jObjServerError.getString("inner_detail"));
                    }
                    readerServerError.close();
                    throw new ServerException(strServerError);

                default:
                    //Success
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String strJSON = reader.readLine();

                    JSONObject jObj = new JSONObject(strJSON);
                    strJSON = jObj.getString("PCodeRetrieveResult");
                    // The pipe is escaped because split takes a regex. For example, a result of
                    // A|B|1234 gives three segments and 1234 is kept; a result with no pipe is
                    // kept whole.
                    String[] resultSegments = strJSON.split("\\|");
                    pukcode = resultSegments[resultSegments.length-1];

                    reader.close();
                    break;
            }
        } catch (ServerException e) {
            _se = e;
        } catch (IOException e) {
            // Any IOException gets the same Connection Timed Out suffix appended to its text.
            String strException = e.toString();
            strException = "IOException: " + strException + " (Connection Timed Out)";
            _se = new ServerException(strException);
        } catch (Exception e) {
            // this generic handler is to detect exceptions such as timeout exception as well as other exceptions...
            String strException = e.toString();
            strException = "Exception: " + strException;
            _se = new ServerException(strException);
        } finally {
            // The finally block disconnects whenever a connection was opened, including after the
            // early return on cancellation.
            if(urlConnection!= null)
            {
                urlConnection.disconnect();
            }
        }

        return pukcode;
    }

    @Override
    protected void onPostExecute(String pukcode) {
        if(_se != null) {
            getListener().onGetPukCodeError(_se.getMessage());
        } else {
            // The literal string "null" from the service is reported as a CNIC mismatch, not
            // passed on as a PUK code.
            if(pukcode.equals("null")){
                getListener().onGetPukCodeError("Couldn't retrieve PUK Code. CNIC mismatch!");
            } else {
                getListener().onGetPukCodeSuccess(pukcode);
            }
        }
    }

    /**
     * Narrows the base listener to this task's interface so that both callbacks can be called
     * without casts.
     */
    @Override
    protected IGetPukCodeListener getListener() {
        return (IGetPukCodeListener) super.getListener();
    }

    @Override
    protected void generalErrorCallback() {
        // Sends getErrorMessage() through the same error callback that onPostExecute uses.
        getListener().onGetPukCodeError(getErrorMessage());
    }
}
