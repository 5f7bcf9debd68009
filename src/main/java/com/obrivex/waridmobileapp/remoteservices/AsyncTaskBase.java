/*
 * Base for network tasks that checks connectivity before running and reports a generic no-internet
 * error through a subclass callback; the listener supplies the activity used for both the check
 * and the error text.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.obrivex.waridmobileapp.R;

public abstract class AsyncTaskBase<X, Y, Z> extends AsyncTask<X, Y, Z> {
    /**
     * Must be set through setListener before execute, because onPreExecute reads it.
     */
    private IAsyncTaskBaseListener mListener;
    protected ServerException _se;

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

		// When offline, the task is cancelled before doInBackground; generalErrorCallback runs
		// only if the cancel succeeds.
		if (!isConnected(mListener.getActivity()))
			if(cancel(true))
				generalErrorCallback();
    }

    public Boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            return true;
        return false;
    }

	protected abstract void generalErrorCallback();
	
	protected String getErrorMessage() {
		return (mListener.getActivity().getResources().getString(R.string.error_internet_not_connected));
	}
	
    protected void setListener(IAsyncTaskBaseListener setterListener) {
        mListener = setterListener;
    }

    protected IAsyncTaskBaseListener getListener() {
        return mListener;
    }

	public static interface IAsyncTaskBaseListener {
		public Activity getActivity();
	}
}
