/*
 * Binds a list of IUnitItem entries to list rows inflated from a given layout, and reuses each
 * row's child-view lookups through a holder stored as the row's tag. The constructor and getView
 * both cast the stored context object to a support Fragment and use its activity, so the adapter
 * works only when given a fragment. Rows alternate icon colour mode and arrow by position parity.
 * When the filter equals ServicesPageFragment.INSTALLED, every refresh rebuilds the backing list
 * from the CMS store before the normal change notification.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ServiceAdapter extends ArrayAdapter<IUnitItem> {
    Object _context;
    int _layoutResourceId;
    ArrayList<IUnitItem> _data = null;
    private int _serviceFilter;

    public ServiceAdapter(Object ctx, int layoutResourceId, ArrayList<IUnitItem> data, int filter) {
        // The context argument must be a support Fragment, or the cast throws; the base adapter is
        // bound to that fragment's activity.
        super(((Fragment)ctx).getActivity(), layoutResourceId, data);
        this._layoutResourceId = layoutResourceId;
        this._context = ctx;
        // Keeps the same list object that was handed to the superclass, so clearing and refilling
        // it in notifyDataSetChanged changes what the base adapter shows.
        this._data = data;
        _serviceFilter = filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ServiceHolder itemHolder = null;
        Activity a = ((Fragment)_context).getActivity();

        // A null convertView means there is no recycled row, so one is inflated and its child
        // views are cached in a holder; recycled rows get their holder back from the tag.
        if(row == null) {
            LayoutInflater inflater = a.getLayoutInflater();
            row = inflater.inflate(_layoutResourceId, parent, false);

            itemHolder = new ServiceHolder();
            itemHolder.icon = (ImageView)row.findViewById(R.id.item_icon);
            itemHolder.topText = (TextView)row.findViewById(R.id.text_top);
            itemHolder.bottomText = (TextView)row.findViewById(R.id.text_bottom);
            itemHolder.pointer = (ImageView)row.findViewById(R.id.item_pointer);

            row.setTag(itemHolder);
            row.setTag(itemHolder);
        }
        else {
            itemHolder = (ServiceHolder)row.getTag();
        }

        IUnitItem service = _data.get(position);
        // Even positions get colour mode 0 and the blue arrow, odd positions mode 1 and the red
        // arrow; for example, position 3 gives 3 % 2 = 1, so red. The mode also goes to
        // getDrawable so the icon matches the arrow.
        int colorMode = position % 2;
        int arrow = (colorMode == 0) ? R.drawable.blue_arrow : R.drawable.red_arrow;

        itemHolder.icon.setImageBitmap(service.getDrawable(a, colorMode));
        itemHolder.topText.setText(service.get_title());
        itemHolder.bottomText.setText(service.get_detail());
        itemHolder.pointer.setBackgroundResource(arrow);

        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        // Filter 1: show only installed services
        if (_serviceFilter == ServicesPageFragment.INSTALLED) {
            // The list is cleared in place and refilled with only those Service items from the
            // "Service" CMS list whose install flag is set; other item types are dropped. Any
            // other filter value leaves the list unchanged.
            _data.clear();
            ArrayList<IUnitItem> list = ResourceManager.CMSStoreHelper.getUnitItemListFromCMSStore(getContext(), "Service");
            for (IUnitItem item : list) {
                if (item instanceof Service) {
                    Service service = (Service)item;
                    if (service.get_installFlag()) {
                        _data.add(item);
                    }
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Caches the four child views of a row so getView skips findViewById on recycled rows.
     */
    static class ServiceHolder
    {
        ImageView icon;
        ImageView pointer;
        TextView topText;
        TextView bottomText;
    }
}
