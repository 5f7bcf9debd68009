/*
 * Pages through the host activity's service list, starting at the index given under
 * SERVICE_OBJECT_INDEX. The host must implement IMasterListProvider. onViewCreated fetches the
 * list from it, finishes the activity when the list is null, and otherwise installs a
 * FragmentPagerAdapter whose pages come from each item's getScreen. The start index is saved and
 * restored through the instance state.
 */
package com.obrivex.waridmobileapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ServiceDetailFragmentPager extends Fragment {
    /**
     * Implemented by the host activity to supply the list of items to page through.
     */
    interface IMasterListProvider {
        ArrayList<IUnitItem> getMasterList();
    }

    private ViewPager mPager;
    private ServicePagerAdapter mPagerAdapter;
    private ArrayList<IUnitItem> _services;
    private IMasterListProvider _dataSource;
    private int _pos;

    public ServiceDetailFragmentPager() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle extras) {
        super.setArguments(extras);
        // Defaults to the first page when there are no arguments; a missing key also reads as 0.
        _pos = 0;
        if (extras != null) {
            _pos = extras.getInt("SERVICE_OBJECT_INDEX");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SERVICE_OBJECT_INDEX", _pos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // A restored index overrides the one taken from the arguments.
            _pos = savedInstanceState.getInt("SERVICE_OBJECT_INDEX");
        }

        return inflater.inflate(R.layout.service_detail_activity_pager_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            _dataSource = ((IMasterListProvider)getActivity());
        } catch (ClassCastException e) {
            // Rethrown with a message that names the activity which lacks the interface.
            throw new ClassCastException(getActivity().toString() + " must implement IMasterListProvider interface");
        }

        _services = _dataSource.getMasterList();
        if (_services != null) {
            mPager = (ViewPager) view.findViewById(R.id.pager);
            // Built with the activity's fragment manager, so the page fragments are managed at
            // activity level.
            mPagerAdapter = new ServicePagerAdapter(getActivity().getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            mPager.setCurrentItem(_pos);
        } else {
            getActivity().finish();
        }
    }

    class ServicePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        public ServicePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per item in the master list.
            return _services.size();
        }

        @Override
        public Fragment getItem(int position) {
            IUnitItem item = _services.get(position);
            // FragmentPagerAdapter calls this only when the fragment for a page does not exist
            // yet; each item builds its own screen fragment.
            return item.getScreen(getActivity());
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }
    }
}
