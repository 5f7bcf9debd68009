/*
 * Shows voice packages as cards on a rotary selector and lets the user switch to one of them.
 * onViewCreated loads the packages from the CMS store (the items named in ITEM_IDS, or every Voice
 * item), rotates the preselected one to position 1, shows a progress dialog and starts
 * GetAccountDetails. Its success callback builds the card list, the current-package label, the
 * detail list and the button handlers. Confirming the select button starts SwitchVoicePackage,
 * whose success callback rebuilds the cards with the adapters made on account success, so it must
 * come after that. Errors from either task are shown in an InfoDialogFragment, and pressing OK
 * there is handled in onInfoDialogClickedOK.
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

import com.obrivex.waridmobileapp.remoteservices.GetAccountDetails;
import com.obrivex.waridmobileapp.remoteservices.SwitchVoicePackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PackageVoiceFragment extends Fragment 
	implements InfoDialogFragment.IInfoDialogListener, GetAccountDetails.IGetAccountDetailsListener,
		SwitchVoicePackage.ISwitchVoicePackageListener, DialogInterface.OnKeyListener {
	
	/**
	 * Progress dialog created in onViewCreated and shown again by the switch confirmation;
	 * hideWaitBar and onDestroy dismiss it.
	 */
	private ProgressDialog mPd = null;
	
	/**
	 * The running remote task, kept so onDestroy and the back key in onKey can cancel it; it is
	 * replaced each time a new task starts.
	 */
	protected AsyncTask<?, ?, ?> _asyncService;
	/**
	 * Card data for the selector: one map per card with keys topText, bottomText, icon and id,
	 * where id is the package's act id; extendList pads it, so ids may repeat.
	 */
	List<HashMap<String,String>> _voicePackages;
	
	public static final String TAG = "PACKAGE_VOICE_FRAG";
	
	/**
	 * Id of the package to put at position 1, read from the arguments or saved state under
	 * CMSSelectedPkgId.
	 */
	private String		_selectedPkgId;
	/**
	 * Store item ids to offer, under ITEM_IDS; when null or empty, all Voice items are used
	 * instead.
	 */
	private String[]	_subcodes;
	
	/**
	 * Packages offered, in display order after rotation; each success callback rebuilds the card
	 * list from it.
	 */
	private ArrayList<PackageBase>	_voicePackagesAll;
	
	private SelectionCardAdapter _adapter;
	
	/**
	 * Fields of the selected package; this same list backs _pkgAdapter, so it is cleared and
	 * refilled, never replaced.
	 */
	private ArrayList<PackageField> _packageFields;
	
	private AdvancedPackageDetailAdapter _pkgAdapter;
	
	/**
	 * Copies both values into fields as soon as the arguments are set, so they are there before
	 * onCreateView runs.
	 */
	@Override
	public void setArguments(Bundle b) {
		super.setArguments(b);
		if(b != null) {
			_selectedPkgId = b.getString("CMSSelectedPkgId");
			_subcodes = b.getStringArray("ITEM_IDS");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes under the same keys setArguments reads, so onCreateView can restore them; a null
		// selected id is skipped, but the id array is written even when null.
		super.onSaveInstanceState(outState);
		if(_selectedPkgId != null)
			outState.putString("CMSSelectedPkgId", _selectedPkgId);
		outState.putStringArray("ITEM_IDS", _subcodes);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes; onViewCreated clears _adapter and _pkgAdapter so
		// the new view gets its own.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Saved state, when present, overrides the values taken from the arguments.
		if(savedInstanceState != null) {
			_selectedPkgId = savedInstanceState.getString("CMSSelectedPkgId");
			_subcodes = savedInstanceState.getStringArray("ITEM_IDS");
		}
		View v = inflater.inflate(R.layout.package_switch_layout, container, false);
		// Looks for the tab bar in the whole window, not in this layout; container must be
		// non-null here.
		View tabBar = container.getRootView().findViewById(R.id.sliding_tabs);
		
		if(tabBar != null) {
			View titleBar = v.findViewById(R.id.secondary_title_bar);	// hidden when the tab bar is shown
			titleBar.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		
		// retrieve cached data
		FragmentActivity activity = getActivity();
		ArrayList<IUnitItem> pkgList = null;
		// Keeps only the items that are PackageBase. If the store returns null, nothing is
		// assigned here. A non-null result with no PackageBase gives an empty list, which skips
		// the fallback and ends in the error dialog.
		if(_subcodes != null && _subcodes.length > 0) {
			IUnitItem[] items = ResourceManager.CMSStoreHelper.getUnitItems(activity, _subcodes);
			if(items != null) {
				_voicePackagesAll = new ArrayList<PackageBase>();
				IUnitItem item;
				for(int idx=0, length=items.length; idx < length; idx++) {
					item = items[idx];
					if(item instanceof PackageBase)
						_voicePackagesAll.add((PackageBase)item);
				}
			}
		}	
		
		if(_voicePackagesAll == null) {		// fall back to all voice packages
			pkgList = ResourceManager.CMSStoreHelper.getUnitItemListFromCMSStore(activity, "Voice");
			_voicePackagesAll = new ArrayList<PackageBase>();
			for(int idx=0, length = pkgList.size(); idx < length; idx++) {
				if(pkgList.get(idx) instanceof PackageBase)
					_voicePackagesAll.add((PackageBase)pkgList.get(idx));
			}
		}
		
		// With nothing to offer, shows an error dialog tagged with this fragment's tag and returns
		// before any task starts.
		if(_voicePackagesAll == null || _voicePackagesAll.size() <= 0) {		// no compatible packages
			
			String errMsg = getString(R.string.no_compatible_bundles_found);
	    	InfoDialogFragment dg = new InfoDialogFragment();
	    	dg.setArguments(R.string.error_title, errMsg, getTag());
	    	dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
			return;
		}
		
		// rotate order of all packages
		if(_selectedPkgId != null) {
			PackageBase selected = ResourceManager.CMSStoreHelper.findItemWithId(_voicePackagesAll, _selectedPkgId);			
			// indexOf gives -1 when the id is not found, and the list then keeps its stored order.
			int idx = _voicePackagesAll.indexOf(selected);
			if(idx >= 0) {
				// Collections.rotate moves index i to (i + distance) mod size, so distance 1 - idx
				// puts the selected package at index 1. Example: size 5 with the selection at 3
				// gives distance -2, so 3 moves to 1.
				// rotate the list so that the package given in _selectedPkgId lands at position 1
				Collections.rotate(_voicePackagesAll, 1 - idx);
			}
		}
				
		_voicePackages = new ArrayList<HashMap<String,String>>();
		_packageFields = new ArrayList<PackageField>();
		_adapter = null;
		_pkgAdapter = null;
		
		// The dialog is indeterminate and not cancelable, so only the back key, through onKey, can
		// interrupt the wait.
		mPd = ProgressDialog.show(activity, null, null, true, false);
		mPd.setContentView(R.layout.progressbarmain);
		mPd.setOnKeyListener(this);
		
		// The stored login token is the only parameter the account request receives.
		String token = PersistentData.getDataField(getActivity(),"token"); 
		GetAccountDetails remoteTask = new GetAccountDetails(this);
		_asyncService = remoteTask;
		remoteTask.execute(new String[]{token});
	}
		
	@Override
	public void onResume() {
		super.onResume();
	
	}
	
	private void hideWaitBar() {
		if(mPd!=null)
			mPd.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The reference is cleared only when cancel succeeds; a task that has already finished is
		// left as it is.
		if(_asyncService != null && _asyncService.cancel(true)) {
			_asyncService = null;
		}
		
		if(mPd != null && mPd.isShowing())
			mPd.dismiss();
	}

	@Override
	public void onInfoDialogClickedOK(String tag) {
		// A tag starting with 401 returns to HomeActivity, clearing the activities above it and
		// passing EXIT=true. OK_DIAG only closes the dialog. Any other tag finishes the host
		// activity.
		if(tag.indexOf("401") == 0) {
			Intent i = new Intent(getActivity(), HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
		} else if( !tag.equals("OK_DIAG")) {
			getActivity().finish();
		}
	}
	
	@Override
	public void onGetAccountDetailsSuccess(AccountInfo accInfo) {
		//...create panel for current package and list for packages
		hideWaitBar();
		
		final Activity a = getActivity();
		View v = a.findViewById(R.id.package_voice_container);
		v.setVisibility(View.VISIBLE);
		
		TextView tv = (TextView)a.findViewById(R.id.curr_package_value);
		
		_voicePackages.clear();
		HashMap<String,String> map;
		PackageBase item;
		
		for(int idx=0, length=_voicePackagesAll.size(); idx < length; idx++) {
			item = _voicePackagesAll.get(idx);
			map = new HashMap<String,String>();
			map.put("topText", item.get_title());
			map.put("bottomText", "");
			map.put("icon", String.valueOf(R.drawable.card_voice));
			map.put("id", item.get_actId());
			_voicePackages.add( map );
			
			if(item.get_actId().equals(accInfo.get_packageID()))
				tv.setText(item.get_title());
		}
		
		// Pads the list to at least four cards. Padded cards repeat ids, so the lookups by id
		// below still resolve to the original package.
		extendList();
		
		final RotarySelector rs = (RotarySelector)a.findViewById(R.id.rotary_selector);
		// Created only on the first success for this view; later calls reuse it.
		if(_adapter == null) {
			Resources res = getResources();
			float cardWidth = res.getDimension(R.dimen.rotary_card_width);
			float cardHeight = res.getDimension(R.dimen.rotary_card_height);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)cardWidth, (int)cardHeight);
			_adapter = new SelectionCardAdapter(getActivity(), 
												_voicePackages, R.layout.custom_selector_panel, 
												new String[]{"topText", "bottomText", "icon" }, 
												new int[]{R.id.text_top, R.id.text_bottom, R.id.card_icon},
												params);
		}
		
		rs.setAdapter(_adapter);
		// The details shown first belong to whichever card the selector reports as selected once
		// the adapter is set.
		String id = _voicePackages.get(rs.getSelectedItemPosition()).get("id");
		PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_voicePackagesAll, id);
		// Falls back to an empty list, so the null check below always passes and the details are
		// reset even for a package with no fields.
		ArrayList<PackageField> packageFields = pkgDetail.get_fields() != null ? pkgDetail.get_fields() : new ArrayList<PackageField>();
		
		if(packageFields != null) {
			ListView lv = (ListView)a.findViewById(R.id.pkg_detail_list);
			_packageFields.clear();
			for(PackageField field : packageFields)
				_packageFields.add(field);
			
			// The detail adapter wraps _packageFields itself, so later updates only refill that
			// list and notify the adapter.
			if(_pkgAdapter == null) {
				_pkgAdapter = new AdvancedPackageDetailAdapter(getActivity(), R.layout.package_detail_item_layout, _packageFields);
				lv.setAdapter(_pkgAdapter);
			}
		}
		

		// On each rotation, refills the shared field list with the selected package's fields; a
		// package with null fields leaves the previous details on screen.
		rs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				String id = _voicePackages.get(arg2).get("id");
				PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_voicePackagesAll, id);
				ArrayList<PackageField> packageFields = pkgDetail.get_fields();
				
				if(packageFields != null) {
					_packageFields.clear();
					for(PackageField item : packageFields)
						_packageFields.add(item);
					_pkgAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
								
			}
			
		});
		
		// Asks for confirmation and names the selected card's title. Yes shows the same progress
		// dialog again and starts SwitchVoicePackage with the token, the phone number and the
		// selected card's act id, replacing _asyncService.
		Button btnSelect = (Button)a.findViewById(R.id.select_btn);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				 
				 builder.setTitle(R.string.voice_pkg_switch_warning_title);
				 builder.setMessage(getResources().getString(R.string.voice_pkg_switch_warning_msg_prefix) + 
						 			" " + _voicePackages.get(rs.getSelectedItemPosition()).get("topText") + " " + 
						 			getResources().getString(R.string.voice_pkg_switch_warning_msg_postfix));
				 builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int id) {
					    	    String token = PersistentData.getDataField(getActivity(),"token");
					    	    String subno = PersistentData.getDataField(getActivity(), "phone");
								mPd.show();
								SwitchVoicePackage remoteTask = new SwitchVoicePackage(PackageVoiceFragment.this);
								_asyncService = remoteTask;
								remoteTask.execute(new String[]{token, subno, _voicePackages.get(rs.getSelectedItemPosition()).get("id")});
					       }
					   });
				 builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int id) {
					           
					       }
					   });
				
				 AlertDialog dialog = builder.create();				
				 dialog.show();				
				 
			}		
		});
		
		// Back closes the host activity.
		Button btnBack = (Button)a.findViewById(R.id.back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
			}
			
		});
	}
	@Override
	public void onGetAccountDetailsError(String errMsg) {
		// Shows the task's message in an error dialog tagged with this fragment's tag.
		hideWaitBar();
		
    	InfoDialogFragment dg = new InfoDialogFragment();
    	dg.setArguments(R.string.error_title, errMsg, getTag());
    	dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);

	}

	@Override
	public void onSwitchVoicePackageSuccess(String result) {
		
		//...create panel for current package and list for packages
		hideWaitBar();
		
		final Activity a = getActivity();
				
		TextView tv = (TextView)a.findViewById(R.id.curr_package_value);
		
		_voicePackages.clear();
		
		HashMap<String,String> map;
		PackageBase item;
		
		for(int idx=0, length=_voicePackagesAll.size(); idx < length; idx++) {
			item = _voicePackagesAll.get(idx);
			map = new HashMap<String,String>();
			map.put("topText", item.get_title());
			map.put("bottomText", "");
			map.put("icon", String.valueOf(R.drawable.card_voice));
			map.put("id", item.get_actId());
			
			_voicePackages.add(map);
			
			if(item.get_actId().equals(result))
				tv.setText(item.get_title());
		}
		
		extendList();
		
		_adapter.notifyDataSetChanged();
		
		final RotarySelector rs = (RotarySelector)a.findViewById(R.id.rotary_selector);
		
		// Reloads the details of whichever card is selected; a package with null fields leaves the
		// old details.
		String id = _voicePackages.get(rs.getSelectedItemPosition()).get("id");
		PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_voicePackagesAll, id);
		ArrayList<PackageField> packageFields = pkgDetail.get_fields();
		
		if(packageFields != null) {

			_packageFields.clear();
			for(PackageField field : packageFields)
				_packageFields.add(field);
			
			_pkgAdapter.notifyDataSetChanged();
		}		
		
		// Confirms the switch in a plain dialog whose OK does nothing further.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 
		builder.setTitle(R.string.voice_package_switch_ok_title);
		builder.setMessage(R.string.voice_package_switch_ok_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	    // User clicked OK button
			       }
			   });
		
		AlertDialog dialog = builder.create();				
		dialog.show();		
		
	}

	@Override
	public void onSwitchVoicePackageError(String errMsg) {
		hideWaitBar();
		
		// The show tag is the message itself when it starts with 401 and OK_DIAG otherwise, while
		// the dialog arguments carry this fragment's tag.
		String tag = errMsg;
		 if(errMsg.indexOf("401") != 0)
			 tag = "OK_DIAG";
		 
		 InfoDialogFragment dg = new InfoDialogFragment();
			dg.setArguments(R.string.error_title, errMsg, getTag());
			dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), tag);

	}
	
	// pads the list to at least 4 cards by repeating packages
	private void extendList() {
		HashMap<String,String> map;
		HashMap<String, String> rMap;
		// Copies earlier cards cyclically. With 3 packages, card 3 copies card 0 (3 % 3); with 1
		// package, cards 1 to 3 all copy card 0; with 4 or more, nothing is added. size must be at
		// least 1, which onViewCreated ensures by returning early on an empty package list.
		int size = _voicePackages.size();
		
		for(int idx = size; idx < 4; idx++)
		{
			map = new HashMap<String, String>();
			rMap = _voicePackages.get(idx % size);
			map.put("topText", rMap.get("topText"));
			map.put("bottomText", "");
			map.put("icon", String.valueOf(R.drawable.card_voice));
			map.put("id", rMap.get("id"));
			_voicePackages.add(map);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean handled = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(_asyncService != null && _asyncService.cancel(true)) {
				getActivity().finish();
			}
			break;
		default:
			handled = false;
		}
		return handled;
	}	
}
