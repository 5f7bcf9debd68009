/*
 * Base activity that always shows a fixed frame with a title bar, logo button, search button and a
 * clipped navigation cue above a fragment container. Subclasses change the bar through these
 * setters instead of their own layout, because setContentView is final and ignores its argument.
 * The cue's clip level is kept in _clipLevel and is pushed to the drawable only while the cue is
 * visible.
 */
package com.obrivex.waridmobileapp;

import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class DefaultActivity extends FragmentActivity
{
    private TextView _title;
    private ImageView _navCue;
    private ImageView _logoButton;
    private ImageView _searchBtn;
    private static int NAV_CUE_VISIBILITY_MAX = 10000;
    private static int NAV_CUE_VISIBILITY_MIN = 4000;
    private int _clipLevel;
    private ClipDrawable _cueClipper;
    private static final int TITLE_BAR_BUTTON = 36;

    public FrameLayout mFragmentContainer;
    public FirebaseAnalytics _firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The locale is recorded before super.onCreate, so it is set before the base class
        // creation runs.
        ResourceManager.AppLocale.locale = this.getResources().getConfiguration().locale;

        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.baseview);

        mFragmentContainer = (FrameLayout) findViewById(R.id.activity_content);
        _title = (TextView)findViewById(R.id.activity_title);
        _title.setText(getTitle());
        _logoButton = (ImageView)findViewById(R.id.logo_btn);
        Image iconImage = ResourceManager.CMSStoreHelper.getImageWithID(this, TITLE_BAR_BUTTON);
        if(iconImage != null) {
            _logoButton.setImageBitmap(iconImage.getDrawable(this));
        }
        else {
            _logoButton.setImageResource(R.drawable._36);
        }
        // The logo starts disabled until a subclass enables it.
        setLogoButtonEnabled(false);
        _navCue = (ImageView) findViewById(R.id.nav_cue);
        // The nav_cue image must hold a ClipDrawable, or this cast throws.
        _cueClipper =  (ClipDrawable)_navCue.getDrawable();

        _clipLevel = NAV_CUE_VISIBILITY_MAX;

        _searchBtn = (ImageView) findViewById(R.id.search_button);

        _firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public final void setContentView(int layoutResID){
        super.setContentView(R.layout.baseview);
    }

    public View getFragmentContainer(){
        return mFragmentContainer;
    }

    public void setTitleText(int resid){
        _title.setText(resid);
    }

    public void setTitleText(CharSequence text){
        // A null or empty text restores the activity's own title.
        if(text == null || text.equals("")){
            _title.setText(getTitle());
        } else {
            _title.setText(text);
        }
    }

    public void setNavCueVisiblity(int flag){
        _navCue.setVisibility(flag);
        if(flag == View.VISIBLE) {
            // Reapplies the level that slideNavCue saved while the cue was hidden.
            _cueClipper.setLevel(_clipLevel);
        }
    }

    public void setSearchButtonVisiblity(int flag){
        _searchBtn.setVisibility(flag);
    }

    public void setSearchButtonOnClickListener(View.OnClickListener l){
        _searchBtn.setOnClickListener(l);
    }

    public void slideNavCue(float offset) {
        // Maps offset 0 to level 10000 and offset 1 to 4000, so 0.5 gives 7000; offsets outside
        // 0..1 go past these bounds.
        _clipLevel = (int) (NAV_CUE_VISIBILITY_MIN + ((NAV_CUE_VISIBILITY_MAX - NAV_CUE_VISIBILITY_MIN) * (1.0f - offset)));
        if(_navCue.getVisibility() == View.VISIBLE) {
            _cueClipper.setLevel(_clipLevel);
        }
    }

    public void setLogoButtonEnabled(Boolean val){
        _logoButton.setEnabled(val);
    }

    public ImageView getLogoButton(){
        return _logoButton;
    }

    public void setLogoButtonOnClickListener(View.OnClickListener l){
        _logoButton.setOnClickListener(l);
    }

    public void setLogoButtonOnTouchListener(View.OnTouchListener l){
        _logoButton.setOnTouchListener(l);
    }
}
