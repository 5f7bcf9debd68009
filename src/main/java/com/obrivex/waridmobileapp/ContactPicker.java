/*
 * Compound input view holding a subscriber number field and a button that fills it from the device
 * contacts. Pressing the button checks the READ_CONTACTS permission and either launches the
 * contacts picker through a headless AuxiliaryFragment or asks for the permission. The answer to
 * that request is handled by onRequestPermissionsResult once it is forwarded here. Picked or typed
 * numbers are reduced by getValidatedNumber to ten digits starting with 3, then shown or returned
 * with a leading 0. The view must live in a FragmentActivity, because several methods cast the
 * context to one.
 */
package com.obrivex.waridmobileapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactPicker extends LinearLayout implements IContactPickerServiceControl {

    public static final int REQUEST_PICK_CONTACT = 1;
    private Button _pickerBtn;
    private EditText _contactInput;
    View _view;
    private AuxiliaryFragment _auxiliary;
    private IContactPickerEventsListener _listener;


    /* container activity should implement this interface in order to listen events raised by the control */
    interface IContactPickerEventsListener {
        void onContactsPermissionRequest();
    }

    public ContactPicker(Context context) {
        this(context, null);
    }

    public ContactPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The fragment may already exist under its tag, for example after the activity is
        // recreated; handing it this new view gives it a reference to the current instance.
        if (_auxiliary == null) {
            _auxiliary = (AuxiliaryFragment) ((FragmentActivity) context)
                    .getSupportFragmentManager().findFragmentByTag(AuxiliaryFragment.TAG);

            if(_auxiliary != null) {
                _auxiliary.setArguments(this);
            }
        }


        setClickable(true);
        setOrientation(LinearLayout.HORIZONTAL);
        _view = LayoutInflater.from(context).inflate(R.layout.contact_picker_layout, this);

        _pickerBtn = (Button) _view.findViewById(R.id.contactsbtn);
        _pickerBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_CONTACTS);


                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // The listener is told before the system permission prompt is requested.
                    if (_listener != null){
                        _listener.onContactsPermissionRequest();
                    }
                    // The request goes through the activity, so the grant or denial arrives in the
                    // activity's callback, not in this view.
                    ActivityCompat.requestPermissions(
                            (FragmentActivity) getContext(), new String[]{Manifest.permission.READ_CONTACTS}, 70);

                } else {
                    proceedWithAction();
                }
            }

        });


        _contactInput = (EditText) _view.findViewById(R.id.center_picker_editbox);
    }

    private void proceedWithAction() {
        // The Handler is bound to the looper of the calling thread, and the picker opens 200 ms
        // later on it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                if (_auxiliary == null) {
                    _auxiliary = new AuxiliaryFragment();
                    _auxiliary.setArguments(ContactPicker.this);
                    // executePendingTransactions makes the add take effect at once, since
                    // startActivityForResult on a fragment needs the fragment attached to its
                    // activity.
                    fm.beginTransaction().add(_auxiliary, AuxiliaryFragment.TAG).commit();
                    fm.executePendingTransactions();
                }
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Starting from the fragment sends the picked contact to that fragment's own
                // result callback under REQUEST_PICK_CONTACT.
                _auxiliary.startActivityForResult(intent, REQUEST_PICK_CONTACT);
            }
        }, 200);
    }

    public void validateAndSetSelectedNumber(String selectedNumber) {
        String fnfSubno = getValidatedNumber(selectedNumber);
        if (fnfSubno != null) {
            // The validated ten-digit number gets a leading 0, giving the eleven-digit form shown
            // in the box.
            _contactInput.setText("0" + fnfSubno);
        } else {
            Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.subno_input_error), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    private String getValidatedNumber(String selectedNumber) {
        // Example: "+92 300-1234567" loses its space and hyphen to become "+923001234567", and the
        // pattern then matches its last ten characters, "3001234567".
        String s = selectedNumber.replaceAll("-|\\s", "");

        String fnfSubno;

        // The pattern is fixed-length and anchored at the end, so at most one match exists and the
        // loop keeps it; if the last ten characters are not 3 followed by nine digits, the result
        // is null.
        Pattern p = Pattern.compile("[3][0-9]{9}$");
        Matcher m = p.matcher(s);
        fnfSubno = null;
        while (m.find()) {
            fnfSubno = m.group(0);
        }

        return fnfSubno;
    }

    public void initControl(int anchorViewId, String... params) {

        RelativeLayout.LayoutParams loParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The rule only takes effect when this view's parent is a RelativeLayout; the view then
        // fills the space below the anchor.
        loParams.addRule(RelativeLayout.BELOW, anchorViewId);
        setLayoutParams(loParams);

    }

    @Override
    public String getValue() {
        String res = getValidatedNumber(_contactInput.getText().toString());
        // Unlike validateAndSetSelectedNumber, an invalid entry here also returns null, so callers
        // must check for null.
        if (res == null) {
            Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.subno_input_invalid_error), Toast.LENGTH_LONG);
            toast.show();
        } else {
            res = "0" + res;
        }
        return res;
    }


    public void set_listener(IContactPickerEventsListener listener) {
        this._listener = listener;
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching the single permission the button requests.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            proceedWithAction();
        } else {
            // On denial or an empty result array, an explanation dialog is shown instead of the
            // picker.
            InfoDialogFragment dg = new InfoDialogFragment();
            dg.setArguments(R.string.permission_denied,
                    getResources().getString(R.string.permission_denied_read_contacts), ServiceControlsFragment.TAG);
            dg.showAllowingStateLoss(((FragmentActivity) getContext()).getSupportFragmentManager(), "info_dg");
        }

    }
}
