/*
 * Builds a yes/no alert. Yes opens the system locale settings screen and no just dismisses the
 * dialog.
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

/**
 * Offers to open the system language settings, like HomeActivity's one-time language prompt.
 */
public class ChangeLanguageDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.language_dialog_title);
        builder.setMessage(R.string.language_dialog_msg);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Launches the platform's locale settings screen from this fragment without asking
                // for a result.
                startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only closes the dialog and leaves the current language unchanged.
                dialog.dismiss();
            }
        });
        // The created dialog is shown and managed by the DialogFragment.
        return builder.create();
    }
}
