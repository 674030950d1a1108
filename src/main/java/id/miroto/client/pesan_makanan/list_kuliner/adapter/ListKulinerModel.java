/*
 * Holds one food place as built by ListKuliner.add_to_adapter and shown by ListKulinerAdapter.
 * Every field is a String: is_buka is "1" or "0", distance already ends in " Km", and location is
 * "latitude,longitude". There are only getters, so changing a place means building a new instance.
 */
package id.miroto.client.pesan_makanan.list_kuliner.adapter;

public class ListKulinerModel {
    /**
     * hari_kerja holds the working-day digits, Monday 1 through Sunday 7, as checked by
     * ListKuliner.
     */
    private String id, nama_kuliner, alamat, is_buka, hari_kerja, jam_buka, jam_tutup, distance, location, image, rating, kabupaten;

    public ListKulinerModel(String id, String nama_kuliner, String alamat, String is_buka, String hari_kerja, String jam_buka, String jam_tutup, String distance, String location, String image, String rating, String kabupaten) {
        this.id = id;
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
    }

    public String getId() {
        return id;
    }

    public String getNama_kuliner() {
        return nama_kuliner;
    }

    public String getAlamat() {
        return alamat;
    }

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
}
