/*
 * Lets a user view and switch SMS packages through a rotating card selector. onViewCreated loads
 * the candidate packages from the CMS store, shows a non-cancelable wait dialog and starts
 * GetPostSMSPackage. Its success callback learns the active package id, filters the candidates,
 * fills the card list and the detail list, and wires the buttons. Confirming a card starts
 * SwitchSMSPostPackage, whose callbacks update the current-package text or show an error dialog.
 * The running task is kept in _asyncService so onDestroy and the back key on the wait dialog can
 * cancel it, and the instance is retained across configuration changes.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.GetPostSMSPackage;
import com.obrivex.waridmobileapp.remoteservices.SwitchSMSPostPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackageSMSPostFragment extends Fragment implements InfoDialogFragment.IInfoDialogListener, GetPostSMSPackage.IGetSMSPackageListener, SwitchSMSPostPackage.ISwitchSMSPostPackageListener, DialogInterface.OnKeyListener {
	public static final String TAG = "PACKAGE_SMS_POST_FRAG";
	/**
	 * Wait dialog created in onViewCreated and reused by the switch request; it exists only when
	 * candidate packages were found.
	 */
	private ProgressDialog mPd = null;
	/**
	 * Most recently started remote task; onDestroy and onKey cancel it.
	 */
	protected AsyncTask<?, ?, ?> _asyncService;
	private SelectionCardAdapter _adapter;
	/**
	 * Field list backing the detail ListView adapter; it is refilled in place so the adapter shows
	 * each newly selected package.
	 */
	private ArrayList<PackageField> _packageFields;
	private AdvancedPackageDetailAdapter _pkgAdapter;
	/**
	 * Act id of the package to place at card index 1, taken from arguments or saved state.
	 */
	private String _selectedPkgId;
	/**
	 * Store item codes restricting the candidates; when absent, the whole SMS category is used.
	 */
	private String[] _subcodes;
	@Override
	public void setArguments(Bundle args) {
		// Reads the selection as soon as arguments arrive, using the same keys onSaveInstanceState
		// writes, so both sources fill the same fields.
		super.setArguments(args);
		if (args != null) {
			_selectedPkgId = args.getString("CMSSelectedPkgId");
			_subcodes = args.getStringArray("ITEM_IDS");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_selectedPkgId != null)
			outState.putString("CMSSelectedPkgId", _selectedPkgId);
		// Written even when null, so a restored fragment sees the same absence of subcodes.
		outState.putStringArray("ITEM_IDS", _subcodes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps the package lists and the running task across configuration changes;
		// onViewCreated still rebuilds the adapters for each new view.
		this.setRetainInstance(true);		
	}

	/**
	 * Restores the selected package and subcodes, and hides the secondary title bar when tabs are shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			_selectedPkgId = savedInstanceState.getString("CMSSelectedPkgId");
			_subcodes = savedInstanceState.getStringArray("ITEM_IDS");
		}
		View v = inflater.inflate(R.layout.package_switch_layout, container, false);

		// The tab bar is looked up in the host's whole view tree, not in this layout.
		View tabBar = container.getRootView().findViewById(R.id.sliding_tabs);

		if (tabBar != null)
		{
			v.findViewById(R.id.secondary_title_bar).setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Every package loaded from the store, including ids ending in D; getCompatPackageList filters
	 * it for each request.
	 */
	private ArrayList<PackageBase> _smsPackagesAll;
	/**
	 * Card models for the rotary selector, each map holding topText, bottomText, icon and id.
	 */
	List<HashMap<String, String>> _smsPackages;
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();

		if (_subcodes != null && _subcodes.length > 0)
		{
			// Subcodes take priority; if the store returns null for them, the category lookup
			// below runs instead. Non-package items are skipped.
			IUnitItem[] items = ResourceManager.CMSStoreHelper.getUnitItems(activity, _subcodes);
			if (items != null)
			{
				_smsPackagesAll = new ArrayList<PackageBase>();
				for (int idx = 0, length = items.length; idx < length; idx++)
				{
					if (items[idx] instanceof PackageBase)
						_smsPackagesAll.add((PackageBase)items[idx]);
				}
			}
		}

		// Because the instance is retained, a list from an earlier view is still set here when no
		// subcodes were given, so the store is not queried again.
		if (_smsPackagesAll == null)
		{
			ArrayList<IUnitItem> items = ResourceManager.CMSStoreHelper.getUnitItemListFromCMSStore(activity, "SMS");
			_smsPackagesAll = new ArrayList<PackageBase>();
			for (int idx = 0, length = items.size(); idx < length; idx++)
			{
				if (items.get(idx) instanceof PackageBase)
					_smsPackagesAll.add((PackageBase)items.get(idx));
			}
		}

		_smsPackages = new ArrayList<HashMap<String, String>>();

		_packageFields = new ArrayList<PackageField>();
		// Cleared so onGetSMSPackageSuccess builds fresh adapters bound to this view's widgets.
		_adapter = null;
		_pkgAdapter = null;

		if (_smsPackagesAll != null && _smsPackagesAll.size() > 0)
		{
			TextView termsView = (TextView)v.findViewById(R.id.terms_text);
			if (termsView != null)
				termsView.setVisibility(View.GONE);

			// Indeterminate and not cancelable, so the back key reaches onKey instead of closing
			// the dialog.
			mPd = ProgressDialog.show(activity, null, null, true, false);
			mPd.setContentView(R.layout.progressbarmain);
			mPd.setOnKeyListener(this);
			String token = PersistentData.getDataField(getActivity(), "token");
			String subno = PersistentData.getDataField(getActivity(), "phone");
			GetPostSMSPackage remoteTask = new GetPostSMSPackage(this);
			_asyncService = remoteTask; 
			// The task receives the token, then the phone number; its result arrives in
			// onGetSMSPackageSuccess or onGetSMSPackageError.
			remoteTask.execute(new String[] {token, subno});
		}
		else
		{
			String errMsg = getString(R.string.no_compatible_bundles_found);
			InfoDialogFragment dg = new InfoDialogFragment();
			dg.setArguments(R.string.error_title, errMsg, this.getTag());
			dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void hideWaitBar()
	{
		// mPd is null only when no packages were loaded, as no dialog was created then.
		if (mPd != null)
			mPd.dismiss();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The reference is cleared only when cancel reports success; a task that already finished
		// stays referenced.
		if (_asyncService != null)
		{
			if (_asyncService.cancel(true))
				_asyncService = null;
		}
		if (mPd != null && mPd.isShowing())
			mPd.dismiss();
	}

	@Override
	public void onGetSMSPackageSuccess(String result) {
		hideWaitBar();

		Activity activity = getActivity();
		//show the layout
		activity.findViewById(R.id.package_voice_container).setVisibility(View.VISIBLE);
		TextView titleView = (TextView)activity.findViewById(R.id.current_package_title);
		titleView.setText(R.string.sms_pkg_switch_warning_title);
		TextView valueView = (TextView)activity.findViewById(R.id.curr_package_value);
		// Default text, kept when no compatible package matches result.
		valueView.setText(R.string.no_sms_pkg);

		_smsPackages.clear();

		ArrayList<PackageBase> compatSMSPackages = getCompatPackageList(result);

		for (PackageBase item : compatSMSPackages) {
			if (item.get_actId().equals(result)) {
				// An active id ending in D is shown as having no SMS package.
				if (item.get_actId().endsWith("D"))
					valueView.setText(R.string.no_sms_pkg);
				else
					valueView.setText(item.get_title());
			}
			else {
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("topText", item.get_title());
				map.put("bottomText", "");
				map.put("icon", String.valueOf(R.drawable.card_sms));
				map.put("id", item.get_actId());
				_smsPackages.add(map);
			}
		}
		// extendList needs at least one entry because it divides by the size, so an empty list is
		// reported as an error instead.
		if (_smsPackages.isEmpty()) {
			onGetSMSPackageError(getString(R.string.no_compatible_bundles_found));
			return;
		}

		extendList();

		if (_selectedPkgId != null && _smsPackages.size() > 0)
		{
			// The first matching map wins; after padding, an id can appear twice. An unknown id
			// yields null, indexOf then gives -1 and the order is left as is.
			Map<String, String> pkg = findMapItemWithActId(_smsPackages, _selectedPkgId);
			int idx = _smsPackages.indexOf(pkg);
			if (idx >= 0)
			{
				// Move the selected package to position 1.
				// Rotating by 1 - idx moves the entry at idx to index 1. With idx 3 and four
				// entries the distance is -2, so index 3 lands at (3 - 2) mod 4 = 1.
				Collections.rotate(_smsPackages, 1 - idx);
			}
		}

		RotarySelector rs = (RotarySelector)activity.findViewById(R.id.rotary_selector);

		// Adapters are built once per view (onViewCreated clears them, as the instance is retained
		// across configuration changes).
		if (_adapter == null)
		{
			Resources res = this.getResources();
			float cardWidth = res.getDimension(R.dimen.rotary_card_width);
			float cardHeight = res.getDimension(R.dimen.rotary_card_height);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)cardWidth, (int)cardHeight);

			_adapter = 
					new SelectionCardAdapter(getActivity(), _smsPackages, 
							R.layout.custom_selector_panel,
							new String[] { "topText", "bottomText", "icon" }, 
							new int[] { R.id.text_top, R.id.text_bottom, R.id.card_icon }, params);
		}
		rs.setAdapter(_adapter);

		// Shows the details of whichever card the selector starts on; a missing field list becomes
		// an empty one.
		String id = _smsPackages.get(rs.getSelectedItemPosition()).get("id");
		PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_smsPackagesAll, id);
		ArrayList<PackageField> packageFields = pkgDetail.get_fields() != null ? pkgDetail.get_fields() : new ArrayList<PackageField>();
		if (packageFields != null) {
			ListView lv = (ListView)activity.findViewById(R.id.pkg_detail_list);
			_packageFields.clear();
			for(PackageField item : packageFields) {
				_packageFields.add(item);
			}
			// The adapter keeps _packageFields itself, so later selections only refill that list.
			if (_pkgAdapter == null) {
				_pkgAdapter = new AdvancedPackageDetailAdapter(
						getActivity(),
						R.layout.package_detail_item_layout,
						_packageFields);
				lv.setAdapter(_pkgAdapter);
			}
		}

		rs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the card position; a package with null fields leaves the previous
				// details on screen.
				String id = _smsPackages.get(arg2).get("id");
				PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_smsPackagesAll, id);
				ArrayList<PackageField> packageFields = pkgDetail.get_fields();
				if (packageFields != null) {
					_packageFields.clear();
					for(PackageField item : packageFields) {
						_packageFields.add(item);
					}
					_pkgAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}

		});

		Button btnSelect = (Button) activity.findViewById(R.id.select_btn);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pkgID = _smsPackages.get(rs.getSelectedItemPosition()).get("id");

				int msgTitleID;
				String msgDesc;
				// These two ids get the no-package warning; any other id gets a message formatted
				// with the card's title.
				if(pkgID.equals("ZOOMLD") || pkgID.equals("ZOOMULD")) {
					msgTitleID = R.string.sms_pkg_switch_none_warning_title;
					msgDesc = getResources().getString(R.string.sms_pkg_switch_none_warning_msg);
				}
				else {
					msgTitleID = R.string.sms_pkg_switch_warning_title;
					msgDesc = String.format(
							Locale.ENGLISH,
							getResources().getString(R.string.sms_pkg_switch_warning_msg),
							_smsPackages.get(rs.getSelectedItemPosition()).get("topText"));
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(msgTitleID);

				builder.setMessage(msgDesc);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String token = PersistentData.getDataField(getActivity(), "token");
						String subno = PersistentData.getDataField(getActivity(), "phone");
						// Reuses the wait dialog from onViewCreated. The request carries the
						// token, the phone number and the selected card's act id, read when Yes is
						// clicked.
						mPd.show();
						_asyncService = (new SwitchSMSPostPackage(PackageSMSPostFragment.this)).
						execute(new String[] {token, subno, _smsPackages.get(rs.getSelectedItemPosition()).get("id") } );
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog dialog = builder.create(); 
				dialog.show();
			}
		});

		Button btnBack = (Button) activity.findViewById(R.id.back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the host activity.
				getActivity().finish();
			}
		});
	}

	/**
	 * Linear search returning the first map whose id equals actId, or null if none does.
	 */
	private Map<String,String> findMapItemWithActId(List<? extends HashMap<String, String>> list, String actId)
	{
		for (Map<String,String> map : list)
		{
			if (map.get("id").equals(actId))
				return map;
		}
		return null;
	}

	@Override
	public void onGetSMSPackageError(String errMsg) {
		hideWaitBar();
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
	}

	@Override
	public void onSwitchSMSPostPackageSuccess(String result) {
		hideWaitBar();

		TextView valueView = (TextView)getActivity().findViewById(R.id.curr_package_value);

		// Ids ending in D mean no SMS package is active after the switch.
		Boolean isNoPkg = result.endsWith("D");

		ArrayList<PackageBase> compatSMSPackages = getCompatPackageList(result);

		for (PackageBase item : compatSMSPackages) {

			if (item.get_actId().equals(result)) {
				if (isNoPkg)
					valueView.setText(R.string.no_sms_pkg);
				else
					valueView.setText(item.get_title());
			}
		}

		if (isNoPkg) {
			Toast toast = Toast.makeText(getActivity(), this.getResources().getString(R.string.sms_package_switch_deactivated), Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			Toast toast = Toast.makeText(getActivity(), this.getResources().getString(R.string.sms_package_switch_ok), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Pads the card list to four entries by cycling through the existing ones, so the selector has
	 * enough cards. With two entries, positions 2 and 3 copy entries 0 and 1; with one entry, it
	 * is copied three times; four or more entries are left unchanged. The caller ensures the list
	 * is not empty.
	 */
	private void extendList()
	{
		int size = _smsPackages.size();

		for (int idx = size; idx < 4; idx++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			HashMap<String, String> rMap = _smsPackages.get(idx % size);
			map.put("topText", rMap.get("topText"));
			map.put("bottomText", "");
			map.put("icon", String.valueOf(R.drawable.card_sms));
			map.put("id", rMap.get("id"));
			_smsPackages.add(map);
		}
	}

	@Override
	public void onSwitchSMSPostPackageError(String errMsg) {
		hideWaitBar();

		// Messages starting with 401 keep the message as the dialog's fragment tag; all others use
		// OK_DIAG.
		String tag = errMsg;
		if (errMsg.indexOf("401") != 0)
			tag = "OK_DIAG";

		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), tag);
	}

	@Override
	public void onInfoDialogClickedOK(String tag) {
		// A tag starting with 401 goes back to HomeActivity, clearing the activities above it and
		// passing EXIT. OK_DIAG keeps this screen open, and any other tag closes the host
		// activity.
		if (tag.indexOf("401") == 0) {	// return to the home activity
			Intent i = new Intent(getActivity(), HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
		} else if (!tag.equals("OK_DIAG")){
			getActivity().finish();
		}
	}

	/**
	 * Keeps every package whose id does not end in D, plus one D-ending id. That id is the active
	 * id itself when it ends in D; otherwise it is the active id with its last character replaced
	 * by D. For active id AB7, the kept D entry is ABD, and AB7 itself stays in the list.
	 */
	private ArrayList<PackageBase> getCompatPackageList(String pkgID) {
		ArrayList<PackageBase> compatSMSPackages = new ArrayList<PackageBase>();

		if (pkgID.endsWith("D")) {
			for (PackageBase item : _smsPackagesAll) {
				if (item.get_actId().endsWith("D") && !item.get_actId().equals(pkgID)) {
					continue;
				}
				compatSMSPackages.add(item);
			}
		} else {
			String antiId = pkgID.substring(0, pkgID.length() - 1) + "D"; // replace last char with D
			for (PackageBase item : _smsPackagesAll) {
				if (item.get_actId().endsWith("D") && !item.get_actId().equals(antiId)) {
					continue;
				}
				compatSMSPackages.add(item);
			}
		}
		return compatSMSPackages;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean retval = false;
		//User has pressed back button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			//If async service cancelled ok, kill the current activity.
			if (_asyncService != null)
			{
				if (_asyncService.cancel(true))
				{
					getActivity().finish();
				}
			}
			retval = true;
		}
		return retval;
	}
}
