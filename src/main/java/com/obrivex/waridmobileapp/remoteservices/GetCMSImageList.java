/*
 * Downloads a batch of images one at a time by ID from a web service and passes each decoded
 * Bitmap to ResourceManager.CMSStoreHelper.updateImageInCMS for storage. doInBackground walks the
 * array, sets _noOfImages and _currentIndex, and calls downloadImage for each item. downloadImage
 * posts the ID with the stored token, buffers the response, decodes it, and publishes progress.
 * onProgressUpdate reads the two counters on the UI side to show "n/total". A ServerException is
 * kept in _se; other failures only yield a null bitmap or a false result, and onPostExecute checks
 * _se first and then the Boolean.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.Image;
import com.obrivex.waridmobileapp.PersistentData;
import com.obrivex.waridmobileapp.R;
import com.obrivex.waridmobileapp.ResourceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONStringer;

public class GetCMSImageList extends AsyncTaskBase<Image, Integer, Boolean> {

    public interface IGetCMSImageListListener extends IAsyncTaskBaseListener {
        void onGetCMSImageListSuccess(Boolean response);
        void onGetCMSImageListError(String errorMsg);
    }

    /**
     * The context is used both to read the stored token and to save each downloaded image.
     */
    private Context _context;
    private ProgressDialog _progressDialog;
    /**
     * _noOfImages is set once from the argument count, and _currentIndex is the 1-based number of
     * the image in progress. Both are written in the background step and read in onProgressUpdate.
     */
    private int _noOfImages;
    private int _currentIndex;

    public GetCMSImageList(Object listenerClient, Context context, ProgressDialog progressDialog) {
        super();
        _context = context;
        _progressDialog = progressDialog;
        _se = null;

        try {
            setListener((IGetCMSImageListListener) listenerClient);
        } catch (ClassCastException exception) {
            throw new ClassCastException(listenerClient.toString()
                    + " must implement GetCMSImageList.IGetCMSImageListListener interface");
        }
    }

    @Override
    protected Boolean doInBackground(Image... images) {
        boolean result = true;
        try {
            // Set before any download starts, so the divisor in onProgressUpdate is the batch
            // size.
            _noOfImages = images.length;

            for (Image image : images) {
                // Cancellation is checked before each image; once cancelled, the remaining images
                // are skipped and the result is false.
                if (isCancelled()) {
                    result = false;
                    break;
                } else {
                    // The index is raised before the download, so the first image shows as 1 of n.
                    _currentIndex++;
                    Bitmap bitmap = downloadImage(image.get_imageId());
                    // A null bitmap, from a failed request or undecodable bytes, is skipped
                    // without storing anything and does not make the result false.
                    if(bitmap != null) {
                        ResourceManager.CMSStoreHelper.updateImageInCMS(_context, image, bitmap);
                    }
                }
            }
        } catch (Exception e) {
            // Catches exceptions that escape the loop, for example from the store helper; the
            // remaining images are then skipped.
            result = false;
        }
        return result;
    }

    private Bitmap downloadImage(int imageID) {
        HttpURLConnection urlConnection = null;
        Bitmap bitmap = null;
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        long totalLen = 0;
        int len = 0;
        try {
            // Builds the request body with the ID as a JSON string, so image 42 sends {"ID":"42"}.
            JSONStringer imageInfo = new JSONStringer().object().key("ID").value(String.valueOf(imageID)).endObject();
            String imageInfoStr = imageInfo.toString();
            // The token is read from persistent storage for each image and sent after a "token:"
            // prefix.
            String token = PersistentData.getDataField(_context, "token");
            URL url = new URL("https://203.0.113.10/ClientService.svc/GetImage");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // The declared length must equal the bytes written below; both use getBytes() with the
            // default charset, so they agree.
            urlConnection.setFixedLengthStreamingMode(imageInfoStr.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "token:" + token);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConnection.setRequestProperty("Connection", "close");
            }
            urlConnection.connect();

            // The body is written and flushed before the response code is requested, since reading
            // the code completes the request.
            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(imageInfoStr.getBytes());
            os.flush();

            int fileSize = urlConnection.getContentLength();

            int responseClass = urlConnection.getResponseCode() / 100;
            switch (responseClass) {
                // 4xx bodies are read whole and quotes are stripped. A body starting with "401"
                // gets the sign-in text appended; others get a "Client Error: " prefix.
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
                    // Only the first line of a 5xx body is read; a JSON body contributes its
                    // inner_detail field as the message.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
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
                    // Only non-error statuses reach here, because the 4xx and 5xx branches always
                    // throw; the stream is read after the switch.
                    inStream = new BufferedInputStream(urlConnection.getInputStream());
                }
            }

            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            outStream = new BufferedOutputStream(dataStream);
            byte[] data = new byte[512];

            // Copies the response into memory 512 bytes at a time, counting bytes in totalLen for
            // the progress figure.
            while ((len = inStream.read(data)) != -1) {
                totalLen = totalLen + len;
                outStream.write(data, 0, len);
            }

            // The flush pushes the last buffered bytes into dataStream; without it, toByteArray
            // could miss the tail of the image.
            outStream.flush();

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution.
            bmOptions.inSampleSize = 1;

            long payload = totalLen;

            byte[] byteArray = dataStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);

            // Progress is published once per image, after decoding. The value, such as
            // 2048*100/2048 = 100, is ignored by onProgressUpdate, which uses the counters
            // instead.
            publishProgress((int) (payload * 100 / fileSize));
        } catch (ServerException se) {
            // The bitmap stays null and the loop moves on to the next image; a later
            // ServerException replaces this one in _se.
            _se = se;
        } catch (Exception exception) {
            // Any other failure, including a JSON or decode error, gives a null bitmap without
            // setting _se.
            bitmap = null;
        }  finally {
            // Closing happens in one try, so an IOException from the input stream skips closing
            // outStream; the error is only printed.
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        return bitmap;
    }

    @Override
    protected void onProgressUpdate(Integer... progressParams) {
        super.onProgressUpdate(progressParams);
        // The dialog shows counts rather than the published value: for the third of four images it
        // shows 3*100/4 = 75 and "Loading 3/4".
        _progressDialog.setProgress((_currentIndex * 100) / _noOfImages);
        _progressDialog.setMessage("Loading " + _currentIndex + "/" + _noOfImages);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A stored ServerException takes priority; otherwise a false result reports "Network
        // error", and only a true result reaches the success callback.
        if (_se != null) {
            String errMsg;
            if (getListener().getActivity() != null) {
                errMsg = getListener().getActivity().getResources().getString(R.string.err_map_resource_download);
            } else {
                errMsg = _se.getMessage();
            }
            getListener().onGetCMSImageListError(errMsg);
        } else if (!result) {
            getListener().onGetCMSImageListError("Network error");
        } else {
            getListener().onGetCMSImageListSuccess(result);
        }
    }

    @Override
    protected IGetCMSImageListListener getListener() {
        return (IGetCMSImageListListener) super.getListener();
    }

    @Override
    protected void generalErrorCallback() {
        getListener().onGetCMSImageListError(getErrorMessage());
    }
}
