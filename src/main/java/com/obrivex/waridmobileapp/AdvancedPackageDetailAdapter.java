/*
 * Adapts a list of PackageField entries into two-column rows, with the field name on the left and
 * its value on the right. Rows follow the view-holder pattern: a new row is inflated and its two
 * TextViews are cached in a ServiceHolder stored as the row's tag, while a recycled row reuses the
 * cached holder so findViewById does not run again.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdvancedPackageDetailAdapter extends ArrayAdapter<PackageField>
{

    private Activity _context;
    private int _layoutResourceID;

    /**
     * The Activity is kept because its LayoutInflater creates new rows, and the resource ID names
     * the row layout to inflate.
     */
    public AdvancedPackageDetailAdapter(Activity context, int resource, ArrayList<PackageField> data)
    {
        super(context, resource, data);

        _context = context;
        _layoutResourceID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ServiceHolder itemHolder;

        if( row == null ) {
            LayoutInflater inflater = _context.getLayoutInflater();
            row = inflater.inflate(_layoutResourceID, parent, false);

            itemHolder = new ServiceHolder();
            itemHolder.leftText = (TextView)row.findViewById(R.id.left_text);
            itemHolder.rightText = (TextView)row.findViewById(R.id.right_text);

            row.setTag(itemHolder);

            row.setTag(itemHolder);
        } else {
            // A recycled row always carries the holder set when it was first inflated, so the cast
            // here matches that tag.
            itemHolder = (ServiceHolder) row.getTag();
        }

        // Rebinding both texts on every call matters because a recycled row still shows the
        // previous position's values.
        PackageField pkgField = getItem(position);
        itemHolder.leftText.setText(pkgField.get_fieldName());
        itemHolder.rightText.setText(pkgField.get_fieldValue());

        return row;
    }

    static class ServiceHolder
    {
        TextView leftText;
        TextView rightText;
    }
}
