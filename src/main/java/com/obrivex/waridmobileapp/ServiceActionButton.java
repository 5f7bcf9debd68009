/*
 * Builds an orange action button for a service screen. After construction, initControl lays it out
 * below the view with anchorViewId, centred horizontally with a 15dp top margin, and styles it
 * with white 12sp text, 15dp padding and an 83dp minimum width.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * @class ServiceActionButton
 * 
 * @brief Represents Action buttons for the service. 
 */
public class ServiceActionButton extends Button implements IServiceControl 
{
    public ServiceActionButton(Context context) 
    {
        this(context, null);
    }

    public ServiceActionButton(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

	public ServiceActionButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);   
    }
    
    public void initControl(int anchorViewId, String... params)
    {
        RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These are RelativeLayout rules, so they take effect only when the button's parent is a
        // RelativeLayout.
        loParams.addRule(RelativeLayout.BELOW, anchorViewId);
        loParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        loParams.setMargins(0, Globals.dptoPx(getContext(), 15.0f), 0, 0);
        
        this.setLayoutParams(loParams);
        
        final int padding = Globals.dptoPx(getContext(), 15.0f);
        this.setPadding(padding, padding, padding, padding);
        
        this.setMinWidth(Globals.dptoPx(getContext(), 83.0f));  //Min width 
        this.setTextColor(Color.WHITE);
        this.setTextSize(12.0f);
        this.setGravity(Gravity.CENTER);
        this.setBackgroundResource(R.drawable.btn_orange);
        // params[0] becomes the label, so at least one parameter is required.
        this.setText(params[0]);
    }
    
    public String getValue()
    {
        // Returns an empty string on every call, since the button carries no entered value.
        return "";
    }
}
