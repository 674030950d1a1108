/*
 * Immutable holder for one suggestion row, filled by the adapter from a history row, a prediction
 * or a placeholder. The adapter uses "-" for any value it does not have.
 */
package id.miroto.client.autocomplete;

public class AutocompleteModel {

    private String id;
    private String alamat;
    private String nama;
    private String distance;
    private String latitude;
    private String longitude;
    private String kabupaten;
    private String category;

    /**
     * Takes nama before alamat, the reverse of the field order, so callers pass the name second
     * and the address third.
     */
    public AutocompleteModel(String id, String nama, String alamat, String distance, String latitude, String longitude, String kabupaten, String category) {
        this.id = id;
        this.nama = nama;
        this.alamat = alamat;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
        this.kabupaten = kabupaten;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getDistance() {
        return distance;
    }

    public String getNama() {
        return nama;
    }

    public String getAlamat() {
        return alamat;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCategory() {
        return category;
    }

    public String getKabupaten() {
        return kabupaten;
    }
}
