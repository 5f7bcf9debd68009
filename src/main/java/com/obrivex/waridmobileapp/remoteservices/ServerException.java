/*
 * Exception carrying a server or transport error whose shown text depends on a marker: messages
 * that contained the user-level marker are shown as sent, with the marker stripped, and all other
 * messages are replaced by a generic message in the app's current language.
 */
package com.obrivex.waridmobileapp.remoteservices;

import com.obrivex.waridmobileapp.ResourceManager;

public class ServerException extends Exception {
	private static final String USER_LEVEL_ERROR_ID = "(0x000)";
	private Boolean _ignoreErrorLevel;
	
	/**
	 * The marker test uses the raw msg because processMessage has already run inside super; a null
	 * msg fails there with NullPointerException.
	 */
	ServerException(String msg) {
		super(processMessage(msg));
        if(msg.contains(USER_LEVEL_ERROR_ID))
        {
        	_ignoreErrorLevel = true;
        }
        else
        {
        	_ignoreErrorLevel = false;
        }
	}
	
	private static String processMessage(String msg)
    {
        if(msg.contains(USER_LEVEL_ERROR_ID))
        	msg = msg.replaceAll("\\(0x000\\)", ""); // removes the confidential error id: USER_LEVEL_ERROR_ID
        
        return msg;		
    }
	
	@Override
	public String getMessage()
	{
		String msg;
		
		if(_ignoreErrorLevel)
		{
			msg = super.getMessage();
		}
		else
		{
			// errorLevel is fixed at 1, so unmarked messages always take the filtered branch.
			int errorLevel = 1;
			
			switch(errorLevel)
			{
				case 0: // no filtering, show actual error messages.
					msg = super.getMessage();
					break;
				case 1: // show recommended (filtered) error messages
					// An Urdu locale gets a fixed Urdu text; every other language gets the English
					// sentence.
					boolean isRTL = ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? true : false;
					msg = (isRTL) ? "\u0627\u0633 \u0639\u0645\u0644 \u06a9\u06cc \u062a\u06a9\u0645\u06cc\u0644 \u06a9\u06d2 \u062f\u0648\u0631\u0627\u0646 \u0627\u06cc\u06a9 \u062e\u0631\u0627\u0628\u06cc \u067e\u06cc\u062f\u0627 \u06c1\u0648 \u06af\u0626\u06cc \u06c1\u06d2\u06d4 \u0628\u0631\u0627\u0626\u06d2 \u0645\u06c1\u0631\u0628\u0627\u0646\u06cc \u062f\u0648\u0628\u0627\u0631\u06c1 \u06a9\u0648\u0634\u0634 \u06a9\u06cc\u062c\u06cc\u0626\u06d2" : "An error occurred while executing this request. Please try again after some time.";
					break;
				default:
					msg = super.getMessage();
					break;
			}
		}
		
		return msg;
	}
}
