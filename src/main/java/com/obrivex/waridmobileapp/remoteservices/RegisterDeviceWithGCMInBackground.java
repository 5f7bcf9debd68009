/*
 * Registers the device with Google Cloud Messaging off the UI thread. On success, it stores the
 * registration id and the current app version in the gcmsettings preferences, then starts
 * SendRegIdToServer with the saved token, the phone number and the id. Failure is signalled in the
 * result string itself: doInBackground returns ERROR_MARKER followed by the exception text, and
 * onPostExecute shows a toast when it sees that prefix.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.PersistentData;
import com.obrivex.waridmobileapp.R;

import java.io.IOException;

public class RegisterDeviceWithGCMInBackground extends AsyncTask<Void, Void, String>// prepare for background registration to GCM
{
    private GoogleCloudMessaging _gcm;
    private Context _context;

    /**
     * The sender id passed to register, naming which sender may push messages to this device.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String ERROR_MARKER = "ErrorMarker";
    /**
     * Public log tag, used here to log the saved app version.
     */
    public static final String GCMTAG = "gcmtag";
    public RegisterDeviceWithGCMInBackground(Context context) {
        _context = context;
    }

    @Override
    protected String doInBackground(Void... params) {

        String msg;
        try {
            // The messaging instance is created lazily from the stored context on first use.
            if (_gcm == null) {
                _gcm = GoogleCloudMessaging.getInstance(_context);
            }

            msg = _gcm.register(SENDER_ID);

        } catch (IOException ex) {
            // A null exception message still yields a marked result: ErrorMarker + null gives
            // ErrorMarkernull, which the prefix check catches.
            msg = ERROR_MARKER + ex.getMessage();
        }

        return msg;
    }

    @Override
    protected void onPostExecute(String regId) {
        // The result type is a single String, so the marker prefix is the only way to tell failure
        // from a registration id.
        if(regId.startsWith(ERROR_MARKER)) {
            // means couldn't register with GCM; show a toast message...
            Toast toast = Toast.makeText(_context, R.string.push_notifications_not_enabled, Toast.LENGTH_LONG);
            toast.show();

        }
        else {

            // The id and version are written together in one editor, so both are saved by the same
            // commit.
            SharedPreferences prefs = _context.getSharedPreferences("gcmsettings", Context.MODE_PRIVATE);
            int appVersion = Globals.getAppVersion(_context);
            Log.i(GCMTAG, "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("registration_id", regId);
            editor.putInt("appVersion", appVersion);
            editor.commit();

            // push the regid to the server for usage when the push message comes to the server
            String token;
            String subno;

            // The token and phone number come from PersistentData and become the first two execute
            // arguments of SendRegIdToServer, with the registration id third.
            token = PersistentData.getDataField(_context, "token");
            subno = PersistentData.getDataField(_context, "phone");

            (new SendRegIdToServer(_context)).execute(token, subno, regId);
        }
    }
}
