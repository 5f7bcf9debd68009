/*
 * Shows a dialog where a subscriber number is typed in or taken from the device contacts, with
 * title, hint, button and instruction labels given as string resource ids. setArguments, or the
 * saved state on recreation, feeds init, which fills the four label fields that onCreateDialog
 * applies to the inflated layout. The contacts button starts a pick activity. onActivityResult
 * reads every phone number of the chosen contact and then either passes a single one to
 * validateAndSetSelectedNumber or opens a ContactChooserDialog, whose OK callback goes through the
 * same validation. A number is written into the input field only if it survives normalisation.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FnFAddDialog extends DialogFragment implements
		ContactChooserDialog.ContactChooserDialogClient {
	public static final String TAG = "FNF_ADD_FRAG";
	private View.OnClickListener _pickerListner = null;
	/**
	 * Request code matched in onActivityResult to recognise the contact pick result.
	 */
	public static final int REQUEST_PICK_CONTACT = 1;
	private EditText _phoneInput = null;

	/**
	 * String resource ids set by init, each falling back to a default when its key is absent.
	 */
	private int _dialogTitle;
	private int _dialogHint;
	private int _dialogPositiveButton;
	private int _dialogInstructions;

	@Override
	public void setArguments(Bundle args) {
		// Labels come from the arguments. The picker listener is built only here, so
		// onCreateDialog attaches whatever this call left in _pickerListner. The bundle (never
		// null) is kept as the arguments, so a recreated dialog gets this call again.
		super.setArguments(args == null ? new Bundle() : args);
		init(args);
		_pickerListner = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, REQUEST_PICK_CONTACT);
			}
		};
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys that init reads, so onCreateDialog can rebuild the labels from
		// savedInstanceState with the same method.
		outState.putInt("DIALOG_TITLE", _dialogTitle);
		outState.putInt("DIALOG_HINT", _dialogHint);
		outState.putInt("DIALOG_POSITIVE_BUTTON", _dialogPositiveButton);
		outState.putInt("DIALOG_INSTRUCTIONS", _dialogInstructions);	
	}
	
	/**
	 * A missing key falls back per field, so passing only DIALOG_TITLE keeps the default hint,
	 * button and instructions.
	 */
	private void init(Bundle args){
		if (args != null) {
			_dialogTitle = args.getInt("DIALOG_TITLE", R.string.add_fnf_title);
			_dialogHint = args.getInt("DIALOG_HINT", R.string.fnf_input_hint);
			_dialogPositiveButton = args.getInt("DIALOG_POSITIVE_BUTTON", R.string.add_to_fnf);
			_dialogInstructions = args.getInt("DIALOG_INSTRUCTIONS", R.string.fnf_subno_input_instructions);
			
		} else {
			_dialogTitle = R.string.add_fnf_title;
			_dialogHint = R.string.fnf_input_hint;
			_dialogPositiveButton = R.string.add_to_fnf;
			_dialogInstructions = R.string.fnf_subno_input_instructions;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if(savedInstanceState != null) { //restore from savedInstanceState
			init(savedInstanceState);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.fnf_contact_picker_layout, null);
		builder.setView(v)
				// Add action buttons
				.setPositiveButton(_dialogPositiveButton,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// intentionally empty
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								FnFAddDialog.this.getDialog().cancel();
							}
						});
		Dialog d = builder.create();
		Button pickerBtn = (Button) v.findViewById(R.id.fnf_contactsbtn);
		// This is a plain view button, not a dialog button, so tapping it opens the contact picker
		// while the dialog stays open.
		pickerBtn.setOnClickListener(_pickerListner);
		// Kept in a field because numbers arriving later in onActivityResult or from the chooser
		// are written into it.
		_phoneInput = (EditText) v.findViewById(R.id.fnf_picker_control);
		_phoneInput.setHint(_dialogHint);
		TextView tv = (TextView) v.findViewById(R.id.fnf_add_diag_title);
		tv.setText(_dialogTitle);
		TextView instructions = (TextView) v.findViewById(R.id.fnf_list_footer);
		instructions.setText(_dialogInstructions);
		return d;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_CONTACT:
				Cursor cursor = null;
				String phoneNumber = "";
				List<String> allNumbers = new ArrayList<String>();
				try {
					Uri result = data.getData();
					// The picked contact URI ends in the contact id, which selects that contact's
					// rows in the phone data table.
					String id = result.getLastPathSegment();
					cursor = getActivity().getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ "=?", new String[] { id }, null);
					int phoneIdx = cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					// Each row is one phone number. phoneNumber ends up as the last one read, or
					// stays empty when the contact has none.
					if (cursor.moveToFirst()) {
						while (cursor.isAfterLast() == false) {
							phoneNumber = cursor.getString(phoneIdx);
							allNumbers.add(phoneNumber);
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					// Runs in finally, so it also runs when the query throws, with allNumbers
					// holding whatever was read before the exception.
					if (allNumbers.size() > 1) {
						// display dialog for multiple numbers
						ContactChooserDialog dg = new ContactChooserDialog();
						dg.show(getActivity().getSupportFragmentManager(),
								"Contact_Chooser_Dialog");
						// Commits the show transaction at once, so the chooser is already added
						// when it receives this dialog as client and the number list.
						getActivity().getSupportFragmentManager()
								.executePendingTransactions();
						dg.setArguments(this);
						dg.setItems(allNumbers);
					} else {

						validateAndSetSelectedNumber(phoneNumber, _phoneInput);
					}

					// An empty phoneNumber means the contact gave no number at all.
					if (phoneNumber.length() == 0) {
						Toast toast = Toast.makeText(getActivity(),
								getResources().getString(
										R.string.auto_subno_input_error),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			}
		}
	}

	private void validateAndSetSelectedNumber(String selectedNumber,EditText _phoneInput) {
		// Strips dashes, whitespace and one leading 0092, +92 or 0, then any other non-digit. For
		// "+92 300-1234567" the prefix, space and dash are removed, leaving 3001234567: ten digits
		// with a non-zero first digit, so the field gets 03001234567.
		String s = selectedNumber.replaceAll(
				"-|\\s|(^0092)|(^\\+92)|(^0)", "").replaceAll("\\D", "");
		// The pattern is anchored at both ends, so find succeeds at most once and only for 9 or 10
		// digits with no leading zero. Any other input leaves fnfSubno null.
		Pattern p = Pattern.compile("^[1-9][0-9]{8,9}$");
		Matcher m = p.matcher(s);
		String fnfSubno = null;
		while (m.find()) {
			fnfSubno = m.group(0);
		}
		if (fnfSubno != null) {
			// The field gets the local form with a leading 0, whichever prefix the input had.
			_phoneInput.setText("0" + fnfSubno);
		}
		// IF CONTACT CAN'T BE VALIDATED ( NOT PROPER MOBILE NUMBER )
		else {
			Toast toast = Toast
					.makeText(
							getActivity(),
							getResources().getString(
									R.string.subno_input_error),
							Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onContactChooserDialogClickedOK(String selectedNumber) {
		// A number picked in the chooser follows the same validation path as a single-number
		// contact.
		validateAndSetSelectedNumber(selectedNumber, _phoneInput);
	}
}
