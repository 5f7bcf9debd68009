/*
 * Shows a subscriber's current data bundles and lets them pick and switch to another data package
 * on a rotary card selector. The offered packages come from the CMS store, either from explicit
 * item ids or by package type. onViewCreated starts GetAccountDetails behind a progress dialog,
 * and its success callback fills the current-bundle list, builds the card rows and wires the
 * selector, the detail list and the buttons. Confirming a switch runs SwitchDataPackage, whose
 * success starts another account fetch that refreshes the views through the adapters kept in
 * fields. The latest remote task is held in _asyncService so the back key and onDestroy can cancel
 * it.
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

import com.obrivex.waridmobileapp.remoteservices.GetAccountDetails;
import com.obrivex.waridmobileapp.remoteservices.SwitchDataPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Receives callbacks from both remote tasks and the info dialog, and key events from the progress
 * dialog.
 */
public class PackageDataFragment extends Fragment implements InfoDialogFragment.IInfoDialogListener,
															 GetAccountDetails.IGetAccountDetailsListener,
															 SwitchDataPackage.ISwitchDataPackageListener,
															 DialogInterface.OnKeyListener
{
	public static final String TAG="PACKAGE_DATA_FRAG";
	private DataPackageListAdapter _packagesAdapter;
	/**
	 * Bundles the subscriber holds now, taken from the account details (4G or 2G list by
	 * _pkgType); the recursive-bundle checks read it.
	 */
	private ArrayList<DataBundle> _dataBundles;
	/**
	 * Card rows for the rotary selector, each with keys topText, bottomText, icon and id; the id
	 * is a package actId, or an actId plus "OFF" for a deactivation card. A position in this list
	 * is the selector position used by every listener.
	 */
	List<HashMap<String, String> > _dataMap;
	/**
	 * Most recently started remote task; onDestroy and the back key cancel it.
	 */
	protected AsyncTask<?, ?, ?> _asyncService;
    private String _selectedPkgId;
    /**
     * Item ids from the arguments; when present they choose the packages instead of _pkgType.
     */
    private String [] _subcodes;
	/**
	 * Packages offered for switching; card ids are looked up against their actIds.
	 */
	private ArrayList<PackageBase> _dataPackages;
	/**
	 * Created in onViewCreated and shown again when a switch starts; the account and switch
	 * callbacks hide it.
	 */
	private ProgressDialog mPd = null;
	private SelectionCardAdapter _adapter;
	/**
	 * Backing list of _pkgAdapter, cleared and refilled in place so the adapter only needs
	 * notifyDataSetChanged.
	 */
	private ArrayList<PackageField> _packageFields;
	private AdvancedPackageDetailAdapter _pkgAdapter;
    /**
     * 100 selects the 4G bundle list, terms text and recursive-bundle handling; -1 marks missing
     * arguments.
     */
    private int _pkgType;
	
	/**
	 * Reads the type, preselected package id and item ids straight into fields; with no bundle the
	 * type becomes -1.
	 */
	@Override
	public void setArguments(Bundle args) 
	{
		if(args != null)
		{
			_pkgType = args.getInt("type");
			_selectedPkgId = args.getString("CMSSelectedPkgId");
            _subcodes = args.getStringArray("ITEM_IDS");
		}
        else
        _pkgType=-1;
	}

    /**
     * Saves the same three keys setArguments reads, so onCreateView can restore them when a saved
     * state exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(_selectedPkgId != null)
            outState.putString("CMSSelectedPkgId", _selectedPkgId);
        outState.putStringArray("ITEM_IDS", _subcodes);
        outState.putInt("type", _pkgType);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes; each new view gets new adapters
        // (onViewCreated), which later data loads reuse instead of creating new ones.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) 
    {
    	
    	// Values from setArguments are overwritten only when a saved state is passed in.
    	if(savedInstanceState != null)
	    {
		    _pkgType = savedInstanceState.getInt("type");
		    _selectedPkgId = savedInstanceState.getString("CMSSelectedPkgId");
            _subcodes = savedInstanceState.getStringArray("ITEM_IDS");
	    }
        View v= inflater.inflate(R.layout.package_switch_data_layout, container, false);
	    // The fragment's secondary title bar is hidden when a sliding tab bar exists in the same
	    // window; container must be non-null here.
	    View tabBar = container.getRootView().findViewById(R.id.sliding_tabs);
	    if(tabBar != null) 
	    {
		    View titleBar = v.findViewById(R.id.secondary_title_bar);
		    titleBar.setVisibility(View.GONE);
	    }
        return v;
    }
    
    @Override
	public void onViewCreated(View v, Bundle state) 
    {
    	FragmentActivity activity = getActivity();
        // Explicit item ids take priority; only units that are PackageBase are kept, so other unit
        // types among the ids are dropped.
        if(_subcodes != null && _subcodes.length > 0)
        {
            IUnitItem[] items = ResourceManager.CMSStoreHelper.getUnitItems(activity, _subcodes);
            if(items != null)
            {
                _dataPackages = new ArrayList<PackageBase>();
                for(IUnitItem item : items)
                {
                    if(item instanceof PackageBase)
                        _dataPackages.add((PackageBase)item);
                }
            }
        }

        // Falls back to all data packages of _pkgType when no ids were given or the lookup
        // returned null. Because the instance is retained, a list left from an earlier view is
        // kept here.
        if(_dataPackages == null)
        {
	        _dataPackages = ResourceManager.CMSStoreHelper
			        .getDataPackageListFromCMSStore(getActivity(), _pkgType);
        }
    	// Each new view gets fresh lists and null adapters; onGetAccountDetailsSuccess creates the
    	// adapters on its first call for this view and reuses them on the refresh after a switch.
    	_dataMap =  new ArrayList<HashMap<String, String>>();
        _packageFields = new ArrayList<PackageField>();
        _packagesAdapter = null;
        _adapter = null;
        _pkgAdapter = null;
        
    	// Account details are only fetched when there are packages to offer; otherwise an error
    	// dialog reports that no compatible bundles were found.
    	if(_dataPackages != null && _dataPackages.size() > 0)
    	{
    		// Indeterminate, non-cancelable progress dialog; this fragment's onKey handles back
    		// presses while it shows.
    		mPd = ProgressDialog.show(activity, null, null, true, false);
            mPd.setContentView(R.layout.progressbarmain);
            mPd.setOnKeyListener(this);
    		
    		String token = PersistentData.getDataField(getActivity(), "token");
    		GetAccountDetails remoteTask = new GetAccountDetails(this);
    		_asyncService = remoteTask;
    		remoteTask.execute(token);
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
    public void onResume()
    {
    	super.onResume();
    }
    
	/**
	 * mPd stays null when no packages were found, since it is only created before the account
	 * request.
	 */
	private void hideWaitBar() 
	{
		if(mPd != null)
			mPd.dismiss();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// _asyncService is cleared only when cancel succeeds; a showing progress dialog is
		// dismissed as well.
		if(_asyncService != null)
		{
			if(_asyncService.cancel(true))
				_asyncService = null;
		}
		if(mPd != null)
		{
			if(mPd.isShowing())
				mPd.dismiss();
		}
	}

	/**
	 * Runs after every account fetch, both the first from onViewCreated and the refresh after a
	 * successful switch.
	 */
	@Override
	public void onGetAccountDetailsSuccess(AccountInfo accInfo) 
	{
		hideWaitBar();
		
		Activity activity = getActivity();
		final String subType = PersistentData.getDataField(getActivity(), "subtype");
		View pkgDataContainer = activity.findViewById(R.id.package_data_container);
		pkgDataContainer.setVisibility(View.VISIBLE);
        // Only prepaid subscribers see their current bundles; for other types the separator
        // between the current and new sections is hidden.
        if(subType.equals("PREP"))
        {
        	TextView recursTV = (TextView)activity.findViewById(R.id.recursive_bundle_notify);
        	recursTV.setVisibility(View.VISIBLE);

        	// _pkgType 100 is treated as 4G; every other type reads the 2G bundles.
        	boolean is4G = _pkgType == 100;
        	if(is4G)
        		_dataBundles = accInfo.get_prepaidInfo().get_data4G();
        	else
        		_dataBundles = accInfo.get_prepaidInfo().get_data2G();
        	
        	// An empty list still updates an existing adapter, so bundles removed by a switch
        	// disappear; it only skips building the list for the first time.
        	if(_dataBundles != null && (_dataBundles.size() > 0 || _packagesAdapter != null))
        	{
        		if(_packagesAdapter == null)
        		{
        			ListView list = (ListView) activity.findViewById(R.id.current_pkg_detail_list);
    		
    				// Add the header before adding the adapter
        			TextView headerView = (TextView)activity.getLayoutInflater()
        					.inflate(R.layout.data_package_list_header_layout, list, false)
        					.findViewById(R.id.data_package_title);
        			headerView.setText(is4G ? R.string.current_lte_pkgs : R.string.current_2g_pkgs);
        			headerView.setTextSize(14f);
        			list.addHeaderView(headerView);
        		
        			_packagesAdapter = new DataPackageListAdapter(activity, R.layout.curr_package_list_item_layout, _dataBundles, is4G); 
        			list.setAdapter(_packagesAdapter);
        		}
        		else
        		{
        			// Refresh path: refill the existing adapter in place instead of adding a
        			// second header and adapter.
        			_packagesAdapter.clear();
        			for(DataBundle item : _dataBundles)
        				_packagesAdapter.add(item);
        			_packagesAdapter.notifyDataSetChanged();
        		}
        	}
        }
        else
        {
        	View v = activity.findViewById(R.id.current_new_pkg_separator);
        	v.setVisibility(View.GONE);
        }
        // With a recursive bundle active (4G prepaid only), recursive packages are hidden and a
        // deactivation card is added; otherwise every package becomes a card.
        if(hasSubscribedRecursive())
        {
        	addNonRecursiveBundles();
        }
        else
        {
            _dataMap.clear();
            for(PackageBase item : _dataPackages)
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("topText", item.get_title());
                map.put("bottomText", "");
                map.put("icon", String.valueOf(R.drawable.card_data));
                map.put("id", item.get_actId());
                _dataMap.add(map);
            }
        }

		extendList();
        
        // Brings the preselected package to index 1. Example: with it at index 3, rotating by 1 -
        // 3 = -2 moves it to index 1 and shifts the others round cyclically. If no card has that
        // id, the search returns null, indexOf gives -1 and the order stays.
        if(_selectedPkgId != null && _dataMap.size() > 0)
        {
        	Map<String, String> pkg = findMapItemWithActId(_dataMap, _selectedPkgId);
    		int idx = _dataMap.indexOf(pkg);
    		if(idx >= 0)
    		{
    			Collections.rotate(_dataMap, 1 - idx);
    		}
        }
        
        final RotarySelector rs = (RotarySelector)activity.findViewById(R.id.rotary_selector);
        
        // The card adapter wraps _dataMap itself, so later calls only notify it after the list was
        // changed in place.
        if(_adapter == null)
        {
        	Resources res = getResources();
            // Card size in pixels from dimension resources, truncated to int for the layout
            // params.
            float cardWidth = res.getDimension(R.dimen.rotary_card_width);
            float cardHeight = res.getDimension(R.dimen.rotary_card_height);
            
            ViewGroup.LayoutParams params = 
            		new ViewGroup.LayoutParams((int)cardWidth, (int)cardHeight);
    		
        	_adapter = new SelectionCardAdapter(getActivity(), _dataMap, R.layout.custom_selector_panel,
	           new String[] {"topText", "bottomText", "icon"}, 
	           new int[] {R.id.text_top, R.id.text_bottom, R.id.card_icon}, params);
        }
        else
        	_adapter.notifyDataSetChanged();
        
        rs.setAdapter(_adapter);
        
    	// Fills the detail list for the card selected now. A card whose id matches no package gets
    	// an empty field list here, while the selection listener below shows deactivation rows in
    	// that case.
    	String id = _dataMap.get(rs.getSelectedItemPosition()).get("id");
    	PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_dataPackages, id);
    	ArrayList<PackageField> packageFields = pkgDetail != null && pkgDetail.get_fields() != null ? pkgDetail.get_fields() : new ArrayList<PackageField>();
        if(packageFields != null)
        {
        	ListView lv = (ListView)activity.findViewById(R.id.pkg_detail_list);
        	_packageFields.clear();
        	for(PackageField item : packageFields)
            {
        		_packageFields.add(item);
            }
        	if(_pkgAdapter == null)
        	{
	        	_pkgAdapter = new AdvancedPackageDetailAdapter(getActivity(),
	                    R.layout.package_detail_item_layout, _packageFields); 
	            lv.setAdapter(_pkgAdapter);
        	}
        	else
        	{
        		_pkgAdapter.notifyDataSetChanged();
        	}
        }

	    // Only the 4G type sets a terms text, chosen by prepaid versus other subscriber type.
	    if(_pkgType == 100)
	    {
		    TextView termsText = (TextView)activity.findViewById(R.id.terms_text);
		    if(subType.equals("PREP"))
		        termsText.setText(R.string.pre_package_switch_terms);
		    else
			    termsText.setText(R.string.post_package_switch_terms);
	    }
        
        // On every selector move the detail list is refilled from the chosen card's package.
        rs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) 
			{
				String id = _dataMap.get(position).get("id");
		    	PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_dataPackages, id);
		    	ArrayList<PackageField> packageFields;
		    	// When no package has this id, rows describing deactivation are shown instead.
		    	if(pkgDetail == null)
				{
					packageFields = getDeactivateOptionFields();
				}
		    	else
		    	{
		    		packageFields = pkgDetail.get_fields();
		    	}
		        if(packageFields != null)
		        {
		        	_packageFields.clear();
		        	for(PackageField item : packageFields)
		            {
		        		_packageFields.add(item);
		            }
		        	_pkgAdapter.notifyDataSetChanged();
		        }
			}

			// First row names the action (English text Deactivate Recursive Bundles), then each
			// field name of the first package from index 1 on gets the value N/A. Example: a first
			// package with four fields gives one action row plus three N/A rows. The name is read
			// in the current locale and stored for both languages.
			private ArrayList<PackageField> getDeactivateOptionFields()
			{
				ArrayList<PackageField> packageFields = new ArrayList<PackageField>();

				PackageBase firstPackage = _dataPackages.get(0);
				PackageField field = new PackageField("نیا پیکیج", "New Package", "ریکرسو بنڈل ڈی ایکٹیویٹ کریں", "Deactivate Recursive Bundles");
				packageFields.add(field);
				
				ArrayList<PackageField> fields = firstPackage.get_fields();
				for(int idx = 1, length = fields.size(); idx < length; idx++)
				{
					field = new PackageField(fields.get(idx).get_fieldName(), fields.get(idx).get_fieldName(), "میسر نہیں", "N/A");
					packageFields.add(field);
				}
				return packageFields;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
        
        // Postpaid subscribers get their own button text; their click only shows an information
        // dialog and never starts a switch.
        Button btnSelect = (Button)activity.findViewById(R.id.select_btn);
        if(subType.equals("POST"))
        	btnSelect.setText(R.string.post_data_bundle_activate_button_text);

        btnSelect.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v) 
			{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	if(subType.equals("POST"))
		    	{
		    		builder.setMessage(R.string.lte_postpaid_activation_text);
		    		builder.setTitle(R.string.lte_data_activation);
		    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		            {
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
						}
		            });
		    	}
		    	else
		    	{
		    		// A 4G prepaid card whose id ends in OFF is a deactivation card and gets the
		    		// deactivation warning title and prefix.
		    		final String id = _dataMap.get(rs.getSelectedItemPosition()).get("id");
					if(_pkgType == 100 && subType.equals("PREP") && id.endsWith("OFF"))
					{
						builder.setTitle(R.string.data_pkg_switch_none_warning_title);
						builder.setMessage(getResources().getString(R.string.data_pkg_switch_none_warning_msg_prefix) + " " + _dataMap.get(rs.getSelectedItemPosition()).get("topText") + " " + getResources().getString(R.string.data_pkg_switch_warning_msg_postfix));
					}
					else
					{
						builder.setTitle(R.string.data_pkg_switch_warning_title);
						builder.setMessage(getResources().getString(R.string.data_pkg_switch_warning_msg_prefix) + " " + _dataMap.get(rs.getSelectedItemPosition()).get("topText") + " " + getResources().getString(R.string.data_pkg_switch_warning_msg_postfix));
					}
	    
		    		// Confirming reuses the progress dialog from onViewCreated and starts
		    		// SwitchDataPackage with the token, phone number and the id of the card
		    		// selected at the moment of confirmation.
		    		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		            {
						public void onClick(DialogInterface dialog, int id) 
						{
							mPd.show();

		    				String token = PersistentData.getDataField(getActivity(), "token");
		    			    String subno = PersistentData.getDataField(getActivity(), "phone");
		    			    SwitchDataPackage remoteTask = new SwitchDataPackage(PackageDataFragment.this);
		    			    _asyncService = remoteTask;
		    			    remoteTask.execute(token, subno, _dataMap.get(rs.getSelectedItemPosition()).get("id"));
						}
		            });
		    		
		    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		            {
						public void onClick(DialogInterface dialog, int id) 
						{
							
						}
		            });
		    		
		    	}
		    	AlertDialog dialog = builder.create();
		    	dialog.show();
			}
        });
        // Back finishes the hosting activity rather than popping the fragment.
        Button btnBack = (Button)activity.findViewById(R.id.back_btn);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				PackageDataFragment.this.getActivity().finish();
			}
        	
        });
	}
	
    /**
     * Linear search returning the first row whose id equals actId, or null; every row must carry
     * an id key. The first match wins when extendList has made duplicates.
     */
    private Map<String, String> findMapItemWithActId(List<? extends HashMap<String, String>> list, String actId)
	{
		Iterator<? extends HashMap<String, String>> iterator = list.iterator();
		while(iterator.hasNext())
		{
			Map<String, String> item = iterator.next();
			if(item.get("id").equals(actId))
				return item;
		}
		return null;
	}

	/**
	 * Shows the error text in an info dialog and uses the text itself as the dialog tag.
	 */
	@Override
	public void onGetAccountDetailsError(String errMsg) 
	{    	
		hideWaitBar();
		
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
	}

	/**
	 * The progress dialog stays up here; the refresh fetch's callbacks hide it. The toast tells
	 * deactivation (id ending in OFF) apart from a switch.
	 */
	@Override
	public void onSwitchDataPackageSuccess(String actId) 
	{		
		//Refresh the account details
		String token = PersistentData.getDataField(getActivity(), "token");
		GetAccountDetails remoteTask = new GetAccountDetails(PackageDataFragment.this);
		_asyncService = remoteTask;
		remoteTask.execute(token);
		String msg;
		if(actId.endsWith("OFF"))
			msg = getResources().getString(R.string.data_pkg_switch_deactivated);
		else
			msg = getResources().getString(R.string.data_package_switch_ok);
		Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Only error texts starting with 401 keep the text as dialog tag; for example "401 ..." is
	 * kept while "500 ..." or "Error 401" become OK_DIAG.
	 */
	@Override
	public void onSwitchDataPackageError(String errMsg) 
	{
		hideWaitBar();
		String tag = errMsg; //error code leads the error message
		if(tag.indexOf("401") != 0)
			tag = "OK_DIAG";
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), tag);
	}

	/**
	 * A string starting with 401 restarts HomeActivity with the activities above it cleared and an
	 * EXIT extra; OK_DIAG only closes the dialog; any other string finishes this activity.
	 */
	@Override
	public void onInfoDialogClickedOK(String errMsg) 
	{
		if(errMsg.indexOf("401") == 0)
    	{
    		Intent intent = new Intent(getActivity(), HomeActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("EXIT", true);
    		startActivity(intent);
    	}
		else if(!errMsg.equals("OK_DIAG"))
			getActivity().finish();
	}

	/**
	 * Back cancels the running task and finishes the activity only if cancellation succeeded; the
	 * back key is always consumed, other keys are not.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(_asyncService != null)
			{
				if(_asyncService.cancel(true))
					getActivity().finish();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Only 4G prepaid subscribers with a bundle list are checked. A bundle name starting with R
	 * counts as recursive.
	 */
	private boolean hasSubscribedRecursive()
	{
		String subType = PersistentData.getDataField(getActivity(), "subtype");
		if(_pkgType == 100 && subType.equals("PREP") && _dataBundles != null)
		{
			for(DataBundle item : _dataBundles)
			{
				if(item.get_name().startsWith("R"))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Same test as hasSubscribedRecursive but returns the first matching bundle name, which
	 * addNonRecursiveBundles looks up as a package actId. It is only called after
	 * hasSubscribedRecursive returned true, which ensures _dataBundles is non-null.
	 */
	private String getSubscribedRecursive()
	{
		String subType = PersistentData.getDataField(getActivity(), "subtype");
		if(_pkgType == 100 && subType.equals("PREP"))
		{
			for(DataBundle item : _dataBundles)
			{
				if(item.get_name().startsWith("R"))
					return item.get_name();
			}
		}
		return null;
	}
	
	/**
	 * Linear search of _dataPackages by exact actId; null when none matches.
	 */
	private PackageBase getDataPackage(String id)
	{
		Iterator<PackageBase> iterator = _dataPackages.iterator();
		while(iterator.hasNext())
		{
			PackageBase item = iterator.next();
			if(item.get_actId().equals(id))
				return item;
		}
		return null;
	}
	
	/**
	 * Rebuilds the cards without packages whose actId starts with R, then appends one card titled
	 * Deactivate plus the subscribed recursive package's title, with id actId + OFF that the
	 * select button and switch callback recognise by its suffix. No card is added if the bundle
	 * name matches no package.
	 */
	private void addNonRecursiveBundles()
	{
		_dataMap.clear();
		for(PackageBase item : _dataPackages)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			if(item.get_actId().startsWith("R")) //exclude recursive bundles
				continue;
			map.put("topText", item.get_title());
			map.put("bottomText", "");
			map.put("icon", String.valueOf(R.drawable.card_data));
			map.put("id", item.get_actId());
			_dataMap.add(map);
		}
		
		String id = getSubscribedRecursive();
		if(id != null)
		{
			PackageBase recursiveItem = getDataPackage(id);
			if(recursiveItem != null)
			{
                HashMap<String, String> map = new HashMap<String, String>();
				map.put("topText", "Deactivate " + recursiveItem.get_title());
				map.put("bottomText", "");
				map.put("icon", String.valueOf(R.drawable.card_data));
				map.put("id", recursiveItem.get_actId() + "OFF");
                _dataMap.add(map);
			}
		}
	}

	// Pads the list to at least four cards by repeating existing entries
	private void extendList()
	{
		// Copies cycle through the original entries: with 3 cards, index 3 copies index 0 (3 % 3);
		// with 1 card, three copies are added. The modulus uses the size before padding, so only
		// originals are copied, and lists of four or more are left unchanged.
		int size = _dataMap.size();
		for(int idx = size; idx < 4; idx++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			HashMap<String, String> rMap = _dataMap.get(idx % size);
			map.put("topText", rMap.get("topText"));
			map.put("bottomText", "");
			map.put("icon", String.valueOf(R.drawable.card_data));
			map.put("id", rMap.get("id"));
			_dataMap.add(map);
		}
	}
}
