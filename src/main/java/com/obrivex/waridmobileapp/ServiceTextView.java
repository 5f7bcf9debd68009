/*
 * A TextView used as an IServiceControl: initControl lays it out below an anchor view inside a
 * RelativeLayout and shows the first parameter as grey text of size 14, and getValue always
 * returns an empty string.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ServiceTextView extends TextView implements IServiceControl {

	public ServiceTextView(Context context) {
		this(context, null, 0);
	}

	public ServiceTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ServiceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initControl(int anchorViewId, String... params){
		RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		loParams.addRule(RelativeLayout.BELOW, anchorViewId);
		loParams.setMargins(0, Globals.dptoPx(getContext(), 10), 0, 0);
		this.setLayoutParams(loParams);
		this.setTextColor(0xff666666);
		this.setTextSize(14);
		// Only the first parameter is used, and calling with no params throws
		// ArrayIndexOutOfBoundsException.
		this.setText(params[0]);
	}
	
	@Override
	public String getValue() {
		return "";
	}
}
