/*
 * Builds a row of TextView tabs from a ViewPager's adapter and keeps that row in step with the
 * pager. setViewPager rebuilds the strip and registers an internal listener on the pager. Each
 * page selection restyles the tabs and scrolls the chosen one toward the centre, and all three
 * page callbacks are passed on to the optional outer listener. The tab for page i is always the
 * strip's child at index i, and selectTab relies on that.
 */
package com.obrivex.waridmobileapp.tabbednav;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable strip with one text tab per ViewPager page. Tapping a tab selects its page; the
 * selected tab is bold and fully opaque, the others are dimmed.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
    private final LinearLayout _tabStrip;
    private ViewPager _viewPager;
    private ViewPager.OnPageChangeListener _listener;

    public SlidingTabLayout(Context context)
    {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width, so tabs that fit share the full
        // width.
        setFillViewport(true);
        _tabStrip = new LinearLayout(context);
        addView(_tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Page changes are passed on to this listener after the strip has updated itself.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        _listener = listener;
    }

    public void setViewPager(ViewPager viewPager)
    {
        // Old tabs are dropped first; with a null pager the strip stays empty.
        _tabStrip.removeAllViews();
        _viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip()
    {
        PagerAdapter adapter = _viewPager.getAdapter();
        // 12 dp in pixels, e.g. density 2.0 gives 24 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // The pager must already have its adapter. Titles are read only here, so later adapter
        // changes need another setViewPager call.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Final copy so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with WRAP_CONTENT splits any spare width equally on top of each tab's own
            // width.
            _tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Styles the initial page, because the pager reports no selection for the page it already
        // shows.
        selectTab(_viewPager.getCurrentItem());
    }

    private void selectTab(int position)
    {
        for (int i = 0; i < _tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) _tabStrip.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(selected ? 1f : 0.6f);
        }
        View selectedTab = _tabStrip.getChildAt(position);
        // A position with no tab gives a null child, and then no scroll happens.
        if (selectedTab != null) {
            // Puts the tab's centre at the view's centre, e.g. left 900, tab width 200, view width
            // 1000 gives 900 - 400 = 500.
            smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            if (_listener != null)
                _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position)
        {
            // The strip restyles first, so the outer listener already sees the new tab marked.
            selectTab(position);
            if (_listener != null)
                _listener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (_listener != null)
                _listener.onPageScrollStateChanged(state);
        }
    }
}
