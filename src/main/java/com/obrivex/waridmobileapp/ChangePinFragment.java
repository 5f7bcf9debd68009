/*
 * Changes the user's 4-digit PIN. The old, new and repeated PIN fields are checked locally, and
 * then the ChangePin remote call runs with the stored token and phone number while a progress
 * dialog is shown. Success and error callbacks hide the dialog and show an InfoDialogFragment
 * under a tag chosen from the outcome. onInfoDialogClickedOK then either returns to HomeActivity
 * with an exit flag, finishes the activity or leaves it open. setRetainInstance keeps this
 * fragment across configuration changes, so callbacks from a request in flight still find it.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.ChangePin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePinFragment extends Fragment implements View.OnClickListener, ChangePin.IChangePinListener, InfoDialogFragment.IInfoDialogListener {
    private ProgressDialog mPd = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);

        View v = inflater.inflate(R.layout.change_pin_layout, container, false);
        Button chgPinBtn = (Button) v.findViewById(R.id.change_pin_btn);
        chgPinBtn.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        // The fields are looked up through the activity, not the fragment's own view.
        EditText oldPin = (EditText) activity.findViewById(R.id.old_pin_value);
        EditText pin1 = (EditText) activity.findViewById(R.id.enter_pin_value);
        EditText pin2 = (EditText) activity.findViewById(R.id.re_enter_pin_value);
        String oldPinStr = oldPin.getText().toString();
        String pin1Str = pin1.getText().toString();
        String pin2Str = pin2.getText().toString();

        // Checks run in order and only the first failure is reported; for example, old "1234" with
        // new "12a4" reports the new-PIN format.
        if (!_isPINFormatValid(oldPinStr))
            Toast.makeText(activity, "Existing PIN: " + getResources().getString(R.string.incorrect_pin_format), Toast.LENGTH_LONG).show();
        else if (!_isPINFormatValid(pin1Str))
            Toast.makeText(activity, "New PIN: " + getResources().getString(R.string.incorrect_pin_format), Toast.LENGTH_LONG).show();
        else if (!pin1Str.equals(pin2Str))
            Toast.makeText(activity, getResources().getString(R.string.pins_not_match), Toast.LENGTH_LONG).show();
        else if (oldPinStr.equals(pin1Str))
            Toast.makeText(activity, getResources().getString(R.string.old_pin_new_pin_match), Toast.LENGTH_LONG).show();
        else {
            mPd = ProgressDialog.show(activity, null, null, true, false);
            // The dialog body is replaced with a custom progress layout; it is not cancelable.
            mPd.setContentView(R.layout.progressbarmain);

            String token = PersistentData.getDataField(activity, "token");
            String subno = PersistentData.getDataField(activity, "phone");

            // Arguments go in the order token, subscriber number, old PIN, new PIN.
            new ChangePin(this).execute(token, subno, oldPinStr, pin1Str);
        }
    }

    private Boolean _isPINFormatValid(String val) {
        String pin = null;
        // Exactly four digits are required; "123", "12345" and "12 4" all fail.
        Pattern p = Pattern.compile("^[0-9]{4}$");
        Matcher m = p.matcher(val);
        while (m.find())
            pin = m.group(0);
        return pin != null;
    }

    @Override
    public void onChangePinSuccess(Boolean isPinChanged) {
        hideWaitBar();

        FragmentActivity activity = getActivity();
        int msgID;
        String tag;

        if (isPinChanged) {
            // On success the stored "pin" field is overwritten with an empty string.
            PersistentData.updateDataField(activity, "pin", "");
            msgID = R.string.change_pin_success_msg;
            tag = "CLOSE_ACTIVITY";
        } else {
            msgID = R.string.change_pin_un_success_msg;
            tag = "RESUME_ACTIVITY";
        }

        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.change_pin_result_title, getResources().getString(msgID), getTag());
        // The tag carries the outcome, "CLOSE_ACTIVITY" or "RESUME_ACTIVITY", to the OK handler.
        dg.showAllowingStateLoss(activity.getSupportFragmentManager(), tag);
    }

    @Override
    public void onChangePinError(String errMsg) {
        hideWaitBar();

        FragmentActivity activity = getActivity();
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        // The error text itself is used as the dialog tag, so a message starting with "401"
        // reaches the branch below.
        dg.showAllowingStateLoss(activity.getSupportFragmentManager(), errMsg);
    }

    @Override
    public void onInfoDialogClickedOK(String errMsg) {
        FragmentActivity activity = getActivity();

        // A value starting with "401" clears the activities above HomeActivity and passes it
        // EXIT=true. "CLOSE_ACTIVITY" finishes this activity, and anything else leaves it open.
        if (errMsg.indexOf("401") == 0) {
            Intent i = new Intent(activity, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXIT", true);
            startActivity(i);
        }
        else if (errMsg.equals("CLOSE_ACTIVITY"))
            activity.finish();
    }

    private void hideWaitBar() {
        if (mPd != null)
            mPd.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed here so the dialog window does not outlive the fragment.
        if (mPd != null && mPd.isShowing()) {
            mPd.dismiss();
            mPd = null;
        }
    }
}
