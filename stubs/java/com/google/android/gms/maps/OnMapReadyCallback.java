// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK), written from this app's calls.
package com.google.android.gms.maps;

/** Receives the GoogleMap once SupportMapFragment.getMapAsync has it ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
