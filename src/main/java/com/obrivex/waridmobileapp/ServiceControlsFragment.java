/*
 * Builds the input controls for a service's detail page and sends the service request either as an
 * SMS or as a dial string when the action button is pressed. The control list comes from the
 * service's mechanism: every entry except the last becomes a view stacked below the previous one
 * in a RelativeLayout, and the last entry becomes the action button. A click checks the permission
 * that the interaction mode needs. It then either runs proceedWithAction at once, or requests the
 * permission and continues in onRequestPermissionsResult. Channel responses appear as info
 * dialogs. A completed SMS request also registers a receiver, whose reply is shown as a yes/no
 * question and answered by a second SMS.
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ServiceControlsFragment extends ServiceDetailBaseFragment implements View.OnClickListener, Channel.IChannelResponseListener, SMSReceiver.ISMSReceivedListener, ContactPicker.IContactPickerEventsListener {
    public static final String TAG = "CENTER_FRAG";

    /**
     * Created in setupControlsInView from the last control entry; stays null when the mechanism
     * has no controls.
     */
    ServiceActionButton _actionButton;
    /**
     * Value-producing controls in display order; proceedWithAction reads them in this order, so
     * this order fixes the order of arguments in the request.
     */
    ArrayList<IServiceControl> _controls;

    private SMSReceiver _smsReceiver;
    /**
     * Set when a dial request completes; the next onResume, after returning from the call screen,
     * uses it to show the success dialog once.
     */
    private Boolean _isResumingAfterDialing = false;
    /**
     * Progress dialog shown only while an SMS request is being sent; the channel callbacks dismiss
     * it.
     */
    private ProgressDialog mPd = null;

    public ServiceControlsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView must run first because it sets _controlAreaContainer, which is used
        // below.
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching, then inserted at index 0 so the controls come first inside
        // the base layout's control area.
        View controlAreaView = inflater.inflate(R.layout.service_controls_layout, _controlAreaContainer, false);

        setupControlsInView(controlAreaView);

        _controlAreaContainer.addView(controlAreaView, 0);

        return v;
    }

    private void setupControlsInView(View v) {
        RelativeLayout controlsContainer = (RelativeLayout)v.findViewById(R.id.service_controls_container);

        Service.MechanismControl mechanism = _service.get_mechanism();
        TextView defaultView = (TextView)v.findViewById(R.id.center_textbox_picker_title);
        defaultView.setText(mechanism.get_controlAreaTitle());

        defaultView = (TextView)v.findViewById(R.id.center_picker_title);
        defaultView.setText(mechanism.get_controlAreaDetail());

        Service.ServiceControl[] controlList = mechanism.get_controls();
        if (controlList != null) {
            _controls = new ArrayList<IServiceControl>();
            // Each control is placed below the view whose id is held here, starting under the
            // detail title, so the controls form a vertical chain.
            int existingControlId = R.id.center_picker_title;
            IServiceControl controlView;
            // All controls except the last one; the last entry describes the action button
            for (int i = 0; i < controlList.length - 1; i++) {
                controlView = getViewByControlType(controlList[i].get_controlName());
                // Ids are looked up by the resource name "reserved_control_Id_<i>" in the app
                // package, so the resources need one such id per index; for example, the third
                // control uses reserved_control_Id_2. getIdentifier returns 0 when no such id
                // exists.
                int id = this.getResources().getIdentifier("reserved_control_Id_" + String.valueOf(i), "id", getActivity().getPackageName());
                ((View)controlView).setId(id);
                // Passes the anchor id plus the entry's value and error message; for an input box
                // these become the validation pattern and the message shown when validation fails.
                controlView.initControl(existingControlId, controlList[i].get_controlCValue(), controlList[i].get_errorMsg());
                existingControlId = id;
                _controls.add(controlView);
                controlsContainer.addView((View) controlView);

            }
            _actionButton = new ServiceActionButton(getActivity());
            // The action button takes the id after the last control: with four entries, the
            // controls use ids 0 to 2 and the button uses reserved_control_Id_3. It is anchored
            // below the last control.
            int id = this.getResources().getIdentifier("reserved_control_Id_" + String.valueOf(controlList.length - 1), "id", getActivity().getPackageName());
            _actionButton.setId(id);
            _actionButton.initControl(existingControlId, controlList[controlList.length - 1].get_controlCValue());

            controlsContainer.addView(_actionButton);

            _actionButton.setOnClickListener(this);
        }
    }

    /**
     * Maps the mechanism's control name to a new control view; names must match exactly, and any
     * other name returns null. Only the contact picker gets this fragment as its listener, so it
     * can report permission requests.
     */
    private IServiceControl getViewByControlType(String controlName) {
        IServiceControl v = null;
        if (controlName.equals("Contact Selector")) {
            ContactPicker cp = new ContactPicker(getActivity());
            cp.set_listener(this);
            v = cp;
        }
        else if (controlName.equals("Value Selector")) {
            v = new RotarySelector(getActivity());
        }
        else if (controlName.equals("Input Box")) {
            v = new ServiceEditText(getActivity());
        }
        else if (controlName.equals("Label")) {
            v = new ServiceTextView(getActivity());
        }
        else if (controlName.equals("Button")) {
            v = new ServiceActionButton(getActivity());
        }

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the dialog is built, so the dialog appears only on the first
        // resume after a dial. showAllowingStateLoss avoids a failure if state was already saved.
        if (_isResumingAfterDialing) {
            _isResumingAfterDialing = false;
            InfoDialogFragment dg = new InfoDialogFragment();
            dg.setArguments(R.string.request_sent, getResources().getString(R.string.one_shot_successful), getTag());

            dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
        }
    }

    @Override
    public void onClick(View v) {
        // Dial needs CALL_PHONE (request code 68) and SMS needs SEND_SMS (code 69); any other
        // interaction mode does nothing. Setting _isRequestingPermission makes
        // onRequestPermissionsResult act on the answer.
        if (_service.get_interactionMode().equals("Dial")) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.CALL_PHONE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                _isRequestingPermission = true;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.CALL_PHONE},
                        68);
            }
            else {
                proceedWithAction();
            }
        }
        else if (_service.get_interactionMode().equals("SMS")) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.SEND_SMS);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                _isRequestingPermission = true;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.SEND_SMS},
                        69);
            }
            else {
                proceedWithAction();
            }
        }
    }

    /**
     * For SMS, params[0] is the number and params[1] is the keyword followed by each non-empty
     * control value, separated by spaces. For example, keyword "SUB" with values "10" and "" gives
     * "SUB 10". For dial, the values join the dial string between '*' and a closing '#', e.g.
     * "*100*" with "0301..." and "10" gives "*100*0301...*10#".
     */
    private void proceedWithAction() {
        String mode = _service.get_interactionMode();
        int length = _controls.size();

        // A null from any control means its value failed validation; the loop stops and nothing is
        // sent.
        boolean isValidRequest = true;
        String[] params = new String[2];
        if (mode.equals("SMS")) {
            params[0] = _service.get_actNumber();
            params[1] = _service.get_actKeyword();
        }
        else {
            // For dial, params[1] starts empty and only collects control values, which are later
            // appended to the dial string.
            params[0] = _service.get_dialString();
            params[1] = "";
        }

        String arg;
        for (int i = 0; i < length; i++) {
            arg = _controls.get(i).getValue();
            if (arg == null) {
                isValidRequest = false;
                break;
            }
            else if (!arg.equals("")) {
                params[1] += " " + arg;
            }
        }

        if (isValidRequest) {
            // Dial with no values sends the dial string unchanged. Any space inside a value also
            // becomes '*', because all spaces are replaced after trimming.
            if (!mode.equals("SMS") && !params[1].equals("")) {
                params[0] += params[1].trim().replace(' ', '*') + "#";
            }
            // The factory picks the channel for the mode, and the channel reports back through
            // onChannelResponse on this fragment.
            Channel channel = ChannelFactory.getInstance().getChannel(getActivity(), this, mode);

            if (mode.equals("SMS")) {
                // A non-cancelable, indeterminate progress dialog, shown only for SMS and
                // dismissed in onChannelResponse.
                mPd = ProgressDialog.show(getActivity(), null, "Sending request...", true, false);
            }
            channel.execute(params);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The activity forwards results to every fragment. The flag makes only the fragment that
        // asked respond, and resetting it means a repeated delivery is ignored.
        if (_isRequestingPermission) {
            _isRequestingPermission = false;

            switch (requestCode) {
                case 69: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        proceedWithAction();
                    }
                    else {
                        InfoDialogFragment dg = new InfoDialogFragment();
                        dg.setArguments(R.string.permission_denied, getResources().getString(R.string.permission_denied_send_sms), getTag());
                        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                    }
                    break;
                }
                case 68: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        proceedWithAction();
                    }
                    else {
                        InfoDialogFragment dg = new InfoDialogFragment();
                        dg.setArguments(R.string.permission_denied, getResources().getString(R.string.permission_denied_call_phone), getTag());

                        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                    }
                    break;
                }
                // Code 70 results are passed on to each contact picker control.
                case 70: {
                    for (IServiceControl control : _controls) {
                        if (control instanceof IContactPickerServiceControl) {
                            ((IContactPickerServiceControl)control).onRequestPermissionsResult(permissions, grantResults);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onChannelResponse(int response_code) {
        if (mPd != null) {
            mPd.dismiss();
        }

        // Response codes not listed here produce no dialog.
        switch (response_code) {
            case Channel.OPERATION_COMPLETED:
                if (_service.get_interactionMode().equals("SMS")) {
                    // the confirmation SMS comes as a reply to this request
                    _smsReceiver = new SMSReceiver(this);
                    // Registered on the activity for SMS_RECEIVED; onSMSReceived unregisters it
                    // when the first incoming message arrives.
                    getActivity().registerReceiver(_smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
                    InfoDialogFragment dg = new InfoDialogFragment();
                    dg.setArguments(R.string.request_sent, getResources().getString(R.string.one_shot_successful), getTag());
                    dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                }
                else {
                    // For dial, the success dialog waits until the fragment resumes after the call
                    // screen.
                    _isResumingAfterDialing = true;
                }
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            case SmsManager.RESULT_ERROR_NULL_PDU:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                InfoDialogFragment dg = new InfoDialogFragment();
                dg.setArguments(R.string.error_title, getResources().getString(R.string.sms_send_failed), getTag());
                dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                break;
            case Channel.NETWORK_UNAVAILABLE:
                // Reuses the dg variable declared in the earlier case, since all cases of a switch
                // share one scope.
                dg = new InfoDialogFragment();
                dg.setArguments(R.string.error_title, getResources().getString(R.string.network_unavailable), getTag());
                dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                break;
        }
    }

    @Override
    public void onSMSReceived(String message) {
        // Unregistering on the first message means only one reply is handled per request.
        getActivity().unregisterReceiver(_smsReceiver);
        // A separate listener handles the result of the confirmation SMS, so onChannelResponse is
        // not entered again, which would register another receiver.
        final Channel channel = ChannelFactory.getInstance().getChannel(getActivity(), new Channel.IChannelResponseListener() {
            @Override
            public void onChannelResponse(int rc) {
                if (mPd != null) {
                    mPd.dismiss();
                }

                switch (rc) {
                    case Channel.OPERATION_COMPLETED:
                        InfoDialogFragment dg = new InfoDialogFragment();
                        dg.setArguments(R.string.request_sent, getResources().getString(R.string.one_shot_successful), getTag());

                        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        InfoDialogFragment sendFailedDg = new InfoDialogFragment();
                        sendFailedDg.setArguments(R.string.error_title, getResources().getString(R.string.sms_send_failed), getTag());
                        sendFailedDg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                        break;
                    default:
                        break;
                }
            }
        }, "SMS");
        mPd.setMessage("Sending confirmation...");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The user's answer is sent as "Yes" or "No" to the service's activation number through
        // the confirmation channel.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                channel.execute(_service.get_actNumber(), "Yes");
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                channel.execute(_service.get_actNumber(), "No");
            }
        });

        // Create the AlertDialog object and show it
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onContactsPermissionRequest() {
        // Set when a contact picker asks for a permission, so the code 70 result is not ignored.
        _isRequestingPermission = true;
    }
}
