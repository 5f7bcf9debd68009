/*
 * Shows a list of service items chosen by a filter: INSTALLED collects every Service in the CMS
 * store whose install flag is set, and any other filter loads the items named by the tab codes.
 * The filter and codes arrive through setArguments under SERVICE_FILTER and "ITEM_IDS", are saved
 * with the instance state, and are restored in onCreate. onViewCreated builds the list and its
 * adapter, a row click opens ServiceDetailActivity with the whole list and the clicked position,
 * and onResume refreshes the adapter.
 */
package com.obrivex.waridmobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class ServicesPageFragment extends CustomFragment {
	
	public static final String SERVICE_FILTER = "ServiceFilter";
	public static final int ALL = 0;
	public static final int INSTALLED = 1;
	public static final int PENDING = 2;

    public static final String TAG = "VAS_SERVICES_FRAG";
    /**
     * Holds ALL, INSTALLED or PENDING and is also handed to the adapter.
     */
    private int _serviceFilter;
    
    private String[] _tabCodes;
    
	ArrayList<IUnitItem> _services = null;
	private ServiceAdapter _mSA = null;
	
    @Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	    outState.putStringArray("ITEM_IDS", _tabCodes);
	    outState.putInt(SERVICE_FILTER, _serviceFilter);
	}
	
    @Override
    public void setArguments(Bundle args) 
    { 
	    if(args != null)	
	    {
		    // getInt yields 0, which is ALL, when the key is missing.
		    _serviceFilter = args.getInt(SERVICE_FILTER);
		    _tabCodes = args.getStringArray("ITEM_IDS");
	    }
	    else
	    {
		    _serviceFilter = ALL;
	    }
	    super.setArguments(args);
    }
	
	/* Called when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across activity recreation, so its fields survive; the bundle below
        // matters when a new instance is created.
        setRetainInstance(true);
        
		// Restore the saved tab codes and filter, ALL services as default
        if(savedInstanceState != null)
        {
	        _tabCodes = savedInstanceState.getStringArray("ITEM_IDS");
	        _serviceFilter = savedInstanceState.getInt(SERVICE_FILTER, ALL);
	        
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.servicesview, container, false);
	}
    
	@Override
	public void onResume() {
	    super.onResume();
	    // Redraws the rows each time the fragment comes back, for example after the detail
	    // activity closes; _mSA is already set because onViewCreated runs before onResume.
	    _mSA.notifyDataSetChanged();
	}
	
	/* Called after onCreateView() has returned the fragment's view. */
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		_services = new ArrayList<IUnitItem>();
		if(_serviceFilter == INSTALLED)
		{
			ArrayList<IUnitItem> services = ResourceManager.CMSStoreHelper.getUnitItemListFromCMSStore(getActivity(),
					"Service");
			Service service; 
			for(IUnitItem item : services){
				if(item instanceof Service){
					service = (Service)item;
					// Items that are not Service instances are skipped, as are services whose
					// install flag is not set.
					if(service.get_installFlag())
						_services.add(item);
				}
			}
		}
		else
		{
			IUnitItem[] listItems = ResourceManager.CMSStoreHelper.getUnitItems(getActivity(), _tabCodes);

			for(IUnitItem item : listItems){
				_services.add(item);
			}
		}
		
		ListView listView = (ListView)v.findViewById(R.id.mainlistView);
		
		View tabBar = v.getRootView().findViewById(R.id.sliding_tabs);
		// When the root view holds no sliding_tabs strip, the list gets a top margin of 30
		// converted with Globals.dptoPx; the cast expects a LinearLayout parent.
		if (tabBar == null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
			int marginTop = Globals.dptoPx(getActivity(), 30);
			params.setMargins(0, marginTop, 0, 0);
			listView.setLayoutParams(params);
		}
		
		_mSA = new ServiceAdapter(this, R.layout.services_list_item, _services, _serviceFilter);
		listView.setAdapter(_mSA);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> items, View view, int pos, long id) {
				
				Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
				// pos is used as an index into the array below, which is built from the same
				// _services list the adapter was given.
				intent.putExtra("SERVICE_OBJECT_INDEX", pos);
				IUnitItem [] services = _services.toArray(new IUnitItem[_services.size()]);
				intent.putExtra("SERVICE_OBJECT_LIST", services);
				startActivity(intent);
			}
		});
	}
}
