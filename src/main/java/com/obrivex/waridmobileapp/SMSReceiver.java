package com.obrivex.waridmobileapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

/**
 * Receiver in charge of intercepting incoming SMS messages. The body of the 
 * message from the service number is passed on to the handler.
 */
public class SMSReceiver extends BroadcastReceiver 
{
	/**
	 * Listener type that is expected on instantiation. The event handler
	 * gets the SMS code on reception. 
	 */
	interface ISMSReceivedListener
	{
		/**
		 * SMS received handler to pass received message to 
		 * 
		 * @param code
		 */
		void onSMSReceived(String code);
	}
	
	private ISMSReceivedListener _handler;
	
	/**
	 * Create a new instance of SMS receiver tied to the given handler
	 * 
	 * @param handler
	 */
	public SMSReceiver(final Object handler) {
		try {
			// The handler must implement ISMSReceivedListener; otherwise construction fails with a
			// message naming it.
			_handler = (ISMSReceivedListener)handler;
		}
		catch (final ClassCastException e) 
		{
	 		throw new ClassCastException(handler.toString() + " must implement SMSReceiver.ISMSReceivedListener interface");
		 }
	}
		  
	@Override
	public void onReceive(final Context context,final Intent intent) 
	{
		String strMessage = null;
		final Bundle myBundle = intent.getExtras();
		SmsMessage [] messages = null;

		if (myBundle != null)
		{
			// Each entry of the "pdus" extra is one raw PDU.
			final Object [] pdus = (Object[]) myBundle.get("pdus");
			messages = new SmsMessage[pdus.length];

			for (int i = 0; i < messages.length; i++)
			{
				messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				// Only the first part from this sender is used; later parts and other senders are
				// ignored.
				if(messages[i].getOriginatingAddress().equals("2424"))
				{
					strMessage = messages[i].getMessageBody();
				
					break;
				}
		  }

			Toast.makeText(context, strMessage, Toast.LENGTH_SHORT).show();
		}
		
		// Called on every broadcast, with null when no extras arrived or no message came from that
		// sender.
		this._handler.onSMSReceived(strMessage);
	}

	
}
