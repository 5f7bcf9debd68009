/*
 * Fetches the services the subscriber is signed up to. doInBackground sends an empty POST
 * authorised with the token in params[0] and splits the reply's GetServicesSubListResult string on
 * pipes. onPostExecute then passes the array, or the recorded failure, to the listener. As in
 * GetPukCode, exceptions in the try block are caught and kept in _se, and the listener comes from
 * casting the constructor's argument. Unlike GetPukCode, no timeouts are set, and no callback
 * fires once the task is cancelled.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetSubscribedServices extends AsyncTaskBase<String, Void, String[]>{

    // Container Activity must implement this interface
    public interface ISubServicesFetchListener extends IAsyncTaskBaseListener {
        public void onSubServieFetchSuccess(String[] services);
        public void onSubServieFetchError(String errorMsg);
    }

    public GetSubscribedServices(Object client) {

        super();
        _se = null;
        try {
            // A client that does not implement ISubServicesFetchListener fails here with a
            // ClassCastException naming it.
            setListener((ISubServicesFetchListener) client);
        } catch (ClassCastException e) {
            throw new ClassCastException(client.toString() + " must implement " +
                    "GetSubscribedServices.ISubServicesFetchListener interface");
        }
    }

    @Override
    protected String[] doInBackground(String... params) {
        String[] subscribedServices = null;
        HttpURLConnection urlConnection = null;

        String token = params[0];
        try {

            URL url = new URL("https://203.0.113.10/ClientService.svc/getServicesSubList");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // The body is empty, so a fixed length of zero is declared and nothing is written to
            // the output stream.
            urlConnection.setFixedLengthStreamingMode(0);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "token:" + token);
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            urlConnection.connect();

            // Same grouping as the other tasks: 401 / 100 = 4 and 500 / 100 = 5, and anything else
            // is read as success.
            int responseCategory = urlConnection.getResponseCode()/100;
            if(isCancelled()) {
                return null;
            }
            switch(responseCategory) {
                case 4:
                    //Client Error
                    BufferedReader readerClientError = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String strClientError = readerClientError.readLine();
                    strClientError = strClientError.replace("\"", "");

                    // Quotes were stripped first, so a quoted "401 ..." body still matches at
                    // index 0.
                    if (strClientError.indexOf("401") == 0) {
                        // null check is important here since the process can be killed
                        // while an instance is in background and its activity object then would
                        // be null!
                        if(getListener().getActivity()!= null) {
                            strClientError += getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
                        } else {
                            // Without an activity the redirect text cannot be looked up, so the
                            // error callback receives an empty message.
                            strClientError = "";
                        }
                    } else {
                        strClientError = "Client Error: " + strClientError;
                    }
                    readerClientError.close();
                    throw new ServerException(strClientError);

                case 5:
                    //Server Error
                    BufferedReader readerServerError = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String strServerError = readerServerError.readLine();
                    // The server-error message here is taken from status_message, not the
                    // inner_detail field read by GetPukCode and GetXmlFile; a first line that is
                    // not JSON is passed on as is.
                    if(Globals.isJSONValid(strServerError))
                    {
                        JSONObject jObjServerError = new JSONObject(strServerError);
                        readerServerError.close();
                        throw new ServerException(jObjServerError.getString("status_message"));
                    }

                    readerServerError.close();
                    throw new ServerException(strServerError);

                default:
                    //Success
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String strJSON = reader.readLine();

                    JSONObject jObj = new JSONObject(strJSON);
                    strJSON = jObj.getString("GetServicesSubListResult");

                    // For example, Data|SMS|Tunes becomes a three-element array, and an empty
                    // result string gives an array holding one empty string.
                    subscribedServices = strJSON.split("\\|");
                    reader.close();
                    break;
            }

        } catch (ServerException e) {
            _se = e;
        } catch (IOException e) {
            String strException = e.toString();
            strException = "IOException: " + strException + " (Connection Timed Out)";
            _se = new ServerException(strException);
        } catch (Exception e) {
            // this generic handler is to detect exceptions such as timeout exception as well as other exceptions...
            String strException = e.toString();
            strException = "Exception: " + strException;
            _se = new ServerException(strException);
        } finally {
            if(urlConnection!= null)
            {
                urlConnection.disconnect();
            }
        }
        // This is null when the request failed or was cancelled; onPostExecute relies on _se, not
        // on this value, to pick the error path.
        return subscribedServices;
    }

    @Override
    protected void onPostExecute(String[] subServices) {
        if(!isCancelled()) {
            if(_se != null) {
                getListener().onSubServieFetchError(_se.getMessage());
            } else {
                // The array may be null here only if no exception was recorded, and it is passed
                // on unchecked.
                getListener().onSubServieFetchSuccess(subServices);
            }
        }
    }

    @Override
    protected ISubServicesFetchListener getListener() {
        return (ISubServicesFetchListener) super.getListener();
    }

    @Override
    protected void generalErrorCallback() {
        // Sends getErrorMessage() through the same error callback that onPostExecute uses.
        getListener().onSubServieFetchError(getErrorMessage());
    }
}
