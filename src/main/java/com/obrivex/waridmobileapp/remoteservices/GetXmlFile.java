/*
 * Downloads a text resource with a plain GET to a fixed base URL plus the relative path in
 * params[0]. The whole response body is joined into one string and passed to the listener as raw
 * XML. Errors are kept in _se. On failure the listener gets a localized download-failure string
 * while an activity exists, and the server's message only when none does. No token or request body
 * is sent.
 */
package com.obrivex.waridmobileapp.remoteservices;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetXmlFile extends AsyncTaskBase<String, Void, String> {
    // Container Activity must implement this interface
    public interface IGetXmlFileListener extends IAsyncTaskBaseListener {
        public void onGetXmlFileSuccess(String rawXml);
        public void onGetXmlFileError(String errorMsg);
    }

    public GetXmlFile(Object client) {
        super();
        _se = null;
        try {
            setListener((IGetXmlFileListener) client);
        } catch (ClassCastException e) {
            throw new ClassCastException(client.toString() + " must implement " +
                    "GetXmlFile.IGetXmlFileListener interface");
        }
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection urlConnection = null;
        // Starts empty, so a failed request still returns a non-null string; success versus
        // failure is decided only by _se.
        String strData = "";
        try {
            // params[0] is appended as is, so it must already be a valid relative URL path.
            URL url = new URL("http://www.mapserver.example/mapdemo/" + params[0]);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            urlConnection.connect();

            int responseCategory = urlConnection.getResponseCode() / 100;
            switch(responseCategory)
            {
                case 4:
                    //Client Error
                    BufferedReader readerClientError = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String strError ="";
                    // Unlike the other tasks, the whole 4xx body is read; readLine drops line
                    // terminators, so the lines are joined with no separator.
                    for (String line = readerClientError.readLine(); line != null; line = readerClientError.readLine())
                    {
                        strError += line;
                    }
                    strError = strError.replace("\"", "");

                    // Only messages starting with 401 get the sign-in redirect text; all others
                    // get the Client Error prefix.
                    if (strError.indexOf("401") == 0) {
                        strError += getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
                    } else {
                        strError = "Client Error: " + strError;
                    }
                    readerClientError.close();
                    throw new ServerException(strError);

                case 5:
                    //Server Error
                    BufferedReader readerServerError = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String strServerError = readerServerError.readLine();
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

                    // Line breaks are lost in the join: a body of <a>, newline, <b/>, newline,
                    // </a> arrives as <a><b/></a>.
                    for (String lineData = reader.readLine(); lineData != null; lineData = reader.readLine())
                    {
                        strData += lineData;
                    }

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
        }
        finally {
            if(urlConnection!= null)
            {
                urlConnection.disconnect();
            }
        }
        // On failure this returns whatever had been joined before the exception, but onPostExecute
        // ignores it once _se is set.
        return strData;
    }


    @Override
    protected void onPostExecute(String rawXml) {
        if(_se != null) {
            // prefer the localized resource message when the activity is available,
            // otherwise fall back to the server error message
            String errMsg;
            if(getListener().getActivity() != null) {
                errMsg = getListener().getActivity().getResources().getString(R.string.err_map_resource_download);
            } else {
                errMsg = _se.getMessage();
            }

            getListener().onGetXmlFileError(errMsg);
        } else {
            getListener().onGetXmlFileSuccess(rawXml);
        }
    }

    @Override
    protected IGetXmlFileListener getListener() {
        // Narrows the base listener so that both callbacks can be called without casts.
        return (IGetXmlFileListener) super.getListener();
    }

    @Override
    protected void generalErrorCallback() {
        // Sends getErrorMessage() through the same error callback that onPostExecute uses.
        getListener().onGetXmlFileError(getErrorMessage());
    }


}
