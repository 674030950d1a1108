package id.miroto.client.animate_marker;

import com.google.android.gms.maps.model.LatLng;

/**
 * Returns a point between a and b: fraction 0 gives a, and 1 gives b.
 */
public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Follows the great circle between the two points, which is the shortest path on the sphere.
     */
    class Spherical implements LatLngInterpolator {
        // dilakukan dengan sin dan cos
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Slerp:
            // cos(𝜃)=v1·v2 (scalar product of v1 and v2)
            // 𝜃=arccos(v1·v2)
            // a = sin((1−t)𝜃) / sin(𝜃)
            //b = sin(t𝜃) / sin(𝜃)
            // v = a * v1 + b * v2
            // dengan catatan v1, v2 adalah vektor satuan sebagai representasi dari posisi a, b

            double fromLat = Math.toRadians(a.latitude);
            double fromLng = Math.toRadians(a.longitude);
            double toLat = Math.toRadians(b.latitude);
            double toLng = Math.toRadians(b.longitude);

            double cosFromLat = Math.cos(fromLat);
            double cosToLat = Math.cos(toLat);

            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = Math.sin(angle);

            // This also covers antipodal points, where sinAngle is near 0 and no single great
            // circle exists. Identical points give angle 0 and simply return a.
            if (sinAngle < 1E-6) { // agar tidak dibagi dgn minus atau 0
                return a;
            }
            double shiftA = Math.sin((1 - fraction) * angle) / sinAngle;
            double shiftB = Math.sin(fraction * angle) / sinAngle; // proporsi shiftA dan shiftB adalah sebesar shiftB dari angle dan sebesar shiftA dari angle

            // konversi ke kartesius
            double x = shiftA * cosFromLat * Math.cos(fromLng) + shiftB * cosToLat * Math.cos(toLng);
            double y = shiftA * cosFromLat * Math.sin(fromLng) + shiftB * cosToLat * Math.sin(toLng);
            double z = shiftA * Math.sin(fromLat) + shiftB * Math.sin(toLat);

            // atan2 only uses ratios, so x, y, z need not form a unit vector. Latitude stays
            // within -90..90 and longitude within -180..180.
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);

            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        /**
         * Returns the central angle in radians, from 0 to π. Example: two equator points 1° of
         * longitude apart give about 0.01745.
         */
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            // dihitung dengan menggunakan formula haversine
            double deltaLat = fromLat - toLat;
            double deltaLng = fromLng - toLng;
            return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(deltaLat / 2), 2) + Math.cos(fromLat) * Math.cos(toLat) * Math.pow(Math.sin(deltaLng / 2), 2)));
        }
    }
}
