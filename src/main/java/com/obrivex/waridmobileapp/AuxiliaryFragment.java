/*
 * Receives the result of a contact pick, collects every phone number stored for the chosen contact
 * and hands one number to the ContactPicker given through setArguments. With one number or none,
 * that value goes to the picker directly; with several, a ContactChooserDialog lists them, and the
 * chosen one reaches the same picker through onContactChooserDialogClickedOK. The instance is
 * retained across configuration changes, so the picker reference survives activity recreation.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AuxiliaryFragment extends Fragment 
	implements ContactChooserDialog.ContactChooserDialogClient {

	public static final String TAG = "AUXILIARY_FRAG"; 
	
	public AuxiliaryFragment() {
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }	
    
    public void setArguments(ContactPicker contactPicker) {
        _contactPicker = contactPicker;
    }   
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Cancelled picks and request codes other than REQUEST_PICK_CONTACT are ignored.
		if (resultCode == Activity.RESULT_OK) {
			String selectedNumber = "";
			Cursor contacts = null;
            String phoneNumber = "";
            List<String> allNumbers = new ArrayList<String>();
            
			switch (requestCode) {				
			case ContactPicker.REQUEST_PICK_CONTACT:
				// user picked contact
				try {
					Uri result = data.getData();

					// Get the ID for the contact
					String id = result.getLastPathSegment();

					// Perform the query on the contacts table
					contacts = getActivity().getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
							new String[] { id }, null);

					int phoneIdx = contacts
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

					if (contacts.moveToFirst()) {
						// while there are contacts move cursor to next contact and save their data in array
						while (!contacts.isAfterLast()) {
							phoneNumber = contacts.getString(phoneIdx);
							allNumbers.add(phoneNumber);
							contacts.moveToNext();
						}
					}
										
				} catch (Exception e) {
				} finally {
					if (contacts != null)
						contacts.close();
					
					if (allNumbers.size() > 1) {
						// show dialog for contact selection
						ContactChooserDialog dg = new ContactChooserDialog();
						dg.show(getActivity().getSupportFragmentManager(), "Contact_Chooser_Dialog");
						// Runs the show transaction at once, so the dialog is added before its
						// listener and number list are set.
						getActivity().getSupportFragmentManager().executePendingTransactions();
						dg.setArguments(this);
						dg.setItems(allNumbers);
					} else {
						// Here phoneNumber holds the only row read, or the empty string when the
						// query found no numbers.
						selectedNumber = phoneNumber.toString();
						_contactPicker.validateAndSetSelectedNumber(selectedNumber);
					}
				}
				break;
			default:
				break;				
			}
		}
		
	}
	
	@Override
	public void onContactChooserDialogClickedOK(String selectedNumber) {
		_contactPicker.validateAndSetSelectedNumber(selectedNumber);
	}
	
	
	
	
	private ContactPicker _contactPicker;
}
