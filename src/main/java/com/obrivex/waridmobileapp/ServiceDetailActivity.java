/*
 * Hosts a pager of service detail pages. onCreate unpacks the Parcelable array passed under
 * SERVICE_OBJECT_LIST into the master list, which the pager fragment reads through
 * IMasterListProvider, and it adds that pager fragment only on first creation. Permission results
 * are relayed to every fragment, and confirming an info dialog closes the activity.
 */
package com.obrivex.waridmobileapp;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ServiceDetailActivity extends DefaultActivity implements ServiceDetailFragmentPager.IMasterListProvider, InfoDialogFragment.IInfoDialogListener {
    ArrayList<IUnitItem> _services;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ImageView)findViewById(R.id.title_bar)).setImageResource(R.drawable.custom_base_titlebar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each parcelable must be an IUnitItem. Without extras the list stays null, and the
            // pager then finishes the activity.
            Parcelable[] objParcelable = extras.getParcelableArray("SERVICE_OBJECT_LIST");
            _services = new ArrayList<IUnitItem>();
            for (Parcelable item : objParcelable) {
                _services.add((IUnitItem)item);
            }
        }

        // Only on first creation; after recreation the fragment manager restores the pager, so
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            ServiceDetailFragmentPager sbf = new ServiceDetailFragmentPager();
            // The same extras go to the pager, which reads SERVICE_OBJECT_INDEX for its starting
            // page.
            sbf.setArguments(extras);
            transaction.replace(R.id.activity_content, sbf);
            transaction.commit();
        }
    }

    @Override
    public ArrayList<IUnitItem> getMasterList() {
        return _services;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to each non-null fragment; each fragment decides for itself, through
        // its own flag, whether the result is its own.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    public void onInfoDialogClickedOK(String tag) {
        this.finish();
    }
}
