/*
 * Shows a service's title, description and two buttons (activate and deactivate), and sends the
 * service's command by SMS or by dialing through a Channel obtained from ChannelFactory. onClick
 * picks the mode, checks the matching runtime permission, and then calls proceedWithAction
 * directly or requests the permission. onRequestPermissionsResult resumes the same action using
 * the button saved in _v. Channel results arrive in onChannelResponse, which dismisses the SMS
 * progress dialog and shows an info dialog. After a successful dial it sets a flag so the
 * confirmation appears in onResume instead; _service, _view, _controlAreaContainer and
 * _isRequestingPermission are inherited from the base fragment.
 */
package com.obrivex.waridmobileapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class CenterOneshotOnOffFragment extends ServiceDetailBaseFragment implements View.OnClickListener, Channel.IChannelResponseListener {
    public static final String TAG = "CENTER_ONESHOT_ON_OFF_FRAG";
    public static final int REQUEST_PICK_CONTACT = 1;

    /**
     * Progress dialog created only for SMS sends, so it stays null in dial mode until an SMS is
     * sent.
     */
    private ProgressDialog mPd = null;
    /**
     * The clicked button is kept here so the action can be re-run after the asynchronous
     * permission result, which decides whether it is an activate or a deactivate.
     */
    private View _v;

    /**
     * Set when a dial completes; the success dialog is deferred to the next onResume and the flag
     * is cleared there so it shows once.
     */
    private Boolean _isResumingAfterDialing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated without attaching it, then inserted at index 0 so these controls
        // come before any views already in the container.
        View controlAreaView = inflater.inflate(R.layout.centeroneshotonofflayout, _controlAreaContainer, false);
        _controlAreaContainer.addView(controlAreaView, 0);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        TextView title = (TextView) v.findViewById(R.id.center_oneshot_title);
        title.setText(_service.title());

        TextView pickerDesc = (TextView) v.findViewById(R.id.center_oneshot_desc);
        pickerDesc.setText(_service.desc());

        // Buttons are looked up in the inherited _view rather than the v parameter.
        Button btn = (Button) _view.findViewById(R.id.oneshot_on_btn); // Activate Button
        btn.setText(_service.get_lbcButton1Text(getActivity()));

        Button deact_btn = (Button) _view.findViewById(R.id.oneshot_off_btn); // Deactivate Button
        deact_btn.setText(_service.get_lbcButton2Text(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();

        Button btn = (Button) _view.findViewById(R.id.oneshot_on_btn);
        btn.setOnClickListener(this);
        Button deact_btn = (Button) _view.findViewById(R.id.oneshot_off_btn); // Deactivate Button
        deact_btn.setOnClickListener(this);

        // The flag is cleared before the dialog is shown, so a later resume without a new dial
        // shows nothing.
        if (_isResumingAfterDialing) {
            _isResumingAfterDialing = false;
            InfoDialogFragment dg = new InfoDialogFragment();
            dg.setArguments(R.string.request_sent, getResources().getString(R.string.one_shot_successful), getTag());
            dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
        }
    }

    @Override
    public void onClick(View v) {
        _v = v;
        // A command containing '#' is always dialed, whatever the configured mode; for example
        // mode "SMS" with command "*5#" takes the Dial branch. Only the activate command is
        // checked, even when the deactivate button was pressed.
        String mode = _service.get_interactionMode();
        String dialString = _service.get_actCmd().get_cmd();
        if (dialString.contains("#"))
            mode = "Dial";

        // Request codes 68 and 69 must match the cases in onRequestPermissionsResult; a mode other
        // than "Dial" or "SMS" makes the click do nothing.
        if (mode.equals("Dial")) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // This flag marks the request as started here, so onRequestPermissionsResult
                // ignores results it did not ask for.
                _isRequestingPermission = true;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 68);
            }
            else
                proceedWithAction(_v);
        }
        else if (mode.equals("SMS")) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                _isRequestingPermission = true;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 69);
            }
            else
                proceedWithAction(_v);
        }
    }

    /**
     * Re-derives the mode the same way as onClick so the channel type matches the permission that
     * was checked. Any view other than the off button, including the on button, counts as
     * activate.
     */
    private void proceedWithAction(View v) {
        String mode = _service.get_interactionMode();
        String comm = _service.get_actCmd().get_cmd();
        if (comm.contains("#"))
            mode = "Dial";
        Channel channel = ChannelFactory.getInstance().getChannel(getActivity(), this, mode);
        Button deact_btn = (Button) _view.findViewById(R.id.oneshot_off_btn); // Deactivate Button

        if (mode.equals("SMS")) {
            // Indeterminate and not cancelable, so the user waits until onChannelResponse
            // dismisses it.
            mPd = ProgressDialog.show(getActivity(), null, "Sending SMS...", true, false);
            if (v != deact_btn)
                channel.execute(_service.get_actNumber(), _service.get_actKeyword());
            else
                channel.execute(_service.get_deactNumber(), _service.get_deactKeyword());
        }
        else {
            if (v != deact_btn)
                channel.execute(comm);
            else {
                channel.execute(_service.get_deactCmd().get_cmd());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The flag is cleared before acting, so a repeated callback does not run the action twice.
        if (_isRequestingPermission) {
            _isRequestingPermission = false;
            switch (requestCode) {
                case 68: // CALL_PHONE
                    // An empty grantResults array, which is what an interrupted request returns,
                    // is treated as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        proceedWithAction(_v);
                    else {
                        InfoDialogFragment dg = new InfoDialogFragment();
                        dg.setArguments(R.string.permission_denied, getResources().getString(R.string.permission_denied_call_phone), getTag());
                        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                    }
                    break;
                case 69: // SEND_SMS
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        proceedWithAction(_v);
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
        // Dismissed first so any error dialog is not hidden behind the spinner; in dial mode mPd
        // may be null.
        if (mPd != null)
            mPd.dismiss();

        switch (response_code) {
            case Channel.OPERATION_COMPLETED:
                // Tests the configured interaction mode, not the '#' override used in
                // proceedWithAction.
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
            // Any other response code produces no dialog.
            default:
                break;
        }
    }
}
