package id.miroto.client;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.backend.Store;

/**
 * The device's geocoder in the tests (Robolectric's own answers nothing): it knows the places of the
 * backend's seed (the same ones google_api/autocomplete suggests). A point within 1 km of a place
 * gets that place's address and district; a "name, address" text (what the order screens look up
 * after a suggestion is picked) gets the place's position. Tests use it with
 * {@code @Config(shadows = ShadowPlacesGeocoder.class)}.
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        JSONObject nearest = null;
        double best = 1.0;
        for (JSONObject place : StandIns.backend().store().table("places")) {
            double km = Store.distanceKm(latitude, longitude, place.optDouble("latitude"), place.optDouble("longitude"));
            if (km <= best) {
                best = km;
                nearest = place;
            }
        }
        if (nearest != null && maxResults > 0) found.add(address(nearest, latitude, longitude));
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        String want = locationName.trim().toLowerCase(Locale.ROOT);
        for (JSONObject place : StandIns.backend().store().table("places")) {
            if (found.size() >= maxResults) break;
            String name = place.optString("nama").toLowerCase(Locale.ROOT);
            if (!name.isEmpty() && want.startsWith(name)) {
                found.add(address(place, place.optDouble("latitude"), place.optDouble("longitude")));
            }
        }
        return found;
    }

    private static Address address(JSONObject place, double latitude, double longitude) {
        Address address = new Address(new Locale("id", "ID"));
        address.setFeatureName(place.optString("nama"));
        address.setAddressLine(0, place.optString("nama") + ", " + place.optString("alamat"));
        address.setSubAdminArea(place.optString("kabupaten"));
        address.setAdminArea("Aceh");
        address.setCountryName("Indonesia");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }
}
