/*
 * Holds one name/value row of a package's detail list in both Urdu and English and returns the
 * Urdu or English text by the app locale on each call; it can be written to and rebuilt from a
 * Parcel.
 */
package com.obrivex.waridmobileapp;

import android.os.Parcel;
import android.os.Parcelable;

class PackageField implements Parcelable
{
	private String _urFieldName;
	private String _urFieldValue;
	private String _fieldName;
	private String _fieldValue;
	
	/**
	 * Argument order differs from field order: Urdu name, English name, Urdu value, English value.
	 */
	public PackageField(String urFieldName, String fieldName, String urFieldValue, String fieldValue)
	{
		_urFieldName = urFieldName;
		_fieldName = fieldName;
		_urFieldValue = urFieldValue;
		_fieldValue = fieldValue;
	}
	
	public String get_fieldName() 
	{
		// Chosen per call, so a locale change shows on the next read.
		String lang = ResourceManager.AppLocale.locale.getLanguage();
		return lang.equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? _urFieldName : _fieldName;
	}

	public String get_fieldValue() 
	{
		String lang = ResourceManager.AppLocale.locale.getLanguage();
		return lang.equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? _urFieldValue : _fieldValue;
	}

	public static final Parcelable.Creator<PackageField> CREATOR = new Parcelable.Creator<PackageField>()
			   {
			          public PackageField createFromParcel(Parcel in)
			          {
			                 return new PackageField(in);
			          }
			 
			          public PackageField[] newArray(int size)
			          {
			                 return new PackageField[size];
			          }
			   };
			 
			   /**
			    * Read order must match writeToParcel: Urdu name, English name, Urdu value, English
			    * value.
			    */
			   public PackageField(Parcel in)
			   {
			          _urFieldName = in.readString();
			          _fieldName = in.readString();
			          _urFieldValue = in.readString();
			          _fieldValue = in.readString();
			   }
			 
			   @Override
			   public int describeContents()
			   {
				   return 0;
			   }
			 
			   @Override
			   public void writeToParcel(Parcel out, int flags)
			   {
				   out.writeString(_urFieldName);
				   out.writeString(_fieldName);
				   out.writeString(_urFieldValue);
				   out.writeString(_fieldValue);
			   }
}
