/*
 * Models one CMS package: it is parsed from a JSON item, or rebuilt from a Parcel, into codes,
 * English and Urdu names, a subscriber-type compatibility value, detail fields and search tokens.
 * The title follows the app locale, and isFullyCompat compares the package against the subscriber
 * type stored for the user. The field list opens with a synthetic entry that holds the package
 * names, and the search tokens come from the CMS tags or fall back to words of the names.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;

import com.obrivex.json.JSONArray;
import com.obrivex.json.JSONObject;

import java.util.ArrayList;

public class PackageBase implements IUnitItem {

	protected String _code;
	protected String _actId;
	protected String _urName;
	protected String _name;
	/**
	 * Holds "Both", "Prepaid" or another value; getSubTypeCompatId maps these to 2, 0 and 1.
	 */
	protected String _compatId; // compat_id values
	protected ArrayList<PackageField> _fields;
	private String[] _searchTokens;
	
	private static final String SUBCODE_ARRLIST_ID = "SubcodeArrListId";
	
	@Override
	public boolean isFullyCompat(Context context) {
		String subType = PersistentData.getDataField(context, "subtype");
		// The user's stored type "PREP" maps to 0, and any other value maps to 1.
		int compatId= subType .equals("PREP")?0: 1 ;
		
		int packageCompatId = getSubTypeCompatId();
			
		// Compatible when the codes are equal or the package is for both types. For example, a
		// postpaid user (1) viewing a "Prepaid" package (0) gets false.
		return (compatId == packageCompatId) || (packageCompatId == 2);
	}
	@Override
	public int getSubTypeCompatId() {
		// Any value other than "Both" or "Prepaid", including "Postpaid" or an unexpected string,
		// becomes 1.
		int value = 2;
		if(_compatId.equals("Both"))
			value =  2;
		else{
		 if(_compatId.equals("Prepaid"))
			 value = 0;
		 else
			 value = 1;
	}
		
		return value;
}

	public PackageBase(JSONObject item) {
		// A missing SubType defaults to "Both", which makes the package compatible with every
		// user.
		this(item.getString("Code"),
				item.getString("ID"),
				item.optString("UR_Name"),
				item.getString("Name"),
				item.optString("SubType", "Both"),
				item.optJSONObject("Fields"),
				item.optString("SearchTags")
			);
	}
	
	private PackageBase(String code, String id, String urName, String name, String comptId,
			JSONObject fieldsJSON, String searchTags) {
		_code = code;
		_actId = id;
		_urName = urName;
		_name = name;
		_compatId = comptId;
		// Without a Fields object _fields stays null rather than becoming an empty list.
		if (fieldsJSON != null) {
			JSONArray fieldsArr = fieldsJSON.getJSONArray("Field");
			int length = fieldsArr.length();
			_fields = new ArrayList<PackageField>();
			// The leading entry carries the package's own names in its value slots, ahead of the
			// CMS fields.
			_fields.add(new PackageField("\u0646\u06cc\u0627 \u067e\u06cc\u06a9\u06cc\u062c", "New Package", _urName,_name));
			for (int idx = 0 ; idx < length ; idx++) {
				JSONObject item = fieldsArr.getJSONObject(idx);
				_fields.add(new PackageField(
						item.optString("UR_Name"),
						item.getString("Name"),
						item.optString("UR_CValue"),
						item.optString("CValue")
				));
			}
		}
		
		// The literal strings "null" and "N/A" and the empty string count as no tags; otherwise
		// tags split on semicolons, so "a;b" gives {"a","b"}.
		if (searchTags != null &&
			!searchTags.equals("null") &&
			!searchTags.equals("N/A") &&
			!searchTags.equals("")) {
			_searchTokens =  searchTags.split(";");
		} else {
			// Fallback to generate searchTags when there isn't
			// any field specified in the CMS
			String[] engTokens = _name.split("\\s+");
			if (_urName != null) {
				String[] urTokens = _urName.split("\\s+");
				_searchTokens = Globals.concat(engTokens, urTokens);
			} else {
				_searchTokens = engTokens;
			}
		}
	}
	
	private String getLocaleBasedPackageName() {
		return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? _urName : _name;
	}

	public String get_actId() {
		return _actId;
	}

	public ArrayList<PackageField> get_fields() {
		return _fields;
	}
	
	@Override
	public String[] getSearchTokens() {
		return _searchTokens;
	}

	@Override
	public Boolean isSingle() {
		return true;
	}

	@Override
	public String get_id() {
		return _code;
	}

	@Override
	public String get_title() {
		// Html.fromHtml turns markup and entities in the CMS names into plain text before display.
		return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ?
				Html.fromHtml(_urName, null, null).toString() : 
				Html.fromHtml(_name, null, null).toString();
	}

	@Override
	public String get_detail() {
		return "";
	}

	@Override
	public Bitmap getDrawable(Context context, int colorMode) {
		return null;
	}
	
	// Parcelling part
	public static final Parcelable.Creator<PackageBase> CREATOR = new Parcelable.Creator<PackageBase>() {
	    public PackageBase createFromParcel(Parcel parcel) {
	        return new PackageBase(parcel);
	    }
	    
	    public PackageBase[] newArray(int size) {
	        return new PackageBase[size];
	    }
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other.
	 */
	public PackageBase(Parcel parcel) {
		_code = parcel.readString();
		_actId = parcel.readString();
		_urName = parcel.readString();
		_name = parcel.readString();
		_compatId = parcel.readString();
		// The PackageField class loader is needed to unmarshal the parcelable field list from the
		// bundle.
		Bundle b = parcel.readBundle(PackageField.class.getClassLoader());
		
		_fields = b.getParcelableArrayList(SUBCODE_ARRLIST_ID);
		b = parcel.readBundle();
		_searchTokens = b.getStringArray(SEARCH_TOKENS);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(_code);
		parcel.writeString(_actId);
		parcel.writeString(_urName);
		parcel.writeString(_name);
		parcel.writeString(_compatId);
		
		// The field list and the search tokens go in two separate bundles, read back in that order
		// by the Parcel constructor.
		Bundle b = new Bundle();
		b.putParcelableArrayList(SUBCODE_ARRLIST_ID, _fields);
		parcel.writeBundle(b);
		
		Bundle searchTags = new Bundle();
		searchTags.putStringArray(SEARCH_TOKENS, _searchTokens);
		parcel.writeBundle(searchTags);
	}

	@Override
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	public Fragment getScreen(Context context) {
		return null;
	}
}
