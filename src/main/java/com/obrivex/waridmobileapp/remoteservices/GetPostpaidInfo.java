/*
 * Chains two background tasks to build one postpaid result. It first fetches bill and balance info
 * and keeps its PostBillAndUsage. It then fetches usage and copies the voice, GPRS and data quotas
 * into that same object before reporting it. It acts as listener for both tasks and tells its own
 * listener which task is active at each step.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.obrivex.waridmobileapp.BillBalInfo;
import com.obrivex.waridmobileapp.PersistentData;
import com.obrivex.waridmobileapp.PostBillAndUsage;

public class GetPostpaidInfo implements GetBillBalInfo.IGetBillBalInfoListener, GetPostUsageInfo.IGetPostUsageInfoListener
{
	public static interface IGetPostpaidInfoListener
	{
    	void setActiveAsyncService(AsyncTask<?, ?, ?> asyncService);
        void onGetPostpaidInfoSuccess(PostBillAndUsage result);
        void onGetPostpaidInfoError(String message);
	}
	
	private IGetPostpaidInfoListener mListener;
	private Activity _activity;
	
	private PostBillAndUsage _postBillAndUsage;

	
	public GetPostpaidInfo(Object listener)
	{
		try
		{
			mListener = (IGetPostpaidInfoListener) listener;
			
			// _activity stays null for a listener that is neither a Fragment nor an Activity; the
			// token lookups and getActivity then receive null.
			if (listener instanceof Fragment)
				_activity = ((Fragment)listener).getActivity();
			else if (listener instanceof Activity)
				_activity = (Activity)listener;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(listener.toString()
					+ " must implement GetPostpaidInfo.IGetPostpaidInfoListener interface");
		}
	}

	
	/**
	 * The params are ignored; the token always comes from persistent storage.
	 */
	public GetPostpaidInfo execute(String... params)
	{
        String token = PersistentData.getDataField(_activity, "token");
        GetBillBalInfo remoteTask = new GetBillBalInfo(this);
        mListener.setActiveAsyncService(remoteTask);
        remoteTask.execute(token);
        
        return this;
	}
	
	
	@Override
	public Activity getActivity()
	{
		return _activity;
	}
	
	
	@Override
	public void onGetBillBalInfoSuccess(BillBalInfo result)
	{
		// Stored here because onGetPostUsageInfoSuccess merges into this object, so that handler
		// relies on this step having run first.
		_postBillAndUsage = result.get_postBillAndUsage();
		
		String token = PersistentData.getDataField(_activity, "token");
		GetPostUsageInfo remoteTask = new GetPostUsageInfo(this);
		mListener.setActiveAsyncService(remoteTask);
		remoteTask.execute(token);
	}
	
	
	@Override
	public void onGetBillBalInfoError(String errMsg)
	{
		mListener.onGetPostpaidInfoError(errMsg);
	}
	
	
	@Override
	public void onGetPostUsageInfoSuccess(PostBillAndUsage result)
	{
		// Only the three quota parts are replaced; the bill data from the first step is kept.
		_postBillAndUsage.set_postVoiceQuota(result.get_postVoiceQuota());
		_postBillAndUsage.set_postGPRSQuota(result.get_postGPRSQuota());
		_postBillAndUsage.set_post4GQuota(result.get_post4GQuota());
		
		mListener.onGetPostpaidInfoSuccess(_postBillAndUsage);
	}
	
	
	@Override
	public void onGetPostUsageInfoError(String errMsg)
	{
		mListener.onGetPostpaidInfoError(errMsg);
	}
	
	
}
