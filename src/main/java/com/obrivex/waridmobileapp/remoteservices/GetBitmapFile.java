/*
 * Downloads one image by file name over plain HTTP on a background thread and hands the decoded
 * Bitmap, or an error text, to a listener. The constructor binds the listener. doInBackground
 * fetches the file and sorts the response by status class, storing any failure in the shared _se
 * field instead of throwing. onPostExecute then reads _se to choose between the success and error
 * callbacks. generalErrorCallback sends the base class's error message through the same error
 * callback.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetBitmapFile extends AsyncTaskBase<String, Void, Bitmap> {

    public interface IGetBitmapFileListener extends IAsyncTaskBaseListener {
        void onGetBitmapFileSuccess(Bitmap response);
        void onGetBitmapFileError(String errorMsg);
    }

    /**
     * Takes a plain Object so any caller can pass itself; a client that does not implement the
     * listener interface gets a ClassCastException naming it. _se is cleared so onPostExecute
     * reports success unless the background step sets it.
     */
    public GetBitmapFile (Object listenerClient) {
        super();
        _se = null;

        try {
            setListener((IGetBitmapFileListener) listenerClient);
        } catch (ClassCastException exception) {
            throw new ClassCastException(listenerClient.toString()
                    + " must implement GetBitmapFile.IGetBitmapFileListener interface");
        }
    }

    @Override
    protected Bitmap doInBackground(String... fileNames) {
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        try {
            // Only the first argument is used, and it is appended to the base path as given,
            // without encoding.
            URL url = new URL ("http://www.mapfiles.example/mapdemo/" + fileNames[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting and reading may each take up to 30 seconds; a timeout arrives as an
            // IOException and is handled by the IOException catch below.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();

            // Integer division groups status codes by their first digit: 404 gives 4, 503 gives 5,
            // and 200 or 302 fall to the default branch.
            int responseClass = urlConnection.getResponseCode() / 100;
            switch (responseClass) {
                case 4: {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String readLine = "";
                    String responseMsg = "";
                    readLine = br.readLine();

                    while (readLine != null) {
                        responseMsg += readLine;
                        readLine = br.readLine();
                    }

                    // Quotes are stripped first. A body starting with "401", such as "401
                    // Unauthorized", gets the sign-in text from resources appended; any other 4xx
                    // body is prefixed with "Client Error: ".
                    responseMsg = responseMsg.replace("\"", "");
                    if (responseMsg.indexOf("401") == 0) {
                        responseMsg += getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
                    } else {
                        responseMsg = "Client Error: " + responseMsg;
                    }
                    br.close();
                    throw new ServerException(responseMsg);
                }
                case 5: {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    // Only the first line of a 5xx body is read. If it parses as JSON, its
                    // inner_detail field becomes the message; a missing field raises a
                    // JSONException, which the general catch turns into an "Exception: " message.
                    String responseMsg = br.readLine();
                    if (Globals.isJSONValid(responseMsg)) {
                        JSONObject jsonResponse = new JSONObject(responseMsg);
                        br.close();
                        throw new ServerException(jsonResponse.getString("inner_detail"));
                    } else {
                        br.close();
                        throw new ServerException(responseMsg);
                    }
                }
                default: {
                    // decodeStream yields null when the bytes are not an image; _se stays null
                    // then, so the success callback receives a null Bitmap.
                    bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
                }
            }

        } catch (ServerException exception) {
            // Failures are recorded here rather than rethrown, so the result step can route them
            // to the error callback.
            _se = exception;
        } catch (IOException exception) {
            String exceptionMsg = exception.toString();
            // Every IOException gets the "Connection Timed Out" label, whatever its actual cause.
            exceptionMsg = "IOException: " + exceptionMsg + " (Connection Timed Out)";
            _se = new ServerException(exceptionMsg);
        } catch (Exception exception) {
            String exceptionMsg = exception.toString();
            exceptionMsg = "Exception: " + exceptionMsg;
            _se = new ServerException(exceptionMsg);
        } finally {
            // Runs on every path, including the thrown ServerException cases, so the connection is
            // released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap response) {
        if (_se != null) {
            String errMsg;
            // When an activity is available, the user sees the fixed download-error resource and
            // the detail in _se goes unused; that detail is shown only when there is no activity.
            if (getListener().getActivity() != null) {
                errMsg = getListener().getActivity().getResources().getString(R.string.err_map_resource_download);
            } else {
                errMsg = _se.getMessage();
            }
            getListener().onGetBitmapFileError(errMsg);
        } else {
            getListener().onGetBitmapFileSuccess(response);
        }
    }

    @Override
    protected IGetBitmapFileListener getListener() {
        return (IGetBitmapFileListener) super.getListener();
    }

    @Override
    protected void generalErrorCallback() {
        getListener().onGetBitmapFileError(getErrorMessage());
    }
}
