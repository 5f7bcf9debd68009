/*
 * Wraps one button entry read from JSON under "IconId" and "SubCode", and resolves the subcode to
 * an IUnitItem in the CMS store anew on each call.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;

import com.obrivex.json.JSONObject;

public class BottomButton {
	private int _iconId;
	private String _subcode;
	
	public BottomButton(JSONObject obj) {
		_iconId = obj.getInt("IconId");
		_subcode = obj.getString("SubCode");
	}

	public int get_iconId() {
		return _iconId;
	}
	
	public String get_subcode() {
		return _subcode;
	}
	
	public boolean isFullyCompat(Context context) {
		IUnitItem item = ResourceManager.CMSStoreHelper.getUnitItemWithID(context, _subcode);
		if (item != null) {
			return item.isFullyCompat(context);
		}
		
		// A subcode with no matching item counts as not compatible.
		return false;
	}
	
	public IUnitItem getUnitItem(Context context) {
		return ResourceManager.CMSStoreHelper.getUnitItemWithID(context, _subcode);
	}
}
