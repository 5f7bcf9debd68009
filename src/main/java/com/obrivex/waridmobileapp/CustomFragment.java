package com.obrivex.waridmobileapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base fragment whose setArguments discards the bundle instead of storing it.
 */
public class CustomFragment extends Fragment {
	
	@Override 
	public void setArguments(Bundle args) {
	    // arguments are deliberately ignored; super is not invoked
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}
}
