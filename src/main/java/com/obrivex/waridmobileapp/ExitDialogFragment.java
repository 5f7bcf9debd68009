/*
 * Shows an alert with one button that either finishes the host activity or just closes the dialog.
 * The title and message are set through setArguments before showing, saved in onSaveInstanceState
 * and read back in onCreateDialog. There a message resource id takes precedence over a message
 * string.
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ExitDialogFragment extends DialogFragment
{
    /**
     * -1 marks the title and message ids as unset.
     */
    private int mTitleID = -1;
    private int mMessageID = -1;
    private String mMessage = null;
    private Boolean mExit = true;

    /**
     * Leaves the exit flag at its current value, which is true unless changed.
     */
    public void setArguments(int titleID, int msgID) {
        mTitleID = titleID;
        mMessageID = msgID;
    }

    public void setArguments(int titleID, String msg, Boolean doExit) {
        mTitleID = titleID;
        mMessage = msg;
        mExit = doExit;
    }

    void showAllowingStateLoss(FragmentManager manager, String tag) {
        // Commit this transaction even if it happens after the
        // activity state has been saved.
        FragmentTransaction ft = manager.beginTransaction();
        // Adds the fragment directly instead of calling show(), so commitAllowingStateLoss can be
        // used.
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (savedInstanceState != null) {
            mTitleID = savedInstanceState.getInt("TITLE_ID");
            mMessageID = savedInstanceState.getInt("MESSAGE_ID");
            mExit = savedInstanceState.getBoolean("EXIT_FLAG");
            mMessage = savedInstanceState.getString("MESSAGE");
        }
        String btnTitle;
        if(!mExit) {
            btnTitle = "OK";
        } else {
            btnTitle = "Exit";
        }
        if(mMessageID != -1){
            mMessage = getActivity().getResources().getString(mMessageID);
        }
        // Without a title id or any message, both fall back to the placeholder string.
        if(mTitleID >= 0 && mMessage != null){
            builder.setTitle(mTitleID)
                    .setMessage(mMessage);
        }
        else {
            builder.setTitle(R.string.dummy_item)
                    .setMessage(R.string.dummy_item);
        }
        builder.setNegativeButton(btnTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // With the exit flag set the whole activity finishes; otherwise only the
                        // dialog is cancelled.
                        if(mExit) {
                            getActivity().finish();
                        } else {
                            getDialog().cancel();
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // These are saved under the same keys onCreateDialog restores, so a recreated dialog keeps
        // its text and button.
        out.putInt("TITLE_ID", mTitleID);
        out.putInt("MESSAGE_ID", mMessageID);
        out.putBoolean("EXIT_FLAG", mExit);
        out.putString("MESSAGE", mMessage);
    }
}
