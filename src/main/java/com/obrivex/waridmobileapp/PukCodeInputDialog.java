/*
 * Collects a 13-digit CNIC, asks the server for the PUK code through GetPukCode using the stored
 * token, and reports the outcome in an InfoDialogFragment. The positive button gets its real
 * listener in onShow, so invalid input shows only a toast and the dialog stays open. A progress
 * dialog stays up while the request runs, and both callbacks hide it before showing their result.
 * When an info dialog reports OK, a tag that starts with "401" sends the user back to
 * HomeActivity; any other tag dismisses this dialog.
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

import com.obrivex.waridmobileapp.remoteservices.GetPukCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PukCodeInputDialog extends DialogFragment implements GetPukCode.IGetPukCodeListener, InfoDialogFragment.IInfoDialogListener {
    /**
     * Set only while a request is running; hideWaitBar clears it, so a repeated hide does nothing.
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
        builder.setView(inflater.inflate(R.layout.pukcodeinputdialoglayout, null))
                .setPositiveButton(R.string.get_puk_code, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // replaced in the OnShowListener so the dialog stays open on invalid input
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Stops running once the dialog is shown, because onShow gives the
                        // negative button its own listener that calls dismiss.
                        PukCodeInputDialog.this.getDialog().cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The buttons exist only after the dialog is shown. A View.OnClickListener set on
                // a button replaces the builder's handler, which would otherwise close the dialog
                // on every click.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A CNIC is exactly 13 digits and the first digit cannot be 0
                        String cnic = null;
                        EditText et = (EditText) alertDialog.findViewById(R.id.cnic);
                        // The anchors require the whole input to match. For example,
                        // "1234567890123" passes, while "0123456789012" and anything containing
                        // dashes fail.
                        Pattern p = Pattern.compile("^[1-9][0-9]{12}$");
                        Matcher m = p.matcher(et.getText().toString());
                        // With both anchors at most one match exists, so the loop runs at most
                        // once; cnic stays null when there is no match.
                        while (m.find()) {
                            cnic = m.group(0);
                        }

                        if (cnic != null) {
                            onPukCodeInputDialogClickedOK(cnic);
                        } else {
                            // invalid CNIC entered by user
                            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.puk_code_cnic_input_error),
                                    Toast.LENGTH_LONG);

                            toast.show();
                        }
                    }

                    public void onPukCodeInputDialogClickedOK(String cnic) {
                        // The last argument makes the progress dialog non-cancelable, so the user
                        // cannot close it while the request runs; a custom layout replaces its
                        // content.
                        mPd = ProgressDialog.show(getActivity(), null, null, true, false);
                        mPd.setContentView(R.layout.progressbarmain);
                        mPd.show();

                        String token = PersistentData.getDataField(getActivity(), "token");
                        // Arguments go in the order token, then CNIC; the result comes back
                        // through onGetPukCodeSuccess or onGetPukCodeError.
                        new GetPukCode(PukCodeInputDialog.this).execute(token, cnic);
                    }
                });
                b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PukCodeInputDialog.this.dismiss();
                    }
                });

            }
        });

        return alertDialog;
    }

    @Override
    public void onInfoDialogClickedOK(String tag) {
        // indexOf equal to 0 means the tag starts with "401"; a null tag would throw here.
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
    public void onGetPukCodeSuccess(String result) {
        hideWaitBar();
        InfoDialogFragment dg = new InfoDialogFragment();
        // The PUK result is appended directly to the success text, and this dialog's own tag is
        // passed along to the info dialog.
        dg.setArguments(R.string.puk_code_success_title, getResources().getString(R.string.puk_code_success_msg) + result, getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
    }

    @Override
    public void onGetPukCodeError(String errMsg) {
        hideWaitBar();
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        // The error text also serves as the fragment-manager tag for the info dialog.
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
    }

    private void hideWaitBar() {
        if (mPd != null) {
            mPd.dismiss();
            mPd = null;
        }
    }
}
