// Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location), written from this app's calls.
package com.google.android.gms.location;

/** Receives locations from FusedLocationProviderClient.requestLocationUpdates. */
public abstract class LocationCallback {
    public LocationCallback() {
    }

    public void onLocationResult(LocationResult result) {
    }
}
