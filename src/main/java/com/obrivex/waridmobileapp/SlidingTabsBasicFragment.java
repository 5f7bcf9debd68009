/*
 * Shows one pager page per tab code under a SlidingTabLayout strip, beside a navigation drawer
 * built from the "AppMenu" items. Tab codes and the starting index come through setArguments or
 * saved state, onCreate resolves the codes to items for the titles, and onViewCreated wires up the
 * pager, the drawer list and the activity's logo button. A drawer click starts the item's
 * activity, adds its screen as a dialog fragment, or shows a coming-soon alert, and then closes
 * the drawer. The logo button toggles the drawer through a gesture detector, and the drawer
 * listener refreshes the clear-PIN row and moves the activity's navigation cue.
 */
package com.obrivex.waridmobileapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivex.waridmobileapp.tabbednav.SlidingTabLayout;

/**
 * Shows the pages of the given tab codes in a {@link ViewPager} with a {@link SlidingTabLayout}
 * title strip, together with a navigation drawer menu.
 */
public class SlidingTabsBasicFragment extends Fragment {

    /**
     * A custom {@link ViewPager} title strip which looks much like Tabs present in Android v4.0 and
     * above, but is designed to give continuous feedback to the user when scrolling.
     */
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * A {@link ViewPager} which will be used in conjunction with the {@link SlidingTabLayout} above.
     */
    private ViewPager mViewPager;
    
    /**
     * Codes of the pages, one tab each; they are set by setArguments or restored from saved state,
     * and must be known before onCreate resolves _items.
     */
    private String[] _tabCodes;
    /**
     * Resolved from _tabCodes in onCreate; getPageTitle reads its titles at the same positions as
     * _tabCodes.
     */
    private IUnitItem[] _items;
    
    private DrawerLayout _drawer;
    private ListView _drawerList;
    /**
     * Page shown first; 0 when there are no arguments or no "TAB_INDEX" key.
     */
    int _tabIndex;

	
    @Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	    outState.putStringArray("ITEM_IDS", _tabCodes);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		// Restore the previously saved tab codes
	    if(savedInstanceState != null)
	        _tabCodes = savedInstanceState.getStringArray("ITEM_IDS");
	    
	    // Items are looked up once here for the titles, while the page fragments are built later,
	    // one per code, in getItem.
	    _items = ResourceManager.CMSStoreHelper.getUnitItems(getActivity(), _tabCodes);
    }
    
    @Override
	public void setArguments(Bundle extras) {
		super.setArguments(extras);
		
		_tabIndex = 0;
		if(extras != null)
		{
			_tabIndex = extras.getInt("TAB_INDEX");
			_tabCodes = extras.getStringArray("ITEM_IDS");
		}
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tabsviewwithdrawer, container, false);
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	
    	final DefaultActivity activity = (DefaultActivity)getActivity();
        
        _drawer = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The pages are this fragment's children, so they come and go with it.
        SamplePagerAdapter adapter = new SamplePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        
        // The strip passes page changes on to the adapter, whose listener methods are empty.
        mSlidingTabLayout.setOnPageChangeListener(adapter);
        
        _drawerList = (ListView) view.findViewById(R.id.left_drawer);

		// Set after the adapter is attached, so the index refers to its pages.
		mViewPager.setCurrentItem(_tabIndex);
		
		// The drawer lists the items whose codes are the subcodes of "AppMenu".
		String[] subcodes = ResourceManager.CMSStoreHelper.getSubcodes(activity, "AppMenu");
		IUnitItem[] menuItems = ResourceManager.CMSStoreHelper.getUnitItems(activity, subcodes);
		_drawerList.setAdapter(new DrawerListAdapter(this, R.layout.drawer_list_item, menuItems));
		_drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				IUnitItem item = (IUnitItem)parent.getItemAtPosition(position);
				// An item with no screen gets the coming-soon alert; when it has a screen, a
				// non-null intent takes precedence, and otherwise the screen is added as a dialog
				// fragment.
				Fragment screenFragment = item.getScreen(activity);
				if(screenFragment != null)
				{
					Intent intent = item.getIntent(activity);
					if(intent == null)
					{
						Fragment f = launchDialog(screenFragment);
						// The clicked row view is handed to the PIN dialog; commit only schedules
						// the transaction, so this happens before the dialog fragment is attached.
						if(f instanceof ClearPINDialog)
							((ClearPINDialog)f).setClickedView(view);
					}
					else
					{
						startActivity(intent);
					}
				}
				else
				{
					String msg = String.format(ResourceManager.AppLocale.locale,
							getString(R.string.feature_coming_soon_msg), item.get_title());
					showInfoDialog(getString(R.string.feature_coming_soon_title), msg);
				}
				// The drawer closes after every click, whichever branch ran.
				_drawer.closeDrawer(Gravity.START);
			}
			
			// Adds the fragment with no container under the tag "DIALOG_FRAG" to the activity's
			// manager rather than this fragment's child manager, and returns the same fragment.
			private Fragment launchDialog(Fragment screen) {
	    		FragmentManager fm = activity.getSupportFragmentManager();
	    		FragmentTransaction ft = fm.beginTransaction();
	    		ft.add(screen, "DIALOG_FRAG");
	    		ft.commit();
				return screen;
	    	}
		});

        // Tracks opening and closing so the clear-PIN row can be refreshed and the navigation cue
        // moved.
        _drawer.setDrawerListener(new CustomDrawerListener());
		
        activity.setLogoButtonEnabled(true);
		final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new LogoButtonGestureListener(activity.getLogoButton(), _drawer));
		// Every touch on the logo button goes to the gesture detector and is consumed by returning
		// true, so the button's own click handling does not run.
		activity.setLogoButtonOnTouchListener(new View.OnTouchListener()
		{
	        @SuppressLint("ClickableViewAccessibility") 
            @Override
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	        	gestureDetector.onTouchEvent(event);
	        	return true;
	        }
	    });
		
		activity.setNavCueVisiblity(View.VISIBLE);
    }
	
    /**
     * Shows a cancelable alert whose single OK button dismisses it.
     */
    private void showInfoDialog(String title, String msg) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(msg)
	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	               dialog.dismiss();
	           }
	       });
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}
    
	/**
	 * Drives the logo button: a press shows the PRESSED image, every other gesture callback
	 * restores NORMAL, and a confirmed single tap toggles the drawer.
	 */
	class LogoButtonGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Image ids looked up in the CMS store by setButtonImageState.
		 */
		private static final int NORMAL = 36;
		private static final int PRESSED = 37;
		
		private DrawerLayout _drawer;
		private ImageView _targetView;
		
		LogoButtonGestureListener(ImageView v, DrawerLayout drawer){
			_targetView = v;
			_drawer = drawer;
		}
		
		@Override
		public boolean onDown(MotionEvent event) {
			setButtonImageState(PRESSED);
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			setButtonImageState(NORMAL);
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent event) {
			setButtonImageState(NORMAL);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	   		setButtonImageState(NORMAL);
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			setButtonImageState(NORMAL);
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			setButtonImageState(NORMAL);
			return false;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			setButtonImageState(NORMAL);
			return false;
		}
		
		/**
		 * Fires only once the detector has ruled out a double tap, so a double tap does not toggle
		 * the drawer.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			setButtonImageState(NORMAL);
			if(_drawer.isDrawerOpen(Gravity.START)){
				_drawer.closeDrawer(Gravity.START);
			}else{
				_drawer.openDrawer(Gravity.START);
			}
			return false;
		}
		
		/**
		 * Loads the image with this id from the CMS store and shows it as the button's bitmap.
		 */
		private void setButtonImageState(int id){
			Image img = ResourceManager.CMSStoreHelper.getImageWithID(getActivity(), id);
			_targetView.setImageBitmap(img.getDrawable(getActivity()));
		}
	}
	    
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that supplies one page per tab code.
	 * {@link #getPageTitle(int)} controls what is displayed in the {@link SlidingTabLayout}.
	 */
	class SamplePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	
	    public SamplePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
	    @Override
	    public void onPageScrolled(int arg0, float arg1, int arg2) { }
	    @Override
	    public void onPageSelected(int arg0) { }
	    @Override
	    public void onPageScrollStateChanged(int arg0) { }
	    
	    @Override
	    public int getCount() {
	        // Null or empty codes give zero pages.
	        return _tabCodes != null && _tabCodes.length > 0 ? _tabCodes.length : 0;
	    }
		@Override
		public Fragment getItem(int position) {
			// The pager asks for this only when it has no fragment for the position yet, and each
			// call builds a new screen from the unit with that code.
			IUnitItem unit = ResourceManager.CMSStoreHelper.getUnitItemWithID(getActivity(), _tabCodes[position]);
			return unit.getScreen(getActivity());
		}
		
	    @Override
	    public CharSequence getPageTitle(int position) {
	        // The title comes from _items, so _items needs at least as many entries as _tabCodes.
	        return _items[position].get_title();
	    }
	    
	}
	
	
	class DrawerListAdapter extends ArrayAdapter<IUnitItem>
	{
		int _layoutResourceId;
		/**
		 * Must be a Fragment, because the constructor and every use cast it and take its activity.
		 */
		Object _context;
		
		public DrawerListAdapter(Object context, int resourceId, IUnitItem[] objects) {
			super(((Fragment)context).getActivity(), resourceId, objects);
			_layoutResourceId = resourceId;
			_context = context;
		}

		/**
		 * Overriding so that items are disabled and allows user to click based on conditions
		 */
		@Override
		public boolean isEnabled(int position) {
			IUnitItem item = super.getItem(position);
			boolean retVal = true;
			
			if(item instanceof AppItem) 
			{
				// An AppItem with precode "PRE0020" stays disabled while the stored "pin" field is
				// empty; all other rows are enabled.
				if(((AppItem)item).get_precode().equals("PRE0020") && 
						PersistentData.getDataField(((Fragment)_context).getActivity(), "pin").equals(""))
					retVal = false;
			}
			return retVal;
		}
		
		/* Called by the internal mechanisms of ListView when drawing an item. */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses a recycled row together with its tagged holder and inflates a new row only
			// when none is offered; the layout must contain android.R.id.text1.
			View row = convertView;
			ItemHolder holder = null;
			Activity activity = ((Fragment)_context).getActivity();
			
			if (row == null) 
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				row = inflater.inflate(_layoutResourceId, parent, false);

				// Initialize the holder items.
				holder = new ItemHolder();
				holder.title = (TextView)row.findViewById(android.R.id.text1);
				
				// Save this holder items so that we don't have to do this work every
				// time you do a list item.
				row.setTag(holder);
			} 
			else 
			{
				holder = (ItemHolder)row.getTag();
			}

			IUnitItem item = getItem(position);
			holder.title.setText(item.get_title());

			return row;
		}
		
		// Used to store the items for this list.
		class ItemHolder {
			TextView title;
		}
	}
	
	class CustomDrawerListener implements DrawerLayout.DrawerListener
	{
		/**
		 * True once the clear-PIN row's state has been set for the current opening; it is reset on
		 * close so the next slide reads the stored pin again.
		 */
		private Boolean _isEnabledDealt = false;
		
		public CustomDrawerListener() {
			super();
		}
		
		@Override
		public void onDrawerClosed(View drawerView) {
			_isEnabledDealt = false;
		}

		@Override
		public void onDrawerOpened(View drawerView) { 
			_isEnabledDealt = true;
		}
		
		/**
		 * Scans every drawer item, building each one's screen, and returns the child view at the
		 * first index whose screen is a ClearPINDialog; returns null when none matches or no child
		 * sits at that index.
		 */
		private View getClearPinOptionView(){
			View v = null;
			int length = _drawerList.getCount();
			for(int idx = 0; idx < length; idx++)
			{
				IUnitItem item = (IUnitItem)_drawerList.getItemAtPosition(idx);
				Fragment f = item.getScreen(getActivity());
				
				if(f instanceof ClearPINDialog)
				{
					v = _drawerList.getChildAt(idx);
					break;
				}
			}
			return v;
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// Runs on the first slide after the drawer was closed, so the pin is read once per
			// opening rather than on every slide step.
			if(!_isEnabledDealt)
			{
				View v = getClearPinOptionView();
				if(v != null)
				{
					if(PersistentData.getDataField(getActivity(), "pin").equals("")){
						v.setEnabled(false);
					}
					else{ 
						v.setEnabled(true);
					}
				}
				_isEnabledDealt = true;
			}
			DefaultActivity activity = (DefaultActivity) getActivity();
			// Every slide step passes its offset on to the activity's navigation cue.
			activity.slideNavCue(slideOffset);
		}
		
		@Override
		public void onDrawerStateChanged(int newState) { }
	}
}
