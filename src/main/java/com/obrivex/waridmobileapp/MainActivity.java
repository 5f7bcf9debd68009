/*
 * Sets up a screen with a search button that opens SearchableActivity. On first creation only, it
 * places a SlidingTabsBasicFragment into R.id.activity_content and gives it the launching intent's
 * extras as arguments. Permission results go to the default handling first, then to
 * ContainerActivity's static forwarder.
 */
package com.obrivex.waridmobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.view.View;


/**
 * Hosts the tabbed pages opened from the home list. The intent's TAB_INDEX and ITEM_IDS extras are
 * handed to SlidingTabsBasicFragment.
 */
public class MainActivity extends DefaultActivity
{
    /**
     * Tag under which the tabs fragment is added, so the fragment manager can look it up by this
     * name.
     */
    private static final String TABS_FRAGMENT = "TABS_FRAG";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setSearchButtonVisiblity(View.VISIBLE);
        setSearchButtonOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MainActivity.this, SearchableActivity.class));
            }
        });

        // After recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            SlidingTabsBasicFragment fragment = new SlidingTabsBasicFragment();
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace rather than add, so anything already in activity_content is removed before
            // the tabs fragment goes in.
            transaction.replace(R.id.activity_content, fragment, TABS_FRAGMENT);
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the default handling and passes this activity and the same arguments to the
        // shared forwarder.
        ContainerActivity.forwardPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
