/*
 * Reads a number typed into a text box, accepts it only as exactly 14 digits once hyphens and
 * whitespace are removed, and submits it. In SMS mode it sends the service keyword plus the
 * number; in Dial mode it dials the service dial string with the number and a '#' appended.
 * onClick checks the runtime permission for the mode and calls proceedWithAction or requests
 * permission. onRequestPermissionsResult resumes the same action, and onChannelResponse reports
 * the outcome. The base fragment provides _service, _view, _controlAreaContainer and
 * _isRequestingPermission.
 */
package com.obrivex.waridmobileapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CenterTextboxFragment extends ServiceDetailBaseFragment implements View.OnClickListener, Channel.IChannelResponseListener {
    public static final String TAG = "CENTER_TEXTBOX_FRAG";

    /**
     * Set after a successful dial so the confirmation dialog is shown by the next onResume and
     * then cleared.
     */
    private Boolean _isResumingAfterDialing = false;
    private ProgressDialog mPd = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Inserted at index 0 so the text box and button come before any existing children of the
        // container.
        View controlAreaView = inflater.inflate(R.layout.center_textbox_layout, _controlAreaContainer, false);
        _controlAreaContainer.addView(controlAreaView, 0);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The click listener is attached on every resume and is the only entry point to sending.
        Button btn = (Button) _view.findViewById(R.id.rechargebtn);
        btn.setOnClickListener(this);
        if (_isResumingAfterDialing) {
            _isResumingAfterDialing = false;
            InfoDialogFragment dg = new InfoDialogFragment();
            dg.setArguments(R.string.request_sent, getResources().getString(R.string.one_shot_successful), getTag());
            dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
        }
    }

    @Override
    public void onClick(View v) {
        // The mode is taken as configured, with no '#' override; modes other than "Dial" and "SMS"
        // make the click do nothing.
        if (_service.get_interactionMode().equals("Dial")) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Lets onRequestPermissionsResult tell its own request apart from others.
                _isRequestingPermission = true;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 68);
            }
            else
                proceedWithAction();
        }
        else if (_service.get_interactionMode().equals("SMS")) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                _isRequestingPermission = true;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 69);
            }
            else
                proceedWithAction();
        }
    }

    private void proceedWithAction() {
        EditText picker = (EditText) _view.findViewById(R.id.center_picker_control);
        // Concatenating with "" turns the Editable into a String before validation.
        String scratchCardNum = getValidatedNumber(picker.getText() + "");

        // A null result means the input failed validation, so nothing is sent and a toast explains
        // why.
        if (scratchCardNum != null) {
            String mode = _service.get_interactionMode();
            Channel channel = ChannelFactory.getInstance().getChannel(getActivity(), this, mode);
            if (mode.equals("SMS")) {
                // Not cancelable; it is dismissed in onChannelResponse.
                mPd = ProgressDialog.show(getActivity(), null, "Sending request...", true, false);

                // The message body is the keyword, a space and the digits; for example keyword
                // "RC" with 12345678901234 gives "RC 12345678901234".
                channel.execute(_service.get_actNumber(), _service.get_actKeyword() + " " + scratchCardNum);
            }
            else if (mode.equals("Dial")) {
                // Uri.encode turns '#' into %23 so the terminator survives when the string is used
                // inside a URI.
                String encodedHash = Uri.encode("#");

                channel.execute(_service.get_dialString() + scratchCardNum + encodedHash);
                // The host activity is closed as soon as the dial is started.
                this.getActivity().finish();
            }
        }
        else {
            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.scratch_card_input_invalid_error), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Runs only for a request started here, and clears the flag first so the action runs once.
        if (_isRequestingPermission) {
            _isRequestingPermission = false;
            switch (requestCode) {
                case 68: // CALL_PHONE
                    // An empty result array counts as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        proceedWithAction();
                    else {
                        InfoDialogFragment dg = new InfoDialogFragment();
                        dg.setArguments(R.string.permission_denied, getResources().getString(R.string.permission_denied_call_phone), getTag());
                        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                    }
                    break;
                case 69: // SEND_SMS
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        proceedWithAction();
                    else {
                        InfoDialogFragment dg = new InfoDialogFragment();
                        dg.setArguments(R.string.permission_denied, getResources().getString(R.string.permission_denied_send_sms), getTag());
                        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onChannelResponse(int response_code) {
        // mPd stays null unless an SMS was sent through this fragment.
        if (mPd != null)
            mPd.dismiss();

        switch (response_code) {
            case Channel.OPERATION_COMPLETED:
                // Only SMS success shows the dialog immediately; a dial success is confirmed later
                // in onResume.
                if (_service.get_interactionMode().equals("SMS")) {
                    InfoDialogFragment dg = new InfoDialogFragment();
                    dg.setArguments(R.string.request_sent, getResources().getString(R.string.one_shot_successful), getTag());
                    dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                }
                else
                    _isResumingAfterDialing = true;
                break;
            case Channel.NETWORK_UNAVAILABLE: {
                InfoDialogFragment dg = new InfoDialogFragment();
                dg.setArguments(R.string.error_title, getResources().getString(R.string.network_unavailable), getTag());
                dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                break;
            }
            // SMS send failure codes
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            case SmsManager.RESULT_ERROR_NULL_PDU:
            case SmsManager.RESULT_ERROR_NO_SERVICE: {
                InfoDialogFragment dg = new InfoDialogFragment();
                dg.setArguments(R.string.error_title, getResources().getString(R.string.sms_send_failed), getTag());
                dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the cleaned 14-digit string or null. Because the pattern is anchored at both ends,
     * find can match at most once. For example "1234-5678 9012 34" becomes 12345678901234 and is
     * returned, while 13 digits or any letter give null.
     */
    private String getValidatedNumber(String selectedNumber) {
        // Removes every hyphen and whitespace character before matching.
        String s = selectedNumber.replaceAll("-|\\s", "");
        Pattern p = Pattern.compile("^[0-9]{14}$");
        Matcher m = p.matcher(s);
        String validatedNum = null;
        while (m.find())
            validatedNum = m.group(0);
        return validatedNum;
    }
}
