/*
 * Models one service entry built from a JSON object. Titles, descriptions and button labels are
 * kept in both English and Urdu forms, and the getters pick one by the current app locale
 * language. The activation and deactivation command strings are wrapped in SMSCommand objects. An
 * optional Mechanism object becomes a MechanismControl holding ServiceControl entries sorted by
 * priority. All three types are Parcelable and write and read their fields in matching order, so a
 * Service can travel in Intents and fragment arguments. As an IUnitItem it supplies an icon by
 * interaction mode, an Intent to ServiceDetailActivity, and a detail fragment chosen from the
 * equipment ID and deactivation command.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;

import com.obrivex.json.JSONArray;
import com.obrivex.json.JSONObject;

/**
 * @Class Service
 * 
 * @brief Represents a Service.
 */
public class Service implements IUnitItem
{

    /************************************** NESTED CLASS DEFINITION *******************************************/
	static class ServiceControl implements Parcelable
	{
		//******************************************** DATA MEMBER ********************************************//
		private int _controlPriority;
		private String _controlName;
		/**
		 * Urdu form of the control value. get_controlCValue returns it instead of _controlCValue
		 * when the app locale language is Urdu.
		 */
		private String _controlURCValue;
		private String _controlCValue;
		private String _errorMsg;
		
		/**
		 * Rebuilds a control through the Parcel constructor, which reads the five fields in the
		 * same order writeToParcel writes them.
		 */
		public static final Parcelable.Creator<ServiceControl> CREATOR =  new Parcelable.Creator<ServiceControl>()
		        {
                    @Override
                    public ServiceControl createFromParcel(Parcel parcel)
                    {
                        return new ServiceControl(parcel);
                    }
                    @Override
                    public ServiceControl[] newArray(int size)
                    {
                        return new ServiceControl[size];
                    }
		        };
		
		//******************************************* CONSRUCTOR/MEMBER FUNCTION ******************************//
		public ServiceControl(JSONObject jsonObject)
		{
			// The Urdu value and error message are optional lookups. Priority, Name and CValue use
			// the strict getters.
			this(jsonObject.getInt("Priority"), jsonObject.getString("Name"), jsonObject.optString("UR_CValue"), jsonObject.getString("CValue"), jsonObject.optString("ErrorMessage"));
		}
		
		public ServiceControl(int controlPriority, String controlName, String controlURCValue, String controlCValue, String errMsg)
		{
			_controlPriority 	= controlPriority;
			_controlName	 	= controlName;
			_controlURCValue   	=  controlURCValue;
			_controlCValue  	= controlCValue;
			_errorMsg			= errMsg;
		}
		
		public ServiceControl(Parcel parcel)
		{
			_controlPriority = parcel.readInt();
			_controlName = parcel.readString();
			_controlURCValue = parcel.readString();
			_controlCValue = parcel.readString();
			_errorMsg = parcel.readString();
		}
		
		public int get_controlPriority() {
			return _controlPriority;
		}

		public String get_controlName() {
			return _controlName;
		}

		public String get_controlCValue() {
			return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? _controlURCValue : _controlCValue;
		}
		
		public String get_errorMsg() {
			return _errorMsg;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			// The write order here must match the read order in the Parcel constructor field for
			// field: priority first, then the four strings.
			parcel.writeInt(_controlPriority);
			parcel.writeString(_controlName);
			parcel.writeString(_controlURCValue);
			parcel.writeString(_controlCValue);
			parcel.writeString(_errorMsg);
		}

        
	}

	static class MechanismControl implements Parcelable
	{
		private String _controlAreaURTitle;
		private String _controlAreaTitle;
		private String _controlAreaURDetail;
		private String _controlAreaDetail;
		/**
		 * This stays null when the JSON has no Controls.Control entry of either shape. Otherwise
		 * it is sorted by ascending priority once parsing ends.
		 */
		private ServiceControl[] _controls;
		
		public static final Parcelable.Creator<MechanismControl> CREATOR = new Parcelable.Creator<MechanismControl>(){
                    public MechanismControl createFromParcel(Parcel parcel)
                    {
                        return new MechanismControl(parcel);
                    }

                    public MechanismControl[] newArray(int size)
                    {
                        return new MechanismControl[size];
                    }
                };
	
		//*********************************************** CONSTRUCTOR/MEMBER FUNCTION **************************************//
		public MechanismControl(JSONObject jsonObject)
		{
			  _controlAreaURTitle = jsonObject.optString("UR_Title");
		      _controlAreaTitle =  jsonObject.getString("Title");
		      _controlAreaURDetail = jsonObject.optString("UR_Description");
		      _controlAreaDetail = jsonObject.getString("Description");
		      // Controls.Control may be a JSON array of controls or a single object. Both shapes
		      // are accepted, and a single object becomes a one-element array.
		      JSONObject obj = jsonObject.optJSONObject("Controls");
		      if(obj != null)
		      {
			      JSONArray controls = obj.optJSONArray("Control");
			      if(controls != null)
			      {
				      int length = controls.length();
				      _controls = new ServiceControl[length];
				      for(int idx = 0; idx < length; idx++)
				      {
					      JSONObject controlItem = controls.getJSONObject(idx);
					      _controls[idx] = new ServiceControl(controlItem);
				      }
			      }
			      else
			      {
				      JSONObject control = obj.optJSONObject("Control");
				      if(control != null)
				      {
					      _controls = new ServiceControl[1];
					      _controls[0] = new ServiceControl(control);
				      }
			      }
		      }
		      
		      if(_controls != null)
		    	  sortControlsList();
		}
		
		public MechanismControl(Parcel parcel)
		{
			_controlAreaURTitle = parcel.readString();
			_controlAreaTitle = parcel.readString();
			_controlAreaURDetail = parcel.readString();
			_controlAreaDetail = parcel.readString();
			// The array is read back with ServiceControl's class loader and cast element by
			// element. A null array written by writeToParcel comes back as null, so _controls
			// stays null.
			Parcelable plist[] = parcel.readParcelableArray(ServiceControl.class.getClassLoader());
			if(plist != null)
			{
				_controls = new ServiceControl[plist.length];
				for(int idx = 0; idx < plist.length; idx++)
				{
						_controls[idx] = (ServiceControl)plist[idx];
				}
			}
		}
		
		/**
		 * Sorts _controls by ascending priority, in place. For example, priorities [3,1,2]: with
		 * idx 0, 3>1 swaps to [1,3,2], and 1>2 does not swap; with idx 1, 3>2 swaps to [1,2,3].
		 */
		private void sortControlsList ()
		{
			int idx, i;
			
			if(_controls != null)
			{
				// Each outer pass leaves the smallest remaining priority at idx. Swaps can move
				// equal priorities past each other, e.g. [2a,2b,1] ends as [1,2b,2a].
				for(idx=0; idx< (_controls.length-1); idx++)
				{
					for(i=idx+1; i< _controls.length; i++)
					{
						if(_controls[idx].get_controlPriority() > _controls[i].get_controlPriority())
						{
							ServiceControl temp = _controls[idx];
							_controls[idx] = _controls[i];
							_controls[i] = temp;
						}
					}
				}
			}
		}
		
		public String get_controlAreaTitle() {
			return (ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU)) ? _controlAreaURTitle : _controlAreaTitle;
		}

		public String get_controlAreaDetail() {
			return (ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU)) ? _controlAreaURDetail : _controlAreaDetail;
		}

		public ServiceControl[] get_controls() {
			return _controls;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeString(_controlAreaURTitle);
			parcel.writeString(_controlAreaTitle);
			parcel.writeString(_controlAreaURDetail);
			parcel.writeString(_controlAreaDetail);
			// Written last, after the four title and detail strings, matching the read order in
			// the Parcel constructor.
			parcel.writeParcelableArray(_controls, 0);
		}
	
	}
	
	/************************************* PRIVATE DATA MEMBERS *****************************************************/
	private SMSCommand 		_actCmd;
	private SMSCommand 		_deactCmd;
	/**
	 * Starts false after JSON construction. It changes only through set_installFlag or by
	 * travelling in a parcel as 1 or 0.
	 */
	private Boolean			_installFlag;
	private String 			_urTitle;
	private String 			_title;
	private String 			_urDesc;
	private String 			_desc;
	private String 			_urLongDesc;
	private String 			_longDesc;
	private String 			_equipID;
	private String 			_interactionMode;
	private String 			_code;
	/**
	 * Subtype compatibility id. isFullyCompat compares it with the stored subtype mapped to 0 or
	 * 1, and the value 2 matches both.
	 */
	private int     	 	_compat;
	private String			_dialString;
	private String 			_urLbcButton1Text;
	private String 			_lbcButton1Text;
	private String 			_urLbcButton2Text;
	private String 			_lbcButton2Text;
	private MechanismControl _mechanism;
	/**
	 * Either the SearchTags split on ";" or the whitespace-separated words of the English and Urdu
	 * titles, fixed at construction.
	 */
	private String[] _searchTokens;
	
	/**
	 * Image IDs passed to ResourceManager.CMSStoreHelper.getImageWithID. getDrawable picks one by
	 * interaction mode and color mode.
	 */
	private static final int SERVICE_ICON_DIAL_BLUE = 2;
	private static final int SERVICE_ICON_DIAL_RED = 3;
    private static final int SERVICE_ICON_SMS_BLUE = 6;
    private static final int SERVICE_ICON_SMS_RED = 7;
    
	/************************************* CONSTRUCTOR/MEMBER FUNCTION **********************************************/
	public Service(JSONObject jsonObject)
	{
		// CODE, EQUIPID, SMSCOMMAND, DEACTIVATIONCOMMAND and DIALCOMMAND are read with opt and
		// then toString, so non-string JSON values such as numbers are accepted. TITLE, DETAIL,
		// LONGDESC, MODE and COMPAT use the strict getters.
		this(jsonObject.opt("CODE").toString(), jsonObject.opt("EQUIPID").toString(), jsonObject.optString("UR_TITLE"), jsonObject.optString("UR_DETAIL"), 
			 jsonObject.optString("UR_LONGDESC"), jsonObject.getString("TITLE"), jsonObject.getString("DETAIL"), jsonObject.getString("LONGDESC"),
			 jsonObject.opt("SMSCOMMAND").toString(), jsonObject.opt("DEACTIVATIONCOMMAND").toString(), 
			 jsonObject.getString("MODE"), jsonObject.getInt("COMPAT"), jsonObject.opt("DIALCOMMAND").toString(), 
        	 jsonObject.optString("UR_LBCButton1Text"), jsonObject.optString("LBCButton1Text"), jsonObject.optString("UR_LBCButton2Text"), jsonObject.optString("LBCButton2Text"), 
			 jsonObject.optJSONObject("Mechanism"), jsonObject.optString("SearchTags"));
	}
	
    private Service(String code, String id, String urTitle, String urDesc, String urLongDesc, String title, String desc, 
    					String longDesc, String actCmd, String deactCmd, String interactionMode, int compat, String dialString, 
    					String urlbcButton1Text, String lbcButton1Text, String urlbcButton2Text, String lbcButton2Text, JSONObject mechanismJSON, String searchTags)
    {
        _code     		    = code;
        _compat    			= compat;
        _interactionMode    = interactionMode;
        _equipID        	= id;
        _urTitle        	= urTitle;
        _urDesc         	= urDesc;
        _urLongDesc    		= urLongDesc;
        _title          	= title;
        _desc           	= desc;
        _longDesc       	= longDesc;
        // Both commands are parsed with the same compat value. writeToParcel stores only the raw
        // command strings, and the Parcel constructor rebuilds them the same way.
        _actCmd         	= new SMSCommand(actCmd, _compat);
        _deactCmd       	= new SMSCommand(deactCmd, _compat);
        _dialString			= dialString;
        // A missing Mechanism object leaves _mechanism null, and get_mechanism then returns null.
        _mechanism			= (mechanismJSON == null) ? null : new MechanismControl(mechanismJSON);
        _installFlag 		= false;
        _urLbcButton1Text 	= urlbcButton1Text;
        _lbcButton1Text   	= lbcButton1Text;
        _urLbcButton2Text 	= urlbcButton2Text;
        _lbcButton2Text   	= lbcButton2Text;
        // Explicit tags win unless they are null, "null", "N/A" or empty. For example,
        // "sms;bundle" gives ["sms","bundle"].
        if(searchTags != null && !searchTags.equals("null") && !searchTags.equals("N/A") && !searchTags.equals(""))
        {
        	_searchTokens = searchTags.split(";");
        }
        else
        {
        	// The fallback splits on runs of whitespace, so "Call  Waiting" gives
        	// ["Call","Waiting"]. The Urdu title's words are then appended by Globals.concat.
        	String[] engTokens = _title.split("\\s+");
            if(_urTitle != null)
            {
	            String[] urTokens = _urTitle.split("\\s+");
	            _searchTokens = Globals.concat(engTokens, urTokens);
            }
            else
            	_searchTokens = engTokens;
        	
        }
    }
	
	/****************************** PUBLIC MEMBER FUNCTION FOR GET/SET PROPERTIES ************************************/
	public String title()
    {
	    // Only the title passes through Html.fromHtml, so markup in it becomes plain text.
	    // Descriptions are returned as stored.
	    return (ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU)) ? Html.fromHtml(_urTitle, null, null).toString() : Html.fromHtml(_title, null, null).toString();
	}
	
	public String desc()
    {
		return (ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU)) ? _urDesc : _desc;
	}
	
	public String get_longDesc() 
    {
		return (ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU)) ? _urLongDesc : _longDesc;
	}
	
	public String id()
    {
		return _equipID;
	}
	
	public Boolean get_installFlag() 
    {
		return _installFlag;
	}

	public SMSCommand get_actCmd() 
    {
		return _actCmd;
	}
	
	public String get_actKeyword() 
    {
		return _actCmd.get_keyword();
	}

	public String get_actNumber() 
    {
		return _actCmd.get_number();
	}

	public SMSCommand get_deactCmd() 
    {
		return _deactCmd;
	}
	
	public String get_deactKeyword() 
    {
		return _deactCmd.get_keyword();
	}

    public String get_deactNumber()
    {
	    return _deactCmd.get_number();
    }

    public String get_interactionMode()
    {
	    return _interactionMode;
    }

    public int get_compat()
    {
    	return _compat;
    }
    
    public String get_dialString()
    {
    	return _dialString;
    }

    public void set_installFlag(Boolean _installFlag) 
    {
		this._installFlag = _installFlag;
	}
	
	/**
	 * Button 1 is the activate button, so an unset label falls back to R.string.activate. Button 2
	 * falls back to R.string.deactivate.
	 */
	public String get_lbcButton1Text(Context context)
	{
		return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? getLBCButtonText(context, _urLbcButton1Text, true) : getLBCButtonText(context, _lbcButton1Text, true);
	}
	
	public String get_lbcButton2Text(Context context)
	{
		return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? getLBCButtonText(context, _urLbcButton2Text, false) : getLBCButtonText(context, _lbcButton2Text, false);
	}
	
	private String getLBCButtonText(Context context, String buttonText, boolean isActivate)
	{
		String textStr;
		// A label counts as unset when it is null, "N/A" or empty. For example, "N/A" on button 2
		// yields the deactivate string, while "Subscribe" is returned as is.
		if(buttonText == null || buttonText.equals("N/A") || buttonText.equals(""))
			textStr = isActivate ? context.getString(R.string.activate) : context.getString(R.string.deactivate);
		else
			textStr = buttonText;
		
		return textStr;
	}
	
	public String[] getSearchTokens()
    {
		return _searchTokens;
	}
	
	/************************************** OVERRIDDEN INTERFACE IMPLEMENTATIONS **********************************/

	// Parcelable interaface
	public Service(Parcel p)
	{
		// Fields are read in exactly the order writeToParcel writes them. _compat must come before
		// the two command strings because each SMSCommand is rebuilt with it.
		_code = p.readString();
        _compat = p.readInt();
        _interactionMode = p.readString();
        _equipID = p.readString();
		_urTitle = p.readString();
		_urDesc = p.readString();
		_urLongDesc = p.readString();
		_title = p.readString();
		_desc = p.readString();
		_longDesc = p.readString();
		_actCmd = new SMSCommand(p.readString(), _compat);
		_deactCmd = new SMSCommand(p.readString(), _compat);
		_dialString = p.readString();
		_mechanism = p.readParcelable(MechanismControl.class.getClassLoader());
		// The install flag travels as an int, 1 for true and anything else for false.
		_installFlag = p.readInt() == 1;
		_urLbcButton1Text = p.readString();
		_lbcButton1Text = p.readString();
		_urLbcButton2Text = p.readString();
		_lbcButton2Text = p.readString();
		// Search tokens travel inside a Bundle under SEARCH_TOKENS, so a null array round-trips as
		// null.
		Bundle b = p.readBundle();
		_searchTokens = b.getStringArray(SEARCH_TOKENS);
		
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel p, int flags)
	{
		p.writeString(_code);
		p.writeInt(_compat);
		p.writeString(_interactionMode);
		p.writeString(_equipID);
		p.writeString(_urTitle);
		p.writeString(_urDesc);
		p.writeString(_urLongDesc);
		p.writeString(_title);
		p.writeString(_desc);
		p.writeString(_longDesc);
		p.writeString(_actCmd.get_cmd());
		p.writeString(_deactCmd.get_cmd());
		p.writeString(_dialString);
		p.writeParcelable(_mechanism, 0);
		// Mirrors the int read for _installFlag in the Parcel constructor.
		p.writeInt(_installFlag? 1: 0);
		p.writeString(_urLbcButton1Text);
		p.writeString(_lbcButton1Text);
		p.writeString(_urLbcButton2Text);
		p.writeString(_lbcButton2Text);
		
		Bundle b = new Bundle();
		b.putStringArray(SEARCH_TOKENS, _searchTokens);
		p.writeBundle(b);
	}
	
	
	public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>()
	{
		public Service createFromParcel(Parcel p)
		{
			return new Service(p);
		}
		
		public Service[] newArray(int size)
		{
			return new Service[size];
		}
	};
	
	// Unit interface
	@Override
	public Boolean isSingle() 
    {
		// A Service is always reported as a single unit item.
		return true;
	}

	@Override
	public String get_id() 
    {
		// The unit id is the CODE value, not EQUIPID, which id() returns.
		return _code;
	}

	@Override
	public String get_title() 
    {
		return title();
	}

	@Override
	public String get_detail() 
    {
		return desc();
	}
	
	@Override
	public Bitmap getDrawable(Context context, int colorMode)
    {
        // -1 is passed on unchanged when the mode is neither "Dial" nor "SMS". The method returns
        // null whenever the store has no image for the chosen id.
        int drawableID = -1;
        Image img;
        
        if(get_interactionMode().equals("Dial")) 
        {
            // Color mode 0 picks the blue icon, and any other value picks the red one.
            if(colorMode == 0)
                drawableID = SERVICE_ICON_DIAL_BLUE;
            else
                drawableID = SERVICE_ICON_DIAL_RED;
        }
        else if(get_interactionMode().equals("SMS"))
        {
            if(colorMode == 0)
                drawableID =   SERVICE_ICON_SMS_BLUE;
            else
                drawableID =   SERVICE_ICON_SMS_RED;
        }
        
        img = ResourceManager.CMSStoreHelper.getImageWithID(context, drawableID);
        return img!=null ? img.getDrawable(context) : null;
	}

	@Override
	public Intent getIntent(Context context) 
    {
		Intent intent = new Intent(context, ServiceDetailActivity.class);
	
		// The detail activity receives a one-element array with index 0 pointing at this service.
		intent.putExtra("SERVICE_OBJECT_INDEX", 0);
		Service[] list = new Service[]{this};
		intent.putExtra("SERVICE_OBJECT_LIST", list);
		
		return intent;
	}

    public MechanismControl get_mechanism() {
        return _mechanism;
    }
    
    public void set_mechanism(MechanismControl _mechanism) {
		this._mechanism = _mechanism;
	}

	public String get_code() {
		return _code;
	}
	
	@Override
	public int getSubTypeCompatId()
	{
		return _compat;
	}

	@Override
	public Fragment getScreen(Context context)
	{
		ServiceDetailBaseFragment f;
		
		// Chooses the detail fragment. EQUIPID "0" with a deactivation command of "0" or empty
		// gets ServiceControlsFragment, and with any other command gets
		// CenterOneshotOnOffFragment. "RADIUS_RECHARGE" gets CenterTextboxFragment, and every
		// other id gets CenterBasicStepFragment.
		if(_equipID.equals("0"))
		{
		    String dComm = _deactCmd.get_cmd();

		    if(dComm.equals("0") || dComm.equals(""))
		    	f = new ServiceControlsFragment();
		    else
		    	f = new CenterOneshotOnOffFragment();
		}
		else if(_equipID.equals("RADIUS_RECHARGE"))
		{
		    f = new CenterTextboxFragment();
		}
		else
			f = new CenterBasicStepFragment();
		    
		
		Bundle b = new Bundle();
		// Whichever fragment is chosen, it finds this service under "SERVICE_OBJECT" in its
		// arguments.
		b.putParcelable("SERVICE_OBJECT", this);
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public boolean isFullyCompat(Context context) {
		// The stored subtype "PREP" maps to 0 and anything else to 1. For example, a stored
		// subtype other than "PREP" (1) with compat 0 gives false, while compat 2 gives true for
		// either subtype.
		int contextSubType = PersistentData.getDataField(context, "subtype").equals("PREP") ? 0 : 1;
		int serviceSubType = getSubTypeCompatId();

		return (contextSubType == serviceSubType || serviceSubType == 2);
	}
}
