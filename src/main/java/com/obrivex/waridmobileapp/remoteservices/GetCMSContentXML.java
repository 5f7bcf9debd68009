/*
 * Posts an empty, token-authorised request to a web service and reads the whole text response on a
 * background thread, showing percent progress in a caller-supplied dialog. doInBackground streams
 * the body in chunks and publishes a percentage after each chunk; onProgressUpdate copies it into
 * the dialog. Errors are not thrown: they are stored in _se, which onPostExecute checks to pick
 * the error or success callback. The dialog must stay valid while progress is published.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.app.ProgressDialog;
import android.os.Build;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetCMSContentXML extends AsyncTaskBase<String, Integer, String> {

    public interface IGetCMSContentXMLListener extends IAsyncTaskBaseListener {
        void onGetCMSContentXMLSuccess(String response);

        void onGetCMSContentXMLError(String errorMsg);
    }

    /**
     * Owned by the caller and updated only from onProgressUpdate; it must not be null once data
     * arrives.
     */
    private ProgressDialog _progressDialog;

    public GetCMSContentXML(Object listenerClient, ProgressDialog progressDialog) {
        super();
        _progressDialog = progressDialog;
        _se = null;

        try {
            setListener((IGetCMSContentXMLListener) listenerClient);
        } catch (ClassCastException exception) {
            throw new ClassCastException(listenerClient.toString()
                    + " must implement GetCMSContentXML.IGetCMSContentXMLListener interface");
        }
    }

    @Override
    protected String doInBackground(String... tokens) {
        String result = "";
        HttpURLConnection urlConnection = null;
        // Only the first token is used; an empty argument array throws before the try block is
        // entered.
        String token = tokens[0];

        try {
            URL url = new URL("https://203.0.113.10/ClientService.svc/GetXML");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // A fixed length of 0 means the POST carries no body, which is why nothing is written
            // to the output stream.
            urlConnection.setFixedLengthStreamingMode(0);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The server receives the token after a literal "token:" prefix, for example
            // "token:abc" for a token of "abc".
            urlConnection.setRequestProperty("Authorization", "token:" + token);
            // The Connection: close header is added only on API levels above HONEYCOMB_MR2.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConnection.setRequestProperty("Connection", "close");
            }
            urlConnection.connect();
            // This is the Content-Length header value, which HttpURLConnection reports as -1 when
            // it is absent; it is the denominator of the percentage below.
            int fileSize = urlConnection.getContentLength();

            int responseClass = urlConnection.getResponseCode() / 100;
            switch (responseClass) {
                // Same 4xx handling as the other downloads: quotes are stripped, a body starting
                // with "401" gets the sign-in text appended, and anything else gets a "Client
                // Error: " prefix.
                case 4: {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String readLine = "";
                    String responseMsg = "";
                    readLine = br.readLine();

                    while (readLine != null) {
                        responseMsg += readLine;
                        readLine = br.readLine();
                    }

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
                    String responseMsg = br.readLine();
                    // Only the first line of a 5xx body is read; if it is JSON, its inner_detail
                    // field becomes the error message.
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
                    InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                    // The response is read as characters, up to 512 at a time, into one
                    // StringBuilder.
                    char[] buffer = new char[512];
                    int len = 0;
                    int totalLen = 0;
                    StringBuilder receivedData = new StringBuilder();
                    while (true) {
                        len = isr.read(buffer);
                        if (len != -1) {
                            receivedData.append(buffer, 0, len);
                            totalLen = totalLen + len;

                            // Multiplying before dividing keeps integer precision: 1024 characters
                            // read of a 4096 length gives 1024*100/4096 = 25.
                            publishProgress(totalLen * 100 / fileSize);

                            // Cancellation is checked after each chunk; the partial text is
                            // dropped and result becomes null.
                            if (isCancelled()) {
                                result = null;
                                break;
                            }
                        } else {
                            // At end of stream the full text becomes the result, and the reader is
                            // closed before leaving the loop.
                            result = receivedData.toString();
                            isr.close();
                            break;
                        }
                    }
                }
            }
        } catch (ServerException exception) {
            _se = exception;
        } catch (IOException exception) {
            String exceptionMsg = exception.toString();
            // Any IOException, including a 30-second connect or read timeout, is reported with the
            // "Connection Timed Out" label.
            exceptionMsg = "IOException: " + exceptionMsg + " (Connection Timed Out)";
            _se = new ServerException(exceptionMsg);
        } catch (Exception exception) {
            String exceptionMsg = exception.toString();
            exceptionMsg = "Exception: " + exceptionMsg;
            _se = new ServerException(exceptionMsg);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progressParams) {
        super.onProgressUpdate(progressParams);
        // The bar shows the percentage from the background step; the message is fixed at "Loading
        // 1/1" because only one download is made.
        _progressDialog.setProgress(progressParams[0]);
        _progressDialog.setMessage("Loading 1/1");
    }

    @Override
    protected void onPostExecute(String result) {
        if (_se != null) {
            String errMsg;
            // When an activity is available, the fixed download-error resource replaces the detail
            // in _se; that detail is shown only when there is no activity.
            if (getListener().getActivity() != null) {
                errMsg = getListener().getActivity().getResources().getString(R.string.err_map_resource_download);
            } else {
                errMsg = _se.getMessage();
            }
            getListener().onGetCMSContentXMLError(errMsg);
        } else {
            getListener().onGetCMSContentXMLSuccess(result);
        }
    }

    @Override
    protected IGetCMSContentXMLListener getListener() {
        return (IGetCMSContentXMLListener) super.getListener();
    }

    @Override
    protected void generalErrorCallback() {
        getListener().onGetCMSContentXMLError(getErrorMessage());
    }
}
