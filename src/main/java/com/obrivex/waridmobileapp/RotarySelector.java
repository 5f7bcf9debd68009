package com.obrivex.waridmobileapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI element which provides rotating selector akin to a rotating drum where 
 * multiple children views can be scrolled through, thus producing the rotating 
 * drum effect. This class also acts as a service control (see initControl) that 
 * builds its own adapter from the given values. <br /><br /> The current scheme 
 * is only four items in the drum with one being in focus at any given time.
 * <br /><br /> 
 * <b>Renderer:</b> Children are drawn through the normal AdapterView flow; 
 * drawChild is only overridden to scale each child according to its z-order.
 * <br /><br /> 
 * <b>Layout:</b> This control does not use Relative/Linear layouts but rather 
 * explicitly measures the children and plots them in a circular manner depending 
 * on the rotation state. 
 * <br /><br /> 
 * <b>Rotation animation:</b> Both Fling and Snap animation are timer based, i.e. 
 * they repost themselves on the view until they finish or are stopped.
 */
public class RotarySelector extends AdapterView<SelectionCardAdapter>  implements IServiceControl 
{
	
	// drawing constants
	private static final int DEFAULT_RADIUS = 100;
	/**
	 * Scroll and fling angles are multiplied by this before being applied. The snapper divides its
	 * steps by it so its net movement is exact, e.g. 5° / 0.7 = 7.14°, which is damped back to 5°.
	 */
	private static final float DAMPING_FACTOR = 0.7f;
	
	private int _left = 0;					// spinning indices for view 
	private int _right = 0;
	
	private SelectionCardAdapter _adapter;										// Adapter datasource
	
	private int _rotateDirection;	// direction of rotation done by user. +ve for clockwise -ve for anti-clockwise
	private int _radius;			// rotation radius. Controls X component when sliding items in/out.
	
	private boolean _isDesiredChildMeasureDone;		// this and next are for proper measureSpec and onMeasure
	private int _desiredChildWidth;
	private int _desiredChildHeight;

	private int _selectedViewPosition = 0;			// top selected item.
	private View _selectedView;						// the top selected view.
	
	// flinger and snapper dynamics
	private GestureDetectorCompat _gestureDetector;
	private Flinger _flinger;
	private Snapper _snapper;
	
	/**
	 * List of wrappers holding the child views together with their 
	 * rotation and z-order.
	 */
	private List<RotatingView> _views = new ArrayList<RotatingView>();
	
	public RotarySelector(final Context context)
	{
		this(context , null, 0);
	}
	  
	public RotarySelector(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	  
	public RotarySelector(final Context context, final AttributeSet attrs,final int defStyle)
	{
		super(context, attrs, defStyle);
		
		_gestureDetector = new GestureDetectorCompat(this.getContext(), new MyGestureListener());
		
		_left = 0;
		// The four drum slots start bound to adapter items 0 to 3. The child built at index 1
		// starts at 0°, facing front, hence the selected position 1.
		_right = 3;
		_selectedViewPosition = 1;
		
		this.setChildrenDrawingOrderEnabled(true); 		// Note: order of z changes in onLayout when rotation changes.
		
		if (attrs != null) {
			// The attribute is taken in dp and converted to pixels below. Without it, or without
			// attributes at all, 100 dp is used.
			_radius = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "rotary_radius", DEFAULT_RADIUS);
		} else {
			_radius = DEFAULT_RADIUS;
		}
		
		_radius = Globals.dptoPx(this.getContext(), _radius);
		_isDesiredChildMeasureDone = false;
	}
	
	/**
	 * Children are drawn in the order of _views, which onLayout sorts by ascending z, so the front
	 * child is drawn last and overlaps the others. This needs one wrapper in _views per child.
	 */
	@Override 
	protected int getChildDrawingOrder(final int childCount,final int i) {
		// unfortunately i is not guaranteed to bear order in current array but
		// thankfully array and order are in sync.
		return indexOfChild(_views.get(i).get_view());
	}
	
	/**
	 * This is where we measure the children that we already added in array. 
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec) 
	{
		int maxWidth = 0;
		int maxHeight = 0;

		// find the max dimensions of children and use them as desired dimension for
		// this custom view.
		//

		final int count = this.getChildCount();
		ViewGroup.LayoutParams lp;
		int w;
		int h;
		for (int i = 0; i < count; i++) 
		{
			final View child = this.getChildAt(i);
			lp = child.getLayoutParams();
			w = lp.width;
			h = lp.height;

			// After the first pass every child is forced to the widest and tallest size found
			// then, so views rebound by the adapter keep the same footprint.
			if(_isDesiredChildMeasureDone) 
			{
				/*
				 * Children added again on a repeated measure are measured with EXACTLY 
				 * spec using the dimensions captured in the first measure pass.
				 */
				child.measure(_desiredChildWidth | MeasureSpec.EXACTLY, _desiredChildHeight | MeasureSpec.EXACTLY);
			}
			else if (w == LayoutParams.WRAP_CONTENT)
			{
				// child wants to wrap its content: use its desired dimensions
				child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			}
			else if (w == LayoutParams.MATCH_PARENT)
			{
				// child wants to fill the container: measure it with the container's specs.
				child.measure(widthMeasureSpec, heightMeasureSpec );
			}
			else
			{
				// child wants exact dimensions: use those passed down via LayoutParams.
				child.measure(w | MeasureSpec.EXACTLY, h | MeasureSpec.EXACTLY);
			}

			final int measWidth = child.getMeasuredWidth();
			final int measHeight = child.getMeasuredHeight();

			maxWidth = Math.max(maxWidth, measWidth);
			maxHeight = Math.max(maxHeight, measHeight);
		}  

		// The common child size is captured only once, and only from a pass that has children; an
		// empty first pass leaves it to a later one.
		if (count > 0 && !_isDesiredChildMeasureDone) 
		{
			// capture the widest and tallest child as the common child dimensions
			_desiredChildWidth = maxWidth;
			_desiredChildHeight = maxHeight;			
			_isDesiredChildMeasureDone = true;
		}
		
		// desired width: the scaled child on both sides, the sliding radius
		// on both sides and a cushion between children.
		final float cushionSpace = Globals.dptoPx(this.getContext(), 6.0f);		// total cushion between children
		// A z order of 0 gives a scale of 0.6. Example: a child 200 px wide, radius 150 px and
		// cushion 12 px give additionalFactor 60 and a desired width of 120 + 300 + 12 = 432 px.
		final float scaleFactor = calcScaleFromZOrder(0);
		final float additionalFactor = (maxWidth * scaleFactor)/2;				// gets added twice horizontally
		maxWidth = (int) (2 * additionalFactor + 2 * _radius + cushionSpace);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		if (widthMode == MeasureSpec.EXACTLY) 
		{
			// Parent has told us how big to be. So be it.
			width = widthSize;
		} 
		else if (widthMode == MeasureSpec.AT_MOST) 
		{
			// Parent wants us to be at most this big.
			width = Math.min(maxWidth, widthSize);

			// With the numbers above and a limit of 400 px, the radius becomes (400 - 120 - 12) /
			// 2 = 134 px. The radius is only ever reduced here and never restored, so later
			// measures keep the smaller value.
			if(width < maxWidth ) 
			{
				// shrink the radius so that the desired width fits:
				// width = 2 * additionalFactor + 2 * r + cushion -> r = (width - 2 * additionalFactor - cushion) / 2
				_radius = (int) ((width - 2 * additionalFactor - cushionSpace)/ 2); 
			}
		} 
		else 
		{
			// Parent asks us as we wish. Wishes fulfilled!
			width = maxWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) 
		{
			// Parent has told us how big to be. So be it.
			height = heightSize;
		} 
		else if (heightMode == MeasureSpec.AT_MOST) 
		{
			// Parent wants us to be at most this big.
			height = Math.min(maxHeight, heightSize);
		} 
		else 
		{
			// Parent asks us as we wish. Wishes fulfilled!
			height = maxHeight;
		}

		this.setMeasuredDimension(width, height);
	}
	
	/**
	 * On layout, position the children on a circle. Also 
	 * populate the arraylist with initial list of views 
	 * (this is where we purposely don't create duplicate views 
	 * when the view has been layout out once)
	 * 
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@SuppressLint("DrawAllocation") 
	@Override
	protected void onLayout(final boolean changed, final  int left,final  int top,final  int right,final  int bottom) 
	{
		int index = 0;
		RotatingView customObj;
		
		// zero time layout
		//
		if(this.getChildCount() == 0)
		{
			// Builds exactly four children from adapter positions 0 to 3, so the adapter is
			// expected to hold at least four items. This runs only while there are no children: on
			// the first layout and after a data change.
			if(_adapter != null) 
			{
				// Four children on the drum.
				//
				for (index = 0; index < 4; index++) 
				{
					// Rotations start at 300 (-60 wrapped by set_rotation), 0, 60 and 120 degrees;
					// 120 lies just outside the no-go arc.
					customObj = new RotatingView(_adapter.getView(index, null, this));
					// set initial rotation
					customObj.set_rotation((index-1) * 60);
					// add child and save the corresponding custom object
					addChild(customObj.get_view());
					_views.add(customObj);
				}
				
				// thread it through another layout cycle.
				//
				this.post(new Runnable() {
					@Override
					public void run() {
						requestLayout();
					}
				});
			}
			
			// save the pointer to actual view in order to determine selection change.
			if(_views.size() > 0) 
			{
				// _views is still in creation order at this point, so this picks the child at 0°.
				_selectedView = _views.get(_selectedViewPosition).get_view();
			}
		}
		
		// position the elements.
		final int numChildren = this.getChildCount();

		for (int i = 0; i < numChildren; i++) 
		{
			positionChildView(i);
		}
		
		// set the drawing order w.r.t z-axis. E.g. when we rotate 180, for instance, then 
		// we want the top _and_ "z" order to flip too!
		//
		Collections.sort(_views, new Comparator<RotatingView>() {
			@Override
			public int compare(RotatingView p1, RotatingView p2) {
				// Ascending z puts the front child last, which getSelectedView,
				// checkSelectionChanged and getChildDrawingOrder rely on. z stays within ±radius,
				// so the subtraction cannot overflow.
				return p1.get_zOrder() - p2.get_zOrder();
			}
      });
		
		// the selected view is the last one after sorting by z order.
		//
		if(_views.size() > 0) 
		{
			checkSelectionChanged();
		}

	}
	
	/**
	 * Implementation provided to scale down the non primary children
	 * 
	 * @see android.view.ViewGroup#drawChild(android.graphics.Canvas, android.view.View, long)
	 */
	@Override 
	protected boolean drawChild(final  Canvas canvas,final  View child, final long drawingTime) 
	{
		RotatingView customObj;
		try 
		{
			// A child without a wrapper makes the calls below throw; the catch turns that into a
			// descriptive exception.
			customObj = getObjectWithView(child);
		    float x;
		    float y;
		    	
		    	// scale from 0.2-1.0 depending on the z order
		    	//
		    	final float scaleFactor = calcScaleFromZOrder(customObj.get_zOrder());
		    	
		    	// Scaling pivots on the child's centre, so the child shrinks in place rather than
		    	// towards its top-left corner.
		    	x = (customObj.get_view().getLeft() + (customObj.get_view().getMeasuredWidth()/2));
		    	y = (customObj.get_view().getTop() + (customObj.get_view().getMeasuredHeight()/2));
		    	
		       canvas.save();
		       canvas.scale(scaleFactor, scaleFactor, x, y);
		       super.drawChild(canvas, child, drawingTime);
		       canvas.restore();
		}
		catch(final  NullPointerException ne) 
		{
			throw(new NullPointerException("View being rendered does not have a corresponding RotatingView object in collection _views"));
		}
		return false;
	 }

	@Override
	public SelectionCardAdapter getAdapter() {
		return _adapter;
	}
	
	/**
	 * Notifies the item selected listener about the current selection. <br/>
	 * <b>NOTE:</b> The given position is not used; the currently selected 
	 * position is always reported.
	 * 
	 * @see android.widget.AdapterView#setSelection(int)
	 */
	@Override
	public void setSelection(final int position) 
	{
		final OnItemSelectedListener listener = this.getOnItemSelectedListener();
		if(listener != null) 
		{
			listener.onItemSelected(this, getSelectedView(), _selectedViewPosition, _selectedViewPosition);
		}

	}
	
	@Override
	public View getSelectedView() {
		// This is the last entry after the z sort in onLayout, i.e. the front child; it is null
		// before the drum is built.
		return (_views != null && _views.size() > 0) ? _views.get(_views.size() - 1).get_view() : null;
	}
	
	@Override
	public int getSelectedItemPosition() {
		return _selectedViewPosition;
	}

	@Override
	public Object getSelectedItem() {
		return (_adapter != null && _adapter.getCount() > 0 && _selectedViewPosition >= 0) ? _adapter.getItem(_selectedViewPosition) : null;
	}
	
	@Override
	public void setAdapter(final SelectionCardAdapter adapter) {
		if (_adapter != adapter) {
			_adapter = adapter;
			// A data change clears all children, so the next layout rebuilds the drum from
			// positions 0 to 3.
			_adapter.registerDataSetObserver(new RotaryDatasetObserver());
		}
	}
	
	
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(final  MotionEvent ev) 
	{
		
		if(this.getChildCount() == 0) 
		{
			return false;   
		}
		boolean retVal = true;
		final int action = MotionEventCompat.getActionMasked(ev);
		// The detector sees every event first: onDown stops running animations, and onScroll and
		// onFling drive the rotation.
		this._gestureDetector.onTouchEvent(ev);

		switch(action) 
		{
				case MotionEvent.ACTION_UP:

					if ((this._flinger != null && _flinger.isRunning())) 
					{
						// the flinger snaps on its own once it comes to rest
					} 
					else 
					{
						startSnapping();
					}
					break;
				}

		return retVal;
	}
	/**
	 * Calculate the scale factor of the view based on its z order. The 
	 * minimum scale of 20% belongs to the view farthest down the axis, 
	 * the maximum scale of 100% belongs to the top view.
	 *  
	 * @param zorder
	 * @return
	 */
	private float calcScaleFromZOrder(final int zorder) {
		/**
		* Algorithm: 
		*
		* Map the z order range -r to r onto 0 to 1, scale it to 0.8
		* and then add the 0.2 or 20% to it.
		*
		*/
		final float scaleFactor = (_radius + zorder) /((float)2*_radius);
		// Example: z = radius gives 1.0, z = 0 gives 0.6 and z = -radius gives 0.2.
		return((float) 0.2 + (scaleFactor * (float) 0.8));
	}
	
	
	/**
	 * Get the custom object that contains the specified view. 
	 * Searches over the view array and does pointer comparison
	 *  
	 * @param v
	 * @return
	 */
	 private RotatingView getObjectWithView(final  View v) 
	 {
		RotatingView obj = null;
	    
	    // Compares by identity over the wrappers and returns null when the view has none.
	    for (final RotatingView customObj : _views) 
	    {
	        if (customObj.get_view() != null && customObj.get_view() == v) 
	        {
	            obj = customObj;
	            break;
	        }
	    }
	    
	    return obj;
	}
	
	 /***
	 * Check if selection has changed as a result of rotation.
	 *
	 **/
	private void checkSelectionChanged() 
	{
		 // compare old and new positional
		 View oldSelectedView = _selectedView;
		 _selectedView = _views.get(_views.size() - 1).get_view();
		 
		 if(_selectedView != oldSelectedView) 
		 {
			 // Moves one step per change, in the direction of the last rotation. circularAdd
			 // subtracts, so clockwise (+1) moves the position down by one.
			 _selectedViewPosition = circularAdd(_selectedViewPosition, _rotateDirection);
			 // Posted: a listener that changes other views during this layout pass would not see
			 // them laid out again.
			 post(new Runnable() {
				 @Override
				 public void run() {
					 setSelection(_selectedViewPosition);
				 }
			 });
		 }
	}
	
    private void startSnapping() 
    {
		// This is the front view's angle. Angles up to 60° snap back down to 0, and larger ones
		// (near 360) are taken as negative so the snap goes the short way. For example, 350°
		// becomes -10° and is moved +10° over 200 ms.
		final float angle = this._views.get(this._views.size() - 1).get_rotation(); 
		float startValue = (angle <= 60) ? angle : angle - 360;
		
		_snapper  = new Snapper(startValue, 0, 200);
        _snapper.start();

    }
	
    /**
     * Add this child view to the layout with default layout attributes
     *  
     * @param child
     */
    private void addChild(final  View child) 
    {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        
        if(params == null) 
        {
            params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        
        // The final true keeps addViewInLayout from requesting a layout itself; onLayout posts one
        // instead.
        this.addViewInLayout(child, -1, params, true);
    }
    
	/**
	 * Position the child at the given index according to its rotation.
	 * 
	 * @param i
	 */
	private void positionChildView(final int i) 
	{
		// layout children
		//
		final View child = this.getChildAt(i);
		final RotatingView customObj = getObjectWithView(child);
		
		// x = r.Sin(a), y = r.Cos(a)
		//
		final int x = (int) (_radius * Math.sin(Math.toRadians(customObj.get_rotation())));
		final int zOrder = (int) (_radius * Math.cos(Math.toRadians(customObj.get_rotation())));
		
		// set z-order which is also responsible for scaling
		customObj.set_zOrder(zOrder);
		
		// Half the control width: the child is centred on this line plus its offset.
		final int halfWidth = this.getMeasuredWidth()/2;
		
		int l = x;
		final int t = 0;
		int r;
		final int b = child.getMeasuredHeight();

		// compensate for the fact that scaling is about the center
		l += halfWidth;
		l -= customObj.get_view().getMeasuredWidth()/2;
		r = l + customObj.get_view().getMeasuredWidth();
		
		child.layout(l, t, r, b);	
	}
	
	/***
	 * Applying the actual angle of rotation in Layouting. Same angle is
	 * applied to all nested children. 
	 * 
	 * @param angle
	 */
	private void applyRoatation(final float angle) 
	{
		// apply damping factor to change
		//
		// Each step is capped at 60°, which cannot jump over the 120°-wide no-go arc, so every
		// child entering it is caught below. Example: a 100° scroll becomes 70°, then is clamped
		// to 60°.
		final float nAngle = Globals.CLAMP(-60, 60, (angle * DAMPING_FACTOR));
		
		// direction of rotation depends on the sign of angle.
		//
		_rotateDirection =  (nAngle < 0) ? -1 : 1;

		for(final RotatingView child : _views) 
		{
			// apply and fix angular position and if dead in nogo
			// zone, then swap it.
			//
			child.add_rotation(nAngle);
			
			// A child in the back arc is moved 120° on, to the other side, and rebound to the next
			// adapter item: the item at _left when turning clockwise, the item at _right
			// otherwise. The old view is passed to getView for reuse.
			if(child.isInNoGo()) 
			{
				// Both ends shift together so they keep spanning the bound items. Example with 6
				// items: left 0 and right 3 become 5 and 2 when turning clockwise.
				_right = circularAdd(_right, _rotateDirection);
				_left = circularAdd(_left, _rotateDirection);
				
				child.add_rotation(_rotateDirection * 120); 

				if(_rotateDirection < 0) {
					child.set_view(_adapter.getView(_right, child.get_view(), this));
				}
				else {
					child.set_view(_adapter.getView(_left, child.get_view(), this));
				}
			}
		}
	}
	
	/**
	 * Subtracts val and wraps only by resetting to the opposite end, not by modulo, so it holds
	 * only for steps of -1, 0 or +1. Example with 5 items: circularAdd(0, 1) gives 4 and
	 * circularAdd(4, -1) gives 0.
	 */
	private int circularAdd(final  int Addto,final  int val) {
		int rval = (Addto - val);
		if(rval > (_adapter.getCount()-1)) {
			rval = 0;
		}
		else if (rval < 0){
			rval =  (_adapter.getCount()-1);
		}
		return(rval);
	 }
	
	/**
	 * My rotary view listener. 
	 *
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(final MotionEvent event) {
			if (_flinger != null && _flinger.isRunning()) {
				_flinger.stop();
			}
			if (_snapper != null && _snapper.isRunning()) {
				_snapper.stop();
			}
			// Keeps a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// Returning true on down is what lets the detector report the later scroll and fling.
			return true;
	    }
		
		@Override
		public boolean onScroll(final MotionEvent e1,final  MotionEvent e2,final  float distanceX, float distanceY) 
		{
			// distanceX is the previous position minus the current one, so it is negated to make a
			// rightward drag positive. Converting to dp makes each dp dragged one degree before
			// damping, on any density.
			applyRoatation(-1*Globals.pxToDp(RotarySelector.this.getContext(), distanceX)); // reverseish
			requestLayout();
	        return true;
		}
		
		@Override
		public boolean onSingleTapUp(final  MotionEvent e) {
			return true;
		}
		
		@Override
	  	public boolean onFling(final  MotionEvent event1,final  MotionEvent event2,final  float velocityX,final  float velocityY) 
		{
			_flinger = new Flinger(new Dynamics(Globals.pxToDp(RotarySelector.this.getContext(), velocityX)));
			_flinger.start();
			
			return true;
		}    
	}
	
	@Override
	public void initControl(final  int anchorViewId,final  String...params) {
		// rotator always appears below the anchor view and is
		// always centered horizontally.
		//
		RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		loParams.addRule(RelativeLayout.BELOW,anchorViewId);
		loParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		loParams.setMargins(0,Globals.dptoPx(getContext(),4.0f),0,0);
		this.setLayoutParams(loParams);
		
		// construct datasource
		//
		final List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
		// params[0] must be a comma-separated list of integers; a non-number throws
		// NumberFormatException.
		final String[] arr = params[0].split("\\,");
		for(int i=0;i<arr.length;i++) {
			final HashMap<String,String> map = new HashMap<String,String>();
			final int val = Integer.parseInt(arr[i]);
			String res = getResources().getString(R.string.rupee_denominations);
			res = String.format(getResources().getConfiguration().locale, res, val);
			map.put("topText", res);
			map.put("bottomText", "");
			map.put("icon", String.valueOf(R.drawable.card_rupee));
			// Stored as a string and read back by getValue; only the other three keys are bound to
			// views.
			map.put("value", "" + val);
			fillMaps.add(map);
		}
		
		int layoutID  = R.layout.custom_selector_panel;
		//Check for the small screen layout
		if (getResources().getBoolean(R.bool.small_layout)) {
			layoutID = R.layout.custom_selector_panel_balance_transfer;
		}
		
		setAdapter(new SelectionCardAdapter(this.getContext(), fillMaps, layoutID, new String[] { "topText", "bottomText", "icon" }, 
		new int[] { R.id.text_top, R.id.text_bottom, R.id.card_icon }));
	}
	
	@Override
	public String getValue() {
		// convert selected item to string
		//
		final String value = ((Map<String,String>)getSelectedItem()).get("value");
		
		if(value == null) 
		{
			final Toast toast = Toast.makeText(this.getContext(), this.getResources().getString(R.string.input_error), Toast.LENGTH_LONG);
			toast.show();
		}
		
		return value;
	}
		
	class RotaryDatasetObserver extends DataSetObserver {

		@Override
		public void onChanged() {

			// clear all existing instances
			//
			removeAllViewsInLayout();
			
			// Same starting state as the constructor; with no children left, the next onLayout
			// builds the drum again.
			_selectedViewPosition = 1;
			_left = 0;
			_right = 3;
			_views.clear();
			requestLayout();
		}
		
		@Override
		public void onInvalidated() {
		}

	}
	
	/***
	 * This is the internal class that is used as a wrapper around the actual view 
	 * that is rotating. Instead of a specialized custom view, it keeps the rotation 
	 * and z-order of the concrete view it represents.
	 */
	class RotatingView 
	{
			
		private float _rotation;
		private int _zOrder;
		private View _view;
		
		
		public RotatingView(final View vw) 
		{
			_view = vw;
		}
		
		public View get_view() {
			return _view;
		}
		public void set_view(final View view) {
			this._view = view;
		}
		public int get_zOrder() {
			return _zOrder;
		}
		public void set_zOrder(final int zOrder) {
			this._zOrder = zOrder;
		}

		public float get_rotation() {
			return _rotation;
		}
		
		/**
		 * Resetting mechanics, very basic: if value goes beyond 360 or below 0
		 * then bring it back into the 0-360 range.
		 * 
		 * @param rotate
		 */
		public void set_rotation(float rotate) {
			
	    	// always keep rotation between 0-360 for proper child rotation
	    	// within bounds.
	    	//
			this._rotation = rotate;
	    	// Only one 360° correction is applied, so inputs are expected within -360 to 720.
	    	// Exactly 360 is kept as 360.
	    	if(this._rotation > 360) 
	    	{
				this._rotation -= 360;
			}
			else if(_rotation < 0) 
			{
				this._rotation += 360;
			}
		}
		
		/**
		 * Use to update against the current angle.
		 * 
		 * @param rotate
		 */
		public void add_rotation(float rotate) {
			
			// Same single wrap as set_rotation; callers add at most 120° at a time.
			_rotation += rotate;
			if(_rotation > 360) 
	    	{
				_rotation -= 360;
			}
			else if(_rotation < 0) 
			{
				_rotation += 360;
			}
		}

		/***
		 * A specific view's real state has now advanced to NoGo. It'll
		 * be taken off the screen. 
		 * 
		 * @return
		 */
		public boolean isInNoGo() {
			// This is the back arc; 120 and 240 themselves are still in play.
			return (this._rotation > 120 && this._rotation < 240);
		}
	}
	
	class Flinger implements Runnable {
		
		private Dynamics _dynamics;
		private boolean _isStopped = false; 
		
		public Flinger(final Dynamics dyn) {
			_dynamics = dyn;
		}
		
		@Override
		public void run() {
			_dynamics.updateDynamics();
			RotarySelector.this.applyRoatation(_dynamics.get_rotation());

			RotarySelector.this.requestLayout();
			
			// Reposts every 16 ms, about 60 frames per second, until the velocity falls to the
			// rest threshold, then hands over to the snapper.
			if (isRunning() && !_dynamics.isAtRest()) {
				RotarySelector.this.postDelayed(this, 16);
			} 
			else if (isRunning()) {
				stop();
				startSnapping();
			}
			
		}

		public boolean isRunning() {
			return !_isStopped;
		}

		public void start() {
			_isStopped = false;
			RotarySelector.this.post(this);
		}
		
		public void stop() {
			// Only sets a flag: a frame already posted still runs once and applies its rotation,
			// but then neither reposts nor snaps.
			_isStopped = true;
		}
	}
	
	class Dynamics {
		
		  public static final float TIME_STEP = 1000.0f / 60.0f;

		  private float _velocity;
		  private float _rotation;
		  
				  
		  public Dynamics(final float velocity) {
			super();
			this._velocity = velocity;
		  }
		  
		  public void updateDynamics() {
			  // Velocity decays 12% per frame. Example: 1000 dp/s gives 16.7° in the first frame
			  // and comes to rest after 24 frames, at about 46.
			  this._rotation = this._velocity * (1.0f / 60.0f);
			  _velocity *= 0.88f;  // arbitrary
		  }
		  
		  public boolean isAtRest() {
			// Rest threshold, in the same dp-per-second units as the fling velocity.
			return Math.abs(_velocity) <= 50.0f;   // arbitrary
		  }


		public float get_rotation() {
			return _rotation;
		}

		public float get_velocity() {
			return _velocity;
		}

	}

	class Snapper implements Runnable {
		
		private static final int FPS = 60;
		
		private float _startValue;
		private float _targetValue;
		private int _frames;
		private boolean _isStopped = false;
		private float _delta;


		/**
		 * <ul>
		 *  <li>Frame 1: delta = (endValue - startValue) / numberOfFrames; </li>
		 *  <li>...</li>
		 *  <li>Frame n: delta = (endValue - startValue) / numberOfFrames; </li>
		 *  </ul>
		 * @param startValue
		 * @param targetValue
		 * @param duration
		 */
		public Snapper(float startValue, float targetValue, int duration) {
			_startValue = startValue;
			_targetValue = targetValue;

			final float totalSeconds = (float) duration / 1000;
			// The frame count is 60 per second of duration, at least 1. Example: 200 ms gives 12
			// frames.
			_frames = (duration <= 0) ? 1 : (int) (FPS * totalSeconds);
			_frames = (_frames == 0) ? 1 : _frames;
			
			// Equal steps, e.g. -10° to 0 over 12 frames moves 0.83° per frame.
			_delta = (_targetValue - _startValue)/ _frames;
		}
		
		@Override
		public void run() {
			_frames--;
			_startValue += _delta;
			// Divided by the damping factor so that the damping in applyRoatation cancels and the
			// drum moves exactly one step.
			RotarySelector.this.applyRoatation(_delta / DAMPING_FACTOR);
			
			if (!isRunning() || _frames <= 0) {
				
				if(isRunning()) {
					// Applies whatever float rounding left between the accumulated value and the
					// target. This is skipped when a touch stopped the snap, leaving the drum
					// where it is.
					RotarySelector.this.applyRoatation((_targetValue - _startValue)/ DAMPING_FACTOR);
					stop();
				}
				
			} else {
				RotarySelector.this.postDelayed(this, 16);
			}
			
			// here applying rotation takes effect.
			//
			RotarySelector.this.requestLayout();
		}
		
		public boolean isRunning() {
			return !_isStopped;
		}
		
		public void start() {
			_isStopped = false;
			RotarySelector.this.post(this);
		}
		
		public void stop() {
			_isStopped = true;
		}

	}
}
