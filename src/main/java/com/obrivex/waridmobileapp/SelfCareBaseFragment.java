/*
 * Base for self care fragments that load remote data. onViewCreated shows a modal wait dialog with
 * a custom progress layout. Subclasses store their running AsyncTask in _asyncService and call
 * hideWaitBar from their callbacks. Pressing back on the dialog cancels the task and closes the
 * activity, and onDestroy cancels any task still stored.
 */
package com.obrivex.waridmobileapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

public class SelfCareBaseFragment extends Fragment implements DialogInterface.OnKeyListener
{
    protected String TAG;
    protected AsyncTask<?, ?, ?> _asyncService;
    protected ProgressDialog mPd = null;

    public String get_TAG()
    {
        return TAG;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The dialog is indeterminate and not cancelable, so a back press reaches only onKey
        // below.
        mPd = ProgressDialog.show(this.getActivity(), null, null, true,
                false);
        mPd.setContentView(R.layout.progressbarmain);
        mPd.setOnKeyListener(this); // to deal with 'back' press and
        // cancelling processing
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    protected void hideWaitBar()
    {
        if (mPd != null)
        {
            mPd.dismiss();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The wait dialog belongs to the activity that goes; onViewCreated shows a new one.
        hideWaitBar();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if ((_asyncService != null))
        {
            // cancel returns false when the task has already finished or been cancelled; the field
            // is cleared only when this call stopped it.
            if (_asyncService.cancel(true))
            {
                _asyncService = null;
            }
        }

        if ((mPd != null) && mPd.isShowing())
        {
            mPd.dismiss();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Every key except back is left to the dialog's default handling. Back is always consumed,
        // but the activity closes only if a task exists and cancel succeeds, so back does nothing
        // after the task has completed.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if ((_asyncService != null))
            {
                if (_asyncService.cancel(true))
                {
                    getActivity().finish();
                }
            }
        }
        else
        {
            result = false;
        }
        return result;
    }
}
