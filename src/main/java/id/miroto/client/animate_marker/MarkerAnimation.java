/*
 * Moves a map marker from its current position to a target over 2000 ms. It reposts one Runnable
 * on a Handler until the progress reaches 1. Each frame eases the time fraction and passes it to
 * the given LatLngInterpolator for the position. It also turns the marker to the bearing from
 * start to target.
 */
package id.miroto.client.animate_marker;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimation {
    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        // A no-argument Handler binds to the calling thread's Looper, so this must be called from
        // a thread that has one.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 2000;
        final Location from_location = new Location("");
        final Location to_location = new Location("");

        handler.post(new Runnable() {
            long elapsed;
            float t, v, bearing;

            @Override
            public void run() {
                // hitung progres animasi
                elapsed = SystemClock.uptimeMillis() - start; // berapa lama animasi berlangsung
                // For example, 500 ms elapsed gives t = 0.25, which the accelerate-decelerate
                // curve maps to about 0.146. The marker has then covered roughly 15% of the path.
                t = elapsed / durationInMs; // value antara 0-1 yang menunjukkan progres animasi
                v = interpolator.getInterpolation(t); // interpolasi dari posisi start ke end

                from_location.setLatitude(startPosition.latitude);
                from_location.setLongitude(startPosition.longitude);

                to_location.setLatitude(finalPosition.latitude);
                to_location.setLongitude(finalPosition.longitude);

                // Both endpoints are fixed, so the bearing is the same on every frame.
                bearing = from_location.bearingTo(to_location);

                // set posisi diantara lokasi awal dan akhir
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                marker.setRotation(bearing);

                // ulang lagi
                if (t < 1) { // post lagi 16ms (60fps)
                    // Stops once t reaches 1. Until then each frame is about 16 ms apart.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
