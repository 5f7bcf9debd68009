package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obrivex.waridmobileapp.remoteservices.GetCMSContentXML;
import com.obrivex.waridmobileapp.remoteservices.GetCMSImageList;
import com.obrivex.waridmobileapp.remoteservices.RegisterDeviceWithGCMInBackground;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/** Responsible for displaying the main menu */
public class HomeActivity extends FragmentActivity
        implements GetCMSContentXML.IGetCMSContentXMLListener,
        GetCMSImageList.IGetCMSImageListListener
{
	/**
	 * CMS image id of the logo shown at the top of the home screen.
	 */
	private static final int HOME_SCREEN_LOGO = 1;
	
	private IUnitItem[] _items;

	private boolean _isUpdateRequired;
	private boolean _isTestingDevice;

	private FirebaseAnalytics _firebaseAnalytics = null;

	protected AsyncTask<?, ?, ?> _asyncService = null;
	private int _cmsVersion;
	private String _gcmIdWithServer;

	private ProgressDialog _progressDialog = null;
	private AlertDialog _downloadDialog = null;

	private String _cmsXML;

	/**
	 * These keys match the ones onCreate reads, both from saved state and from the launching
	 * intent's extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("CMSUpdateFlag", _isUpdateRequired);
		outState.putBoolean("TEST_CONTENT_FLAG", _isTestingDevice);
		outState.putInt("CMS_DATA_VER", _cmsVersion);
		outState.putString("registration_id", _gcmIdWithServer);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The current configuration locale is recorded before super.onCreate and before any CMS
		// lookup below.
		ResourceManager.AppLocale.locale = this.getResources().getConfiguration().locale;

		super.onCreate(savedInstanceState);

		// EXIT case:
		Intent data = getIntent();
		boolean isClose = data.getBooleanExtra("EXIT", false);
		// Hands over to AuthActivity without any setup. Calling finish() inside onCreate skips
		// onStart, so the analytics instance left null is never used.
		if (isClose)
		{
			Intent authIntent = new Intent(this, AuthActivity.class);
			startActivity(authIntent);
			finish();
		}
		// REGULAR case:
		else
		{
			// Saved state takes precedence over the intent extras. A missing version reads as -1,
			// and a missing registration id reads as null.
			if (savedInstanceState != null)
			{
				_isTestingDevice = savedInstanceState.getBoolean("TEST_CONTENT_FLAG", false);
				_isUpdateRequired = savedInstanceState.getBoolean("CMSUpdateFlag", false);
				_cmsVersion = savedInstanceState.getInt("CMS_DATA_VER", -1);
				_gcmIdWithServer = savedInstanceState.getString("registration_id");
			}
			else
			{
				_isTestingDevice = data.getBooleanExtra("TEST_CONTENT_FLAG", false);
				_isUpdateRequired = data.getBooleanExtra("CMSUpdateFlag", false);
				_cmsVersion = data.getIntExtra("CMS_DATA_VER", -1);
				_gcmIdWithServer = data.getStringExtra("registration_id");
			}

			// requestWindowFeature must be called before setting content
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.home_layout);

			ImageView logo = (ImageView) findViewById(R.id.warid_logo_image);
			Image img = ResourceManager.CMSStoreHelper.getImageWithID(this,HOME_SCREEN_LOGO);
			logo.setImageBitmap(img.getDrawable(this));
			// Check device for Play Services and get the Google Cloud
			// Messaging ID -- will be using this later on
			Context context = getApplicationContext();
			// The Play Services check and GCM registration run only above API level 8.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			{
				if (checkPlayServices())
				{
					String regid = getRegistrationId(context);

					// An empty id means none is stored, the app version changed, or it differs
					// from the id the server holds. In each case the device registers again in the
					// background.
					if (regid.equals(""))
					{
						new RegisterDeviceWithGCMInBackground(context).execute();
					}
				}
				// else a log message indicating this device will not receive push
				// messages is displayed in checkPlayServices()
			}

			// Update or display
			if (_isUpdateRequired || _isTestingDevice)
			{
				_downloadDialog = showDownloadDialog(R.string.cms_update_title, R.string.cms_update_msg);
			}
			else
			{
				setupDisplay();
			}

			// Obtain the FirebaseAnalytics instance.
			_firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Bundle params = new Bundle();
		params.putString(Globals.Param.Screen_Name, "Landing Page");
		_firebaseAnalytics.logEvent(Globals.Event.Screen_View, params);
	}

	/**
	 * Not cancelable, so the user must pick a button. "Yes" starts GetCMSContentXML, which calls
	 * back onGetCMSContentXMLSuccess or onGetCMSContentXMLError. Also reused as the retry prompt
	 * after a failed download.
	 */
	private AlertDialog showDownloadDialog(int titleid, int msgid)
	{
		// The user must approve the download of most recent CMS
		// content - default positive button
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleid);
		builder.setMessage(msgid);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				_progressDialog = new ProgressDialog(getActivity());
				_progressDialog.setTitle("In progress...");
				_progressDialog.setMessage("Loading...");
				_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				_progressDialog.setIndeterminate(false);
				_progressDialog.setMax(100);
				_progressDialog.setIcon(R.drawable.ic_file_download_black_36dp);
				_progressDialog.setCancelable(false);
				_progressDialog.show();

				String token = PersistentData.getDataField(getActivity(), "token");
				GetCMSContentXML remoteTask = new GetCMSContentXML(HomeActivity.this, _progressDialog);
				// Kept so onDestroy can cancel whichever task is running.
				_asyncService = remoteTask;
				remoteTask.execute(token);
			}
		});

		// negative button
		builder.setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Clearing both flags keeps saved state from prompting again after recreation.
				_isTestingDevice = false;
				_isUpdateRequired = false;
				setupDisplay();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();

		return dialog;
	}

	/**
	 * Builds the list from the "LandingPage" subcodes, then runs the one-time language prompt.
	 */
	private void setupDisplay()
	{
		String[] subcodes = ResourceManager.CMSStoreHelper.getSubcodes(this, "LandingPage");
		_items = ResourceManager.CMSStoreHelper.getUnitItems(this, subcodes);

		ListView ls = (ListView) findViewById(R.id.list);
		ls.setAdapter(new SimpleItemListAdapter(this, R.layout.list_item_transparent, _items));
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Intent intent = new Intent(HomeActivity.this, MainActivity.class);
				//Pass list of all ids and the tab index intent array for ViewFlipper
				String[] arr = new String[_items.length];
                for (int idx = 0; idx < _items.length; idx ++)
                {
                    arr[idx] = _items[idx].get_id();
                }
				Bundle arrayBundle = new Bundle();
				//getting list details
				arrayBundle.putInt("TAB_INDEX", position);
				arrayBundle.putStringArray("ITEM_IDS", arr);
				//passing extras
				intent.putExtras(arrayBundle);
				startActivity(intent);
			}
		});

		setupPreferredLocale();
	}

	/**
	 * "UrduSettings" stays true until the language prompt has been handled, so the prompt is
	 * offered at most once. The flag is also cleared when the locale is already Urdu.
	 */
	private void setupPreferredLocale()
	{
		SharedPreferences sp = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		boolean isShowLanguageDialog = sp.getBoolean("UrduSettings", true); // returns true by default

		// Is current locale urdu?
		Locale current = this.getResources().getConfiguration().locale;
		if (!current.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU))
		{
			// Is Urdu even available?
			Locale[] supportedLocales = Locale.getAvailableLocales();
			boolean isUrduSupported = false;
			if (supportedLocales != null)
			{
				for (int idx = 0; idx < supportedLocales.length; idx++)
				{
					Locale locale = supportedLocales[idx];
					if (locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU))
					{
						isUrduSupported = true;
						break;
					}
				}

				if ((isShowLanguageDialog) && (isUrduSupported))
				{
					showLanguageDialog();

					// Written right after showing the dialog, so the answer the user gives does
					// not matter for re-prompting.
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("UrduSettings", false);
					editor.commit();
				}
			}
		}
		else
		{
			if (isShowLanguageDialog)
			{
				// No longer prompt for Urdu locale
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("UrduSettings", false);
				editor.commit();
			}
		}
	}

	/**
	 * Not cancelable. "Yes" opens the system locale settings.
	 */
	private void showLanguageDialog()
	{
		// Offer to open the system language settings - default positive button
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.language_dialog_title);
		builder.setMessage(R.string.language_dialog_msg);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent languageSettingsIntent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
				startActivity(languageSettingsIntent);
			}
		});

		// negative button
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	// region GCM:

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Gets the current registration id for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the device needs to register.
	 *
	 * @return registration id, or empty string if the registration is not
	 *         complete.
	 */
	private String getRegistrationId(Context context)
	{
		SharedPreferences prefs = getSharedPreferences("gcmsettings", Context.MODE_PRIVATE);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.equals(""))
		{
			Log.i(RegisterDeviceWithGCMInBackground.GCMTAG, "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing registration ID is not guaranteed to work with
		// the new app version.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = Globals.getAppVersion(context);
		// A stored id with no stored version reads as Integer.MIN_VALUE, so it counts as stale
		// unless the app version equals that value.
		if (registeredVersion != currentVersion)
		{
			Log.i(RegisterDeviceWithGCMInBackground.GCMTAG, "App version changed.");
			return "";
		}

		// # Security Check
		// if the GCM id returned by the server is different than the local one
		if (!registrationId.equals(_gcmIdWithServer))
		{
			// When no server id was passed in, _gcmIdWithServer is null and this branch is always
			// taken.
			Log.i(RegisterDeviceWithGCMInBackground.GCMTAG, "Local GCM Id is different from the one stored on server");
			return "";
		}

		return registrationId;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it does not, display a dialog that allows users
	 * to download the APK from the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices()
	{
		// A recoverable error shows the Play Services resolution dialog. Either way, false skips
		// GCM registration for this launch.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i(RegisterDeviceWithGCMInBackground.GCMTAG, "This device will not receive notifications");
			}
			return false;
		}
		return true;
	}

	//endregion

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		// With no stored pin the user confirms before quitting; otherwise the activity just
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (PersistentData.getDataField(this, "pin").equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.app_quit_message);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						HomeActivity.this.finish();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// do nothing
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else
			{
				finish();
			}
		}

		// Back is reported as handled; other keys keep their default behaviour.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// region GetCMSContentXML:

	@Override
	public void onGetCMSContentXMLSuccess(String data)
	{
		// Expects {"GetXMLResult":{"enXML":...}}. Any failure in this method is handled as a failed
		// download.
		try 
		{
			JSONObject jO = new JSONObject(data);
			JSONObject o = jO.getJSONObject("GetXMLResult");
			_cmsXML = o.getString("enXML");

			/*Parse XML for image details*/
			Image[] lateseList = ResourceManager.CMSStoreHelper.getImageList(getActivity(), _cmsXML);
			/*Get current list of images*/
			Image[] imageList = ResourceManager.CMSStoreHelper.getImageList(getActivity());

			ArrayList<Image> shortlistedImages = new ArrayList<Image>();
			for (Image img:lateseList)
			{
				// Only images that isUpdateNeeded reports against the stored list are downloaded.
				boolean needsUpdate = ResourceManager.CMSStoreHelper.isUpdateNeeded(img, imageList);
				if (needsUpdate)
				{
					//This image needs an update
					shortlistedImages.add(img);
				}
			}
			/*Convert the list to an array*/
			Image[] images = new Image[shortlistedImages.size()];
			int idx = 0;
			for(Object obj : shortlistedImages)
			{
				if (obj instanceof Image)
				{
					images[idx++] = ((Image)obj);
				}
			}
			
			// The same progress dialog carries over to the image download.
			GetCMSImageList remoteTask = new GetCMSImageList(this, this.getActivity(), _progressDialog);
			_asyncService = remoteTask;
			remoteTask.execute(images);
		}
		catch (Exception e) {
			e.printStackTrace();
			onGetCMSContentXMLError(e.getMessage());
		}
	}
	
	@Override
	public void onGetCMSContentXMLError(String errMsg) {
		// Download failed
        if ((_progressDialog != null) && _progressDialog.isShowing())
        {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
		// Offers a retry. "Yes" creates a fresh progress dialog and starts over from the XML
		// download.
		_downloadDialog = showDownloadDialog(R.string.download_interrupted_title, R.string.download_interrupted_msg);
	}

	// endregion

	// region GetCMSImageList:

	@Override
	public void onGetCMSImageListSuccess(Boolean result) {
		// A testing device stores its content as version 1 instead of the version it was given.
		int version = _cmsVersion;
		if (_isTestingDevice)
		{
			version = 1;
		}

		// Write CMS content to internal storage
		ResourceManager.CMSStoreHelper.createCMSContent(getActivity(), _cmsXML, version);
        //Cache all units
        ResourceManager.CMSStoreHelper.getAllUnitItems(getActivity());

		// reset flags
		_isTestingDevice = false;
		_isUpdateRequired = false;
		
		// Dismissed before setupDisplay so the list is not covered.
		_progressDialog.dismiss();

		// display
		setupDisplay();
	}

	@Override
	public void onGetCMSImageListError(String errMsg) {
		// Download failed

        if ((_progressDialog != null) && _progressDialog.isShowing())
        {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
		// Offers a retry. "Yes" creates a fresh progress dialog and starts over from the XML
		// download.
		_downloadDialog = showDownloadDialog(R.string.download_interrupted_title, R.string.download_interrupted_msg);
	}

	// endregion

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (_asyncService != null)
		{
			// cancel(true) may interrupt the running task. The reference is cleared only when
			// cancelling succeeds.
			if (_asyncService.cancel(true))
			{
				_asyncService = null;
			}
		}

		// Both dialogs are dismissed so no window outlives the activity.
		if (_progressDialog != null)
		{
			_progressDialog.dismiss();
			_progressDialog = null;
		}

		if (_downloadDialog != null)
		{
			_downloadDialog.dismiss();
			_downloadDialog = null;
		}
	}

	/**
	 * Satisfies a listener interface. The activity itself is the Activity handed to dialogs and
	 * CMS helpers.
	 */
	@Override
	public Activity getActivity()
	{
		return this;
	}

	/**
	 * Rows alternate colour mode by position parity: even rows use blue, odd rows use red.
	 */
	class SimpleItemListAdapter extends ArrayAdapter<IUnitItem>
	{

		private int _layoutResourceID;

		public SimpleItemListAdapter(Context context, int resource, IUnitItem[] units)
		{
			super(context, resource, units);


			_layoutResourceID = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// reuse views: the holder caching the child views is kept in the row's tag

			ItemHolder itemHolder;
			// Reused rows carry their ItemHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(_layoutResourceID, parent, false);

				itemHolder = new ItemHolder();
				itemHolder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				itemHolder.topText = (TextView) convertView.findViewById(R.id.text_top);
				itemHolder.bottomText = (TextView) convertView.findViewById(R.id.text_bottom);
				itemHolder.pointer = (ImageView) convertView.findViewById(R.id.item_pointer);

				convertView.setTag(itemHolder);
			}
			else
			{
				itemHolder = (ItemHolder) convertView.getTag();
			}
			IUnitItem item = this.getItem(position);

			itemHolder.topText.setText(item.get_title());
			itemHolder.bottomText.setText(item.get_detail());

			// Example: position 3 gives mode 1, which selects the red arrow and the mode-1 icon.
			int colorMode = position % 2;

			int arrowResId = colorMode == 0 ? R.drawable.blue_arrow : R.drawable.red_arrow;

			itemHolder.icon.setImageBitmap(item.getDrawable(this.getContext(), colorMode));
			itemHolder.pointer.setImageResource(arrowResId);

			return convertView;
		}

		class ItemHolder
		{
			ImageView icon;
			TextView topText;
			TextView bottomText;
			ImageView pointer;
		}
	}
}
