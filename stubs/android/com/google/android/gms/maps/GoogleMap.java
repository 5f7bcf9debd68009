/*
 * Stand-in for the Google Maps Android API's GoogleMap: this host has no Play services app, so
 * nothing is drawn. It records what the app asks (ground overlays, camera, my-location) for a
 * driver to read through the getters and describe(); callbacks are posted to the main looper.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<GroundOverlayOptions> mOverlays = new ArrayList<GroundOverlayOptions>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    private LatLngBounds mVisible = boxAround(mCamera);
    private boolean mMyLocationEnabled;
    private OnCameraChangeListener mCameraListener;

    GoogleMap() {
    }

    /**
     * Padding is ignored here, while Google Maps uses it to inset the camera target and map
     * controls.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /**
     * The listener is dropped here, so it is never called.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * The duration is ignored and onCancel is never called, unlike Google Maps, where a newer
     * camera move cancels a running animation.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double span = Math.max(b.northeast.latitude - b.southwest.latitude,
                    b.northeast.longitude - b.southwest.longitude);
            // Zoom ignores screen size and padding: a 0.5-degree span gives log2(720), about 9.49,
            // and a zero span gives 21.
            float zoom = span > 0 ? (float) (Math.log(360 / span) / Math.log(2)) : 21;
            mCamera = new CameraPosition(new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2), zoom);
            mVisible = b;
        } else {
            mCamera = new CameraPosition(update.target, update.zoom);
            mVisible = boxAround(mCamera);
        }
        final CameraPosition position = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraListener != null) {
                    mCameraListener.onCameraChange(position);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(mVisible));
    }

    public void addGroundOverlay(GroundOverlayOptions options) {
        mOverlays.add(options);
    }

    public void clear() {
        mOverlays.clear();
    }

    public List<GroundOverlayOptions> getGroundOverlays() {
        return new ArrayList<GroundOverlayOptions>(mOverlays);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder(String.format(Locale.US,
                "map: camera %.2f,%.2f zoom %.1f; overlays %d; my-location %s",
                mCamera.target.latitude, mCamera.target.longitude, mCamera.zoom,
                mOverlays.size(), mMyLocationEnabled ? "on" : "off"));
        sb.append('\n').append("visible: ").append(text(mVisible));
        for (GroundOverlayOptions o : mOverlays) {
            sb.append('\n').append("overlay: ").append(text(o.getBounds()));
        }
        return sb.toString();
    }

    private static String text(LatLngBounds b) {
        return String.format(Locale.US, "%.2f,%.2f .. %.2f,%.2f", b.southwest.latitude,
                b.southwest.longitude, b.northeast.latitude, b.northeast.longitude);
    }

    private static LatLngBounds boxAround(CameraPosition camera) {
        // Unlike Google Maps, the region ignores screen size: zoom 0 gives half 180, the whole
        // world after clamping, and zoom 10 about 0.18 degrees each way.
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng t = camera.target;
        return new LatLngBounds(
                new LatLng(Math.max(-90, t.latitude - half), Math.max(-180, t.longitude - half)),
                new LatLng(Math.min(90, t.latitude + half), Math.min(180, t.longitude + half)));
    }
}
