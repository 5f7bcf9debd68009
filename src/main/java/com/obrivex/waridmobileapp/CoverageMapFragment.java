/*
 * Shows coverage areas on a map: it fetches a KML document through GetXmlFile, builds selector
 * entries and a URL-keyed bitmap cache from it, downloads each overlay image one after another
 * with Picasso, and then obtains the GoogleMap and draws ground overlays for the areas whose
 * bounds meet the visible region. Control runs from onStart through the GoogleApiClient connection
 * (or straight to the download when the device has no location feature), then onConnected,
 * onGetXmlFileSuccess, the downloadMapImages/onBitmapLoaded chain, setUpMapIfNeeded and finally
 * onMapReady. _bitmaps, _downloaded and _currentPending carry the download state between
 * callbacks, and _visibleCoverageAreas is redrawn on every camera change and again on restart. A
 * progress dialog stays up until all images arrive, and the back key aborts pending work and
 * finishes the activity.
 */
package com.obrivex.waridmobileapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ekito.simpleKML.model.GroundOverlay;
import com.ekito.simpleKML.model.LatLonBox;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obrivex.waridmobileapp.remoteservices.GetXmlFile;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is itself the listener for the API client, the Picasso target, the progress
 * dialog's keys, the XML task and the info dialog, so all of those callbacks land on this one
 * instance and share its fields.
 */
public class CoverageMapFragment extends Fragment implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Target, DialogInterface.OnKeyListener, GetXmlFile.IGetXmlFileListener, InfoDialogFragment.IInfoDialogListener  {
	private View _v;
	private GoogleMap _map;
	public static final String TAG = "COVERAGE_MAP_FRAG";
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a Play services resolution or error dialog is pending; it stops onStart from
	 * connecting and stops onConnectionFailed from handling a second failure.
	 */
	private boolean mResolvingError = false;
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final String DIALOG_ERROR = "dialog_error";
	/**
	 * Keys are overlay image hrefs taken from the KML; values stay null until Picasso delivers
	 * that image. A null map means the KML has not been fetched yet, which is how
	 * startMapXmlFileDownload decides what to do.
	 */
	private HashMap<String, Bitmap> _bitmaps;
	protected ProgressDialog mPd = null;
	private Picasso _p;
	private String _currentPending;
	/**
	 * Index into the key array of _bitmaps for the image being fetched; -1 means downloading has
	 * not started. With 3 keys it runs 0, 1, 2 and stops at 3, which equals the map size.
	 */
	private int _downloaded;
	private ArrayList<CoverageArea> _visibleCoverageAreas = new ArrayList<CoverageArea>();
	
	private LinearSelector _selector;
	
	/**
	 * Non-null only while the XML task runs; onKey and onDestroy cancel it through this reference.
	 */
	protected AsyncTask<?, ?, ?> _asyncService;
	/**
	 * Set only when this fragment asks for the location permission, so onRequestPermissionsResult
	 * acts on that request alone.
	 */
	private boolean _isRequestingPermission;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// keep this fragment instance across configuration changes
		setRetainInstance(true);
		
		// reuse the already inflated view, detaching it from its old parent
		if(_v == null) {
			_v = inflater.inflate(R.layout.map_layout, container, false);
		} else {
			ViewGroup parent = (ViewGroup) _v.getParent();
	        if(parent != null)
	            parent.removeView(_v);
	    }
		
		return _v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Activity activity = getActivity();
		
		// Indeterminate and not cancelable, so the back key reaches onKey through the key listener
		// instead of just closing the dialog.
		mPd = ProgressDialog.show(activity, null, null, true, false);
		mPd.setContentView(R.layout.progressbarmain);
		mPd.setOnKeyListener(this);

		mResolvingError = savedInstanceState != null
				&& savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

		// if no location feature supported, will tell user not enough to supporting features
		if (!Globals.isFeatureAvailable(activity,
				PackageManager.FEATURE_LOCATION)
				&& !Globals.isFeatureAvailable(activity,
						PackageManager.FEATURE_LOCATION_NETWORK)
				&& !Globals.isFeatureAvailable(activity,
						PackageManager.FEATURE_LOCATION_GPS)) {
			// In this branch mGoogleApiClient stays null, and onStart and the location helpers
			// test for that null.
			Toast.makeText(activity,
					R.string.location_feature_not_available,
					Toast.LENGTH_LONG).show();

		} else {
			// create a google api client that specifies that LocationServices will be used
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}

		MapFragmentContainer mapContainer = (MapFragmentContainer) _v
				.findViewById(R.id.map_container);
		mapContainer
				.setOnMapAreaTouchedListener(new MapFragmentContainer.MapAreaTouchedListener() {

					@Override
					public void onMapAreaTouched() {
						// disable the selector when map area is touched
						_selector.disable();
					}
				});
		
		// A negative count makes downloadMapImages start from the first key.
		_downloaded = -1;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Skipped while a resolution is pending; onActivityResult reconnects once it succeeds.
		if (!mResolvingError) {
			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			} else {
				// location services not available - proceed with coverage area images download
				startMapXmlFileDownload();
			}
		}

		// onStop clears the map, and the retained instance keeps this list, so the overlays are
		// drawn again here.
		if (_visibleCoverageAreas != null && _visibleCoverageAreas.size() > 0) {
			addGroundOverlayToMap(_visibleCoverageAreas);
		}
	}

	@Override
	public void onStop() {
		// Clearing here pairs with the redraw in onStart, so overlays are not stacked twice after
		// a stop and restart.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		// On stop remove all ground overlays
		removeGroundOverlaysFromMap();
		if (_map != null) {
			_map.clear();
		}
		
		super.onStop();
	}

	// remove the ground overlays from the map
	private void removeGroundOverlaysFromMap() {
		if (_map != null) { // remove the ground overlays
			_map.clear();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		startMapXmlFileDownload();
	}
	
	private void startMapXmlFileDownload() {
		if (_bitmaps == null) {
			// get the xml and images
			GetXmlFile remoteTask = new GetXmlFile(this);
			_asyncService = remoteTask;
			remoteTask.execute("coverage_map_t.kml");
		} else {
			// we got the xml, need to download the images
			downloadMapImages();
		}
	}	
	
	/**
	 * Key order comes from the HashMap key set; it stays stable because later puts only replace
	 * values of existing keys. When called again after a restart, it resumes at the current index,
	 * or dismisses the dialog and sets up the map if every image is done.
	 */
	private void downloadMapImages() {
		if (_downloaded < 0) {
			_downloaded = 0;
			_currentPending = _bitmaps.keySet().toArray()[_downloaded].toString();
			_p = Picasso.with(getActivity());
			_p.load(_currentPending).into(this);
				
		} else {
			if (_downloaded < _bitmaps.size()) {
				_currentPending = _bitmaps.keySet().toArray()[_downloaded].toString();
				_p = Picasso.with(getActivity());
				_p.load(_currentPending).into(this);
			} else {
				mPd.dismiss();
				setUpMapIfNeeded();
			}
		}
	}	
	
	/**
	 * Set up the {@link com.google.android.gms.maps.GoogleMap} if it's possible
	 * to do so.
	 */
	private void setUpMapIfNeeded() {
		// _map is set only inside the async callback, so once the map exists this method does
		// nothing on later calls.
		if (_map == null) {
			final FragmentActivity activity = getActivity();

			SupportMapFragment sf = (SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.map);
			
			// Get a handle to the Map Fragment
			sf.getMapAsync(new OnMapReadyCallback() {
				
				@Override
				public void onMapReady(GoogleMap map) {
					
					_map = map;
					_v.setVisibility(View.VISIBLE);

					// Globals.dptoPx turns the dp amounts into pixels before they are used as map
					// padding.
					int mapPaddingTop = Globals.dptoPx(activity, 25);
					int mapPaddingBottom = Globals.dptoPx(activity, 6);
					_map.setPadding(0, mapPaddingTop, 0, mapPaddingBottom);
					// Each camera move or zoom recomputes which coverage areas are visible and
					// redraws their overlays.
					_map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						
						@Override
						public void onCameraChange(CameraPosition camPosition) {
							updateVisibleCoverageArea();
						}
					});
					
					// based on permission requested
					// call proceed with action
					int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
						    Manifest.permission.ACCESS_FINE_LOCATION);
					// Without fine location the map is set up as if there were no location, and
					// permission request 71 is sent; the answer arrives in
					// onRequestPermissionsResult, which enables the location layer only if it is
					// granted.
					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
						_isRequestingPermission = true;
						proceedWithActionNoLocation();
						ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							    71);
						
					} else {
						proceedWithAction();
					}
				}
			});
		}
	}
	
	@Override
	public void onRequestPermissionsResult (int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
		// Only the first grant result is read, matching the single permission this fragment asks
		// for.
		if (this._isRequestingPermission) {
			this._isRequestingPermission = false;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				if (_map != null && mGoogleApiClient != null) {
					if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
							ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					{
						_map.setMyLocationEnabled(true);
						
						// prompt to enable location services if they are disabled
						_map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
							
							@Override
							public boolean onMyLocationButtonClick() {
								// Returning true consumes the click so the camera does not move
								// when both providers are off; the dialog shown by
								// isLocationServicesEnabled offers the settings screen instead.
								return !isLocationServicesEnabled(true);
							}
						});	
					}
				}
				
			} else {
				// Shown under the tag "No_Finish", the same string onInfoDialogClickedOK checks
				// before deciding to finish the activity.
				InfoDialogFragment dg = new InfoDialogFragment();
				dg.setArguments(R.string.permission_denied, getResources().getString(R.string.permission_denied_access_fine_location), this.getTag());
				dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "No_Finish");
			}
		}
	}
	
	/**
	 * Turns on the my-location layer, then centers the camera at zoom 12 on the last known fix;
	 * with no fix it resets the selector once the map has loaded.
	 */
	private void proceedWithAction() {
		if (_map != null && mGoogleApiClient != null) {
			
			if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				_map.setMyLocationEnabled(true);
				_map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					
					@Override
					public boolean onMyLocationButtonClick() {
						return !isLocationServicesEnabled(true);
					}
				});
			
				// once map is loaded first time, if can get my location then home the map to my location
				LatLng location = getMyLocation();
				if (location != null) {
					_map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12));
				} else {
					// set up the selector with which info will be shown on the map
					_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						
						@Override
						public void onMapLoaded() {
							_selector.resetSelector();
						}
					});
				}
			}
		}
	}
	
	private void proceedWithActionNoLocation() {
		// Without location, the selector reset is the only set-up, done once the map tiles have
		// loaded.
		if (_map != null && mGoogleApiClient != null) {
			_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				
				@Override
				public void onMapLoaded() {
					_selector.resetSelector();
				}
			});
		}
	}
		
	// check whenever the map movement/zoom has stopped if we are on new visible areas
	private void updateVisibleCoverageArea() {
		
		// Bounds of the region currently on screen, used as the second box in intersects.
		LatLngBounds mapBoundingBox = _map.getProjection().getVisibleRegion().latLngBounds;
		List<CoverageArea> areas = _selector.getCoverageAreas();
		ArrayList<CoverageArea> potentialVisibileAreas = new ArrayList<CoverageArea>();
		
		if (areas != null && !areas.isEmpty()) {
			for (CoverageArea ca : areas) {
				// Areas named DIABLED are skipped here, just as onGetXmlFileSuccess leaves their
				// images out of the cache.
				if (!ca.get_name().equals(ResourceManager.MapResources.DIABLED)) {
					LatLngBounds coverageAreaBoundingBox = toLatLonBounds(ca.get_ltLonBox());
					if (intersects(coverageAreaBoundingBox, mapBoundingBox)) {
						potentialVisibileAreas.add(ca);
					}
				}
			}			
			// The list is replaced and the map redrawn only when at least one area intersects; if
			// none do but some were shown, the map is cleared. With none before and none now,
			// nothing changes. removeGroundOverlaysFromMap clears the whole map, not just the
			// overlays.
			if (potentialVisibileAreas != null && potentialVisibileAreas.size() > 0) {
				_visibleCoverageAreas.clear();
				_visibleCoverageAreas.addAll(potentialVisibileAreas);
				removeGroundOverlaysFromMap();
				addGroundOverlayToMap(_visibleCoverageAreas);				
			} else if (_visibleCoverageAreas != null && _visibleCoverageAreas.size() > 0) {
				removeGroundOverlaysFromMap();
				_visibleCoverageAreas.clear();				
			}
		}
	}
	
	private boolean intersects(LatLngBounds b1, LatLngBounds b2) {
		// b1 this overlay, b2 map box coverage

		double thisMaxY = b1.northeast.latitude;
		double thisMaxX = b1.northeast.longitude;
		double thisMinY = b1.southwest.latitude;
		double thisMinX = b1.southwest.longitude;

		double maxY = b2.northeast.latitude;
		double maxX = b2.northeast.longitude;
		double minY = b2.southwest.latitude;
		double minX = b2.southwest.longitude;

		// The comparisons are strict, so boxes that only share an edge do not count. For example,
		// an overlay spanning longitude 10 to 20 and a view spanning 20 to 30 give 20 < 20, which
		// is false.
		return ((minX < thisMaxX) && (thisMinX < maxX)
				&& (minY < thisMaxY) && (thisMinY < maxY));
	}
	
	private LatLngBounds toLatLonBounds(LatLonBox ltLonBox) {
		// Float.parseFloat throws NumberFormatException if a KML bound is not a number.
		float south = Float.parseFloat(ltLonBox.getSouth());
		float west = Float.parseFloat(ltLonBox.getWest());
		float north = Float.parseFloat(ltLonBox.getNorth());
		float east = Float.parseFloat(ltLonBox.getEast());

		return new LatLngBounds(new LatLng(south, west),
				new LatLng(north, east));
	}
	
	private LatLng getMyLocation() {
		// location if location enabled
		LatLng lng = null;
		
		// Gives null when both providers are off, when neither location permission is granted, or
		// when the fused provider has no last fix.
		if (isLocationServicesEnabled(false)) {
			if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				Location mLastLocation = LocationServices.FusedLocationApi
						.getLastLocation(mGoogleApiClient);
				if (mLastLocation != null) {
					lng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
				}
			}
		}
		
		return lng;
	}
	
	private void showCoverageAreas(CoverageArea ca) {
		
		// zoom to coverage area
		updateVisibleCoverageArea();
		// The camera animation triggers another camera-change update once it moves.
		sendCameraToTargetCoverageArea(ca);
	}
	
	private void sendCameraToTargetCoverageArea(CoverageArea ca) {
		LatLonBox ltLonBox = ca.get_ltLonBox();
		float south = Float.parseFloat(ltLonBox.getSouth());
		float west = Float.parseFloat(ltLonBox.getWest());
		float north = Float.parseFloat(ltLonBox.getNorth());
		float east = Float.parseFloat(ltLonBox.getEast());

		LatLngBounds latLonBounds = new LatLngBounds(new LatLng(south, west),
				new LatLng(north, east));		
		
		// Zero padding fits the bounds to the map edges, animated over 3000 ms with no completion
		// callback.
		_map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLonBounds, 0), 3000, null);
	}
	
	private void addGroundOverlayToMap(ArrayList<CoverageArea> caList) {
		if (caList != null && caList.size() > 0) {

			for (CoverageArea ca : caList) {
				List<GroundOverlay> goList = ca.get_groundOverlays();
				for (GroundOverlay go : goList) {
					LatLonBox ltLonBox = go.getLatLonBox();
					float south = Float.parseFloat(ltLonBox.getSouth());
					float west = Float.parseFloat(ltLonBox.getWest());
					float north = Float.parseFloat(ltLonBox.getNorth());
					float east = Float.parseFloat(ltLonBox.getEast());

					LatLngBounds latLonBounds = new LatLngBounds(
							new LatLng(south, west), new LatLng(north, east));

					String resName = go.getIcon().getHref();
					GroundOverlayOptions gOp = new GroundOverlayOptions();
					gOp.positionFromBounds(latLonBounds);
					// The hrefs looked up here are the ones onGetXmlFileSuccess entered into
					// _bitmaps for areas not named DIABLED.
					gOp.image(BitmapDescriptorFactory.fromBitmap(_bitmaps
							.get(resName)));
					_map.addGroundOverlay(gOp);
				}
			}
		}
	}
		
	private boolean isLocationServicesEnabled(boolean isHandleEnabling) {
		final Activity activity = getActivity();
		LocationManager lm = null;
		boolean gps_enabled = false, network_enabled = false;

		if (lm == null) {
			lm = (LocationManager) getActivity().getSystemService(
					Context.LOCATION_SERVICE);
		}
		// An exception from either provider check is swallowed and counted as that provider being
		// off.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// Either provider being on counts as enabled. When both are off and isHandleEnabling is
		// set, a dialog offers the location settings screen or Ignore, which does nothing.
		if (!gps_enabled && !network_enabled) {
			if (isHandleEnabling) {
				// notify user
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.location_services_disabled);
				dialog.setMessage(getResources().getString(
						R.string.gps_network_not_enabled));
				dialog.setPositiveButton(
						getResources().getString(R.string.settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface,
									int paramInt) {
								Intent myIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(myIntent);
							}
						});
				dialog.setNegativeButton(getString(R.string.ignore),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface,
									int paramInt) {
							}
						});
				dialog.show();
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!mResolvingError) {
			if (result.hasResolution()) {
				try {
					// The flag is set before launching, so later failures are ignored until
					// onActivityResult clears it; if the intent cannot be sent, a fresh connect is
					// tried.
					mResolvingError = true;
					result.startResolutionForResult(getActivity(),
							REQUEST_RESOLVE_ERROR);
				} catch (IntentSender.SendIntentException e) {
					mGoogleApiClient.connect();
				}
			} else {
				// With no resolution, the error dialog is shown, and closing it finishes the
				// activity through onDialogDismissed.
				showErrorDialog(result.getErrorCode());
				mResolvingError = true;
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clears the pending flag for any result code, but reconnects only on RESULT_OK and only
		// when the client is neither connected nor connecting.
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			mResolvingError = false;
			if (resultCode == Activity.RESULT_OK) {
				// Make sure the app is not already connected or attempting to
				// connect
				if (!mGoogleApiClient.isConnecting()
						&& !mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			}
		}
	}

	/* Creates a dialog for an error message */
	private void showErrorDialog(int errorCode) {
		final FragmentActivity activity = getActivity();
		
		// Create a fragment for the error dialog
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		dialogFragment.setListener(this);
		// Pass the error that should be displayed
		Bundle args = new Bundle();
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
		dialogFragment.show(activity.getSupportFragmentManager(),
				"errordialog");
	}

	/* Called from ErrorDialogFragment when the dialog is dismissed. */
	public void onDialogDismissed() {
		final FragmentActivity activity = getActivity();
		// Reached from both onDismiss and onCancel of ErrorDialogFragment.
		activity.finish();
	}

	/* A fragment to display an error dialog */
	public static class ErrorDialogFragment extends DialogFragment {
		private CoverageMapFragment _listener;

		public void setListener(CoverageMapFragment listener) {
			_listener = listener;
			// kept by the fragment manager, so a recreated dialog finds its listener again
			setTargetFragment(listener, REQUEST_RESOLVE_ERROR);
		}

		public ErrorDialogFragment() {
		}

		@SuppressWarnings("deprecation")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The field is read again from the target fragment, so a dialog rebuilt by the
			// fragment manager still reports back to this fragment.
			_listener = (CoverageMapFragment) getTargetFragment();
			// Get the error code and retrieve the appropriate dialog
			int errorCode = this.getArguments().getInt(DIALOG_ERROR);
			return GooglePlayServicesUtil.getErrorDialog(errorCode,
					this.getActivity(), REQUEST_RESOLVE_ERROR);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			_listener.onDialogDismissed();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			_listener.onDialogDismissed();
		}
	}	

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		// A single failed image aborts the whole chain; no further downloads start, and the error
		// dialog takes over.
		String errMsg = getResources().getString(R.string.err_map_resource_download);
		onMapResourcesDownloadError(errMsg);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		// The bitmap is stored under the URL that was requested, and the count moves on; the next
		// key is loaded or, after the last one, the map is set up.
		_bitmaps.put(_currentPending, bitmap);
		_downloaded++;
		if (_downloaded < _bitmaps.size()) {
			_currentPending = _bitmaps.keySet().toArray()[_downloaded].toString();
			_p = Picasso.with(getActivity());
			_p.load(_currentPending).into(this);				
		} else {
			mPd.dismiss();
			setUpMapIfNeeded();
		}
	}
	
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}	
	
	@Override
	public void onGetXmlFileSuccess(String data) {
		// ResourceManager turns the KML text into coverage areas, which fill the selector and the
		// bitmap cache.
		ArrayList<CoverageArea> areas = (ArrayList<CoverageArea>) ResourceManager.MapResources.getMapLayer(getActivity(), data);
		
		// initiate the linear selector with the coverage areas
		_selector = (LinearSelector) _v.findViewById(R.id.linear_selector);
		LinearSelector.SelectorAdapter adapter = _selector.new SelectorAdapter(getActivity(), android.R.layout.simple_spinner_item, areas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_selector.setAdapter(adapter);
		_selector.setOnSelectionChangedListener(new LinearSelector.SelectionChangedListener() {
			
			@Override
			public void onSelectionChanged(CoverageArea ca) {
				showCoverageAreas(ca);
			}
		});		
		
		// create list of all ground overlays to cache
		_bitmaps = new HashMap<String, Bitmap>();
		
		for (CoverageArea item : areas) {
			if (!item.get_name().equals(ResourceManager.MapResources.DIABLED)) {
				List<GroundOverlay> goList = item.get_groundOverlays();

				for (GroundOverlay go : goList) {
					String imgURL = go.getIcon().getHref();
					
					// Values start as null; an href shared by several overlays collapses into one
					// key, so that image is downloaded only once.
					_bitmaps.put(imgURL, null);
				}
			}
		}
		
		// From here on onKey cancels Picasso requests instead of the task.
		_asyncService = null; // the xml task is done
		
		// Start the
		// downloads
		downloadMapImages();		
	}
	
	@Override
	public void onGetXmlFileError(String errMsg) {
		onMapResourcesDownloadError(errMsg);
	}
	
	private void onMapResourcesDownloadError(String errMsg) {
		InfoDialogFragment dg = new InfoDialogFragment();
		dg.setArguments(R.string.error_title, errMsg, this.getTag());
		FragmentActivity activity = getActivity();
		FragmentManager fm = activity.getSupportFragmentManager();
		// The error text is also used as the dialog's fragment tag.
		dg.showAllowingStateLoss(fm, errMsg);
	}	

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		final Activity activity = getActivity();
		boolean handled = true;

		// While the XML task runs, the activity finishes only if cancel succeeds; otherwise any
		// pending Picasso request for this target is cancelled and the activity finishes. Every
		// back-key event is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_asyncService != null) {
				if (_asyncService.cancel(true)) {
					activity.finish();
				}
			} else {
				if (_p != null) {
					// cancel any pending picasso request
					_p.cancelRequest(this);
				}
				
				activity.finish();
			}
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public void onInfoDialogClickedOK(String errMsg) {
		Activity activity = getActivity();
		
		// A message starting with "401" opens HomeActivity with CLEAR_TOP and an EXIT extra,
		// "No_Finish" keeps the screen open, and any other message finishes the activity.
		if (errMsg.indexOf("401") == 0) {
			Intent i = new Intent(activity, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
		} else {
			if (!errMsg.equals("No_Finish")) {
				activity.finish();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The reference is cleared only when cancel succeeds.
		if (_asyncService != null) {
			if (_asyncService.cancel(true)) {
				_asyncService = null;
			}
		}
		
		// The dialog is dismissed so it does not outlive the fragment.
		if (mPd != null && mPd.isShowing()) {
			mPd.dismiss();
			mPd = null;
		}
	}
}
