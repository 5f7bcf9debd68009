/*
 * Stand-in for Google Play services' FusedLocationProviderApi: this host has no Play services
 * app; the last fix is the static lastLocation a driver may set (null means no fix).
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public static volatile Location lastLocation;

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation;
    }
}
