/*
 * Shows a one-button information dialog and reports the OK click to a listener chosen by tag.
 * setArguments must run before the dialog is shown; its values are saved in onSaveInstanceState
 * and restored in onCreateDialog. onActivityCreated binds the host activity as listener when the
 * tag equals INFO_DIALOG_LISTENER_IS_ACTIVITY, and otherwise the fragment registered under that
 * tag.
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class InfoDialogFragment extends DialogFragment
{

    private int mTitleID = -1;
    private String mMessage = null;
    private String _fTag;
    
    interface IInfoDialogListener
    {
        void onInfoDialogClickedOK(String tag);
    }
    
    private IInfoDialogListener mListener = null;
    public static final String INFO_DIALOG_LISTENER_IS_ACTIVITY = "listener_is_activity";
    

    public void setArguments(int titleID, String msg, String tag)
    {
        mTitleID = titleID;
        mMessage = msg;
        _fTag = tag;
    }

    /**
     * Commits while allowing state loss, so the dialog can be added even after the host has saved
     * its state, though it may then be lost on restore.
     */
    void showAllowingStateLoss(FragmentManager fm, String tag)
    {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // A recreated fragment starts with default field values, so the saved values replace them
        // here.
        if (savedInstanceState != null)
        {
            mTitleID = savedInstanceState.getInt("TITLE_ID");
            mMessage = savedInstanceState.getString("MESSAGE");
            _fTag = savedInstanceState.getString("TAG");
        }

        // If either argument is missing (a title id below zero or a null message), the placeholder
        // string is used for both title and message.
        if((mTitleID < 0) || (mMessage == null))
        {
            builder.setTitle(R.string.dummy_item).setMessage(R.string.dummy_item);
        }
        else
        {
            builder.setTitle(mTitleID).setMessage(mMessage);
        }

        builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (mListener != null)
                {
                    // This passes the tag the fragment was added under, not the listener tag
                    // _fTag.
                    mListener.onInfoDialogClickedOK(getTag());
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        try
        {
        	if (_fTag != null)
        	{
        		if (_fTag.equals(INFO_DIALOG_LISTENER_IS_ACTIVITY))
        		{
        			mListener = (IInfoDialogListener)activity;
                }
        		else
        		{
        			// If no fragment carries that tag, mListener stays null and the OK click
        			// notifies nobody.
        			mListener = (IInfoDialogListener)activity.getSupportFragmentManager().findFragmentByTag(_fTag);
        		}
        	}
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement InfoDialogFragment.IInfoDialogListener interface");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("TITLE_ID", mTitleID);
        outState.putString("MESSAGE", mMessage);
        outState.putString("TAG", _fTag);
    }
}
