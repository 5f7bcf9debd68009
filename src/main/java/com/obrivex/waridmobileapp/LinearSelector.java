/*
 * Combines a spinner of coverage areas with left and right arrows that step through it. Row 0 of
 * the adapter is a hint row. Selecting it puts the selector in a disabled state, where the arrows
 * jump to the first or last real row instead of stepping. The spinner's item-selected listener
 * keeps _selectedPosition in step with the spinner, sets which arrows are enabled and reports the
 * chosen CoverageArea to the registered listener. The arrow handlers and public methods only move
 * the spinner's selection.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LinearSelector extends LinearLayout {
	
	/**
	 * Callback for picks of real rows; the hint row is never reported.
	 */
	interface SelectionChangedListener {
		void onSelectionChanged(CoverageArea ca);
	}
	
	private ImageView	_leftArrow;
	private ImageView	_rightArrow;
	private Spinner		_spinner;
	private SelectorAdapter _adapter;
	private SelectionChangedListener _listener;
	private int	_selectedPosition;
	/**
	 * True while the hint row is selected; it is set only by the item-selected listener.
	 */
	private boolean _disabled;

	/**
	 * This constructor skips inflation, so the arrows, spinner and listeners exist only when the
	 * view is built with attributes, as from a layout file.
	 */
	public LinearSelector(Context context) {
	    super(context, null);
	}

	public LinearSelector(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    LayoutInflater inflater = LayoutInflater.from(context);
	    View v = inflater.inflate(R.layout.linear_item_browser, this);
	    
	    _leftArrow = (ImageView) v.findViewById(R.id.left_arrow);
	    // Both arrows start disabled, and the first selection event sets their real state.
	    _leftArrow.setEnabled(false);
	    _rightArrow = (ImageView) v.findViewById(R.id.right_arrow);
	    _rightArrow.setEnabled(false);
	    
	    _leftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_disabled) {
					// From the hint row, the left arrow jumps to the first real row, position 1,
					// rather than stepping.
					_spinner.setSelection(_selectedPosition = 1);
				} else {
					// The field is stepped before setSelection, and the listener then stores the
					// position the spinner actually reports.
					_spinner.setSelection(--_selectedPosition);
				}
			}
		});
	    
	    _rightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_disabled) {
					// From the hint row, the right arrow jumps to the last row.
					_spinner.setSelection(_selectedPosition = _spinner.getCount() - 1);
				} else {
					_spinner.setSelection(++_selectedPosition);
				}
			}
		});
	    
	    _spinner = (Spinner) v.findViewById(R.id.areas_spinner);
	    _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    		_selectedPosition = position;
	    		// Position 0 is the hint row; selecting it puts the selector in the disabled state
	    		if (position == 0) {
	    			_rightArrow.setEnabled(true);
					_leftArrow.setEnabled(true);
					
					_disabled = true;
				} else {
					_disabled = false;
					// With four rows (the hint plus three areas), position 1 disables left and
					// enables right, and position 3 enables left and disables right. With only two
					// rows, position 1 disables both arrows.
					if (position == 1) {
						_leftArrow.setEnabled(false);
						if (parent.getCount() > 2) {
							_rightArrow.setEnabled(true);
						} else {
							_rightArrow.setEnabled(false);
						}
					} else if (position > 1) {
						_leftArrow.setEnabled(true);
						if (position == parent.getCount() - 1) {
							_rightArrow.setEnabled(false);
						} else {
							_rightArrow.setEnabled(true);
						}
					}
				}
	    		if (_listener != null && position != 0) {
	    			_listener.onSelectionChanged((CoverageArea)_spinner.getSelectedItem());
	    		}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
	}
	
	public void setAdapter(SelectorAdapter adapter) {
		if (adapter != null) {
			_adapter = adapter;
			_spinner.setAdapter(_adapter);
			// Syncs the stored position with whatever the spinner selects once the new adapter is
			// attached.
			_selectedPosition = _spinner.getSelectedItemPosition();
		}
	}
	
	public List<CoverageArea> getCoverageAreas() {
		return _adapter.get_coverageData();
	}
	
	public void setOnSelectionChangedListener(SelectionChangedListener listener) {
		_listener = listener;
	}
	
	public void resetSelector() {
		// Selects the first real row; when the selection changes, the listener clears the disabled
		// state.
		_selectedPosition = 1;
		_spinner.setSelection(_selectedPosition);
	}
	
	public void disable() {
		// Selecting the hint row lets the listener set the disabled state and enable both arrows.
		_spinner.setSelection(_selectedPosition = 0);
	}
	
	public boolean is_disabled() {
		return _disabled;
	}
	
	/**
	 * An adapter whose row 0 is a hint. Rows from 1 onward show the name of the CoverageArea at
	 * that index.
	 */
	class SelectorAdapter extends ArrayAdapter<CoverageArea> {

		int _layoutResourceId;
		Object _context;
		private ArrayList<CoverageArea> _coverageData;

		public SelectorAdapter(Object context, int layoutResourceId, ArrayList<CoverageArea> data) {
			// The context is cast to FragmentActivity here and in both view methods, so callers
			// must pass one.
			super((FragmentActivity) context, layoutResourceId, data);
			_layoutResourceId = layoutResourceId;
			_context = context;
			_coverageData = data;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			View row = convertView;
			// A recycled row is reused as it is; only a new row is inflated from the given layout.
			if (row == null) {
				LayoutInflater inflater = ((FragmentActivity) _context).getLayoutInflater();
				row = inflater.inflate(_layoutResourceId, parent, false);
			}

			if (position == 0) {
				tv = (TextView) row.findViewById(android.R.id.text1);
				// The hint text is picked by whether the app locale's language equals the Urdu
				// constant; otherwise English is used.
				boolean isRTL = ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU);
				String msg;
				if (isRTL) {
					msg = "کوریج ایریاز دیکھنے کیلئے یہاں کلک کیجئے";
				} else {
					msg = "Tap here to view coverage areas";
				}
				tv.setHint(msg);
				// The text is cleared so the hint shows, on two unclipped lines at size 12.
				tv.setText(null);
				tv.setTextSize(12);
				tv.setEllipsize(null);
				tv.setSingleLine(false);
				tv.setLines(2);

			} else {

				CoverageArea ca = this.getItem(position);
				tv = (TextView) row.findViewById(android.R.id.text1);
				tv.setText(ca.get_name());
			}
			return row;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v;
			// In the drop-down, row 0 is a fixed title. The returned view is the title TextView
			// itself, not the inflated layout's root.
			if (position == 0) {
				v = ((FragmentActivity) _context).getLayoutInflater().inflate(R.layout.spinner_menu_title,
																					parent, false);
				TextView tv = (TextView) v.findViewById(R.id.title_text);
				tv.setText("Coverage Areas");
				v = tv;
			} else {
				// Real rows use the platform drop-down item layout, inflated fresh on each call
				// without reusing convertView.
				v = ((FragmentActivity) _context).getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item,
																					parent, false);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				CoverageArea ca = this.getItem(position);
				tv.setText(ca.get_name());
			}			
			return v;
		}

		public ArrayList<CoverageArea> get_coverageData() {
			return _coverageData;
		}

	}
}
