/*
 * Reports the outcome of an outgoing SMS. When the sent broadcast arrives, the receiver maps its
 * result code to a short message, shows that message as a long toast, and then passes the raw code
 * to the handler given at construction. The handler must implement the nested callback interface,
 * or the constructor fails.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SMSSentBroadcastReceiver extends BroadcastReceiver {

    interface ISMSSentBroadcastReceiver {
        public void onSMSSent(int status);
    }

    private ISMSSentBroadcastReceiver _handler;

    public SMSSentBroadcastReceiver(Object handler)
    {
        try
        {
            _handler = (ISMSSentBroadcastReceiver)handler;
        }
        catch (ClassCastException e)
        {
            // The exception is rethrown with the handler's own text so the failure names the
            // object that lacks the interface. A null handler passes the cast, so it only fails
            // later, when onReceive calls it.
            throw new ClassCastException(handler.toString()
                    + " must implement SMSSentBroadcastReceiver.ISMSSentBroadcastReceiver interface");
        }


    }

    @Override
        public void onReceive(Context context, Intent intent) {
            String result = "";
            int status_code = this.getResultCode();

            switch (status_code)
            {
                case Activity.RESULT_OK:
                    result = "Transmission successful";
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    result = "Transmission failed";
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    result = "No service";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    result = "No PDU defined";
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    result = "Radio off";
                    break;
                // Any code not listed above is reported as cancelled in the toast, but the handler
                // still receives the exact code.
                default:
                    result = "Transmission Cancelled";
                    break;
            }

            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            this._handler.onSMSSent(status_code);
        }
}
