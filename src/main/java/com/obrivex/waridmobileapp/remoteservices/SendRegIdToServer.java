/*
 * Posts the subscriber number and a device id to the SaveDeviceId endpoint, with the token from
 * params[0] in the Authorization header, then shows a long Toast saying whether push notifications
 * were enabled. It extends plain AsyncTask, keeps no error state, and collapses every failure into
 * false, 4xx and 5xx responses included. The Context given to the constructor is used only for the
 * Toast in onPostExecute.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.obrivex.waridmobileapp.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONStringer;

public class SendRegIdToServer extends AsyncTask<String, Void, Boolean> {

    private Context _context;

    public SendRegIdToServer(Context context){
        _context = context;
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
                    .key("deviceid").value(params[2])
                    .endObject();
            String stringMessage = objInfo.toString();

            URL requestUrl = new URL("https://203.0.113.10/ClientService.svc/SaveDeviceId");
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

            // On cancellation AsyncTask calls onCancelled instead of onPostExecute, so this false
            // shows no Toast.
            if(isCancelled()){
                // if a cancel is detected, then cancel execution
                return false;
            }

            // Returning from inside the try still runs finally, so the connection is disconnected
            // on these early exits too; error bodies are never read.
            switch(responseCode/100){
                case 5:
                    return false;
                case 4:
                    return false;
                default:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    JSONObject jsonResponse = new JSONObject(reader.readLine());
                    reader.close();
                    // A missing or false SaveDeviceIdResult gives the same "not enabled" Toast as
                    // a failed request.
                    regres = jsonResponse.optBoolean("SaveDeviceIdResult", false);
            }

        }catch(Exception e) {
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
        // Toast the outcome
        if(!result){
            Toast toast = Toast.makeText(_context, R.string.push_notifications_not_enabled, Toast.LENGTH_LONG);
            toast.show();
        }
        else{
            Toast toast = Toast.makeText(_context, R.string.push_notifications_enabled, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
