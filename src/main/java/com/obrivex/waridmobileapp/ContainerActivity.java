package com.obrivex.waridmobileapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Shows the screen of the CMS item whose code is passed in the "Subcode" extra.
 */
public class ContainerActivity extends DefaultActivity
{
    /**
     * Screens pass their own tag to InfoDialogFragment, which finds its listener by it.
     */
    private static final String CONTENT_FRAGMENT = "CONTENT_FRAG";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            String code = getIntent().getStringExtra("Subcode");
            IUnitItem item = ResourceManager.CMSStoreHelper.getUnitItemWithID(this, code);
            Fragment screen = item.getScreen(this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_content, screen, CONTENT_FRAGMENT);
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        forwardPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Hands a permission result on to every fragment of the activity, as ServiceDetailActivity
     * does: results of ActivityCompat.requestPermissions reach only the activity.
     */
    static void forwardPermissionsResult(FragmentActivity activity, int requestCode,
                                         String[] permissions, int[] grantResults) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
