package com.obrivex.waridmobileapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

/**
 * Actual class that sends the SMS and delegates the sent event to the listener 
 * via SMSSentBroadcastReceiver, which takes care of the SMS sent event. 
 */
public class SMSChannel extends Channel implements SMSSentBroadcastReceiver.ISMSSentBroadcastReceiver
{
	
		private static String SENT = "sent";

	    PendingIntent sentPI;
	    
	    SMSSentBroadcastReceiver _receiver;
		    
	    SMSChannel(final Context ctx,final Object src) {
	    	super(ctx,src);
	    	// Request code 0 with FLAG_UPDATE_CURRENT means every channel shares one PendingIntent
	    	// for the "sent" action.
	    	sentPI = PendingIntent.getBroadcast(_context, 0,new Intent(SENT), PendingIntent.FLAG_UPDATE_CURRENT);
	    	_receiver = new SMSSentBroadcastReceiver(this);
	    }
	    // {{phone number},{text}}
	    @Override
	    public void execute(final String... params){
	    	try {
	    		
	    		// params[0] is the number and params[1] the text. Fewer params, or any send
	    		// failure, is reported as code 1.
	    		final String phoneNumber = params[0];
	        	final String message = params[1];
	        	
	    		// register broadcast reception on send sms
	    		this._context.registerReceiver(_receiver, new IntentFilter(SENT));
	    		
	    		final SmsManager sms = SmsManager.getDefault();
	    		sms.sendTextMessage(phoneNumber, null, message, sentPI, null);
	    	} catch (final Exception e) {
	    		// If Error returned, then sent failure
	            this._listener.onChannelResponse(1);
	    	}
	    }
	    // Delegate To Application Layer
	    @Override
		public void onSMSSent( int status_code) {
			this._listener.onChannelResponse(status_code);
			// Unregistered after each report, matching the registration made in each execute.
			this._context.unregisterReceiver(_receiver);
	    }
	}
