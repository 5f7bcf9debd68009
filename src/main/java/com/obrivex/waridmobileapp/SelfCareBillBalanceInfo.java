/*
 * Shows either a prepaid balance or a postpaid bill, chosen by whether the stored "subtype" value
 * equals "PREP". The view is inflated from the matching layout. onViewCreated then starts one
 * remote task with the stored token, and that task calls back into this fragment's success or
 * error method of the same kind. Success callbacks fill the inflated views through the activity
 * and make hidden sections visible. Error callbacks show a dialog whose OK handler either returns
 * to HomeActivity or finishes the activity.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivex.waridmobileapp.remoteservices.GetBillBalInfo;
import com.obrivex.waridmobileapp.remoteservices.GetPostpaidInfo;

import java.util.ArrayList;

public class SelfCareBillBalanceInfo extends SelfCareBaseFragment implements
		InfoDialogFragment.IInfoDialogListener, GetBillBalInfo.IGetBillBalInfoListener, GetPostpaidInfo.IGetPostpaidInfoListener 
{

	public SelfCareBillBalanceInfo()
	{
		// TAG is set in the constructor, so it is in place before the fragment is added to any
		// transaction.
		TAG = "SELF_CARE_BILL_BAL_INFO_FRAG";
	}
	
	@Override
	public void setArguments(Bundle arg)
	{
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // The same instance is kept across configuration changes, so the task held in
	    // _asyncService and the listener passed to it stay tied to this fragment object.
	    setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{		
		int resID;

		// Prepaid subscribers see the balance layout, postpaid ones the bill layout
		resID = PersistentData.getDataField(getActivity(), "subtype").equals("PREP") ? 
						R.layout.self_care_bal_info_layout : 
							R.layout.self_care_bill_info_layout;
		
	
		View v = inflater.inflate(resID, container, false);
		
		
		
		return v;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The subtype check below must agree with the one in onCreateView, or the callback would
		// look up views from the other layout.
		String token = PersistentData.getDataField(getActivity(), "token");
		
		if(PersistentData.getDataField(getActivity(), "subtype").equals("PREP"))
		{
			GetBillBalInfo remoteTask = new GetBillBalInfo(this);
				
			// Only the prepaid task is recorded in _asyncService here; setActiveAsyncService can
			// also set it.
			_asyncService = remoteTask;
		
			remoteTask.execute(token);		
		}
		else
		{
			new GetPostpaidInfo(this).execute(token);
		}
		
	}
	
	
	
	@Override
	public void onGetBillBalInfoSuccess(BillBalInfo result) 
	{
		
		// Every callback hides the wait bar before it touches any view.
		hideWaitBar();
		
		Activity activity = getActivity();	
		
		
		// The subtype is checked again, so a prepaid result arriving while the bill layout is
		// shown fills nothing.
		if(PersistentData.getDataField(activity, "subtype").equals("PREP"))
		{			
			activity.findViewById(R.id.bal_container).setVisibility(View.VISIBLE);
			
			TextView tv;		
			
			// Views are found through the activity, not this fragment's view, so each id has to
			// resolve within the activity's current layout.
			tv = (TextView)(activity.findViewById(R.id.my_contact_value));
			tv.setText(result.get_preInfo().get_subno());
			
			
			tv = (TextView)(activity.findViewById(R.id.rem_bal_value));
			tv.setText(result.get_preInfo().get_remBal());
			
			
			ArrayList<DataBundle> data2G = result.get_preInfo().get_data2G();
			
			
			// 2G packages are only listed when the data network is not LTE
			boolean notLte = !result.get_dataNetworkType().equals("4GLTE");
			
			
			if(notLte && data2G != null && data2G.size() > 0)
			{
				ListView list = (ListView)(activity.findViewById(R.id.pkg_2g_detail_list));
			
				// The header layout is inflated only to reach its title TextView, and that
				// TextView becomes the list header.
				View view = activity.getLayoutInflater().inflate(R.layout.data_package_list_header_layout, list, false);
			
				tv = (TextView)(view.findViewById(R.id.data_package_title));
			
				tv.setText(R.string.data_2g);
			
				// The header is added before setAdapter, which is the order older ListView
				// versions require.
				list.addHeaderView(tv);		
			
				// The adapter's final flag is false for this 2G list and true for both LTE lists.
				list.setAdapter(new DataPackageListAdapter(activity, R.layout.curr_package_list_item_layout, 
						data2G, false));
			}
			

			ArrayList<DataBundle> data4G = result.get_preInfo().get_data4G();
			
			
			// The LTE list has no network-type check. For example, with network "4GLTE" and both
			// lists non-empty, only the LTE list is filled.
			if(data4G != null && data4G.size() > 0)
			{
				ListView list = (ListView)(activity.findViewById(R.id.lte_pkg_detail_list));
			
				View view = activity.getLayoutInflater().inflate(R.layout.data_package_list_header_layout, list, false);
			
				tv = (TextView)(view.findViewById(R.id.data_package_title));
			
				tv.setText(R.string.data_lte);
			
				list.addHeaderView(tv);		
			
				list.setAdapter(new DataPackageListAdapter(activity, R.layout.curr_package_list_item_layout, data4G, true));
			}
				
			
			tv = (TextView)(activity.findViewById(R.id.rem_sms_value));
			tv.setText(result.get_preInfo().get_remSMS());
			
		}

	}
	
	
	

	@Override
	public void onGetBillBalInfoError(String errMsg) 
	{
		hideWaitBar();
		
		InfoDialogFragment dg = new InfoDialogFragment();
		// errMsg is used both as the dialog message and as the tag the dialog is shown under.
		dg.setArguments(R.string.error_title, errMsg, getTag());
		// With cancelling off, back press and outside touches do not dismiss the dialog.
		dg.setCancelable(false);
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
	}
	

	
	@Override
	public void onGetPostpaidInfoSuccess(PostBillAndUsage result) 
	{
		hideWaitBar();
		
		Activity activity = getActivity();
		// The subtype is not checked again here, because the postpaid task only starts when the
		// subtype is not "PREP".
		activity.findViewById(R.id.bill_container).setVisibility(View.VISIBLE);
		
		
		PostBillInfo postBillInfo = result.get_postBillInfo();
		TextView tv;
				
		tv = (TextView)(activity.findViewById(R.id.my_contact_value));
		tv.setText(postBillInfo.get_subno());
		
		tv = (TextView)(activity.findViewById(R.id.previous_charges_value));
		tv.setText(postBillInfo.get_previousCharges());
		
		tv = (TextView)(activity.findViewById(R.id.credit_limit_value));
		tv.setText(postBillInfo.get_creditLimit());
		
		tv = (TextView)(activity.findViewById(R.id.total_amount_value));
		tv.setText(postBillInfo.get_totalAmount());
		
		tv = (TextView)(activity.findViewById(R.id.unbilled_value));
		tv.setText(postBillInfo.get_unbilled());
		
		PostVoiceQuota voiceQuota = result.get_postVoiceQuota();
		
		// The voice title and plate become visible only when a voice quota is present.
		if(voiceQuota != null)
		{		
			activity.findViewById(R.id.voice_usage_title).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.post_voice_info_plate).setVisibility(View.VISIBLE);
			
			tv = (TextView)(activity.findViewById(R.id.total_free_min_value));
			tv.setText(voiceQuota.get_totalFreeMin());
			
			
			tv = (TextView)(activity.findViewById(R.id.onnet_total_free_min_value));
			tv.setText(voiceQuota.get_onNetTotalFreeMin());
			
			tv = (TextView)(activity.findViewById(R.id.onnet_used_free_min_value));
			tv.setText(voiceQuota.get_onNetUsedFreeMin());
			
			
			tv = (TextView)(activity.findViewById(R.id.offnet_total_free_min_value));
			tv.setText(voiceQuota.get_offNetTotalFreeMin());
			
			tv = (TextView)(activity.findViewById(R.id.offnet_used_free_min_value));
			tv.setText(voiceQuota.get_offNetUsedFreeMin());
			
		}
		
		
		ArrayList<BundleDetail> dataBundles = result.get_post4GQuota();
		
		if(dataBundles != null && dataBundles.size() > 0)
		{
			activity.findViewById(R.id.data_usage_title).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.post_data_info_plate).setVisibility(View.VISIBLE);
			
			
			DataBundle db;	
			
			ArrayList<DataBundle> bundle4GList = new ArrayList<DataBundle>();
			
			// Each BundleDetail is wrapped in a new DataBundle so DataPackageListAdapter can show
			// it. Its expiryDate inside the result is overwritten with the same validity text for
			// every bundle, and Html.fromHtml turns the resource's markup into plain text.
			for(BundleDetail bd : dataBundles)
			{
				db = new DataBundle();
				
				bd.expiryDate = Html.fromHtml(getString(R.string.validity_post_data)).toString();				
				db.set_bundleDetail(bd);			
			
				bundle4GList.add(db);	
			}		
				
			ListView list = (ListView)(activity.findViewById(R.id.ltepost_pkg_detail_list));

			list.setAdapter(new DataPackageListAdapter(activity, R.layout.curr_package_list_item_layout, bundle4GList, true));	
		}
	
		
		PostGPRSQuota gprsQuota = result.get_postGPRSQuota();
		
		// The SMS fields are filled from the GPRS quota object; without one, they keep whatever
		// text the layout gives them.
		if(gprsQuota != null)
		{		
			tv = (TextView)(activity.findViewById(R.id.total_free_sms_value));
			tv.setText(gprsQuota.get_totalFreeSMS());
			
			
			tv = (TextView)(activity.findViewById(R.id.used_free_sms_value));
			tv.setText(gprsQuota.get_usedFreeSMS());
			
			tv = (TextView)(activity.findViewById(R.id.rem_free_sms_value));
			tv.setText(gprsQuota.get_remainingFreeSMS());	
		}
		
	}
	

	@Override
	public void onGetPostpaidInfoError(String errMsg) 
	{
		hideWaitBar();
		
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, getTag());
		dg.setCancelable(false);
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
		
	}
	

	@Override
	public void onInfoDialogClickedOK(String tag) 
	{
		// A "401" error means the session expired: return to home and exit
		if(tag.indexOf("401") == 0)
		{
			// The test is a prefix match. A tag "401 Unauthorized" goes home, while "500 Server
			// error" or "Timeout 401" finishes the activity instead. CLEAR_TOP removes the
			// activities above an existing HomeActivity, and the EXIT extra is left for
			// HomeActivity to read.
			Intent intent = new Intent(getActivity(), HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);	
		}
		else
		{
			// Any other error closes the host activity along with this screen.
			getActivity().finish();
		}
		
	}


	@Override
	public void setActiveAsyncService(AsyncTask<?, ?, ?> task)
	{
		// Overwrites whatever task was recorded before.
		_asyncService = task;
	}

	

}
