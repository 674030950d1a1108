// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK), written from this app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera. */
public final class CameraUpdate {
    private static final double TILE_SIZE = 256.0;

    private final LatLng target;        // new target, or null to keep the current one
    private final Float zoom;           // new zoom, or null to keep the current one
    private final LatLngBounds bounds;  // fit these bounds, or null
    private final int width;
    private final int height;
    private final int padding;

    private CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    static CameraUpdate of(LatLng target, Float zoom) {
        return new CameraUpdate(target, zoom, null, 0, 0, 0);
    }

    static CameraUpdate ofBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, null, bounds, width, height, padding);
    }

    /** The camera position after this update, starting from current, with zoom kept in [minZoom, maxZoom]. */
    CameraPosition applyTo(CameraPosition current, float minZoom, float maxZoom) {
        LatLng newTarget = current.target;
        float newZoom = current.zoom;
        if (bounds != null) {
            newTarget = bounds.getCenter();
            newZoom = fitZoom(maxZoom);
        } else {
            if (target != null) newTarget = target;
            if (zoom != null) newZoom = zoom;
        }
        newZoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
        return new CameraPosition(newTarget, newZoom, current.tilt, current.bearing);
    }

    /** The largest Web Mercator zoom at which the bounds fit in width×height less the padding on each side. */
    private float fitZoom(float maxZoom) {
        double availableWidth = width - 2.0 * padding;
        double availableHeight = height - 2.0 * padding;
        if (availableWidth <= 0 || availableHeight <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int, int, int): "
                    + "the map size minus the padding leaves no room");
        }
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360.0;
        double lngFraction = lngSpan / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2.0 * Math.PI);
        double zoomX = lngFraction > 0 ? log2(availableWidth / (TILE_SIZE * lngFraction)) : Double.POSITIVE_INFINITY;
        double zoomY = latFraction > 0 ? log2(availableHeight / (TILE_SIZE * latFraction)) : Double.POSITIVE_INFINITY;
        double z = Math.min(zoomX, zoomY);
        if (Double.isInfinite(z)) {
            return maxZoom;
        }
        return (float) z;
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double rad = Math.toRadians(lat);
        return Math.log(Math.tan(Math.PI / 4.0 + rad / 2.0));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    @Override
    public String toString() {
        return "CameraUpdate{target=" + target + ", zoom=" + zoom + ", bounds=" + bounds
                + ", width=" + width + ", height=" + height + ", padding=" + padding + "}";
    }
}
