/*
 * A control with a view id and layout params, set up against an anchor view id and string
 * parameters, yielding a string value.
 */
package com.obrivex.waridmobileapp;

import android.view.ViewGroup;

public interface IServiceControl {
  int getId();

  void setId(int id);

  ViewGroup.LayoutParams getLayoutParams();

  void setLayoutParams(ViewGroup.LayoutParams params);

  void initControl(int anchorViewId, String... params);

  String getValue();
}
