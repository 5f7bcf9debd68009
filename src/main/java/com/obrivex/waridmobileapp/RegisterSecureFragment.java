/*
 * Second registration step: the user picks one of the security questions passed in, types an
 * answer, and the number is registered with the remote service. setArguments reads the number and
 * the questions and builds the button handler. onResume fills the question spinner from _qa and
 * attaches that handler, and onItemSelected records which question is chosen. A click starts
 * RegisterUser with the number, question id and answer behind a wait dialog. The result arrives in
 * onRegisterUserSuccess or onRegisterUserError, and onTaskFinihed closes the dialog. On success
 * the number and subtype are stored and a greeting is shown; its OK tells the host activity that
 * registration is complete.
 */
package com.obrivex.waridmobileapp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.RegisterUser;

import junit.framework.Assert;

public class RegisterSecureFragment extends Fragment
        implements AdapterView.OnItemSelectedListener,
                   InfoDialogFragment.IInfoDialogListener,
                   RegisterUser.IRegisterUserListener
{
    public final static String TAG = "REG_SECURE_FRAG";
    protected AsyncTask<?, ?, ?> _asyncService;
    private String _subno;
    /**
     * Spinner position of the chosen question, equal to its index in _qa; it stays -1 until the
     * spinner reports a selection.
     */
    private int _selectedQuestionIndex = -1;
    private QuestionAnswer[] _qa;
    private ProgressDialog mPd = null;
    private IRegisterSecureFragmentEventsListener _listener;
    private View.OnClickListener _getpinButtonListener;

    /*
     * Declaring an interface that will be used to
     * communicate the fragment with the activity
     */
    interface IRegisterSecureFragmentEventsListener
    {
        void onRegisterSecureFragmentRegComplete();
    }

    /**
     * Precondition: call this before the fragment resumes, with a bundle holding "phone" and
     * "QUESTION_ANSWER_OBJECT". Otherwise _qa is null and onResume throws. The bundle is kept as the
     * arguments, so a recreated fragment gets this call again.
     */
    @Override
    public void setArguments(Bundle b)
    {
        super.setArguments(b);
        if(b != null)
        {
            _subno = b.getString("phone");
            _qa = (QuestionAnswer[])b.getParcelableArray(QuestionAnswer.PARECELABLE_KEY);
        }

        // The handler is only built here; it is attached to the button in onResume, once the views
        // exist.
        _getpinButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The field is looked up in the activity's view tree, so this works only once this
                // fragment's layout is attached.
                EditText tv = (EditText) getActivity().findViewById(R.id.answer_edittext);
                String answer = tv.getText().toString();

                // Only an empty string is rejected; an answer made only of spaces is still sent.
                if (answer.equals(""))
                {
                    Toast.makeText(getActivity(), "Please enter an answer", Toast.LENGTH_LONG).show();
                }
                else
                {
                    mPd = ProgressDialog.show(getActivity(), null, null, true, false);
                    mPd.setContentView(R.layout.progressbarmain);

                    RegisterUser remoteTask = new RegisterUser(RegisterSecureFragment.this);
                    _asyncService = remoteTask;

                    // Sends the id of the question at the selected spinner position, not its text,
                    // and passes null as the fourth argument.
                    remoteTask.execute(
                            _subno,
                            String.valueOf(_qa[_selectedQuestionIndex].get_id()),
                            answer, null);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The container only supplies layout parameters, because attachToRoot is false.
        ViewGroup vg = (ViewGroup) ((DefaultActivity)getActivity()).getFragmentContainer();

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.registerstrictuserlayout, vg, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            _listener = (IRegisterSecureFragmentEventsListener) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString()
                    + " must implement RegisterSecureFragment.IRegisterSecureFragmentEventsListener interface");
        }

        // Spinner entries are built in _qa order, so a spinner position indexes straight into _qa.
        String[] questions = new String[_qa.length];
        for (int i = 0; i<_qa.length; i++)
        {
            questions[i] = _qa[i].get_question();
        }

        Spinner spinner = (Spinner) getActivity().findViewById(R.id.question_picker);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, questions);

        dataAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(this);

        Button getpinBtn = (Button) getActivity().findViewById(R.id.register_btn);
        getpinBtn.setOnClickListener(_getpinButtonListener);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // This index is what the click handler uses to pick the question id.
        _selectedQuestionIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onRegisterUserSuccess(AuthResult authRes)
    {
        FragmentActivity activity = getActivity();

        // Unlike the account check, this result treats both 1 and 2 as a completed registration.
        switch(authRes.get_retval())
        {
            case 0:
                ExitDialogFragment dg = new ExitDialogFragment();
                dg.setArguments(R.string.error_title, R.string.error_invalid_user_account);
                dg.showAllowingStateLoss(activity.getSupportFragmentManager(), "exit_dg");
                break;
            case 1:
            case 2:
                String s = authRes.get_subtype().equals("PREP") ? "Prepaid" : "Postpaid";
                DefaultActivity ca = (DefaultActivity)activity;
                ca._firebaseAnalytics.setUserProperty("Sub_Type", s);
                PersistentData.updateDataField(activity, "phone", authRes.get_subno());
                PersistentData.updateDataField(activity, "subtype", authRes.get_subtype());

                // The greeting is the subtype-specific text followed by the common text.
                String subTypeGreet = authRes.get_subtype().equals("PREP") ?
                        getResources().getString(R.string.info_prep_user_greet) :
                        getResources().getString(R.string.info_post_user_greet);

                InfoDialogFragment idg = new InfoDialogFragment();
                idg.setArguments(R.string.info_register_title,
                        subTypeGreet + getResources().getString(R.string.info_user_common_greet),
                        getTag());
                idg.showAllowingStateLoss(activity.getSupportFragmentManager(), "info_dg");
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
    public void onRegisterUserError(String errMsg)
    {
        FragmentActivity activity = getActivity();

        ExitDialogFragment dg = new ExitDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, false);
        dg.showAllowingStateLoss(activity.getSupportFragmentManager(), "ok_dg");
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
    public void onInfoDialogClickedOK(String senderdTag)
    {
        // _listener is set in onResume, so this relies on the fragment having resumed.
        _listener.onRegisterSecureFragmentRegComplete();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mPd != null)
            if (mPd.isShowing())
                mPd.dismiss();

        if(_asyncService != null)
        {
            // The host activity is finished only when cancel stops a task that had not finished
            // yet.
            if(_asyncService.cancel(true))
            {
                getActivity().finish();
            }
        }
    }
}
