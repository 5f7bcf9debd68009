/*
 * Shows a push notification's title and message inside the base activity's fragment container,
 * with a close button that finishes the activity. The app name and a placeholder message are used
 * for any extra the launching intent does not carry.
 */
package com.obrivex.waridmobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class NotificationActivity extends DefaultActivity {

	/**
	 * Extra keys that callers use when building the intent that opens this screen.
	 */
	public static final String PUSH_TITLE = "PushTitle";
	public static final String PUSH_MSG = "PushMsg";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = getLayoutInflater();
		// With a non-null root, inflate attaches the layout and returns that root, so the lookups
		// below search the whole container.
		View v = inflater.inflate(R.layout.notification_screen_layout, (ViewGroup)getFragmentContainer());
		Intent intent = getIntent();
		String title = getString(R.string.app_name);
		String msg =  getString(R.string.push_msg_empty);

    	// Each default stays unless the intent carries that extra.
    	if (intent != null) {
    		if (intent.hasExtra(PUSH_TITLE))
    			title = intent.getStringExtra(PUSH_TITLE);
    		if (intent.hasExtra(PUSH_MSG))
    			msg = intent.getStringExtra(PUSH_MSG);
    	}
    	
    	
    	TextView titleView = (TextView)v.findViewById(R.id.notification_title);
    	titleView.setText(title);
    	TextView msgView = (TextView)v.findViewById(R.id.notification_msg);
    	msgView.setText(msg);
    	
    	Button dismissBtn = (Button)v.findViewById(R.id.notification_dismiss_btn);
    	dismissBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
