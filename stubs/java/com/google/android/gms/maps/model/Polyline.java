// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps SDK), written from this app's calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line drawn on a map. It keeps its points; remove() takes it off the map that made it. */
public final class Polyline {
    /** Told when a polyline is removed; the stand-in GoogleMap drops it from its list. */
    public interface RemovalListener {
        void onRemoved(Polyline polyline);
    }

    private final RemovalListener owner;
    private List<LatLng> points;
    private float width;
    private int color;
    private boolean geodesic;
    private boolean removed;

    /** Made by the stand-in GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options, RemovalListener owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.geodesic = options.isGeodesic();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    /** Takes the line off its map. Calling it again does nothing. */
    public void remove() {
        if (removed) return;
        removed = true;
        if (owner != null) {
            owner.onRemoved(this);
        }
    }

    /** Stand-in accessor: true once remove() was called. */
    public boolean isRemoved() {
        return removed;
    }
}
