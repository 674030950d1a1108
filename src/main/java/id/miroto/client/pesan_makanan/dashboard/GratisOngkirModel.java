/*
 * Holds one free-delivery listing as sixteen strings, set once in the constructor and read through
 * getters. GratisOngkirAdapter sends the outlet fields to DetailKuliner as extras and uses the
 * four amount fields for the description text. No field has a setter, so an item changes only by
 * replacing it in the list.
 */
package id.miroto.client.pesan_makanan.dashboard;

public class GratisOngkirModel {

    private String kuliner_id, nama_kuliner, alamat, is_buka;
    private String hari_kerja, jam_buka, jam_tutup, distance;
    private String location, image, rating, kabupaten;
    /**
     * The amounts stay strings; GratisOngkirAdapter parses them with Integer.parseInt, so they
     * must hold int-range integers whenever that code reads them.
     */
    private String min_belanja, diskon_persen, diskon_flat, max_harga;

    /**
     * Every parameter is a String, so a swapped argument compiles without error; the order must
     * match the call site exactly.
     */
    public GratisOngkirModel(String kuliner_id, String nama_kuliner, String alamat, String is_buka,
                             String hari_kerja, String jam_buka, String jam_tutup,
                             String distance, String location, String image, String rating, String kabupaten,
                             String min_belanja, String diskon_persen, String diskon_flat, String max_harga) {

        this.kuliner_id = kuliner_id;
        this.nama_kuliner = nama_kuliner;
        this.alamat = alamat;
        this.is_buka = is_buka;
        this.hari_kerja = hari_kerja;
        this.jam_buka = jam_buka;
        this.jam_tutup = jam_tutup;
        this.distance = distance;
        this.location = location;
        this.image = image;
        this.rating = rating;
        this.kabupaten = kabupaten;
        this.min_belanja = min_belanja;
        this.diskon_persen = diskon_persen;
        this.diskon_flat = diskon_flat;
        this.max_harga = max_harga;
    }

    public String getKuliner_id() {
        return kuliner_id;
    }

    public String getNama_kuliner() {
        return nama_kuliner;
    }

    public String getAlamat() {
        return alamat;
    }

    /**
     * "0" gives the greyscale image in GratisOngkirAdapter; any other value, including empty,
     * shows full colour.
     */
    public String getIs_buka() {
        return is_buka;
    }

    public String getHari_kerja() {
        return hari_kerja;
    }

    public String getJam_buka() {
        return jam_buka;
    }

    public String getJam_tutup() {
        return jam_tutup;
    }

    public String getDistance() {
        return distance;
    }

    public String getLocation() {
        return location;
    }

    public String getImage() {
        return image;
    }

    public String getRating() {
        return rating;
    }

    public String getKabupaten() {
        return kabupaten;
    }

    public String getMin_belanja() {
        return min_belanja;
    }

    public String getDiskon_persen() {
        return diskon_persen;
    }

    public String getDiskon_flat() {
        return diskon_flat;
    }

    public String getMax_harga() {
        return max_harga;
    }
}
