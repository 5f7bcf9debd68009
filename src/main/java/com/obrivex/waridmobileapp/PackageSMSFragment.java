/*
 * Lets the user view and switch their SMS bundle. onViewCreated collects candidate SMS packages
 * from the CMS store, shows a wait dialog and starts GetAccountDetails. The success callback keeps
 * only the SMS bundles that the voice package with act id "M1" lists as compatible, fills a rotary
 * card selector and a field list, and wires the Select button to a confirmation dialog that runs
 * SwitchSMSPackage. Both requests share mPd and _asyncService, so the Back key and onDestroy can
 * cancel whichever request is running. The account callbacks rely on the lists that onViewCreated
 * creates.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.GetAccountDetails;
import com.obrivex.waridmobileapp.remoteservices.SwitchSMSPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackageSMSFragment extends Fragment implements InfoDialogFragment.IInfoDialogListener, 
			GetAccountDetails.IGetAccountDetailsListener, SwitchSMSPackage.ISwitchSMSPackageListener, 
			DialogInterface.OnKeyListener {

	public static final String TAG = "PACKAGE_SMS_FRAG";

	/**
	 * Holds the request currently in flight, either account details or the switch, so that onKey
	 * and onDestroy can cancel it.
	 */
	protected AsyncTask<?, ?, ?> _asyncService;

	/**
	 * The packages from _smsPackagesAll whose act ids appear in the M1 voice package's compatible
	 * list, kept in that list's order.
	 */
	private ArrayList<PackageBase> _compatSMSPackages;
	private ArrayList<PackageBase> _smsPackagesAll;
	private ArrayList<PackageField> _packageFields;

	private SelectionCardAdapter _adapter;

	private String _selectedPkgId;

	/**
	 * Item ids that limit the candidate packages; when this is null or empty, every PackageBase in
	 * the "SMS" category is used.
	 */
	private String[] _subcodes;

	private ProgressDialog mPd = null;

	/**
	 * Rows for the rotary selector, keyed topText, bottomText, icon and id. They are padded to at
	 * least four rows and may be rotated so the previously selected package is at index 1.
	 */
	List<HashMap<String, String>> _smsPackages;

	private AdvancedPackageDetailAdapter _pkgAdapter;

	@Override
	public void setArguments(Bundle data) {
		super.setArguments(data);
		if (data != null) {
			_selectedPkgId = data.getString("CMSSelectedPkgId");
			_subcodes = data.getStringArray("ITEM_IDS");
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_selectedPkgId != null) {
			outState.putString("CMSSelectedPkgId", _selectedPkgId);
		}
		// Stored even when null, so a restore yields a null array and onViewCreated falls back to
		// the whole SMS category.
		outState.putStringArray("ITEM_IDS", _subcodes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained instance keeps its fields across configuration changes. For that reason
		// onViewCreated rebuilds the lists and clears the adapters rather than relying on fresh
		// fields.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Saved state overrides the values that setArguments stored.
		if (savedInstanceState != null) {
			_selectedPkgId = savedInstanceState.getString("CMSSelectedPkgId");
			_subcodes = savedInstanceState.getStringArray("ITEM_IDS");
		}
		
		View v = inflater.inflate(R.layout.package_switch_layout, container, false);

		// When the host layout already has sliding tabs, the fragment's own secondary title bar is
		// hidden.
		View tabBar = container.getRootView().findViewById(R.id.sliding_tabs);

		if (tabBar != null) {
			v.findViewById(R.id.secondary_title_bar).setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		Activity activity = getActivity();

		IUnitItem[] items;

		// Only the resolved items that are PackageBase instances are kept.
		if ((_subcodes != null) && (_subcodes.length > 0)) {
			items = ResourceManager.CMSStoreHelper.getUnitItems(activity, _subcodes);

			if (items != null) {
				_smsPackagesAll = new ArrayList<PackageBase>();
				for (int j = 0, i = items.length; j < i; j++) {
					if (items[j] instanceof PackageBase) {
						_smsPackagesAll.add((PackageBase) items[j]);
					}
				}
			}

		}

		// This fallback runs when no subcodes were given or they resolved to null. A retained
		// instance without subcodes keeps the list it built earlier.
		if (_smsPackagesAll == null) {
			ArrayList<IUnitItem> coll = ResourceManager.CMSStoreHelper.getUnitItemListFromCMSStore(activity, "SMS");
			_smsPackagesAll = new ArrayList<PackageBase>();
			for (int j = 0, i = coll.size(); j < i; j++) {
				if (coll.get(j) instanceof PackageBase) {
					_smsPackagesAll.add((PackageBase) coll.get(j));
				}
			}
		}

		// Fresh lists and null adapters make the success callback build new adapters bound to
		// these lists for the new view.
		_compatSMSPackages = new ArrayList<PackageBase>();
		_smsPackages = new ArrayList<HashMap<String, String>>();
		_packageFields = new ArrayList<PackageField>();
		_adapter = null;
		_pkgAdapter = null;
		// The dialog is indeterminate and not cancelable, so Back reaches onKey instead of closing
		// it.
		mPd = ProgressDialog.show(activity, null, null, true, false);
		mPd.setContentView(R.layout.progressbarmain);
		mPd.setOnKeyListener(this);
		String token = PersistentData.getDataField(getActivity(), "token");
		GetAccountDetails remoteTask = new GetAccountDetails(this);
		_asyncService = remoteTask;
		// The result arrives in onGetAccountDetailsSuccess or in onGetAccountDetailsError.
		remoteTask.execute(new String[] { token });
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// mPD Progress Dialog handling

	private void hideWaitBar() {
		if (mPd != null) {
			mPd.dismiss();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancels the running request so its callbacks do not run against a destroyed fragment.
		if ((_asyncService != null) && _asyncService.cancel(true)) {
			_asyncService = null;
		}
		if ((mPd != null) && mPd.isShowing()) {
			mPd.dismiss();
		}
	}

	@Override
	public void onGetAccountDetailsSuccess(AccountInfo accInfo) {

		hideWaitBar();

		ArrayList<IUnitItem> arr = ResourceManager.CMSStoreHelper.getUnitItemListFromCMSStore(getActivity(), "Voice");

		ArrayList<PackageBase> voicePackages = new ArrayList<PackageBase>();

		for (int j = 0, i = arr.size(); j < i; j++) {
			if (arr.get(j) instanceof PackageBase) {
				voicePackages.add((PackageBase) arr.get(j));
			}
		}

		// The voice package with act id "M1" supplies the ids of the compatible SMS bundles.
		// Without it, the error branch at the end runs.
		PackageBase basePackage = ResourceManager.CMSStoreHelper.findItemWithActId(voicePackages, "M1");

		if ((basePackage != null) && (basePackage instanceof Voice)) {
			Voice vp = (Voice) basePackage;
			String[] compatPkgsArr = vp.get_compatSMSBundleIds();
			if (compatPkgsArr != null) {

				// For each compatible id, the first package with that act id is added. Ids with no
				// match are skipped, and a repeated id adds the same package twice.
				for (String pkg : compatPkgsArr) {
					for (PackageBase item : _smsPackagesAll) {
						if (item.get_actId().equals(pkg)) {
							_compatSMSPackages.add(item);
							break;
						}
					}
				}
				// This check also guarantees that extendList never works on an empty list.
				if (_compatSMSPackages.isEmpty()) {
					onGetAccountDetailsError(getString(R.string.no_sms_bundle_available));
					return;
				}

				Activity activity = getActivity();

				activity.findViewById(R.id.package_voice_container).setVisibility(View.VISIBLE);

				TextView tv = (TextView) activity.findViewById(R.id.current_package_title);
				tv.setText(R.string.sms_pkg_switch_warning_title);

				tv = (TextView) activity.findViewById(R.id.curr_package_value);
				// This default is kept when the account's current bundle is "SMSOFF". Otherwise it
				// is replaced by the package title, or by the raw id if the store has no such
				// package.
				tv.setText(R.string.no_sms_pkg);

				String smsBundleId = accInfo.get_prepaidInfo().get_currentSmsBundleID();
				if (!smsBundleId.equals("SMSOFF")) {

					PackageBase smsBundle = ResourceManager.CMSStoreHelper.getPackageWithID(activity, "SMS", smsBundleId);
					if (smsBundle != null) {
						tv.setText(smsBundle.get_title());
					} else {
						tv.setText(smsBundleId);
					}
				}

				HashMap<String, String> rec;

				RotarySelector rs;

				_smsPackages.clear();

				for (PackageBase item : _compatSMSPackages) {
					rec = new HashMap<String, String>();
					rec.put("topText", item.get_title());
					rec.put("bottomText", "");
					rec.put("icon", String.valueOf(R.drawable.card_sms));
					rec.put("id", item.get_actId());
					_smsPackages.add(rec);
				}

				extendList();

				if ((_selectedPkgId != null) && (_smsPackages.size() > 0)) {
					Map<String, String> pkg = findMapItemWithActId(_smsPackages, _selectedPkgId);

					int idx = _smsPackages.indexOf(pkg);

					if (idx >= 0) {
						// A rotation distance of 1 - idx moves the matching row to index 1. For
						// example, with four rows and idx 3 the distance is -2, so row 3 lands at
						// index 1. When no row matches, indexOf(null) returns -1 and no rotation
						// happens.
						Collections.rotate(_smsPackages, 1 - idx);
					}

				}

				rs = (RotarySelector) activity.findViewById(R.id.rotary_selector);

				// The fragment is retained, so the adapter is built once per view and keeps pointing at
				// _smsPackages. The list is cleared and refilled in place rather than replaced, so
				// the adapter stays in sync.
				if (_adapter == null) {

					Resources res = getResources();
					float cardWidth = res.getDimension(R.dimen.rotary_card_width);
					float cardHeight = res.getDimension(R.dimen.rotary_card_height);

					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) cardWidth, (int) cardHeight);

					_adapter = new SelectionCardAdapter(getActivity(), _smsPackages, R.layout.custom_selector_panel, new String[] {
							"topText", "bottomText", "icon" }, new int[] { R.id.text_top, R.id.text_bottom,
							R.id.card_icon }, params);
				}

				rs.setAdapter(_adapter);
				// Reads the card that is selected right after the adapter is set. The null check
				// that follows swaps missing fields for an empty list, so packageFields is never
				// null here.
				String id = _smsPackages.get(rs.getSelectedItemPosition()).get("id");
				PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_smsPackagesAll, id);

				ArrayList<PackageField> packageFields = pkgDetail.get_fields() != null ? pkgDetail.get_fields() : new ArrayList<PackageField>();

				if (packageFields != null) {
					ListView lv = (ListView) activity.findViewById(R.id.pkg_detail_list);

					_packageFields.clear();

					for (PackageField item : packageFields) {
						_packageFields.add(item);
					}

					// The details adapter is bound once per view. Later selections only refill
					// _packageFields and notify the adapter.
					if (_pkgAdapter == null) {
						_pkgAdapter = new AdvancedPackageDetailAdapter(getActivity(), R.layout.package_detail_item_layout, _packageFields);
						lv.setAdapter(_pkgAdapter);
					}
				}

				rs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
						// The row comes from the selector's current position, not from the
						// position argument. When a package has null fields, the previous details
						// stay on screen.
						String id = _smsPackages.get(rs.getSelectedItemPosition()).get("id");

						PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_smsPackagesAll, id);

						ArrayList<PackageField> packageFields = pkgDetail.get_fields();

						if (packageFields != null) {

							_packageFields.clear();

							for (PackageField item : packageFields) {
								_packageFields.add(item);
							}

							_pkgAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});

				Button btnSelect = (Button) activity.findViewById(R.id.select_btn);

				btnSelect.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						int msgTitleID;

						String msgDesc;

						// The "SMSOFF" row gets the deactivation wording. Any other row formats
						// its title into the message using the English locale.
						if (_smsPackages.get(rs.getSelectedItemPosition()).get("id").equals("SMSOFF")) {
							msgTitleID = R.string.sms_pkg_switch_none_warning_title;
							msgDesc = getResources().getString(R.string.sms_pkg_switch_none_warning_msg);
						} else {
							msgTitleID = R.string.sms_pkg_switch_warning_title;
							msgDesc = String.format(Locale.ENGLISH, getResources().getString(R.string.sms_pkg_switch_warning_msg), _smsPackages.get(rs.getSelectedItemPosition()).get("topText"));
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(msgTitleID);
						builder.setMessage(msgDesc);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String token = PersistentData.getDataField(getActivity(), "token");
								String subno = PersistentData.getDataField(getActivity(), "phone");
								// Reuses the wait dialog created in onViewCreated for the switch
								// request.
								mPd.show();

								SwitchSMSPackage remoteTask = new SwitchSMSPackage(PackageSMSFragment.this);
								// The package id is read when Yes is pressed, not when the dialog
								// opened. Back and onDestroy cancel it through _asyncService.
								_asyncService = remoteTask;
								remoteTask.execute(new String[] {
										token, subno, _smsPackages.get(rs.getSelectedItemPosition()).get("id") });
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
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
						getActivity().finish();
					}
				});

			} else {

				// Reached when the M1 package lists no compatible bundle ids.
				String errMsg = getString(R.string.no_sms_bundle_available);

				InfoDialogFragment dg = new InfoDialogFragment();
				dg.setArguments(R.string.error_title, errMsg, getTag());
				dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);

			}

		} else {

			// Reached when no PackageBase with act id "M1" exists in the Voice category.
			String errMsg = getString(R.string.no_sms_bundle_available);

			InfoDialogFragment dg = new InfoDialogFragment();
			dg.setArguments(R.string.error_title, errMsg, getTag());
			dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
		}
	}

	/**
	 * Helper function to find list map item with keywords
	 *
	 * @param list
	 * @param actId
	 * @return Map with element found or null
	 */
	private Map<String, String> findMapItemWithActId(List<? extends HashMap<String, String>> list, String actId) {
		// Scans linearly and returns the first map whose "id" equals actId. Every map must hold an
		// "id" value, or the comparison throws.
		Map<String, String> map;
		Iterator<? extends HashMap<String, String>> i = list.iterator();

		while (i.hasNext()) {
			map = i.next();
			if (map.get("id").equals(actId)) {
				return map;
			}
		}

		return null;
	}

	@Override
	public void onGetAccountDetailsError(String errMsg) {
		hideWaitBar();
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, getTag());
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
	}

	@Override
	public void onSwitchSMSPackageSuccess(String result) {
		hideWaitBar();

		TextView tv = (TextView) getActivity().findViewById(R.id.curr_package_value);

		// The label changes only when the returned id matches a compatible package. "SMSOFF" shows
		// the no-package text rather than a title.
		for (PackageBase item : _compatSMSPackages) {
			if (item.get_actId().equals(result)) {
				if (result.equals("SMSOFF")) {
					tv.setText(R.string.no_sms_pkg);
				} else {
					tv.setText(item.get_title());
				}
			}
		}

		Toast toast;

		// The toast depends only on whether the result is "SMSOFF", even when no package matched.
		if (result.equals("SMSOFF")) {
			toast = Toast.makeText(getActivity(), getResources().getString(R.string.sms_package_switch_deactivated), Toast.LENGTH_LONG);
			toast.show();
		} else {
			toast = Toast.makeText(getActivity(), getResources().getString(R.string.sms_package_switch_ok), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void extendList() {
		// Pads the list to at least four rows by cycling over the existing ones. Two rows A and B
		// become A, B, A, B; three rows gain a copy of the first; four or more stay unchanged.
		int size = _smsPackages.size();
		for (int i = size; i < 4; i++) {
			HashMap<String, String> rec = new HashMap<String, String>();
			HashMap<String, String> rMap = _smsPackages.get(i % size);
			rec.put("topText", rMap.get("topText"));
			rec.put("bottomText", "");
			rec.put("icon", String.valueOf(R.drawable.card_sms));
			rec.put("id", rMap.get("id"));
			_smsPackages.add(rec);
		}
	}

	@Override
	public void onSwitchSMSPackageError(String errMsg) {
		hideWaitBar();

		String tag;
		// An error message starting with "401" becomes the dialog tag, which onInfoDialogClickedOK
		// routes to HomeActivity. Any other switch error uses "OK_DIAG", which leaves the screen
		// open.
		if (errMsg.indexOf("401") == 0) {
			tag = errMsg;
		} else {
			tag = "OK_DIAG";
		}
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, getTag());
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), tag);
	}

	@Override
	public void onInfoDialogClickedOK(String tag) {
		// Routes the dialog by its tag: a "401" prefix restarts HomeActivity with CLEAR_TOP and
		// the EXIT extra, and "OK_DIAG" does nothing. Any other tag, such as an account-details
		// error shown under its own message, finishes the activity.
		if (tag.indexOf("401") == 0) {
			Intent i = new Intent(getActivity(), HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
		} else if (!tag.equals("OK_DIAG")) {
			getActivity().finish();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		// Only the Back key is handled. Every other key is reported as not consumed.
		case KeyEvent.KEYCODE_BACK:
			consumed = true;
			// Back is always consumed, so it never simply closes the wait dialog. The activity
			// finishes only if cancel succeeds, meaning the running task had not yet completed.
			if ((_asyncService != null) && _asyncService.cancel(true)) {
				getActivity().finish();
			}
			break;
		}
		return consumed;
	}

}
