/*
 * Builds a list screen of IUnitItem rows from an array of item codes, which
 * ResourceManager.CMSStoreHelper turns into items. The codes arrive through setArguments, are kept
 * across recreation by onSaveInstanceState and onCreate, and can be replaced at runtime by
 * updateItemsList. populateItemsList fills the shared _listItems that the adapter shows.
 * onViewCreated builds that list once, then wires a fresh adapter and a click handler that opens
 * the item's fragment or intent, or shows a "coming soon" dialog. onStart logs a screen-view event
 * with the title.
 */
package com.obrivex.waridmobileapp;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the IUnitItem entries for the codes passed under "ITEM_IDS". The instance is retained, so
 * the item list survives activity recreation and is reused by the new view.
 */
public class ListItemsFragment extends Fragment {

    private List<IUnitItem> _listItems;
    private ItemsListAdapter _adapter;
    private String [] _tabCodes;
    private String _title;

    /**
     * Copies the codes and title into fields as well as the bundle. A null bundle leaves the
     * earlier values in place.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if(args != null) {
            _tabCodes = args.getStringArray("ITEM_IDS");
            _title = args.getString("ScreenName");
        }
    }

    /**
     * Needs onViewCreated to have run first, because _listItems is only created there. The list is
     * cleared before the null check, so a null bundle empties the screen. Only the codes are
     * replaced; _title keeps its old value.
     */
    public void updateItemsList(Bundle args) {
        _listItems.clear();
        if(args != null) {
            _tabCodes = args.getStringArray("ITEM_IDS");
            populateItemsList(_listItems,_tabCodes);
        }
        if(_adapter != null) {
            // The adapter wraps this same list object, so notifying it is enough to redraw the new
            // rows.
            _adapter.notifyDataSetChanged();
        }

    }


    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the codes are saved; the title is not part of the saved state.
        outState.putStringArray("ITEM_IDS", _tabCodes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retention, onViewCreated finds _listItems already set and skips reloading.
        this.setRetainInstance(true);
        // On a first creation this is null, so the codes set through setArguments stay in use.
        if (savedInstanceState != null) {
            _tabCodes = savedInstanceState.getStringArray("ITEM_IDS");
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        Bundle params = new Bundle();
        // The title may be null if no "ScreenName" was passed. The cast below requires the host
        // activity to be a DefaultActivity.
        params.putString(Globals.Param.Screen_Name, _title);
        ((DefaultActivity)getActivity())._firebaseAnalytics.logEvent(Globals.Event.Screen_View, params);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.packages_tab_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv;
        final FragmentActivity activity =  getActivity();

        // Null only on the first view creation of this instance. Later views reuse the
        // already-loaded items, including any changes made by updateItemsList.
        if(_listItems == null) {
            _listItems = new ArrayList<>();
            populateItemsList(_listItems,_tabCodes);
        }
        try {
            lv =(ListView)view.findViewById(R.id.list);
            TextView emptyText = (TextView)view.findViewById(android.R.id.empty);
            lv.setEmptyView(emptyText);
            // A new adapter for each view, so rows are made with the current activity.
            _adapter = new ItemsListAdapter(activity,R.layout.list_item_transparent,_listItems);
            // The tab strip is searched from the root view. When it is absent, the list gets a
            // 30dp top margin. That cast requires the ListView's parent to be a LinearLayout.
            View v = view.getRootView().findViewById(R.id.sliding_tabs);
            if(v == null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv.getLayoutParams();
                int px = Globals.dptoPx(getActivity(), 30);
                params.setMargins(params.leftMargin, px, params.rightMargin, params.bottomMargin);
                lv.setLayoutParams(params);
            }
            lv.setAdapter(_adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With no screen fragment, the "coming soon" message is formatted with the
                    // item's title. With a fragment, a non-null intent takes priority, and the
                    // fragment itself is only added when the intent is null.
                    IUnitItem item = (IUnitItem) parent.getItemAtPosition(position);
                    Fragment screenFragment = item.getScreen(activity);
                    if(screenFragment != null) {
                        Intent intent = item.getIntent(activity);
                        if(intent == null) {
                            launchDialog(screenFragment);
                        } else {
                            startActivity(intent);
                        }
                    } else {
                        String errorText = String.format(ResourceManager.AppLocale.locale,getString(R.string.feature_coming_soon_msg),item.get_title());
                        showInfoDialog(getString(R.string.feature_coming_soon_title),errorText);
                    }

                }

                // Adds the fragment with no container view, under the tag "DIALOG_FRAG", so it
                // never gets a place in this layout.
                private void launchDialog(Fragment screen) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(screen, "DIALOG_FRAG");
                    ft.commit();
                }
            });
        } catch(Exception e) {
            // Any failure while wiring the list is only printed. The ListView may then be left
            // without an adapter or click listener.
            e.printStackTrace();
        }
    }
    private void showInfoDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog;

        builder.setTitle(title);
        builder.setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Appends and never clears, so callers either clear the list first or pass a new one. Null
     * codes add nothing.
     */
    private void populateItemsList(List<IUnitItem> items, String[] tabCodes) {
        if(tabCodes != null) {
            IUnitItem[] listItems = ResourceManager.CMSStoreHelper.getUnitItems(getActivity(),tabCodes);

            for(IUnitItem item : listItems) {
                items.add(item);
            }
        }

    }

    /**
     * The context is held as an Object and cast to Activity in the constructor and to
     * FragmentActivity in getView. It must therefore be a FragmentActivity.
     */
    class ItemsListAdapter extends ArrayAdapter<IUnitItem> {

        Object _context;
        int _layoutResourceId;
        public ItemsListAdapter(Object context, int resource, List<IUnitItem> objects) {
            super((Activity)context, resource, objects);
            _layoutResourceId = resource;
            _context = context;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            Activity context = (FragmentActivity)_context;
            ItemHolder itemHolder;

            // A new row gets its child views looked up once and stored as the tag. Recycled rows
            // read the holder back instead of searching again.
            if(row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(_layoutResourceId, parent, false);
                itemHolder = new ItemHolder();
                itemHolder.icon = (ImageView)row.findViewById(R.id.item_icon);
                itemHolder.topText = (TextView)row.findViewById(R.id.text_top);
                itemHolder.bottomText = (TextView)row.findViewById(R.id.text_bottom);
                itemHolder.pointer = (ImageView)row.findViewById(R.id.item_pointer);
                row.setTag(itemHolder);
                row.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder)row.getTag();
            }

            IUnitItem item =  getItem(position);
            // Rows alternate by position parity. Position 0 gives colorMode 0 and a blue arrow;
            // position 3 gives 1 and a red arrow. The same mode also selects the icon bitmap.
            int colorMode = position % 2;
            int pointerImage = (colorMode == 0) ? R.drawable.blue_arrow : R.drawable.red_arrow;
            itemHolder.icon.setImageBitmap(item.getDrawable(context,colorMode));
            itemHolder.topText.setText(item.get_title());
            // The bottom line is hidden on every row, including recycled ones.
            itemHolder.bottomText.setVisibility(View.GONE);
            itemHolder.pointer.setImageResource(pointerImage);


            return row;
        }

        class ItemHolder {
            ImageView icon;
            ImageView pointer;
            TextView topText;
            TextView bottomText;

        }
    }

}
