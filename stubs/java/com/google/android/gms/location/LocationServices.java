// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location), written from this app's calls.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

/** Entry point for location clients. */
public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
