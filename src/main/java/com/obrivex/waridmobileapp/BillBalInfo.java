/*
 * Bundles a data network type string and shared bundle info with either postpaid bill-and-usage
 * data or prepaid balance data. The constructor used decides which of the two is set, and the
 * getter for the other then returns null.
 */
package com.obrivex.waridmobileapp;

// This class contain Bill/Bal Info for Post/Pre Paid Users.
public class BillBalInfo {

	// Privates.
	private PostBillAndUsage _postBillAndUsage;
	private PreBalInfo _preInfo;
	private String _dataNetworkType;
	private LTESharedBundle _sharedBundleInfo;
	
	/**
	 * Postpaid form: get_preInfo returns null for objects built this way.
	 */
	public BillBalInfo(String dataNetworkType, PostBillAndUsage postBillAndUsage, LTESharedBundle sharedBundleInfo) {
		_dataNetworkType = dataNetworkType;
		_postBillAndUsage = postBillAndUsage;
		_preInfo = null;
		_sharedBundleInfo = sharedBundleInfo;
	}
	
	/**
	 * Prepaid form: get_postBillAndUsage returns null for objects built this way.
	 */
	public BillBalInfo(String dataNetworkType, PreBalInfo preInfo, LTESharedBundle sharedBundleInfo) {
		_dataNetworkType = dataNetworkType;
		_preInfo = preInfo;
		_postBillAndUsage = null;
		_sharedBundleInfo = sharedBundleInfo;
	}
	
	public PostBillAndUsage get_postBillAndUsage() {
		return _postBillAndUsage;
	}
	
	public PreBalInfo get_preInfo() {
		return _preInfo;
	}

	public String get_dataNetworkType() {
		return _dataNetworkType;
	}
	
	public LTESharedBundle get_sharedBundleInfo() {
		return _sharedBundleInfo;
	}
	
	
}
