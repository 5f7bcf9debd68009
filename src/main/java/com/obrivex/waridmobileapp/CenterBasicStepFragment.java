/*
 * Shows one service's title, description and install state, with a checkbox that turns the service
 * on or off by SMS or by dialling, depending on its interaction mode. A tap first checks the
 * CALL_PHONE or SEND_SMS permission, asking for it with request code 68 or 69 when missing, and
 * proceedWithAction then sends the activation or deactivation through a Channel. A completed send,
 * like the refresh button, starts CheckServiceStatus, whose success callback updates the checkbox,
 * the "SERVICES_FILE" preferences and the cached service list. The progress dialog mPd spans both
 * steps and is shared by these callbacks.
 */
package com.obrivex.waridmobileapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obrivex.waridmobileapp.remoteservices.CheckServiceStatus;

import java.util.ArrayList;

public class CenterBasicStepFragment extends ServiceDetailBaseFragment 
	implements 	Channel.IChannelResponseListener,
				View.OnClickListener,
				CheckServiceStatus.IServiceStatusListener {

	public static final String TAG = "CENTER_PAGER_FRAG"; 
	public static final String ACTION_SERVICE_REQUEST = "ServiceRequest";
	public static final String ACTION_REFRESH = "Refresh";
	
	/**
	 * Set while a send or status check is running; onChannelResponse ignores responses while it is
	 * null, and onTaskFinihed clears it.
	 */
	private ProgressDialog mPd = null;
	
	public CenterBasicStepFragment() {
		
	}   	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
		View v = super.onCreateView(inflater, container, savedInstanceState);				
		// The control layout goes in at index 0 of _controlAreaContainer, ahead of its other
		// children; the view returned is the one built by the base class.
		View controlAreaView = inflater.inflate(R.layout.center_basic_step_layout, _controlAreaContainer, false);
		_controlAreaContainer.addView(controlAreaView, 0);		
		return v;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		TextView title = (TextView) v.findViewById(R.id.servicebasicstepname);
        title.setText(_service.title());
        
        TextView desc = (TextView) v.findViewById(R.id.servicebasicstepdetail);
        desc.setText(_service.desc());
        
        CheckBox cb = (CheckBox) v.findViewById(R.id.servicetoggle);
        // The checkbox starts from the service's stored install flag, not from a live status
        // query.
        cb.setChecked(_service.get_installFlag());        	
        
        // Only the Dial mode changes the request label; other modes keep the layout's text.
        if (_service.get_interactionMode().equals("Dial")) {
        	TextView reqLabel = (TextView) v.findViewById(R.id.request_label);
        	reqLabel.setText(R.string.dial);
        }
        
        // Built here but attached in onResume, together with the checkbox listener.
        _onRefreshBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Indeterminate and not cancelable, so it stays until onTaskFinihed dismisses it.
				mPd = ProgressDialog.show(getActivity(), null, "Checking service status", true, false);
				UserInfo userInfo = new UserInfo(PersistentData.getDataField(getActivity(), "phone"), PersistentData.getDataField(getActivity(), "subtype"), PersistentData.getDataField(getActivity(), "token"));
				// Arguments are positional: subscriber number, service id, token and the action
				// name, here ACTION_REFRESH.
				new CheckServiceStatus(CenterBasicStepFragment.this).execute(new String [] {userInfo.get_subno(), _service.id(), userInfo.get_token(), CenterBasicStepFragment.ACTION_REFRESH});
			}
        };
	}
	
	@Override
    public void onResume(){
    	super.onResume();
    	CheckBox cb = (CheckBox) _view.findViewById(R.id.servicetoggle);
        // Only the checkbox uses this fragment as its click listener, which is why onClick and
        // proceedWithAction treat the clicked view as a CheckBox.
        cb.setOnClickListener(this);
        
        Button refreshBtn = (Button) _view.findViewById(R.id.servicebasicstepvalidity);
        refreshBtn.setOnClickListener(_onRefreshBtnClickListener);
    }
	
    @Override
    public void onClick(View v) {
    	// Kept so that a permission result arriving later can carry on with the same view.
    	_v = v;

    	String mode = _service.get_interactionMode();    	
    	// Modes other than Dial and SMS do nothing on a tap.
    	if (mode.equals("Dial")) {
	    	int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
	
	    	if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    		// Marks the request as this fragment's own, so onRequestPermissionsResult handles
	    		// only results it asked for.
	    		_isRequestingPermission = true;
	    	    // No explanation needed, we can request the permission.
	    	    ActivityCompat.requestPermissions(getActivity(),
	    	            new String[]{Manifest.permission.CALL_PHONE},
	    	            68);	    	    
	    	} else {
	    		 proceedWithAction(_v);
	    	}	    	
    	} else if (mode.equals("SMS")) {
   	    	int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS);
    
   	     	if (permissionCheck != PackageManager.PERMISSION_GRANTED) {    	     		
    	     	_isRequestingPermission = true;
   	     		// No explanation needed, we can request the permission.
   	    	    ActivityCompat.requestPermissions(getActivity(),
   	    	            new String[]{Manifest.permission.SEND_SMS},
   	    	         	69);    	    
   	    	} else {
   	    		proceedWithAction(_v);
   	    	}    	
    	}   		    	
    }
 
    private void proceedWithAction(View v) {
    	CheckBox cb = (CheckBox) v;
    	String mode = _service.get_interactionMode();
    	
    	// The checkbox has already toggled itself when the click arrives, so checked means the
    	// user asked to turn the service on. The box is put back to its earlier state and changes
    	// only once the status check confirms it. Example: an unchecked box is tapped, reads
    	// checked here, is unchecked again, and the activation number and keyword are sent.
    	if (cb.isChecked()) {    		    			
    		cb.setChecked(false);    		

    		Channel channel = ChannelFactory.getInstance().getChannel(getActivity(), this, mode);
    		if (mode.equals("SMS")) {
	            // Only the SMS path opens mPd, and onChannelResponse acts only while mPd is set.
	            mPd = ProgressDialog.show(getActivity(), null, "Sending SMS...", true, false);    		    			
	    	    channel.execute(_service.get_actNumber(), _service.get_actKeyword());
    		} else if (mode.equals("Dial")) {
    			// Dial sends the same dial string whether the service is being turned on or off.
    			channel.execute(_service.get_dialString());
    		}
    	} else {
    		cb.setChecked(true);
    		
    		Channel channel = ChannelFactory.getInstance().getChannel(getActivity(), this, mode);
    		if (mode.equals("SMS")) {
	            mPd = ProgressDialog.show(getActivity(), null, "Sending SMS...", true, false);    		    			
	    	    channel.execute(_service.get_deactNumber(), _service.get_deactKeyword());
    		} else if (mode.equals("Dial")) {
    			channel.execute(_service.get_dialString());
    		}
    	}
    	
    }
        
	@Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		// The flag is cleared before the switch, so a second result for the same request is
		// ignored.
		if (_isRequestingPermission) {
			_isRequestingPermission = false;
			
	        switch (requestCode) {
	            // 68 and 69 match the request codes used in onClick for CALL_PHONE and SEND_SMS.
	            case 68: {
	                if (grantResults.length > 0 
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            		// permission was granted
	            		proceedWithAction(_v);
	                } else {
	                    // permission denied, show info dialog.
	            		InfoDialogFragment dg = new InfoDialogFragment();
	            		dg.setArguments(R.string.permission_denied, 
	            					getResources().getString(R.string.permission_denied_call_phone), 
	            					this.getTag());
	            		// showAllowingStateLoss lets the dialog commit go through even after the
	            		// activity's state has been saved.
	            		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");	                    
	                }
	                return;
	            }
	            case 69: {
	                if (grantResults.length > 0 
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            		// permission was granted
	            		proceedWithAction(_v);
	                } else {
	                    // permission denied, show info dialog.
	            		InfoDialogFragment dg = new InfoDialogFragment();
	            		dg.setArguments(R.string.permission_denied, 
	            					getResources().getString(R.string.permission_denied_send_sms), 
	            					this.getTag());
	            		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");	                    
	                }
	            	return;
	            }
	        }
		}
    }
    
    @Override
	public void onChannelResponse(int response_code) {    
		if (mPd != null) {
			// handle response code 
	    	switch(response_code) {
	    	case Channel.OPERATION_COMPLETED:
				// The same dialog stays up for the status check and is closed in onTaskFinihed.
				mPd.setMessage("Verifying user action...");
				UserInfo userInfo = new UserInfo(PersistentData.getDataField(getActivity(), "phone"), PersistentData.getDataField(getActivity(), "subtype"), PersistentData.getDataField(getActivity(), "token"));
				new CheckServiceStatus(CenterBasicStepFragment.this).execute(new String [] {userInfo.get_subno(), _service.id(), userInfo.get_token(), CenterBasicStepFragment.ACTION_SERVICE_REQUEST});	    		
	    		break;
	    		
	    	// SMS sending failed.
	    	case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	    	case SmsManager.RESULT_ERROR_RADIO_OFF:
	    	case SmsManager.RESULT_ERROR_NULL_PDU:
	    	case SmsManager.RESULT_ERROR_NO_SERVICE:
    	    	InfoDialogFragment sendFailedDg = new InfoDialogFragment();
	    		sendFailedDg.setArguments(R.string.error_title, getResources().getString(R.string.sms_send_failed), this.getTag());
	    		sendFailedDg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");    	    	
    	    	mPd.dismiss();	    	    		    		
	    		break;
	    		
	    	// network availability errors  		    		    	
	    	case Channel.NETWORK_UNAVAILABLE:
    	    	InfoDialogFragment dg = new InfoDialogFragment();
	    		dg.setArguments(R.string.error_title, getResources().getString(R.string.network_unavailable), this.getTag());
	    		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
    	    	mPd.dismiss();
	    		break;
	    		
	    	// handle all other error conditions 
	    	default:
	    		// Any other code closes the progress dialog with no message.
	    		mPd.dismiss();
	    		break;
	    	}
		}
	}
	
	@Override
	public void onServieStatusRequestSuccess(Boolean res, String actionType) {		
		CheckBox cb = (CheckBox) _view.findViewById(R.id.servicetoggle);
    	// Nothing changes unless the reported status differs from what the checkbox shows.
    	Boolean previousState = cb.isChecked();
    	if (previousState != res) {
			cb.setChecked(res);
			_service.set_installFlag(res);
			
			SharedPreferences prefs = getActivity().getSharedPreferences("SERVICES_FILE", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Preferences are keyed by the service title, not its id.
			editor.putBoolean(_service.title(), _service.get_installFlag());
			editor.commit();
					
			try {
				// The cached CMS list is updated at the first Service with the same title; a
				// failure here is printed, and the checkbox and preferences keep their new values.
				ArrayList<IUnitItem> services = ResourceManager.CMSStoreHelper.getUnitItemListFromCMSStore(getActivity(), "Service");
				
				for (IUnitItem item : services) {
					if (item instanceof Service) {
						Service service = (Service) item; 
						if (service.title().equals(_service.title())) {
							service.set_installFlag(res);
							break;
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		
	}

	@Override
	public void onServieStatusRequestError(String errMsg) {
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		// The error message doubles as the dialog's fragment tag.
		dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);		
	}

	@Override
	public void onTaskFinihed() {
		// services status check task is finished.
		if (mPd != null) {
			mPd.dismiss();
			// Cleared so that channel responses arriving afterwards are ignored.
			mPd = null;
		}		
	}

	@Override
    public void onInfoDialogClickedOK(String info) {
    	// Only info strings starting with "401" act: HomeActivity is started with CLEAR_TOP, which
    	// closes activities above an existing instance, and with an EXIT extra of true.
    	if (info.indexOf("401") == 0) {
    		// Move to Unauthorized screen
    		Intent i = new Intent(getActivity(), HomeActivity.class);
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        		
    		i.putExtra("EXIT", true);
    		startActivity(i);
    	}    	
    }
	
	/**
	 * Refresh button listener, created in onViewCreated and attached in onResume.
	 */
	private View.OnClickListener _onRefreshBtnClickListener;	
	/**
	 * The checkbox view from the last tap, reused after a permission is granted.
	 */
	private View _v;
}
