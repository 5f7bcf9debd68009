/*
 * An ImageView that also carries a BottomButton, set and read through its accessors; the one- and
 * two-argument constructors chain to the three-argument one with null attributes and style 0.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BottomBarImageView extends ImageView {

	public BottomBarImageView(Context context) {
		this(context, null);
	}
	
	public BottomBarImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomBarImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	
	public BottomButton get_bottomButton() {
		return _bottomButton;
	}


	public void set_bottomButton(BottomButton _bottomButton) {
		this._bottomButton = _bottomButton;
	}


	private BottomButton _bottomButton;
}
