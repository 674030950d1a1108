// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK), written from this app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes CameraUpdates. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Moves the camera target, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return CameraUpdate.of(latLng, null);
    }

    /** Moves the camera target and sets the zoom. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.of(latLng, zoom);
    }

    /** Sets the zoom, keeping the target. */
    public static CameraUpdate zoomTo(float zoom) {
        return CameraUpdate.of(null, zoom);
    }

    /** Centres on the bounds at the largest zoom that fits them in width×height pixels less padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return CameraUpdate.ofBounds(bounds, width, height, padding);
    }
}
