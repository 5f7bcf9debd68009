/*
 * A confirmation dialog that, on OK, makes sure the SEND_SMS permission is held and then sends an
 * SMS command through the "SMS" Channel from ChannelFactory. The title, message and SMSCommand
 * come from setArguments. onSaveInstanceState saves them and onCreateDialog restores them, so they
 * survive recreation. proceedWithAction shows a progress dialog and starts the channel;
 * onChannelResponse closes it and shows an InfoDialogFragment for success, SMS failure or no
 * network. Acknowledging that info dialog dismisses this one.
 */
package com.obrivex.waridmobileapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

public class QuickActionDialogFragment extends DialogFragment implements Channel.IChannelResponseListener, InfoDialogFragment.IInfoDialogListener {
    private ProgressDialog mPd = null;
    /**
     * These hold literal text, not resource ids: they are passed as strings to setTitle and
     * setMessage.
     */
    private String _titleId = null;
    private String _messageId = null;
    private SMSCommand _smsCommand = null;

    // the tag argument is not used
    public void setArguments(String titleId, String msg, SMSCommand smsCommand, String tag) {
        _titleId = titleId;
        _messageId = msg;
        _smsCommand = smsCommand;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // After recreation the fields are reset, so the saved values replace them here.
        if (savedInstanceState != null) {
            _titleId = savedInstanceState.getString("TITLE_ID");
            _messageId = savedInstanceState.getString("MESSAGE_ID");
            _smsCommand = savedInstanceState.getParcelable("SMS_COMMAND");
        }

        // Both values must be non-null; otherwise a placeholder resource string fills both the
        // title and the message.
        if (_titleId != null && _messageId != null) {
            builder.setTitle(_titleId).setMessage(_messageId);
        } else {
            builder.setTitle(R.string.dummy_item).setMessage(R.string.dummy_item);
        }

        // These empty handlers still make the builder create the buttons. The real listeners are
        // attached in onShow, so a click no longer closes the dialog automatically.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // replaced in the OnShowListener
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // replaced in the OnShowListener
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The permission is checked on every click, so a grant or revoke made in
                        // settings takes effect at once.
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // Request code 69 tags this request. Asked through the fragment, the
                            // result reaches its onRequestPermissionsResult, which sends the SMS.
                            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 69);
                        } else {
                            // permission already available, proceed with action
                            proceedWithAction();
                        }
                    }
                });
                // Cancel just closes the dialog.
                b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        QuickActionDialogFragment.this.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    private void proceedWithAction() {
        // The channel reports its result to this fragment through onChannelResponse.
        Channel channel = ChannelFactory.getInstance().getChannel(getActivity(), this, "SMS");
        // The progress dialog is non-cancelable, so it stays up until onChannelResponse dismisses
        // it.
        mPd = ProgressDialog.show(getActivity(), null, "Sending SMS...", true, false);
        // Without an SMSCommand, keyword "4G" is sent to number "5555"; otherwise the command's
        // own number and keyword are used.
        channel.execute(_smsCommand == null ? "5555" : _smsCommand.get_number(), _smsCommand == null ? "4G" : _smsCommand.get_keyword());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results the activity forwards for other requests pass through. An empty grantResults
        // array, as from an interrupted request, is treated as a denial.
        if (requestCode != 69) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // now proceed with action
            proceedWithAction();
        } else {
            // On denial, an explanation is shown instead of sending.
            InfoDialogFragment dg = new InfoDialogFragment();
            dg.setArguments(R.string.permission_denied, getResources().getString(R.string.permission_denied_send_sms), getTag());
            dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog.
        outState.putString("TITLE_ID", _titleId);
        outState.putString("MESSAGE_ID", _messageId);
        outState.putParcelable("SMS_COMMAND", _smsCommand);
    }

    @Override
    public void onChannelResponse(int response_code) {
        // The progress dialog from proceedWithAction is closed before any result dialog appears.
        if (mPd != null) {
            mPd.dismiss();
        }

        // Channel constants and SmsManager error codes share one switch. Any other code falls to
        // default, shows nothing and leaves this dialog open.
        switch (response_code) {
            case Channel.OPERATION_COMPLETED:    // success
            {
                InfoDialogFragment dg = new InfoDialogFragment();
                dg.setArguments(R.string.request_sent, getResources().getString(R.string.one_shot_successful), getTag());
                dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                break;
            }
            case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
            case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
            case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
            {
                InfoDialogFragment dg = new InfoDialogFragment();
                dg.setArguments(R.string.error_title, getResources().getString(R.string.sms_send_failed), getTag());
                dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                break;
            }
            case Channel.NETWORK_UNAVAILABLE: // no or turned off network connectivity available
            {
                InfoDialogFragment dg = new InfoDialogFragment();
                dg.setArguments(R.string.error_title, getResources().getString(R.string.network_unavailable), getTag());
                dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                break;
            }
            default:
            {

            }
        }
    }

    @Override
    public void onInfoDialogClickedOK(String tag) {
        // Any acknowledgment closes this dialog, whatever the tag.
        dismiss();
    }
}
