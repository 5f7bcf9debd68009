/*
 * Shows a list of service offers. Once the view exists, it fetches unit items from
 * ResourceManager.CMSStoreHelper and binds them to the list through a ServiceAdapter with the ALL
 * filter. When no items come back, the list is left unbound.
 */
package com.obrivex.waridmobileapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

public class LBCVoiceOffersFragment extends Fragment {

	public static final String	TAG			= "LBC_OFFERS_FRAG";

	IUnitItem[]					_services	= null;

	public LBCVoiceOffersFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment object is kept across configuration changes instead of being recreated.
		setRetainInstance(true);
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.servicesview, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		_services = ResourceManager.CMSStoreHelper.getUnitItems(this.getActivity(), null);
		if (_services != null) {
			ListView listView = (ListView) v.findViewById(R.id.mainlistView);
			
			// Without the tab bar, push the list down below the title area
			View tabBar = v.getRootView().findViewById(R.id.sliding_tabs);
			if (tabBar == null) {
				// The cast assumes the list's parent is a LinearLayout. Its params are edited in
				// place and then set back, so the new top margin is laid out.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listView.getLayoutParams();
				int marginTop = Globals.dptoPx(getActivity(), 30.0f);
				params.setMargins(0, marginTop, 0, 0);
				listView.setLayoutParams(params);
			}
			// The array is copied into a new ArrayList, so the adapter gets a resizable list of
			// its own.
			listView.setAdapter(new ServiceAdapter(this, R.layout.services_list_item,
					new ArrayList<IUnitItem>(Arrays.asList(_services)), ServicesPageFragment.ALL));
		}
	}
}
