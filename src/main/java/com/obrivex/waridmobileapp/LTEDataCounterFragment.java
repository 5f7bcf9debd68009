/*
 * Shows LTE data bundle usage. onViewCreated shows a blocking progress dialog, starts a prepaid or
 * postpaid request depending on the stored "subtype" field, and binds the views. The listener
 * callbacks close the dialog and collect BundleDetail entries into _bundleDetailList. They then
 * show the first entry, or else a no-bundle notice or an error dialog. The left and right buttons
 * page through the list via _bundlePosition, and onSelectionChanged refreshes the button states
 * and the figures. _asyncService is shared by the back-key handler and onDestroy, which both
 * cancel the running request through it.
 */
package com.obrivex.waridmobileapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivex.waridmobileapp.remoteservices.GetBillBalInfo;
import com.obrivex.waridmobileapp.remoteservices.GetPostpaidInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LTEDataCounterFragment extends Fragment implements InfoDialogFragment.IInfoDialogListener,
																GetBillBalInfo.IGetBillBalInfoListener,
																GetPostpaidInfo.IGetPostpaidInfoListener,
																View.OnClickListener, DialogInterface.OnKeyListener {

	public static final String 	TAG			= "LTE_DATA_COUNTER_FRAG";
	/**
	 * The progress dialog shown while the request runs; hideWaitBar and onDestroy dismiss it.
	 */
	protected ProgressDialog	mPd			= null;
	protected AsyncTask<?,?,?>	_asyncService;
	private TextView			_expiryDate;
	private TextView			_percentConsumed;
	private TextView			_totalData;
	private TextView			_consumedData;
	private TextView			_remainingData;
	private TextView 			_bundleName;
	private ProgressBarRotatable _circularBar;
	private Button				_browseLeft;
	private Button				_browseRight;
	private ArrayList<BundleDetail>	_bundleDetailList;
	/**
	 * Index into _bundleDetailList of the bundle on screen. It stays null until a success callback
	 * finds at least one bundle.
	 */
	private Integer				_bundlePosition;
	
	public LTEDataCounterFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRetainInstance(true);
		View v = inflater.inflate(R.layout.lte_data_counter_layout, container, false);
		// The tab bar is looked up from the container's root. When this fragment sits inside a
		// tabbed host, the secondary title bar is hidden.
		View tabBar = container.getRootView().findViewById(R.id.sliding_tabs);
		if (tabBar != null) {
			v.findViewById(R.id.secondary_title_bar).setVisibility(View.GONE);
		}
		return v;
	}
	
	@SuppressLint("CutPasteId")
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		// The dialog is indeterminate and not cancelable, so only the key listener set below
		// reacts to the back key while it shows.
		mPd = ProgressDialog.show(getActivity(), null, null, true, false);
		mPd.setContentView(R.layout.progressbarmain);
		mPd.setOnKeyListener(this);
		String token = PersistentData.getDataField(this.getActivity(), "token");
		String usrType = PersistentData.getDataField(this.getActivity(), "subtype");
		// Only the value "PREP" takes the prepaid path. Any other subtype is handled as postpaid
		// and gets the postpaid title.
		if (usrType.equals("PREP")) {
			GetBillBalInfo remoteTask = new GetBillBalInfo(this);
			_asyncService = remoteTask;
			remoteTask.execute(token);
		} else {
			TextView titile = (TextView)v.findViewById(R.id.lte_data_counter_title);
			titile.setText(R.string.lte_postpaid_data_bundles_title);
			// Unlike the prepaid branch, this task is not stored in _asyncService here. onKey and
			// onDestroy can cancel it only if setActiveAsyncService receives it.
			new GetPostpaidInfo(this).execute(token);
		}
		
		_expiryDate = (TextView)v.findViewById(R.id.browse_expiry);
		_percentConsumed = (TextView)v.findViewById(R.id.pb_line_top);
		_totalData = (TextView)v.findViewById(R.id.pb_line_bottom);
		
		View lineItems = v.findViewById(R.id.left_item);
		_consumedData = (TextView)lineItems.findViewById(R.id.line_top);
		TextView t = (TextView)lineItems.findViewById(R.id.line_bottom);
		t.setText(R.string.consumed);
		
		lineItems = v.findViewById(R.id.right_item);
		_remainingData = (TextView)lineItems.findViewById(R.id.line_top);
		t = (TextView)lineItems.findViewById(R.id.line_bottom);
		
		_bundleName = (TextView)v.findViewById(R.id.bundle_name);
		_circularBar = (ProgressBarRotatable)v.findViewById(R.id.performance_progress_bar);
		
		ImageView iconData = (ImageView)v.findViewById(R.id.data_counter_icon);
		iconData.getBackground().setColorFilter(Color.parseColor("#e74c3c"), PorterDuff.Mode.MULTIPLY);
		iconData.invalidate();
		
		_browseLeft = (Button)v.findViewById(R.id.browse_left);
		_browseRight = (Button)v.findViewById(R.id.browse_right);
		_browseLeft.setOnClickListener(this);
		_browseRight.setOnClickListener(this);
		// The list is created after the request starts. The success callbacks append to it, so it
		// must exist before any result arrives.
		_bundleDetailList = new ArrayList<BundleDetail>();
	}

	/* =================== GetBillBalInfo listener */
	@Override
	public void onGetBillBalInfoSuccess(BillBalInfo result) {
		this.hideWaitBar();
		Activity a = getActivity();
		String usrType = PersistentData.getDataField(a, "subtype");
		// The subtype is read again. For any value other than "PREP" the result is ignored,
		// although the wait dialog has already been closed.
		if (usrType.equals("PREP")) {
			ArrayList<DataBundle> data4G = result.get_preInfo().get_data4G();
			if (data4G != null && data4G.size() > 0) {
				// 4G bundles are added before shared ones, so they come first when paging. Bundles
				// whose detail comes back null are skipped.
				for (DataBundle bundle : data4G) {
					BundleDetail bd = bundle.get_BundleDetail(a);
					if (bd != null) {
						_bundleDetailList.add(bd);
					}
				}
			}
			ArrayList<DataBundle> dataShared = result.get_sharedBundleInfo().get_dataBundles();
			if (dataShared != null && dataShared.size() > 0) {
				for (DataBundle bundle : dataShared) {
					BundleDetail bd = bundle.get_BundleDetail(a);
					if (bd != null) {
						_bundleDetailList.add(bd);
					}
				}
			}
			if (_bundleDetailList.size() > 0) {
				a.findViewById(R.id.bundle_detail_container).setVisibility(View.VISIBLE);
				_bundlePosition = 0;
				onSelectionChanged();
			} else {
				a.findViewById(R.id.no_bundle_notify).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Fills every figure from one bundle, with consumed and remaining using the same top-line
	 * template. The percentage is consumed over total times 100, truncated to an int: 250 of 1000
	 * gives 25.0 and shows "25%", while 1 of 3 gives 33.33 and shows "33%". The circular bar gets
	 * the same truncated value.
	 */
	private void updateView(BundleDetail bd) {
		String lineText = String.format(Locale.ENGLISH, getString(R.string.lte_data_counter_text_line_top),
				String.valueOf(bd.consumedData));
		_consumedData.setText(Html.fromHtml(lineText));
		
		lineText = String.format(Locale.ENGLISH, getString(R.string.lte_data_counter_text_line_top),
				String.valueOf(bd.remainingData));
		_remainingData.setText(Html.fromHtml(lineText));
		float percentConsumed = (float)bd.consumedData/bd.totalData*100;
		lineText = String.format(Locale.ENGLISH, "%d%%", (int)percentConsumed);
		_percentConsumed.setText(lineText);
		
		lineText = String.format(Locale.ENGLISH, getString(R.string.pb_stats_line_bottom), String.valueOf(bd.totalData));
		_totalData.setText(Html.fromHtml(lineText));
		
		_bundleName.setText(bd.bundleName);
		
		// An empty expiry date shows the fixed validity text instead of a formatted date.
		if (bd.expiryDate.equals("")) {
			_expiryDate.setText(Html.fromHtml(getString(R.string.validity_post_data)));
		} else {
			_expiryDate.setText(Html.fromHtml(getFormattedDate(bd.expiryDate)));
		}
		
		_circularBar.setProgress((int) percentConsumed);
	}
	
	/**
	 * Parses a date in dd-MMM-yyyy form and reformats it into weekday, day, month and year pieces
	 * joined by '|'. It then splits them and fills the four placeholders of the expiry template.
	 * When parsing fails, the input string is returned unchanged.
	 */
	private String getFormattedDate(String strDate) {
		try{
			SimpleDateFormat curFormater = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH); 
			Date dateObj = curFormater.parse(strDate);
			SimpleDateFormat postFormater = new SimpleDateFormat("EEE|dd|MMM|yyyy", Locale.ENGLISH);
			strDate = postFormater.format(dateObj);
			// The pipe is a regex metacharacter, so it is escaped for split.
			String [] dateAttribs = strDate.split("\\|");
			strDate = String.format(Locale.ENGLISH, getString(R.string.data_bundle_expiry),
					dateAttribs[0], dateAttribs[1], dateAttribs[2], dateAttribs[3]);
	    }catch(ParseException ex){
	    	
	    }
		return strDate;
	}

	@Override
	public void onGetBillBalInfoError(String errMsg) {
		this.hideWaitBar();
		
		InfoDialogFragment dg = new InfoDialogFragment();
		// This fragment's tag is passed to the dialog, and the error message becomes the dialog's
		// fragment-manager tag.
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		dg.setCancelable(false);
		// showAllowingStateLoss lets the dialog appear even if the callback arrives after the
		// activity has saved its state.
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg); 
	}

	/* =================== GetPostpaidInfo listener */
	@Override
	public void onGetPostpaidInfoSuccess(PostBillAndUsage result) {
		this.hideWaitBar();
		Activity a = getActivity();
		ArrayList<BundleDetail> lteBundle = result.get_post4GQuota();
		if (lteBundle != null && lteBundle.size() > 0) {
			for (BundleDetail bd : lteBundle) {
				// Bundles whose name contains "GPRSU" or "GPRSEMP" are left out; the rest keep the
				// order of the result.
				if (!bd.bundleName.contains("GPRSU") && !bd.bundleName.contains("GPRSEMP")) {
					_bundleDetailList.add(bd);
				}
			}
		}
		if (_bundleDetailList.size() > 0) {
			a.findViewById(R.id.bundle_detail_container).setVisibility(View.VISIBLE);
			_bundlePosition = 0;
			onSelectionChanged();
		} else {
			TextView msgView = (TextView)a.findViewById(R.id.no_bundle_notify);
			msgView.setVisibility(View.VISIBLE);
			// For postpaid users with no bundles, the notice shows the work-in-progress text
			// instead of its default text.
			msgView.setText(R.string.work_in_progress);
		}
	}

	@Override
	public void onGetPostpaidInfoError(String errMsg) {
		this.hideWaitBar();
		
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		dg.setCancelable(false);
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
	}

	/* =================== DialogInterface listener */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		/* Back button cancels the running request and closes the activity */
		boolean retValue = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The activity finishes only when a task is tracked and cancel(true) succeeds.
			// Otherwise the back press is still consumed and nothing else happens.
			if (_asyncService != null && _asyncService.cancel(true)) {
				getActivity().finish();
			}
			break;
		default:
			// Other keys return false, so the dialog handles them normally.
			retValue = false;
			break;
		}

		return retValue;
	}

	/* =================== InfoDialog listener */
	@Override
	public void onInfoDialogClickedOK(String tag) {
		// A tag starting with "401" restarts HomeActivity with CLEAR_TOP and an EXIT extra,
		// clearing the activities above it. Any other tag just finishes the current activity.
		if (tag.indexOf("401") == 0) {
			Intent i = new Intent(this.getActivity(), HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
		} else {
			getActivity().finish();
		}
	}

	/* =================== Helpers */
	@Override
	public void setActiveAsyncService(AsyncTask<?,?,?> task) {
		_asyncService = task;
	}

	protected void hideWaitBar() {
		if (mPd != null) {
			mPd.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The reference is cleared only when cancel succeeds; a task that has already finished
		// stays referenced.
		if (_asyncService != null) {
			if (_asyncService.cancel(true)) {
				_asyncService = null;
			}
		}

		if (mPd != null) {
			// The dialog is dismissed and dropped only if it is still showing.
			if (mPd.isShowing()) {
				mPd.dismiss();
				mPd = null;
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.browse_left: {
                // The index is stepped first, then passed with the bounds 0 and size minus 1 to
                // Globals.CLAMP.
                _bundlePosition = Globals.CLAMP(0, _bundleDetailList.size() - 1, --_bundlePosition);
				break;
			}
			case R.id.browse_right: {
                _bundlePosition = Globals.CLAMP(0, _bundleDetailList.size() - 1, ++_bundlePosition);
				break;
			}
		};
		
		// This runs for any clicked view, not only the two buttons, and refreshes the display.
		onSelectionChanged();
	}
	
	/**
	 * Enables left only past the first bundle and right only before the last. With three bundles,
	 * position 0 disables left and position 2 disables right; with one bundle, both are disabled.
	 */
	private void onSelectionChanged() {
		if (_bundlePosition > 0) {
			_browseLeft.setEnabled(true);
		} else {
			_browseLeft.setEnabled(false);
		}
		if (_bundlePosition < _bundleDetailList.size() - 1) {
			_browseRight.setEnabled(true);
		} else {
			_browseRight.setEnabled(false);
		}
		
		updateView(_bundleDetailList.get(_bundlePosition));
	}
}
