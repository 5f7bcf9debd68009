/*
 * Confirms before clearing the saved PIN. Yes writes "" to the "pin" field through PersistentData
 * and disables the view passed to setClickedView, while no only dismisses the dialog.
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Asks before clearing the stored PIN, so the next sign-in asks for it again. The tapped drawer row
 * is disabled once the PIN is cleared.
 */
public class ClearPINDialog extends DialogFragment
{
    /**
     * Must be set before the dialog is shown. It is a plain field, so after the fragment is
     * recreated it is null, and only the PIN is cleared.
     */
    private View _clickedView;

    public void setClickedView(View v)
    {
        _clickedView = v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.clear_pin_dialog_title);
        builder.setMessage(R.string.clear_pin_dialog_msg);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Stores an empty string rather than removing the field.
                PersistentData.updateDataField(getActivity(), "pin", "");
                // The null check lets the dialog be used without a view to disable.
                if (_clickedView != null)
                    _clickedView.setEnabled(false);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
