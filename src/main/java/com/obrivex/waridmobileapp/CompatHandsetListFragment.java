/*
 * Lists compatible handsets loaded from the CMS store, sorted by manufacturer, in a ListView with
 * a small disclaimer footer. The inner HandsetListAdapter fills three text columns per row and
 * reuses row views through a holder stored in each row's tag.
 */
package com.obrivex.waridmobileapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompatHandsetListFragment extends Fragment {
    private ArrayList<CompatHandset> _handsetList;
    /**
     * Compares manufacturer only; because Collections.sort is stable, handsets from the same
     * manufacturer keep their loaded order.
     */
    private Comparator<CompatHandset> ALPHABETICAL_ORDER = new Comparator<CompatHandset>() {
        public int compare(CompatHandset object1, CompatHandset object2) {
            return object1.get_manufacturer().compareTo(object2.get_manufacturer());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance is kept across configuration changes.
        setRetainInstance(true);

        return inflater.inflate(R.layout.lte_handset_list_layout, container, false);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Activity activity = getActivity();
        _handsetList = ResourceManager.CMSStoreHelper.getHandsetListFromCMSStore(activity);
        // Sorts the list returned by the helper in place before it is handed to the adapter.
        Collections.sort(_handsetList, ALPHABETICAL_ORDER);

        ListView listView = (ListView) v.findViewById(R.id.list);
        // Inflated with no parent, which is why the lint warning is suppressed; the root's layout
        // parameters from XML are ignored.
        View footer = activity.getLayoutInflater().inflate(R.layout.dialog_view_simple, null);
        TextView tv = (TextView) footer.findViewById(R.id.dialog_msg_textview);
        tv.setText(R.string.handset_compat_list_disclaimer);
        // The single-argument setTextSize takes scaled pixels, so 9 means 9sp.
        tv.setTextSize(9);
        // The footer is added before setAdapter, which older Android versions require.
        listView.addFooterView(footer);
        listView.setAdapter(new HandsetListAdapter(activity, R.layout.handset_list_item_layout, _handsetList));
    }

    /**
     * Caches a row's three TextViews so recycled rows skip findViewById.
     */
    static class HandsetViewDetailHolder {
        TextView manufacturer;
        TextView modelName;
        TextView modelNumber;
    }

    class HandsetListAdapter extends ArrayAdapter<CompatHandset> {
        private Activity _context;
        private int _layoutResourceID;

        public HandsetListAdapter(Activity context, int resource, ArrayList<CompatHandset> data) {
            super(context, resource, data);
            _context = context;
            _layoutResourceID = resource;
        }

        /**
         * A row is inflated and its holder built only when no recycled view is offered; otherwise
         * the holder is read back from the tag. Either way the three columns are then set from the
         * item at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            HandsetViewDetailHolder itemHolder;

            if (row == null) {
                LayoutInflater inflater = _context.getLayoutInflater();
                row = inflater.inflate(_layoutResourceID, parent, false);

                itemHolder = new HandsetViewDetailHolder();
                itemHolder.manufacturer = (TextView) row.findViewById(R.id.left_text);
                itemHolder.modelName = (TextView) row.findViewById(R.id.center_text);
                itemHolder.modelNumber = (TextView) row.findViewById(R.id.right_text);
                row.setTag(itemHolder);
                row.setTag(itemHolder);
            }
            else
                itemHolder = (HandsetViewDetailHolder) row.getTag();

            // getItem reads from the same sorted list the adapter was built with.
            CompatHandset dataItem = getItem(position);
            itemHolder.manufacturer.setText(dataItem.get_manufacturer());
            itemHolder.modelName.setText(dataItem.get_modelName());
            itemHolder.modelNumber.setText(dataItem.get_modelNumber());

            return row;
        }
    }
}
