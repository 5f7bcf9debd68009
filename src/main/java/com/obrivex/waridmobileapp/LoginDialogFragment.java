package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for a 4-character PIN. The host activity must implement ILoginDialogListener.
 */
public class LoginDialogFragment extends DialogFragment {
    interface ILoginDialogListener {
        /**
         * Returns whether the PIN was accepted. The dialog stays open when it was not.
         */
        Boolean onClickedSignIn(String pin);
        void onClickedCancel();
        /**
         * Receives the dialog, which is not dismissed here, so the host decides when to close it.
         */
        void onLoginSuccess(AlertDialog dlg);

    }
    // Use this instance of the interface to deliver action events
    private ILoginDialogListener mListener = null;
    private EditText pinEntered;

    // Override the Fragment.onAttach() method to instantiate the ILoginDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ILoginDialogListener so we can send events to the host
            mListener =  (ILoginDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement LoginDialogFragment.LoginDialogFragment interface");
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate the dialog layout
        final View dv = getActivity().getLayoutInflater().inflate(R.layout.logindialog, null);
        pinEntered = (EditText)dv.findViewById(R.id.password);
        // Limit the number of characters
        int maxLength = 4;
        // Caps input at 4 characters. With the length check below, sign-in needs exactly 4.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        pinEntered.setFilters(fArray);
        // Populate alert box
        builder.setTitle(R.string.signin_title)
                .setView(dv)
                        // Add action buttons
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                    // Registering a listener makes the builder add the positive button. Its click
                    // handling is replaced in onShow.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {


                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed before the host is told.
                        LoginDialogFragment.this.getDialog().cancel();
                        mListener.onClickedCancel();

                    }
                });

        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The button only exists once the dialog is shown. A View.OnClickListener does not
                // auto-dismiss, so failed attempts keep the dialog open.
                Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                // Redefine so the button doesn't close the dialog
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Keep the dialog open if login fails or the PIN is incomplete
                        if (pinEntered.getText().toString().length()<4){
                            Toast toast = Toast.makeText(getActivity(), "PIN should be 4 digits", Toast.LENGTH_LONG);
                            toast.show();

                        } else {

                            // Send the user pin to the activity
                            if (mListener.onClickedSignIn(pinEntered.getText().toString())) {
                                mListener.onLoginSuccess( ad );
                            } else {
                                Toast toast = Toast.makeText(getActivity(), "Incorrect Pin: Try again.", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }

                    }
                });
            }
        });

        return ad;
    }
}
