/*
 * Holds one entry's number, with the contact name, id and photo taken from an optional
 * SelfCareFnf.FnFData, and loads the contact photo whenever the id is set.
 */
package com.obrivex.waridmobileapp;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

public class FnFItem {
	private String _number;
	private String _contactId;
	private String _name;
	private Context _context;
	private Bitmap _contactPhoto;
	public FnFItem(Context context,String number, SelfCareFnf.FnFData fnfData) {  
		_number = number;
        // _context is set before set_contactId, which needs it to reach the content resolver for
        // the photo.
        _context = context;
        if(fnfData != null){
        	_name = fnfData.ContactName;
        	set_contactId(fnfData.ContactID);
        }
        else{
        	_name = null;
        	_contactId = null;
        }
        
    }
	
	public String get_number() {
		return _number;
	}
	public String get_contactId() {
		return _contactId;
	}
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	/**
	 * Setting the id loads the photo at once, so get_contactPhoto reflects the last id set; a null
	 * id clears the photo.
	 */
	public void set_contactId(String contactId) {
		this._contactId = contactId;
		_contactPhoto = this.getContactImage(_contactId);
	}
	private Bitmap getContactImage(String contactId) {
		Bitmap bitmap = null;
		if (contactId == null) // contact id is null
			bitmap = null;
		else {
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(contactId));
			InputStream is = ContactsContract.Contacts
					.openContactPhotoInputStream(_context.getContentResolver(),
							uri);

			if (is != null) {
				bitmap = Globals.ImageHelper.getRoundedCornerBitmap(
						BitmapFactory.decodeStream(is), 5);
				try {
					is.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	public Bitmap get_contactPhoto() {
		return _contactPhoto;
	}
}
