/*
 * Stand-in for the Google Maps Android API's VisibleRegion: this host has no Play services app;
 * only the latLngBounds field.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
