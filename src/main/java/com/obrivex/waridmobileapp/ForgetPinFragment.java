/*
 * Lets the user ask for their PIN by answering a chosen security question, with delivery by SMS or
 * by email. setArguments supplies the questions and registered email, and onViewCreated turns the
 * email into display text. onResume then fills the question spinner, wires the Get PIN button and
 * the delivery radio group, and starts in SMS mode. The button runs a RetrievePin task with the
 * stored phone number, the selected question's id, the answer and the email flag; its success and
 * error callbacks close the progress dialog and show an InfoDialogFragment. The hosting activity
 * must implement IForgetPinFragmentEventsListener, which is told when a PIN was sent or when there
 * are no questions.
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.RetrievePin;

import java.util.Locale;

public class ForgetPinFragment extends Fragment implements
		AdapterView.OnItemSelectedListener, RetrievePin.IRetrieveResponseListener,
		InfoDialogFragment.IInfoDialogListener {
	public static final String TAG = "FORGET_PIN_FRAG";
 	/**
 	 * Questions from the arguments: each one's text fills the spinner, and the selected one's id
 	 * goes to RetrievePin.
 	 */
 	private QuestionAnswer[] _qa;
 	private View.OnClickListener _getpinButtonListener;
 	/**
 	 * Spinner position, set by onItemSelected and used to index _qa when Get PIN is pressed; it is
 	 * -1 until a selection arrives.
 	 */
 	private int _selectedQuestionIndex = -1;
 	/**
 	 * Holds the raw registered email until onViewCreated replaces it with the formatted display
 	 * text.
 	 */
 	private String _email;
 	private ProgressDialog mPd = null;
 	private boolean _emailRegistered;
 	private boolean _isEmailChosen;
 	protected AsyncTask<?,?, ?> _asyncService;
 	private IForgetPinFragmentEventsListener _listener;
 	
 	/**
 	 * Called on success and when there are no questions to ask; what follows is up to the
 	 * activity.
 	 */
 	interface IForgetPinFragmentEventsListener{
 		void onForgetPinFragmentRetrievePinEvent();
 	}
	/**
	 * Reads the question list and registered email. The Get PIN listener is built only here. The
	 * bundle is kept as the arguments, so a recreated fragment gets this call again.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args != null) {
			_qa = (QuestionAnswer[]) args
					.getParcelableArray(QuestionAnswer.PARECELABLE_KEY);
			_email = args.getString("EMAIL");
		} 
		_getpinButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText tv = (EditText) getActivity().findViewById(R.id.answer_edittext);
				String answer = tv.getText().toString();
				// An empty answer is allowed only in email mode; in SMS mode it is refused with a
				// toast and no request is sent.
				if (answer.equals("") && !_isEmailChosen)
				{
					Toast.makeText(getActivity(),
							getString(R.string.retreive_pin_invalid_input_msg),
							Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					mPd = ProgressDialog.show(getActivity(), null, null,
							true, false);
					mPd.setContentView(R.layout.progressbarmain);
					String subno = PersistentData.getDataField(getActivity(), "phone");
					RetrievePin remoteTask = new RetrievePin(ForgetPinFragment.this);
	        		_asyncService = remoteTask;
	        		// Four string parameters in fixed order: phone number, question id, answer,
	        		// and TRUE or FALSE for email delivery.
	        		remoteTask.execute(new String[]{subno,String.valueOf(_qa[_selectedQuestionIndex].get_id()),answer,_isEmailChosen?"TRUE":"FALSE"});
				}
			}
		};	
	
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup viewGroup = (ViewGroup) ((DefaultActivity) getActivity())
				.getFragmentContainer();
		View rootView = inflater.inflate(R.layout.forgetpinlayout,
				viewGroup, false);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (_email != null)
		{
			// The literal text "null" counts as no email, as does an empty string; a missing
			// argument leaves _emailRegistered false.
			if (_email.equals("null") || _email.equals("") )
			{
				_emailRegistered = false;
			}else
			{
				_emailRegistered = true;
			}
			_email = String.format(Locale.ENGLISH, getString(R.string.retrieve_pin_email_text), _email);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		try {
		// Resolved on every resume, so the cast fails loudly if the activity does not implement
		// the listener.
		_listener = (IForgetPinFragmentEventsListener)getActivity();
	    } catch (ClassCastException e) {
	         throw new ClassCastException(getActivity().toString() + " must implement ForgetPinFragment.IForgetPinFragmentEventsListener interface");
	    }
		
		// With no questions there is nothing to show, so the activity is told straight away and
		// the views are left unwired.
		if (_qa == null || _qa.length <= 0 ) {
			_listener.onForgetPinFragmentRetrievePinEvent();
			return;
		}
		String[] questions = new String[_qa.length];
		for (int i = 0; i < _qa.length; i++) {
			questions[i] = _qa[i].get_question();
		}
		Spinner spinner = (Spinner) getActivity().findViewById(R.id.question_picker);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_item, questions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		Button getpinBtn = (Button) getActivity().findViewById(R.id.getpin_btn);
		getpinBtn.setOnClickListener(_getpinButtonListener);
		RadioGroup rg = (RadioGroup) getActivity().findViewById(R.id.rg_pin_mode);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	
                onRadioButtonClicked(checkedId);
            }
        });
		TextView emailMode = (TextView) getActivity().findViewById(R.id.email_mode);
		emailMode.setText(_email);
		((RadioButton) getActivity().findViewById(R.id.rb_sms)).setChecked(true);
	}

	public void onRadioButtonClicked(int checkedId) {

	    switch (checkedId)
	    {
	        case R.id.rb_sms:
	        	_isEmailChosen = false;
	        	setupSMSMode();
	            break;
	        case R.id.rb_email:
	        	_isEmailChosen = true;
	        	setupEmailMode();
	            break;
	    }
	}
	
	private void setupEmailMode()
	{
		// Without a registered email, a non-cancelable notice appears whose OK rechecks SMS, which
		// switches the views back through onRadioButtonClicked.
		if (!_emailRegistered)
		{
			showNoEmailNotifyDialog();
		}
		getView().findViewById(R.id.email_mode).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.sms_mode).setVisibility(View.GONE);
	}
	private void setupSMSMode()
	{
		getView().findViewById(R.id.email_mode).setVisibility(View.GONE);
		getView().findViewById(R.id.sms_mode).setVisibility(View.VISIBLE);
	}
	
	private void showNoEmailNotifyDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.register_email_dialog_title);
		builder.setMessage(R.string.no_registered_email)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((RadioButton) getView().findViewById(R.id.rb_sms)).setChecked(true);
						dialog.dismiss();
					}
				})
               .setCancelable(false);
        AlertDialog dialog = builder.create();
    	dialog.show();
	}
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		_selectedQuestionIndex = pos;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	@Override
	public void onRetrieveResponseSuccess(Boolean res) {
		hideWaitBar();
		if (res){
			RadioButton rbEmail = (RadioButton) getView().findViewById(R.id.rb_email);
			// The message follows the radio state at the time of the reply, not the flag sent with
			// the request.
			boolean isEmailModeChosen = rbEmail.isChecked();
			int msgId = R.string.retrieve_pin_success_msg;
			if (isEmailModeChosen){
				msgId = R.string.retrieve_pin_via_email_success_msg;
			}
			InfoDialogFragment dg = new InfoDialogFragment();
			dg.setArguments(R.string.retrieve_pin_success_title, getResources().getString(msgId), this.getTag());
			// showAllowingStateLoss lets the dialog appear even if the reply lands after the
			// activity saved its state.
			dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
			_listener.onForgetPinFragmentRetrievePinEvent();
			
		}
		else
		{
			InfoDialogFragment dg = new InfoDialogFragment();
			dg.setArguments(R.string.retrieve_pin_error_title, getResources().getString(R.string.retrieve_pin_error_msg), this.getTag());
			dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
		}
		
	}
	@Override
	public void onRetrieveResponseError(String errMsg) {
		hideWaitBar();
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		// The error text doubles as the fragment tag.
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
	}
	private void hideWaitBar() {
		if (mPd != null){
			mPd.dismiss();
			}
	}

	@Override
	public void onInfoDialogClickedOK(String contextTag) {
		
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mPd != null && mPd.isShowing())
		{
			mPd.dismiss();
		}
		// cancel returns true only for a task that had not finished, so the activity closes only
		// when a request was still running.
		if (_asyncService != null && _asyncService.cancel(true))
			getActivity().finish();
	}

}
