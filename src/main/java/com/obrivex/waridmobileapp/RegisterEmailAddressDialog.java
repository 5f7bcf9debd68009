/*
 * Takes an email address, checks it against a pattern, and registers it for the current subscriber
 * with RegisterEmailWithServer, using the stored token and phone number. The positive button gets
 * its real listener in onShow, so invalid input only shows a toast and the dialog stays open. A
 * progress dialog stays up while the request runs; each callback hides it and reports through an
 * InfoDialogFragment. When an info dialog reports OK, a tag starting with "401" returns to
 * HomeActivity, and any other tag dismisses this dialog.
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.RegisterEmailWithServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterEmailAddressDialog extends DialogFragment implements RegisterEmailWithServer.IRegisterEmailWithServerListener, InfoDialogFragment.IInfoDialogListener {
    /**
     * Non-null only while the registration request's progress dialog is showing.
     */
    private ProgressDialog mPd = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.registeremaildialoglayout, null))
                .setPositiveButton(R.string.resgister_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // replaced in the OnShowListener so the dialog stays open on invalid input
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Stops running once the dialog is shown, because onShow gives the
                        // negative button a listener that calls dismiss.
                        RegisterEmailAddressDialog.this.getDialog().cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The buttons exist only after the dialog is shown. A View.OnClickListener set on
                // a button replaces the builder's auto-dismissing handler.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText et = (EditText) alertDialog.findViewById(R.id.email_edittext);
                        String emailInput = et.getText().toString();
                        if (isValidEmail(emailInput)) {
                            onRegisterButtonClicked(emailInput);
                        } else {
                            // invalid email entered by user
                            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.email_input_error),
                                    Toast.LENGTH_LONG);

                            toast.show();
                        }
                    }

                    private boolean isValidEmail(String email) {
                        String regExPattern = "(^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+)@([a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$)";

                        Pattern p = Pattern.compile(regExPattern);
                        Matcher m = p.matcher(email);
                        // The parameter is reused to hold the match; it stays null when nothing
                        // matches.
                        email = null;
                        // The pattern is anchored at both ends, so this loop finds at most one
                        // match: the whole input.
                        while (m.find()) {
                            email = m.group(0);
                        }

                        return email != null;
                    }
                });
                b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RegisterEmailAddressDialog.this.dismiss();
                    }
                });
            }

            public void onRegisterButtonClicked(String email) {
                // The progress dialog is non-cancelable and uses a custom layout; it stays up
                // until a callback calls hideWaitBar.
                mPd = ProgressDialog.show(getActivity(), null, null, true, false);
                mPd.setContentView(R.layout.progressbarmain);
                mPd.show();

                // The token and phone number are read from PersistentData and passed in the order
                // token, subscriber number, email.
                String token = PersistentData.getDataField(getActivity(), "token");
                String subno = PersistentData.getDataField(getActivity(), "phone");
                new RegisterEmailWithServer(RegisterEmailAddressDialog.this).execute(token, subno, email);
            }
        });

        return alertDialog;
    }

    @Override
    public void onInfoDialogClickedOK(String tag) {
        // called as result of Info Dialog dismissed
        if (tag.indexOf("401") == 0) {
            // token expired, return to the start of the application
            Intent i = new Intent(getActivity(), HomeActivity.class);
            // CLEAR_TOP closes any activities above an existing HomeActivity in the task and
            // brings it to the front.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXIT", true);
            startActivity(i);
        } else {
            dismiss();
        }
    }

    @Override
    public void onRegisterEmailWithServerSuccess(boolean result) {
        if (getActivity() == null) { return; } // detached (recreated while waiting): nowhere to show it
        hideWaitBar();
        int msgId = R.string.email_registered;
        // A false result selects the "not registered" text, but it is still shown under the normal
        // dialog title rather than as an error.
        if (!result) { msgId = R.string.email_not_registered; }

        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.register_email_dialog_title, getResources().getString(msgId), getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
    }

    @Override
    public void onRegisterEmailWithServerError(String errMsg) {
        if (getActivity() == null) { return; } // detached (recreated while waiting): nowhere to show it
        hideWaitBar();
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        // The error text also serves as the fragment-manager tag for the info dialog.
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
    }

    private void hideWaitBar() {
        // The null check makes repeat calls harmless, and clearing the field prevents a second
        // dismiss.
        if (mPd != null) {
            mPd.dismiss();
            mPd = null;
        }
    }
}
