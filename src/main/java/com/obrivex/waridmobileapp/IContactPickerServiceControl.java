/*
 * A service control that also receives the results of runtime permission requests.
 */
package com.obrivex.waridmobileapp;

public interface IContactPickerServiceControl extends IServiceControl {

  void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
