/*
 * Stand-in for the Google Maps Android API's OnMapReadyCallback: this host has no Play services
 * app; see SupportMapFragment.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
