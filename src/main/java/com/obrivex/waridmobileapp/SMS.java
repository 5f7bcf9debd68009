package com.obrivex.waridmobileapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.obrivex.json.JSONObject;

/**
 * Specializes in loading data and creating appropriate screen for SMS type 
 * package. This is quite a simple class considering the fact that it only
 * has a display responsibility and nothing more complex. 
 */
public class SMS extends PackageBase {
	
	/**
	 * Image IDs passed to the image store helper: the first for layoutType 0, the second for any
	 * other layout type.
	 */
	private final static int SMS_ICON_BLUE = 6;
	private final static int SMS_ICON_RED = 7;
	
	/**
	 * Retrieve a package given the source datasource.
	 * @param src
	 */
	public SMS(final JSONObject src) {
		super(src);
	}
	
    /**
     * Restore a package given its parcel
     * @param p
     */
    public SMS(final Parcel p) {
    	super(p);
    }
	
	@Override
	public Intent getIntent(final Context ctx) {
        final Intent intf = new Intent(ctx, ContainerActivity.class);
        intf.putExtra("Subcode", this._code);
        return(intf);
	}

	@Override
	public Fragment getScreen(final Context ctx) {
		Fragment frag;
		// Expects the stored subtype to be set. "PREP" selects PackageSMSFragment and any other
		// value selects PackageSMSPostFragment.
		final String subType = PersistentData.getDataField(ctx, "subtype");
		if(subType.equals("PREP")) {
			frag = new PackageSMSFragment();
		} else {
			frag = new PackageSMSPostFragment();
		}
		final Bundle data = new Bundle();
		data.putString("CMSSelectedPkgId", this._actId);
		frag.setArguments(data);
		return(frag);
	}
	
	@Override
	public Bitmap getDrawable(final Context ctx, final int layoutType) {
		final int id = (layoutType == 0 ) ? SMS_ICON_BLUE : SMS_ICON_RED; 
		final Image imgObj = ResourceManager.CMSStoreHelper.getImageWithID(ctx,id);
		// Null when the store has no image with that ID.
		return imgObj != null ? imgObj.getDrawable(ctx) : null;
	}
	
	/**
	 * Required by Parcelable; rebuilds through the parcel constructor.
	 */
	public static final Parcelable.Creator<SMS> CREATOR = new Parcelable.Creator<SMS>() {

		@Override
		public SMS createFromParcel(Parcel p) {
			return new SMS(p);
		}

		@Override
		public SMS[] newArray(int size) {
			return new SMS[size];
		}
	};

}
