/*
 * One partner entry as thirteen strings, set once by the constructor and read only through
 * getters. ListAdapter binds them to a row and sends every field except is_buka as extras to
 * MirotoWashDetail.
 */
package id.miroto.client.mirotoWash.adapter;

public class ListModel {

    /**
     * Values stay as strings: is_buka is matched against "1", and distance and rating are shown or
     * forwarded as received.
     */
    private String id, nama_mitra, alamat, is_buka, hari_kerja, jam_buka, jam_tutup, distance, location, image, rating, kabupaten, deskripsi;

    /**
     * Thirteen String parameters in a row, so a swapped pair compiles silently; callers must
     * follow this order.
     */
    public ListModel(String id, String nama_mitra, String alamat, String is_buka, String hari_kerja, String jam_buka, String jam_tutup, String distance, String location, String image, String rating, String kabupaten, String deskripsi) {
        this.id                             = id;
        this.nama_mitra	                    = nama_mitra;
        this.alamat                         = alamat;
        this.is_buka                        = is_buka;
        this.hari_kerja                     = hari_kerja;
        this.jam_buka                       = jam_buka;
        this.jam_tutup                      = jam_tutup;
        this.distance                       = distance;
        this.location                       = location;
        this.image                          = image;
        this.rating                         = rating;
        this.kabupaten                      = kabupaten;
        this.deskripsi                      = deskripsi;
    }

    public String getId() {
        return this.id;
    }

    public String getNama_mitra() {
        return this.nama_mitra;
    }

    public String getAlamat() {
        return this.alamat;
    }

    /**
     * ListAdapter shows the open badge only for "1".
     */
    public String getIs_buka() {
        return this.is_buka;
    }

    public String getHari_kerja() {
        return this.hari_kerja;
    }

    public String getJam_buka() {
        return this.jam_buka;
    }

    public String getJam_tutup() {
        return this.jam_tutup;
    }

    public String getDistance() {
        return this.distance;
    }

    public String getLocation() {
        return this.location;
    }

    /**
     * Empty means ListAdapter falls back to default.jpg.
     */
    public String getImage() {
        return this.image;
    }

    public String getRating() {
        return this.rating;
    }

    public String getKabupaten() {
        return this.kabupaten;
    }

    /**
     * When empty, ListAdapter hides the description line instead of showing it.
     */
    public String getDeskripsi() {
        return this.deskripsi;
    }

}
