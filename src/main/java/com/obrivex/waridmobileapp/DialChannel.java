/*
 * Places a phone call to a given number and tells the listener when the call ends or the network
 * is lost. execute registers a phone state listener and then starts the call. The listener waits
 * for the off-hook state, reports completion on the next idle state and then unregisters itself.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class DialChannel extends Channel
{
    //region Variables
    private String _phoneNumber = null;
    private Boolean _callReceived = false;
    /**
     * This runs after the Channel constructor returns, so it relies on _context being set there.
     */
    private TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
    //endregion

    //region Constructors
    public DialChannel(Context context, Object listener){
        super(context, listener);
    }
    //endregion

    //region Channel
    @Override
    public void execute(String... args){
        _phoneNumber = args[0];
        if(_phoneNumber.contains("#")) {
            String encodedHash = Uri.encode("#");
            // '#' is percent-encoded, because a raw '#' in a tel: URI starts a fragment and would
            // cut off the number.
            _phoneNumber = _phoneNumber.replace("#", encodedHash);
        }
        Uri token = Uri.parse("tel:"+_phoneNumber);
        Intent callIntent = new Intent(Intent.ACTION_CALL, token);
        tm.listen(_phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        _context.startActivity(callIntent);
    }
    //endregion

    //region Phone State Change Listener
    private PhoneStateListener _phoneListener = new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber)	{
            // Idle before any off-hook is ignored, so only the end of a started call completes.
            if(state == TelephonyManager.CALL_STATE_IDLE  &&  _callReceived)	{
                _listener.onChannelResponse(OPERATION_COMPLETED);
                tm.listen(_phoneListener, PhoneStateListener.LISTEN_NONE );
            }
            else if(state == TelephonyManager.CALL_STATE_OFFHOOK && _phoneNumber != null){
                _callReceived = true;
            }
        }

        @Override
        public void onServiceStateChanged (ServiceState serviceState){
            // Any state other than in service reports the network as unavailable and stops
            // listening.
            if(serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
                _listener.onChannelResponse(NETWORK_UNAVAILABLE);
                tm.listen(_phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    };
    //endregion
}
