/*
 * Shows a list of content items two to a row, plus a four-button bottom bar, and sends taps on
 * either to the item's screen. Item codes arrive through setArguments or the saved state under
 * "ITEM_IDS". In onViewCreated they are resolved into unit items, paired into HomeItem rows and
 * fed to HomeListAdapter. The fragment is retained, so the rows and adapter built for the first
 * view are reused by later views. Taps on list cells and bottom-bar buttons follow the same path:
 * start the item's intent, add its screen fragment, or show a coming-soon dialog.
 */
package com.obrivex.waridmobileapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class WhatsNewFragment extends CustomFragment implements View.OnClickListener {

    /**
     * Item codes handed to ResourceManager to load the list content; set from arguments and
     * restored from saved state under the same "ITEM_IDS" key.
     */
    private String[] _tabCodes;

    @Override
    public void setArguments(Bundle info) {
        super.setArguments(info);
        // Null arguments leave any codes already held unchanged.
        if (info != null) {
            _tabCodes = info.getStringArray("ITEM_IDS");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated fragment can rebuild the list from the same codes in onCreate.
        outState.putStringArray("ITEM_IDS", _tabCodes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so _homeItems and _adapter survive and
        // onViewCreated reuses them instead of rebuilding the rows.
        setRetainInstance(true);

        // Created here, before any view exists, because onViewCreated clears and fills it.
        _homeItems = new ArrayList<HomeItem>();
        if (savedInstanceState != null) {
            // When a saved state exists, its codes replace any set earlier through setArguments.
            _tabCodes = savedInstanceState.getStringArray("ITEM_IDS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_listview, container, false);
    }

    /**
     * Rows of the list, each pairing two consecutive unit items; the same list is the adapter's
     * backing data.
     */
    private ArrayList<HomeItem> _homeItems;
    /**
     * Stays null until the first onViewCreated; once it is non-null, the rows are already built
     * and are not rebuilt.
     */
    private HomeListAdapter _adapter = null;

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setVisibility(View.VISIBLE);

        FragmentActivity activity = getActivity();

        // Items are looked up on every view creation but are only used below while the adapter is
        // still missing.
        IUnitItem[] listItems = ResourceManager.CMSStoreHelper.getUnitItems(activity, _tabCodes);

        if (_adapter == null) {
            _homeItems.clear();
            // Pairs items by index. For example, 5 items give rows (0,1) and (2,3), and item 4 has
            // no partner and gets no row; fewer than 2 items give an empty list.
            for (int idx = 0; idx < listItems.length - 1; idx += 2)
                _homeItems.add(new HomeItem(listItems[idx], listItems[idx + 1]));
            _adapter = new HomeListAdapter(this, R.layout.home_listview_item, _homeItems);
        }
        list.setAdapter(_adapter);

        // pushes the list a bit down if there are no tabs, since there would be no margin
        if (view.getRootView().findViewById(R.id.sliding_tabs) == null) {
            // The cast expects the list's layout params to be LinearLayout params; only the top
            // margin changes, set to 30 dp converted to pixels for this screen.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) list.getLayoutParams();
            int topSpace = Globals.dptoPx(getActivity(), 30.0F);
            lp.setMargins(lp.leftMargin, topSpace, lp.rightMargin, lp.bottomMargin);
            list.setLayoutParams(lp);
        }

        // bottombar buttons
        BottomBarButtonClickListener bottombarButtonOnClickLitener = new BottomBarButtonClickListener();

        // At least four buttons are needed, because indexes 0 to 3 are read below without a size
        // check.
        ArrayList<BottomButton> compatButtonsList = ResourceManager.CMSStoreHelper.getBottombarButtons(activity);

        // Each of the four slots repeats one pattern: attach the BottomButton to the view so the
        // shared listener can read it back on tap, set its icon from the image store, and register
        // the listener.
        BottomBarImageView l1View = (BottomBarImageView) view.findViewById(R.id.l1_btn);
        BottomButton l1Item = compatButtonsList.get(0);
        l1View.set_bottomButton(l1Item);
        l1View.setImageBitmap(ResourceManager.CMSStoreHelper.getImageWithID(activity, l1Item.get_iconId()).getDrawable(activity));
        l1View.setOnClickListener(bottombarButtonOnClickLitener);

        BottomBarImageView l2View = (BottomBarImageView) view.findViewById(R.id.l2_btn);
        BottomButton l2Item = compatButtonsList.get(1);
        l2View.set_bottomButton(l2Item);
        l2View.setImageBitmap(ResourceManager.CMSStoreHelper.getImageWithID(activity, l2Item.get_iconId()).getDrawable(activity));
        l2View.setOnClickListener(bottombarButtonOnClickLitener);

        BottomBarImageView l3View = (BottomBarImageView) view.findViewById(R.id.l3_btn);
        BottomButton l3Item = compatButtonsList.get(2);
        l3View.set_bottomButton(l3Item);
        l3View.setImageBitmap(ResourceManager.CMSStoreHelper.getImageWithID(activity, l3Item.get_iconId()).getDrawable(activity));
        l3View.setOnClickListener(bottombarButtonOnClickLitener);

        BottomBarImageView l4View = (BottomBarImageView) view.findViewById(R.id.l4_btn);
        BottomButton l4Item = compatButtonsList.get(3);
        l4View.set_bottomButton(l4Item);
        l4View.setImageBitmap(ResourceManager.CMSStoreHelper.getImageWithID(activity, l4Item.get_iconId()).getDrawable(activity));
        l4View.setOnClickListener(bottombarButtonOnClickLitener);
    }

    @Override
    public void onClick(View view) { // tapping an item in the list

        // Only HomeControl cells register this fragment as their listener, through
        // HomeListAdapter.initControl, so the cast matches the views received here.
        HomeControl item = (HomeControl) view;
        IUnitItem packageItem = item.get_homeItemCompatible();

        // The screen decides the branch: with no screen the item is reported as coming soon; with
        // a screen, an intent, if there is one, is started instead of adding the screen.
        Fragment screen = packageItem.getScreen(getActivity());

        if (screen != null) {
            Intent intent = packageItem.getIntent(getActivity());
            if (intent == null)
                launchDialog(screen);
            else
                startActivity(intent);
        } else {
            // The item title fills the placeholder of the localized message, formatted with the
            // locale held in ResourceManager.AppLocale.
            String msg = String.format(
                    ResourceManager.AppLocale.locale,
                    getString(R.string.feature_coming_soon_msg),
                    packageItem.get_title()
            );
            showInfoDialog(getString(R.string.feature_coming_soon_title), msg);
        }


    }

    /**
     * Builds a one-button alert with the given text; the OK button and cancelling both just close
     * it.
     */
    private void showInfoDialog(final String title, final String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private void launchDialog(Fragment dialogFragment) {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Added with a tag and no container view, so no layout is placed inside this screen's
        // hierarchy; the added fragment has to present itself, for example as a dialog.
        ft.add(dialogFragment, "DIALOG_FRAG");
        ft.commit();
    }

    /**
     * Adapts HomeItem rows to row layouts that hold two HomeControl cells; the context must be a
     * Fragment, and initControl also needs it to be a WhatsNewFragment to wire clicks.
     */
    class HomeListAdapter extends ArrayAdapter<HomeItem> {

        int _layoutResourceId;
        Object _context;

        public HomeListAdapter(Object context, int layoutResourceId, ArrayList<HomeItem> data) {
            super(((Fragment) context).getActivity(), layoutResourceId, data);
            _layoutResourceId = layoutResourceId;
            _context = context;
        }

        /**
         * Reuses convertView when one is given and rebinds both cells on every call, so a recycled
         * row never keeps its previous items.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                Activity activity = ((Fragment) _context).getActivity();
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(_layoutResourceId, parent, false);
            }
            // Color modes form a checkerboard: row 0 gets left 1 and right 0, row 1 gets left 0
            // and right 1, and so on.
            boolean isEvenItem = position % 2 == 0;
            HomeControl hcLeft = (HomeControl) row.findViewById(R.id.home_listview_item_control1_left);
            HomeControl hcRight = (HomeControl) row.findViewById(R.id.home_listview_item_control1_right);

            HomeItem homeItem = getItem(position);
            IUnitItem packageItemLeft = homeItem.get_leftItem();
            IUnitItem packageItemRight = homeItem.get_rightItem();

            initControl(packageItemLeft, hcLeft, (isEvenItem) ? 1 : 0);
            initControl(packageItemRight, hcRight, (!isEvenItem) ? 1 : 0);

            return row;
        }


        private void initControl(IUnitItem item, HomeControl hc, int colorMode) {
            hc.set_imageColorMode(colorMode);
            hc.set_homeItemCompatible(item);
            hc.setOnClickListener((WhatsNewFragment) _context);
        }
    }

    /**
     * A bottom-bar tap first resolves the button to a unit item, then makes the same three-way
     * choice as a list tap in onClick.
     */
    class BottomBarButtonClickListener implements View.OnClickListener {
        public void onClick(View view) { // tapping one of the buttons at the bottom bar
            Activity activity = getActivity();
            BottomBarImageView bottombarImageView = (BottomBarImageView) view;
            BottomButton bottombarItem = bottombarImageView.get_bottomButton();

            IUnitItem packageItemCompatible = bottombarItem.getUnitItem(activity);
            Fragment screen = packageItemCompatible.getScreen(activity);

            if (screen != null) {
                Intent intent = packageItemCompatible.getIntent(activity);
                if (intent == null)
                    launchDialog(screen);
                else
                    startActivity(intent);
            } else {
                String msg = String.format(
                        ResourceManager.AppLocale.locale,
                        getString(R.string.feature_coming_soon_msg),
                        packageItemCompatible.get_title()
                );
                showInfoDialog(getString(R.string.feature_coming_soon_title), msg);
            }
        }
    }
}
