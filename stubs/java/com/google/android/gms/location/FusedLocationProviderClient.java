// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services location), written from this app's calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Location client over Android's LocationManager: updates come from its GPS and network providers
 * (whichever exist and are enabled). Without a location permission (SecurityException) nothing is
 * registered and nothing is delivered.
 */
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    /** Shared by every client, as the service keeps one registration per callback. */
    private static final Map<LocationCallback, List<LocationListener>> registrations = new IdentityHashMap<>();

    FusedLocationProviderClient(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers callback for updates, delivered on looper (or, when null, the calling thread's looper,
     * falling back to the main looper). A callback already registered is re-registered with the new request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (request == null || callback == null) {
            throw new NullPointerException("request and callback must not be null");
        }
        Looper target = looper != null ? looper : Looper.myLooper();
        if (target == null) {
            target = Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        LocationManager manager = locationManager();
        List<LocationListener> listeners = new ArrayList<>();
        if (manager != null) {
            List<String> existing;
            try {
                existing = manager.getAllProviders();
            } catch (RuntimeException e) {
                existing = Collections.emptyList();
            }
            for (String provider : PROVIDERS) {
                try {
                    if (!existing.contains(provider) || !manager.isProviderEnabled(provider)) {
                        continue;
                    }
                    LocationListener listener = location ->
                            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    manager.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(), 0f, listener, target);
                    listeners.add(listener);
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: this provider delivers nothing
                }
            }
        }
        synchronized (registrations) {
            registrations.put(callback, listeners);
        }
        return Tasks.forResult(null);
    }

    /** Stops the updates registered for callback. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners;
        synchronized (registrations) {
            listeners = registrations.remove(callback);
        }
        if (listeners != null) {
            LocationManager manager = locationManager();
            for (LocationListener listener : listeners) {
                try {
                    manager.removeUpdates(listener);
                } catch (RuntimeException e) {
                    // already gone
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** The newest last-known location of the GPS and network providers, or null. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        LocationManager manager = locationManager();
        if (manager != null) {
            for (String provider : PROVIDERS) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null
                            || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()
                            || (location.getElapsedRealtimeNanos() == newest.getElapsedRealtimeNanos()
                                && location.getTime() > newest.getTime()))) {
                        newest = location;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider
                }
            }
        }
        return Tasks.forResult(newest);
    }
}
