/*
 * Stand-in for Google Play services' LocationServices: this host has no Play services app; the
 * fused location API returns whatever fix a driver put in FusedLocationProviderApi.lastLocation.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
