// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK), written from this app's calls.
package com.google.android.gms.maps.model;

/** A marker on a map. It keeps its state; remove() takes it off the map that made it. */
public final class Marker {
    /** Told when a marker is removed; the stand-in GoogleMap drops it from its list. */
    public interface RemovalListener {
        void onRemoved(Marker marker);
    }

    private final RemovalListener owner;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float rotation;
    private float anchorU;
    private float anchorV;
    private boolean visible;
    private boolean removed;

    /** Made by the stand-in GoogleMap.addMarker. */
    public Marker(MarkerOptions options, RemovalListener owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.rotation = options.getRotation();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Stand-in accessor: the icon last given to this marker (null for the default pin). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Takes the marker off its map. Calling it again does nothing. */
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

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", visible=" + visible + "}";
    }
}
