/*
 * Binds a list of string maps to card-style rows. Each row shows a title, a subtitle and an image,
 * read from the map under the first three from keys and written to the first three to view IDs.
 * getView inflates and styles a row only when none is recycled, then fills it through
 * setViewValue. Layout params given to the constructor, if any, are applied to every row.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class SelectionCardAdapter extends SimpleAdapter implements SimpleAdapter.ViewBinder {
    private Context _context = null;
    private String[] _from = null;
    private int[] _to = null;
    private int _layoutResourceID;
    private ViewGroup.LayoutParams _params;

    public SelectionCardAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to) {
        this(context, data, resource, from, to, null);
    }

    /**
     * from and to must each hold at least three entries in matching order: title, subtitle, and
     * image resource ID as decimal text.
     */
    public SelectionCardAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to, ViewGroup.LayoutParams params) {
        super(context, data, resource, from, to);

        _context = context;
        _from = from;
        _to = to;
        _layoutResourceID = resource;
        _params = params;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Styling is done only on fresh rows; recycled rows keep it, so only the bound values
        // change.
        if (convertView == null) {
            int padding = Globals.dptoPx(_context, 10);
            LayoutInflater inflater = LayoutInflater.from(_context);
            convertView = inflater.inflate(_layoutResourceID, parent, false);
            convertView.setBackgroundResource(R.drawable.panel_primary);
            convertView.setPadding(padding, padding, padding, padding);
            // MULTIPLY darkens the panel background by the grey while keeping its transparent
            // areas transparent.
            convertView.getBackground().setColorFilter(Color.parseColor("#f2f2f2"), PorterDuff.Mode.MULTIPLY);
        }

        // The empty text argument is unused; setViewValue reads the whole map for the row.
        this.setViewValue(convertView, this.getItem(position), "");

        if (this._params != null) {
            convertView.setLayoutParams(this._params);
        }

        return convertView;
    }

    public boolean setViewValue(View view, Object data, String textRepresentation) {
        TextView tv1 = (TextView) view.findViewById(_to[0]);
        TextView tv2 = (TextView) view.findViewById(_to[1]);
        ImageView image = (ImageView) view.findViewById(_to[2]);

        @SuppressWarnings("unchecked")
        Map<String, String> item = (Map<String, String>) data;
        String text1 = item.get(_from[0]);
        String text2 = item.get(_from[1]);
        // The image is stored in the map as a resource ID in text form. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int image_id = Integer.parseInt(item.get(_from[2]));

        tv1.setText(text1);
        // An empty subtitle hides the second line so the card shows only the title. text2 must not
        // be null here.
        if (text2.length() == 0) {
            tv2.setVisibility(View.GONE);
        } else {
            // recycled views may have been hidden for an earlier item
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(text2);
        }
        image.setBackgroundResource(image_id);

        return true;
    }
}
