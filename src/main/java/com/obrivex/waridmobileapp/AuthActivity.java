/*
 * Hosts the sign-in flow in one activity by swapping fragments in R.id.activity_content: on start,
 * a stored phone field of exactly 10 characters opens the login fragment, and anything else opens
 * the register fragment. The fragments call back through the four listener interfaces, and each
 * callback replaces the current fragment with the next one, for example register, then
 * secure-question setup, then login. The stored "phone" field is shared state: it decides the
 * first screen and is read again whenever login is shown, where it is passed under the key
 * "subno".
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.obrivex.waridmobileapp.remoteservices.ForgetPin;

import java.io.IOException;

public class AuthActivity extends DefaultActivity implements 
				LoginFragment.ILoginFragmentEventsListener,
				RegisterFragment.IRegisterFragmentEventsListener,
				RegisterSecureFragment.IRegisterSecureFragmentEventsListener,
				ForgetPinFragment.IForgetPinFragmentEventsListener				
				{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Boolean isAppRegistered = false;
		Context context = getApplicationContext();
		String subno = "";
		
		try {
			PersistentData.createData(context);
			subno = PersistentData.getDataField(context, "phone");
	        // Example: a stored value of 10 characters gives true, while an empty field or one of
	        // 11 characters gives false and leads to registration.
	        isAppRegistered = (subno.length() == 10);
	        
	        if (isAppRegistered) {
				Fragment loginFragment = new LoginFragment();
				
				Bundle b = new Bundle();
				b.putString("subno", subno);			
				loginFragment.setArguments(b);
				
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.activity_content, loginFragment, LoginFragment.TAG);		
				transaction.commit();		
			} else {
				Fragment registerFragment = new RegisterFragment();			
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.activity_content, registerFragment, RegisterFragment.TAG);		
				transaction.commit();		
			}
	        		
		} catch (Exception e) {		
			e.printStackTrace();
		}	
	}	
		
	/**
	 * Asks for confirmation before switching user: No only closes the dialog, while Yes calls
	 * createData with true, clears stored CMS content and shows the register fragment.
	 */
	private void handleAlternativeValidUser() {
		// Show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alt_valid_user_title);
		builder.setMessage(R.string.alt_valid_user_msg);
		        		        				
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                try {
	                	PersistentData.createData(AuthActivity.this, true);
	                	ResourceManager.CMSStoreHelper.clearCMSContent(AuthActivity.this);
	                	
	            		// The container's views are removed before the replace; an IOException
	            		// from either call above skips this and the fragment switch.
	            		ViewGroup lo = (ViewGroup) getFragmentContainer();
	        			lo.removeAllViews();

	        			Fragment registerFragment = new RegisterFragment();			
	        			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        			transaction.replace(R.id.activity_content, registerFragment, RegisterFragment.TAG);		
	        			transaction.commit();
	        					                		
					} catch (IOException e) {						
						e.printStackTrace();
					}
	           }
	       });
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	           }
	       });
				
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onLoginFragmentForgetPinRequestedEvent(ForgetPin.ForgetPinData data) {
		// Fragment Transaction and Move to ForgetPin Fragment.
		Fragment forgetPinFragment = new ForgetPinFragment();
		
		// The questions go under QuestionAnswer.PARECELABLE_KEY, the same key the registration
		// path uses for its questions.
		Bundle b = new Bundle();
		// The EMAIL key is a plain string. Renaming it here needs the same change where the
		// fragment reads it.
		b.putParcelableArray(QuestionAnswer.PARECELABLE_KEY, data.questions);
		b.putString("EMAIL", data.email);
		forgetPinFragment.setArguments(b);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_content, forgetPinFragment, ForgetPinFragment.TAG);		
		transaction.commit();
	}
		
	@Override
	public void onForgetPinFragmentRetrievePinEvent() {
		// Move to login fragment...
		String subno = PersistentData.getDataField(this, "phone");
		
		Fragment loginFragment = new LoginFragment();		
		Bundle b = new Bundle();
		b.putString("subno", subno);			
		loginFragment.setArguments(b);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_content, loginFragment, LoginFragment.TAG);
		transaction.commit();
	}
	
	@Override
	public void onRegisterFragmentNewUserRegisteration(String subno, QuestionAnswer[] qa) {
		// Once User registration is successful, the app has to show Answer Secret Questions UI.
		Fragment registerSecureFragment = new RegisterSecureFragment();
		
		Bundle b = new Bundle();
		// The secure-question fragment gets the number under "phone", unlike the login fragment,
		// which is given "subno".
		b.putString("phone", subno);
		b.putParcelableArray(QuestionAnswer.PARECELABLE_KEY, qa);
		registerSecureFragment.setArguments(b);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_content, registerSecureFragment, RegisterSecureFragment.TAG);		
		transaction.commit();		
	}
	
	@Override
	public void onRegisterSecureFragmentRegComplete() {
		// Move to Login Fragment with subno as argument.
		String subno = PersistentData.getDataField(this, "phone");
		
		Fragment loginFragment = new LoginFragment();				
		Bundle b = new Bundle();
		b.putString("subno", subno);			
		loginFragment.setArguments(b);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_content, loginFragment, LoginFragment.TAG);
		transaction.commit();		
	}
		
	@Override
	public void onLoginFragmentChangeUserRequestedEvent() {
		// Changing user goes through the confirmation dialog rather than straight to registration.
		handleAlternativeValidUser();
	}
	
}
