/*
 * Fills list rows from DataBundle items in three columns: name, expiry and remaining value. Rows
 * are recycled through a DataBundleViewDetailHolder kept in the view's tag. For 4G or shared
 * lists, the shown name comes from the matching CMS data package when one exists.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DataPackageListAdapter extends ArrayAdapter<DataBundle>
{
    private Activity _context;
    private int _layoutResourceID;
    private boolean _is4G;
    private boolean _isShared;

    /**
     * Same as the five-argument form with isShared set to false.
     */
    public DataPackageListAdapter(Activity context, int layoutResourceID, ArrayList<DataBundle> data, boolean is4G) {

        this(context, layoutResourceID, data, is4G, false);
    }

    public DataPackageListAdapter(Activity context, int layoutResourceID, ArrayList<DataBundle> data, boolean is4G, boolean isShared) {

        super(context, layoutResourceID, data);
        _context = context;
        _layoutResourceID = layoutResourceID;
        _is4G = is4G;
        _isShared = isShared;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
        DataBundleViewDetailHolder itemHolder;

        View v = view;
        // Only a new row inflates the layout and looks up its views; a recycled row reuses the
        // holder in its tag, which this adapter must have set.
        if (v == null) {

            LayoutInflater inflater = _context.getLayoutInflater();
            v = inflater.inflate(_layoutResourceID, parent, false);
            itemHolder = new DataBundleViewDetailHolder();

            itemHolder.nameTextView = (TextView) v.findViewById(R.id.left_text);
            itemHolder.expiryTextView = (TextView) v.findViewById(R.id.center_text);
            itemHolder.remDatTextView = (TextView) v.findViewById(R.id.right_text);
            v.setTag(itemHolder);

            v.setTag(itemHolder);
        }
        else {
            itemHolder = (DataBundleViewDetailHolder) v.getTag();
        }

        final DataBundle dataItem = getItem(position);

        String pkgName = dataItem.get_name();

        // The bundle name serves as the package id; if no package or field list is found, the raw
        // bundle name is shown.
        if(_is4G || _isShared){
            PackageBase underlyingPackage = ResourceManager.CMSStoreHelper.getPackageWithID(_context, "Data", dataItem.get_name());
            if(underlyingPackage != null){
                ArrayList<PackageField> packageFields = underlyingPackage.get_fields();
                if(packageFields != null) {
                    pkgName = packageFields.get(0).get_fieldValue();
                }
            }
        }

        itemHolder.nameTextView.setText(pkgName);
        itemHolder.expiryTextView.setText(dataItem.get_expiry());
        itemHolder.remDatTextView.setText(dataItem.get_value());

        return v;
    }
}
