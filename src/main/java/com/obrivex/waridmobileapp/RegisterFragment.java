/*
 * Collects a subscriber number, checks it with the remote account service, and routes the user by
 * the result. A click on the register button checks the typed number and the network, shows a
 * modal wait dialog and starts CheckAccountStatus with the number. The task reports back through
 * onCheckAccountStatusEventSuccess or onCheckAccountStatusEventError, and onTaskFinihed closes the
 * wait dialog. An unknown account ends in an exit dialog. An already registered one is saved to
 * PersistentData and, after the info dialog's OK, replaced by a LoginFragment; a new one is passed
 * with its security questions to the host activity. _subno and _asyncService carry the number and
 * the running task from the click to the callbacks and to onDestroy.
 */
package com.obrivex.waridmobileapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.CheckAccountStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

public class RegisterFragment extends Fragment implements
                                        CheckAccountStatus.ICheckAccountStatusEventsListener,
                                        InfoDialogFragment.IInfoDialogListener
{
    public static final String TAG = "REG_FRAG";
    /**
     * Wait dialog shown while the remote check runs; it stays null until the first valid click
     * starts one.
     */
    private ProgressDialog mPd = null;
    /**
     * Last task started, kept so onDestroy can cancel it.
     */
    protected AsyncTask<?, ?, ?> _asyncService;
    private RegisterFragment.IRegisterFragmentEventsListener _listener;
    /**
     * Ten-digit number without its leading zero, set on a valid click and sent both to the task
     * and to the listener.
     */
    protected String _subno;

    @Override
    public void setArguments(Bundle b)
    {
    }

    /*
     * Declaring an interface that will be used to
     * communicate the fragment with the activity
     */
    interface IRegisterFragmentEventsListener
    {
        /**
         * Called when the account check reports a number that is not yet registered; qa holds the
         * questions returned with that result.
         */
        void onRegisterFragmentNewUserRegisteration(String subno, QuestionAnswer[] qa);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.register_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
         super.onViewCreated (v, savedInstanceState);

         final EditText et =  (EditText)v.findViewById(R.id.phonnumber);
         Button btn = (Button)v.findViewById(R.id.register_btn);
         btn.setOnClickListener(new View.OnClickListener()
         {
             @Override
             public void onClick(View v)
             {
                 // Accepts exactly eleven digits: a leading 0, then a non-zero digit and nine more
                 // digits. Group 1 drops the zero, so "03001234567" yields "3001234567", while
                 // "3001234567" or "00123456789" do not match and leave subno null.
                 Pattern p = Pattern.compile("^[0]([1-9][0-9]{9}$)");
                 Matcher m = p.matcher(et.getText().toString());

                 String subno = null;
                 // Anchored at both ends, the pattern can match at most once, so this loop sets
                 // subno at most once.
                 while(m.find())
                 {
                     subno = m.group(1);
                 }

                 if(subno != null)
                 {
                     _subno = subno;
                     FragmentActivity activity = getActivity();
                     ConnectivityManager cm =
                             (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

                     NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                     // A null active network means there is no connection; a connection still
                     // being set up counts as connected.
                     boolean isConnected = activeNetwork != null &&
                             activeNetwork.isConnectedOrConnecting();

                     if(!isConnected)
                     {
                         ExitDialogFragment dg = new ExitDialogFragment();
                         dg.setArguments(R.string.error_title, R.string.error_internet_not_connected);
                         dg.showAllowingStateLoss(activity.getSupportFragmentManager(), "exit_dg");
                     }
                     else
                     {
                         // Indeterminate, non-cancelable dialog; it stays up until onTaskFinihed
                         // or onDestroy dismisses it.
                         mPd = ProgressDialog.show(activity, null, null, true, false);
                         mPd.setContentView(R.layout.progressbarmain);

                         CheckAccountStatus remoteTask = new CheckAccountStatus(RegisterFragment.this);
                         _asyncService = remoteTask;
                         remoteTask.execute(_subno);
                     }
                 }
                 else
                 {
                     // The input failed the pattern, so nothing is sent and only a toast is shown.
                     Toast toast = Toast.makeText(getActivity(),
                             getResources().getString(R.string.subno_input_error),
                             Toast.LENGTH_LONG);

                     toast.show();
                 }
             }
         });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        FragmentActivity activity = getActivity();
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            // _listener is set only here, so case 2 of the success callback relies on the fragment
            // having resumed first.
            _listener = (RegisterFragment.IRegisterFragmentEventsListener) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement RegisterFragment.IRegisterFragmentEventsListener interface");
        }
    }

    @Override
    public void onCheckAccountStatusEventSuccess(int retval, QuestionAnswer[] qa, AuthResult authRes)
    {
        FragmentActivity activity = getActivity();

        // retval selects the outcome: 0 is an unknown account, 1 is already registered, and 2 is a
        // new user who needs security questions; any other value ends in an exit dialog.
        switch(retval)
        {
            case 0:
                ExitDialogFragment dg = new ExitDialogFragment();
                dg.setArguments(R.string.error_title, R.string.error_invalid_user_account);
                dg.showAllowingStateLoss(activity.getSupportFragmentManager(), "exit_dg");
                break;
            case 1:
                // Any subtype other than "PREP" is reported as Postpaid.
                String s = authRes.get_subtype().equals("PREP") ? "Prepaid" : "Postpaid";
                // The cast assumes the host is a DefaultActivity.
                DefaultActivity ca = (DefaultActivity)activity;
                ca._firebaseAnalytics.setUserProperty("Sub_Type", s);
                // These saved values are read back by onInfoDialogClickedOK when the user
                // confirms.
                PersistentData.updateDataField(activity, "phone", authRes.get_subno());
                PersistentData.updateDataField(activity, "subtype", authRes.get_subtype());

                InfoDialogFragment idg = new InfoDialogFragment();
                idg.setArguments(R.string.info_register_title,
                        getResources().getString(R.string.info_user_already_registered),
                        getTag());
                idg.showAllowingStateLoss(activity.getSupportFragmentManager(), "info_dg");
                break;
            case 2:
                _listener.onRegisterFragmentNewUserRegisteration(_subno, qa);
                break;
            default:
                try {
                    // Assert.fail throws, and the catch shows its message in an exit dialog.
                    Assert.fail("'AuthResult.get_retval()' can only have a value between 0 and 2");
                } catch (AssertionError ae) {
                    ExitDialogFragment d = new ExitDialogFragment();
                    d.setArguments(R.string.error_title, ae.getMessage(), true);
                    d.showAllowingStateLoss(activity.getSupportFragmentManager(), "exit_dg");
                }
                break;
        }
    }

    @Override
    public void onCheckAccountStatusEventError(String errMsg)
    {
        FragmentActivity activity = getActivity();
        // The null check skips the dialog when the fragment no longer has an activity.
        if(activity != null)
        {
            ExitDialogFragment dg = new ExitDialogFragment();
            dg.setArguments(R.string.error_title, errMsg, false);
            dg.showAllowingStateLoss(activity.getSupportFragmentManager(), "ok_dg");
        }
    }

    @Override
    public void onInfoDialogClickedOK(String senderTag)
    {
        FragmentActivity activity = getActivity();

        // Reads the number stored in case 1 of the success callback, not _subno, so the login
        // screen gets the number as the service returned it.
        String subno = PersistentData.getDataField(getActivity(), "phone");

        LoginFragment fragment = new LoginFragment();
        Bundle extras = new Bundle();
        extras.putString("subno", subno);
        fragment.setArguments(extras);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Replaces this fragment in activity_content; no back-stack entry is added.
        transaction.replace(R.id.activity_content, fragment);
        transaction.commit();
    }

    @Override
    public void onTaskFinihed()
    {
        hideWaitBar();
    }

    private void hideWaitBar()
    {
        if(mPd != null)
            mPd.dismiss();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(mPd != null)
            if(mPd.isShowing())
                mPd.dismiss();

        if(_asyncService != null)
        {
            // cancel(true) returns true only when it stopped a task that had not finished; only
            // then is the host activity finished as well.
            if(_asyncService.cancel(true))
            {
                getActivity().finish();
            }
        }
    }
}
