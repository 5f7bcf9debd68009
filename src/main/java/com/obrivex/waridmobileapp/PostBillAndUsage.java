/*
 * Groups bill details, voice quota, GPRS quota and a list of 4G bundles, together with the data
 * network type, in one object. Each part can be replaced through its setter except the network
 * type, which only the constructor sets. The 4G list is stored and returned as the same list
 * object that was passed in.
 */
package com.obrivex.waridmobileapp;

import java.util.ArrayList;

public class PostBillAndUsage {
	private String _dataNetworkType;
	private PostBillInfo _postBillInfo;
	private PostVoiceQuota _postVoiceQuota;
	private PostGPRSQuota _postGPRSQuota;
	private ArrayList<BundleDetail> _post4GQuota;
	
	public PostBillAndUsage( String dataNetworkType,
				PostBillInfo bi, PostVoiceQuota vq, PostGPRSQuota gq, ArrayList<BundleDetail> q4G) {
		_dataNetworkType = dataNetworkType;
		_postBillInfo = bi;
		_postVoiceQuota = vq;
		_postGPRSQuota = gq;
		_post4GQuota = q4G;
	}
	
	public void set_postBillInfo(PostBillInfo val) {
		_postBillInfo = val;
	}
	
	public void set_postVoiceQuota(PostVoiceQuota val) {
		_postVoiceQuota = val;
	}
	
	public void set_postGPRSQuota(PostGPRSQuota val) {
		_postGPRSQuota = val;
	}
	
	public void set_post4GQuota(ArrayList<BundleDetail> val) {
		_post4GQuota = val;
	}
	
	public PostBillInfo get_postBillInfo() {
		return _postBillInfo;
	}
	
	public PostVoiceQuota get_postVoiceQuota() {
		return _postVoiceQuota;
	}
	
	public PostGPRSQuota get_postGPRSQuota() {
		return _postGPRSQuota;
	}
	
	public ArrayList<BundleDetail> get_post4GQuota() {
		return _post4GQuota;
	}
	
	public String get_dataNetworkType() {
		return _dataNetworkType;
	}
}
