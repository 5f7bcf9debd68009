/*
 * Runs the sign-in screen in one of two modes. When the stored PIN has exactly four characters it
 * shows only a progress layout and signs in at once; otherwise it shows the sign-in form and wires
 * its buttons. A successful SignInUser call stores the token, subscriber type and customer
 * details, builds the CMS content and starts GetSubscribedServices. That fetch then records an
 * install flag for each CMS service and opens HomeActivity with values kept from the sign-in
 * response. The fragment is retained, so _asyncService, the listeners and the response fields
 * outlive activity recreation, while mPd is rebuilt for each new view.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.ForgetPin;
import com.obrivex.waridmobileapp.remoteservices.GetSubscribedServices;
import com.obrivex.waridmobileapp.remoteservices.SignInUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginFragment extends Fragment implements SignInUser.ISignInUserListener, ForgetPin.IForgotPinResponseListener,
		InfoDialogFragment.IInfoDialogListener, GetSubscribedServices.ISubServicesFetchListener {

	public static final String TAG = "LOGIN_FRAG";
	/**
	 * Holds the most recently started remote task: onResume checks it so a running auto-login is
	 * not started twice, and onDestroy cancels it.
	 */
	protected AsyncTask<?, ?, ?> _asyncService;
	private String mSubno;
	/**
	 * These four values are copied from the sign-in response and only read later, when they are
	 * passed to HomeActivity as intent extras after the services fetch succeeds.
	 */
	private boolean _isUpdateRequired;
	private int _cmsVersion;
	private boolean _isTestingDevice;
	private String _gcmIdWithServer;
	/**
	 * Created lazily by the click listeners and reused on later clicks; onDestroyView sets it back
	 * to null because the dialog belongs to the activity that is going away.
	 */
	private ProgressDialog mPd = null;
	private OnClickListener _changeUserClickListener, _signInBtnClickListener, _forgotPinClickListener;
	
	/**
	 * Reads "subno" and builds the click listeners here rather than in onCreate, so this must be
	 * called with a non-null bundle before the fragment resumes. The bundle is kept as the
	 * arguments, so a fragment recreated after process death gets this call again.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mSubno = args.getString("subno");
		_changeUserClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// _listener is assigned in onResume, which runs before this listener is attached
				// to any view.
				_listener.onLoginFragmentChangeUserRequestedEvent();
			}
		};

		_forgotPinClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is created once per screen and reused on later clicks.
				if (mPd == null) {
					mPd = ProgressDialog.show(getActivity(), null, null, true, false);
					mPd.setContentView(R.layout.progressbarmain);
				} else {
					mPd.show();
				}

				// The phone number is sent exactly as typed, with no format check on this path.
				EditText phoneField = (EditText) getActivity().findViewById(R.id.registered_phonenumber);
				String msisdn = phoneField.getText().toString();
				String[] params = { msisdn };
				ForgetPin remoteTask = new ForgetPin(LoginFragment.this);
				// Keeping the task lets onDestroy cancel it if the fragment is destroyed
				// mid-request.
				_asyncService = remoteTask;
				remoteTask.execute(params);
			}
		};
		
		_signInBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				
				EditText tv = (EditText) activity.findViewById(R.id.pin_edittext);
				String pin = null;
				// The pattern is anchored at both ends, so there is at most one match and pin
				// stays null unless the whole text is exactly four ASCII digits. For example
				// "0420" gives "0420", while "12345" or "12a4" leave pin null and fall through to
				// the toast.
				Pattern p = Pattern.compile("^[0-9]{4}$");
				Matcher m = p.matcher(tv.getText().toString());
				while (m.find()) {
					pin = m.group(0);
				}
				
				if (pin != null) {
					if (mPd == null) {
						mPd = ProgressDialog.show(activity, null, null, true, false);
						mPd.setContentView(R.layout.progressbarmain);
					} else {
						mPd.show();
					}
					
					// Uses the clicked button's window token to hide the keyboard before the wait
					// dialog covers the screen.
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    
					EditText phoneField = (EditText) activity.findViewById(R.id.registered_phonenumber);
					SharedPreferences cmsDataStore = activity.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);
					// Falls back to a fixed version number when no CMS version has been stored
					// yet.
					int cmsVersion = cmsDataStore.getInt("CMS_DATA_VER", 1577);
					// Parameter order is phone, PIN, CMS version; the auto-login call in onResume
					// builds the same array.
					String[] params = { phoneField.getText().toString(), pin, String.valueOf(cmsVersion) };
					
					SignInUser remoteTask = new SignInUser(LoginFragment.this);
					_asyncService = remoteTask;
					remoteTask.execute(params);
				} else {
					// The Urdu message is used only when the app locale is Urdu; every other
					// locale gets the English text.
					boolean isRTL = ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU);
					String msg;
					if (isRTL) {
						msg = "\u067e\u0646 \u06a9\u0648\u0688 \u0686\u0627\u0631 \u06c1\u0646\u062f\u0633\u0648\u06ba \u067e\u0631 \u0645\u0634\u062a\u0645\u0644 \u06c1\u0648\u0646\u0627 \u0686\u0627\u06c1\u06cc\u0626\u06d2";
					} else {
						msg = "PIN code must be 4 digit";
					}
					
					Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		};
	}

	/**
	 * The host activity must implement this; onResume casts to it and throws a descriptive
	 * ClassCastException if it does not.
	 */
	interface ILoginFragmentEventsListener {
		void onLoginFragmentChangeUserRequestedEvent();
		void onLoginFragmentForgetPinRequestedEvent(ForgetPin.ForgetPinData data);
	}
	
	private ILoginFragmentEventsListener _listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained, fields set in setArguments and the running task
		// survive configuration changes, and only view-bound state has to be rebuilt.
		setRetainInstance(true);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The container is passed only for layout parameters; attachToRoot is false, so the
		// fragment manager adds the returned view.
		ViewGroup viewGroup = (ViewGroup) ((DefaultActivity)getActivity()).getFragmentContainer();
		String pin = PersistentData.getDataField(getActivity(), "pin");
		View v;
		// A stored PIN of length four selects auto-login, and only a progress layout is shown
		// while onResume signs in; onResume and onSignInUserSuccess repeat this same test, so the
		// layout and their branches agree.
		if(pin.length() == 4)
		{
			v = inflater.inflate(R.layout.progressbarmain, viewGroup, false);
		} else {
			v = inflater.inflate(R.layout.signin_layout, viewGroup, false);
		}

		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// The cast runs on every resume so a retained fragment picks up the newly created
			// activity after recreation.
			_listener = (ILoginFragmentEventsListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement LoginFragment.ILoginFragmentEventsListener interface");
		}

		Activity activity = getActivity();
		String pin = PersistentData.getDataField(activity, "pin");
		Boolean autoLogin = pin.length() == 4;
		
		if (autoLogin) {
			// A sign-in still running (the screen was left and resumed meanwhile) is not started
			// twice.
			if (_asyncService != null && _asyncService.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
			SharedPreferences cmsDataStore = activity.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);
			int cmsVersion = cmsDataStore.getInt("CMS_DATA_VER", 1577);
			// Auto-login uses the number from the arguments because no phone field is inflated in
			// this mode.
			String[] params = { mSubno, pin, String.valueOf(cmsVersion) };
			
			SignInUser remoteTask = new SignInUser(LoginFragment.this);
			_asyncService = remoteTask;
			remoteTask.execute(params);
		} else {
			// Views are found through the activity, and they exist only when signin_layout was
			// inflated in onCreateView.
			EditText phoneField = (EditText) activity.findViewById(R.id.registered_phonenumber);
			phoneField.setText(mSubno);
			
			TextView forgotPin = (TextView)activity.findViewById(R.id.forgotpin);
			forgotPin.setOnClickListener(_forgotPinClickListener);

			Button signInButton = (Button) activity.findViewById(R.id.signin_btn);
			signInButton.setOnClickListener(_signInBtnClickListener);

			TextView changeUser = (TextView) activity.findViewById(R.id.change_user);
			changeUser.setOnClickListener(_changeUserClickListener);
		}
	}

	@Override
	public void onSignInUserSuccess(JSONObject res) {
		// The result can arrive after the activity is gone; in that case nothing is stored and no
		// further request is made.
		if (getActivity() != null) {
			try {
				_isUpdateRequired = res.getBoolean("IsUpdateRequire");
				_cmsVersion = res.getInt("Version");
				_isTestingDevice = res.getBoolean("isTestingDevice");
				// optString is used only for deviceId; the other keys are read with the throwing
				// getters, so a missing key lands in the catch at the bottom.
				_gcmIdWithServer = res.optString("deviceId");
				
				Activity activity = getActivity();
				String pin = PersistentData.getDataField(activity, "pin");
				Boolean autoLogin = pin.length() == 4;
				
				// In form mode the typed PIN is saved only when the remember box is checked, and
				// that makes the next launch take the auto-login path.
				if (!autoLogin) {
					CheckBox rememberPin = (CheckBox) activity.findViewById(R.id.rememberPin);
					if (rememberPin.isChecked()) {
						EditText tv = (EditText) activity.findViewById(R.id.pin_edittext);
						PersistentData.updateDataField(activity, "pin", tv.getText().toString());
					}
				}
				
				PersistentData.updateDataField(activity, "token", res.getString("TOKEN"));
				
				if (!PersistentData.getDataField(activity, "subtype").equals(res.getString("SUB_TYPE"))) {
					PersistentData.updateDataField(activity, "subtype", res.getString("SUB_TYPE"));
				}
				
				String	subtype = PersistentData.getDataField(activity, "subtype");
				// Any subscriber type other than "PREP" is reported as Postpaid.
				String cmsProp =  subtype.equals("PREP") ? "Prepaid" : "Postpaid";
			    ((DefaultActivity)activity)._firebaseAnalytics.setUserProperty("Sub_Type", cmsProp); 
				
				SharedPreferences sp = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

				String custName = sp.getString("custname", "");
				String datanetworkType = sp.getString("dataNetworkType", "");

				// Name and network type are written only when they differ from the stored values;
				// commit writes synchronously.
				if (!custName.equals(res.getString("Customername"))) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("custname", res.getString("Customername"));
					editor.commit();
				}

				if (!datanetworkType.equals(res.getString("SubscriberType"))) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("dataNetworkType", res.getString("SubscriberType"));
					editor.commit();
				}

				// A CMS build failure only shows a dialog; the flow goes on to fetch subscribed
				// services.
				try {
					// create the cms content based on CMSStoreHelper
					ResourceManager.CMSStoreHelper.createCMSContentFromEmbeddedResource(getActivity());
					ResourceManager.CMSStoreHelper.getAllUnitItems(getActivity());
				} catch (IOException e) {
					InfoDialogFragment dg = new InfoDialogFragment();
					dg.setArguments(R.string.error_title, getString(R.string.cms_creation_error_msg), getTag());
					dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "CMS_ERROR_DIALOG");
				}

				GetSubscribedServices remoteTask = new GetSubscribedServices(LoginFragment.this);
				_asyncService = remoteTask;
				// The wait dialog stays up through this second request and is hidden in
				// onSubServieFetchSuccess or onSubServieFetchError.
				remoteTask.execute(res.getString("TOKEN"));
			} catch (Exception e) {
				e.printStackTrace();
				hideWaitBar();
				onSignInUserError(getString(R.string.generic_error_message));
			}
		}
	}

	@Override
	public void onSignInUserError(String errMsg) {
		// Skip showing the error if the activity has been destroyed
		if (getActivity() != null) {
			ExitDialogFragment dg = new ExitDialogFragment();
			dg.setArguments(R.string.error_title, errMsg, false);
			dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "ok_dg");
			
			String pin = PersistentData.getDataField(getActivity(), "pin");
			Boolean autoLogin = pin.length() == 4;
			
			// A failed auto-login replaces the progress layout with the sign-in form, prefills the
			// stored phone and PIN, checks remember-PIN and rebinds the listeners.
			if (autoLogin) {
				ViewGroup lo = (ViewGroup) ((DefaultActivity)getActivity()).getFragmentContainer();
				View v = getActivity().getLayoutInflater().inflate(R.layout.signin_layout, lo, false);
				lo.removeAllViews();
				lo.addView(v);
				
				String subno = PersistentData.getDataField(getActivity(), "phone");
				EditText phoneField = (EditText)getActivity().findViewById(R.id.registered_phonenumber);
				phoneField.setText(subno);
				
				EditText tv = (EditText) getActivity().findViewById(R.id.pin_edittext);
				tv.setText(pin);
				
				CheckBox rememberPin = (CheckBox) getActivity().findViewById(R.id.rememberPin);
				rememberPin.setChecked(true);
				
				Button signInButton = (Button) getActivity().findViewById(R.id.signin_btn);
				signInButton.setOnClickListener(_signInBtnClickListener);
				
				TextView forgotPin = (TextView)getActivity().findViewById(R.id.forgotpin);
				forgotPin.setOnClickListener(_forgotPinClickListener);
				
				TextView changeUser = (TextView) getActivity().findViewById(R.id.change_user);
				changeUser.setOnClickListener(_changeUserClickListener);
				
				// Clearing the stored PIN makes the length-four test false, so a later resume
				// shows the form instead of retrying the same PIN.
				PersistentData.updateDataField(getActivity(), "pin", "");
			} else {
				hideWaitBar();
			}	
		}
	}

	@Override
	public void onForgetPinResponseSuccess(ForgetPin.ForgetPinData data) {
		if (getActivity() != null) {
			// mPd was shown by the forgot-PIN click that started this request.
			mPd.dismiss();
			ViewGroup lo = (ViewGroup) ((DefaultActivity)getActivity()).getFragmentContainer();
			// The container is emptied before the response data is handed to the host activity.
			lo.removeAllViews();
			_listener.onLoginFragmentForgetPinRequestedEvent(data);
		}		
	}

	@Override
	public void onForgetPinResponseError(String errMsg) {
		if (getActivity() != null) {
			mPd.dismiss();
			InfoDialogFragment dg = new InfoDialogFragment();
			dg.setArguments(R.string.error_title, errMsg, getTag());
			// The error text also serves as the dialog's fragment tag.
			dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
		}		
	}

	@Override
	public void onSubServieFetchSuccess(String[] equipIDs) {
		Activity activity = getActivity();
		if (activity != null) {
			try {
				// loop on services in CMS
				// for ever service object matching an ID in the equipIDs set
				// the install flag to true and persist it on its unique key
				// which is the service name

				SharedPreferences prefs = activity.getSharedPreferences("SERVICES_FILE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Items that are not Service instances are skipped and leave no entry in the
				// preferences file.
				ArrayList<IUnitItem> services = ResourceManager.CMSStoreHelper.getUnitItemListFromCMSStore(activity,
						"Service");
				for (IUnitItem item : services) {
					if (item instanceof Service) {
						Service service = (Service) item;
						// isInList can throw for a malformed id; the catch below then skips the
						// commit and HomeActivity, while finally still hides the wait dialog.
						if (isInList(service.id(), equipIDs)) {
							service.set_installFlag(true);
						} else {
							service.set_installFlag(false);
						}

						// Flags are keyed by service title, so every login overwrites each
						// service's flag.
						editor.putBoolean(service.title(), service.get_installFlag());
					}
				}
				
				editor.commit();

				// The extras carry the values captured in onSignInUserSuccess.
				Intent intent = new Intent(activity, HomeActivity.class);
				intent.putExtra("CMSUpdateFlag", _isUpdateRequired);
				intent.putExtra("CMS_DATA_VER", _cmsVersion);
				intent.putExtra("TEST_CONTENT_FLAG", _isTestingDevice);
				intent.putExtra("registration_id", _gcmIdWithServer);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				hideWaitBar();
			}
		} // else activity destroyed
	}

	/**
	 * An id may hold two alternatives separated by a comma, and it matches if either one is in the
	 * list. For example "12,34" against {"34"} returns true. "1,2,3" throws, and so does "12,",
	 * because split drops the trailing empty part and leaves one element. An id without a comma
	 * leaves id2 null, which no list entry equals, and an empty list always gives false.
	 */
	private Boolean isInList(String id, String[] list) throws IllegalArgumentException {
		Boolean hasValue = false;
		String id2 = null;
		
		if (id.contains(",")) {
			String[] arr = id.split(",");
			if (arr.length != 2) {
				throw new IllegalArgumentException("equipID not formatted properly");
			} else {
				id = arr[0];
				id2 = arr[1];
			}
		}
		
		for (int idx = 0; idx < list.length; idx++) {
			if (list[idx].equals(id) || list[idx].equals(id2)) {
				hasValue = true;
			}
		}
		
		return hasValue;
	}

	@Override
	public void onSubServieFetchError(String errMsg) {
		// Skip showing the error if the activity has been destroyed
		if (getActivity() != null) {
			hideWaitBar();
			InfoDialogFragment dg = new InfoDialogFragment();
			dg.setArguments(R.string.error_title, errMsg, getTag());
			dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
		}
		
	}

	@Override
	public void onInfoDialogClickedOK(String errMsg) {
		// Only messages that begin with "401" act here: HomeActivity is brought up with CLEAR_TOP
		// and an EXIT extra; any other message just closes the dialog.
		if (errMsg.indexOf("401") == 0) {
			Intent i = new Intent(getActivity(), HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
		}

	}
	
	/**
	 * Does nothing when no dialog has been created yet.
	 */
	private void hideWaitBar() {
		if (mPd != null)
			mPd.dismiss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The retained wait dialog belongs to the activity that goes; the next click makes a new one.
		hideWaitBar();
		mPd = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPd != null && mPd.isShowing())
			mPd.dismiss();
		
		if (_asyncService != null) {
			// cancel returns true only if the task had not already finished or been cancelled, and
			// only then is the host activity finished.
			if (_asyncService.cancel(true)) {
				getActivity().finish();
			}
		}
	}
}
