/*
 * A PackageBase item that also holds the ids of compatible SMS bundles, parsed from the JSON
 * "CompatibleSMS" field. It parcels its base state first and then a Bundle holding that array, and
 * the Parcel constructor reads them back in the same order. getIntent opens ContainerActivity for
 * this code, getScreen returns a PackageVoiceFragment for it, and getDrawable picks one of two CMS
 * images by colour mode.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.obrivex.json.JSONObject;

public class Voice extends PackageBase{
	
	private static final int VOICE_ICON_RED = 10;
	private static final int VOICE_ICON_BLUE = 27;
	
	private static final String COMPAT_SMS_BUNDLES_ARR_ID = "CompatSMSBundles";
	private String[] _compatSMSBundleIds;
	
	
	public Voice(JSONObject item)
	{
		super(item);
		_compatSMSBundleIds = this.getCompatSMSBundleIds(item.getString("CompatibleSMS"));
	}
	
	/**
	 * Splits on commas, so "A,B" gives {"A","B"}; null, empty or "N/A" give null rather than an
	 * empty array, and any exception also leaves null.
	 */
	private String [] getCompatSMSBundleIds(String compatSMSBundleIds)
	{
		String[] res = null;
		try{
			if(compatSMSBundleIds != null && !compatSMSBundleIds.equals("") && !compatSMSBundleIds.equals("N/A")){
				res = compatSMSBundleIds.split("\\,");
			}
		}catch(Exception ex){
			
		}
		return res;
	}
	
	public String[] get_compatSMSBundleIds() {
		return _compatSMSBundleIds;
	}
	
	@Override
	public int getSubTypeCompatId() {
		return 0;
	}
	
	public Voice(Parcel parcel) {
		super(parcel);
		// Must read exactly what writeToParcel writes after the base state, which is one Bundle.
		Bundle b = parcel.readBundle();
		_compatSMSBundleIds = b.getStringArray(COMPAT_SMS_BUNDLES_ARR_ID);
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		super.writeToParcel(parcel, flags);
		Bundle b = new Bundle();
		
		b.putStringArray(COMPAT_SMS_BUNDLES_ARR_ID, _compatSMSBundleIds);
		
		parcel.writeBundle(b);
	}

	public static final Parcelable.Creator<Voice> CREATOR = new Parcelable.Creator<Voice>() {
        public Voice createFromParcel(Parcel parcel) {
            return new Voice(parcel);
        }

        public Voice[] newArray(int size) {
            return new Voice[size];
        }
    };
	
	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtra("Subcode", _code);
		return intent;
	}
	@Override
	public Fragment getScreen(Context context) {
		Fragment f = new PackageVoiceFragment();
		Bundle b = new Bundle();
		b.putString("CMSSelectedPkgId", _code);
		f.setArguments(b);
		return f;
	}
	@Override
	public Bitmap getDrawable(Context context, int colorMode) {
		int drawableID;
		
		// colorMode 0 selects VOICE_ICON_BLUE and any other value selects VOICE_ICON_RED; the
		// result is null when the store has no such image.
		if(colorMode == 0) drawableID = VOICE_ICON_BLUE;
		else drawableID = VOICE_ICON_RED;
		
		Image img = ResourceManager.CMSStoreHelper.getImageWithID(context, drawableID);
		return img != null ? img.getDrawable(context) : null;
	}
}
