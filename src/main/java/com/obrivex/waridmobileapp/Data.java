/*
 * Wraps one data package record built from a JSON object, adding a shared flag and a band string
 * to what the base class holds. The shared flag and band choose the screen fragment and its type
 * code (102 for shared, 101 for 2G, 100 otherwise), and isCompatWithPkgType checks the same codes.
 * The object can travel through a Parcel, where the read order must match the write order.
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

public class Data extends PackageBase
{
    //region Variables
    private static final String SHARED_FLAG_ID = null;
    /**
     * These are CMS image ids passed to getImageWithID; blue is used when highlight is 0 and red
     * for any other value.
     */
    private static final int DATA_ICON_BLUE = 0x1d;
    private static final int DATA_ICON_RED = 0x4;
    private boolean _shared;
    private String _dataBand;
    //endregion

    //region Constants
    public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        public Data[] newArray(int size) {
            return new Data[size];
        }
    };
    //endregion

    //region Constructors
    public Data(JSONObject underlyingPackage){
        super(underlyingPackage);
        // Any nonzero "Shared" value counts as shared.
        _shared = underlyingPackage.getInt("Shared") != 0;
        _dataBand = underlyingPackage.getString("DataType");
    }
    //endregion

    //region Property Accessors
    public boolean is_shared() {
        return _shared;
    }

    public boolean is_2G() {
        // Only the exact string "2G" matches, and a null band throws here.
        return _dataBand.equals("2G");
    }
    //endregion

    //region PackageBase
    @Override
    public Intent getIntent(Context context) {
        Intent dataPackageIntent = new Intent(context, ContainerActivity.class);
        dataPackageIntent.putExtra("Subcode", _code);
        return dataPackageIntent;
    }

    @Override
    public Fragment getScreen(Context context) {
        Fragment data;
        Bundle args = new Bundle();

        // Shared takes precedence over band, so a shared 2G package still gets the shared fragment
        // and type 102.
        if (_shared) {
            data = new PackageSharedDataFragment();
            args.putInt("type", 102);
        } else {
            data = new PackageDataFragment();
            if (is_2G()) {
                args.putInt("type", 101);
            }
            else {
                args.putInt("type", 100);
            }
        }
        args.putString("CMSSelectedPkgId", _actId);
        data.setArguments(args);
        return data;
    }

    @Override
    public Bitmap getDrawable(Context context, int highlight) {
        Bitmap returnValue = null;
        int drawableID;
        if(highlight == 0) {
            drawableID = DATA_ICON_BLUE;
        }
        else {
            drawableID = DATA_ICON_RED;
        }
        Image iconImage = ResourceManager.CMSStoreHelper.getImageWithID(context, drawableID);
        if(iconImage != null) {
            // Returns null when the CMS store has no image for the chosen id.
            returnValue = iconImage.getDrawable(context);
        }
        return  returnValue;
    }
    //endregion

    //region Parcelable
    public Data(Parcel in) {
        // Reads in the same order writeToParcel writes: the base fields, then the bundle holding
        // the shared flag, then the band string.
        super(in);
        Bundle data = in.readBundle();
        _shared = data.getBoolean(SHARED_FLAG_ID);
        _dataBand = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        Bundle sharedFlagBundle = new Bundle();
        sharedFlagBundle.putBoolean(SHARED_FLAG_ID, _shared);
        dest.writeBundle(sharedFlagBundle);
        dest.writeString(_dataBand);
    }
    //endregion

    @Override
    public boolean isFullyCompat(Context context) {
        // The subscriber kind is 0 for a "PREP" subtype and 1 for anything else. A package compat
        // id of 2 matches both, so pkg 1 with user 0 fails while pkg 2 passes.
        int user = PersistentData.getDataField(context, "subtype").equals("PREP") ? 0 : 1;
        int pkg = getSubTypeCompatId();
        boolean compatWithSubscriber = user == pkg || pkg == 2;
        if(is_2G()){
            // A 2G package is also rejected when the saved network type is "4GLTE"; a missing
            // setting reads as empty and does not reject.
            compatWithSubscriber = compatWithSubscriber && !context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dataNetworkType", "").equals("4GLTE");
        }
        return compatWithSubscriber;
    }

    public boolean isCompatWithPkgType(int pkgType) {
        boolean returnValue = false;
        // Any code other than 100, 101 or 102 gives false.
        switch(pkgType) {
            case 100:
                returnValue = !is_2G() && !is_shared();
                break;
            case 101:
                returnValue = is_2G();
                break;
            case 102:
                returnValue = is_shared();
                break;
        }
        return returnValue;
    }
}
