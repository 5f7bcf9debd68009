/*
 * A FrameLayout that tells an optional listener whenever a touch event passes down through it to
 * its children. Dispatch is left unchanged because the superclass decides interception, so the map
 * inside still receives its gestures.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapFragmentContainer extends FrameLayout {
	
	interface MapAreaTouchedListener {
		void onMapAreaTouched();
	}
	
	private MapAreaTouchedListener _listener;

	public MapFragmentContainer(Context context) {
		this(context, null);
	}

	public MapFragmentContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapFragmentContainer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// This can run for several events of one gesture, so the listener may fire more than once
		// per touch.
		if (_listener != null) {
			_listener.onMapAreaTouched();
		}
		return super.onInterceptTouchEvent(ev);
	}

	public MapAreaTouchedListener get_listener() {
		return _listener;
	}

	/**
	 * Passing null stops the notifications.
	 */
	public void setOnMapAreaTouchedListener(MapAreaTouchedListener listener) {
		_listener = listener;
	}

}
