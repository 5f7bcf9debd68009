/*
 * Array adapter that shows each PackageData's package name in a row, inflating the given layout
 * and caching the title view in a holder on the row tag so recycled rows skip findViewById.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class PackageListAdapter extends ArrayAdapter<PackageData>
{
  // View lookup cache
  class ItemHolder 
  {
 	  TextView title;
  }
  
  int _layoutResourceId;
  Object context;
   
  /**
   * context must be a Fragment: it is cast for its activity here and in every getView call, so the
   * fragment must be attached whenever rows are built.
   */
  public PackageListAdapter(Object context, int resource,
         ArrayList<PackageData> objects) 
  {
      super(((Fragment)context).getActivity(), resource, objects);
       
      this._layoutResourceId = resource;
      this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
      View row = convertView;
      ItemHolder holder = null;
      Activity activity = ((Fragment)context).getActivity();
      
      if(row == null)
      {
         LayoutInflater inflater = activity.getLayoutInflater();
         row = inflater.inflate(_layoutResourceId, parent, false);
          
         holder = new ItemHolder();
  		 holder.title = (TextView)row.findViewById(R.id.servicename);
         row.setTag(holder);
      }
      else
      {
          // Recycled rows reuse the holder stored when they were first inflated.
          holder = (ItemHolder)row.getTag();
      }
       
      PackageData item = getItem(position);
      holder.title.setText(item.get_packageName());
       
      return row;
   }   
}
