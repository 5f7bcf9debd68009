/*
 * Stand-in for the Google Maps Android API's GroundOverlayOptions: this host has no Play services
 * app; it keeps the bounds and image the app sets.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private LatLngBounds mBounds;
    private BitmapDescriptor mImage;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        mBounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public LatLngBounds getBounds() {
        return mBounds;
    }

    public BitmapDescriptor getImage() {
        return mImage;
    }
}
