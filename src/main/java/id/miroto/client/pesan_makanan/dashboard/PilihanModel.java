/*
 * Holds one promoted menu item as twenty strings: the menu fields, the same outlet fields
 * GratisOngkirModel has, and two timestamps. PilihanAdapter reads the prices and timestamps to
 * choose which price views to show and forwards the rest to DetailKuliner. Values are set once in
 * the constructor and only read afterwards.
 */
package id.miroto.client.pesan_makanan.dashboard;

public class PilihanModel {

    /**
     * harga_normal and harga_promo are kept as text. PilihanAdapter formats both of them and
     * parses harga_promo with Long.parseLong.
     */
    private String menu_id, nama_menu, harga_normal, harga_promo, image_menu, category;
    private String kuliner_id, nama_kuliner, alamat, is_buka;
    private String hari_kerja, jam_buka, jam_tutup, distance;
    private String location, image, rating, kabupaten;
    /**
     * Both values must use the same unit, since PilihanAdapter compares them as raw longs. The
     * "current" time is taken from the data and not computed here.
     */
    private String timestamp_tgl_sekarang, timestamp_promo_berakhir;

    /**
     * The parameter order differs from the field grouping: category comes last, after the
     * timestamps, but is stored with the menu fields. Every parameter is a String, so a misplaced
     * argument compiles unnoticed.
     */
    public PilihanModel(String menu_id, String nama_menu, String harga_normal, String harga_promo, String image_menu,
                        String kuliner_id, String nama_kuliner, String alamat, String is_buka,
                        String hari_kerja, String jam_buka, String jam_tutup,
                        String distance, String location, String image, String rating, String kabupaten,
                        String timestamp_tgl_sekarang, String timestamp_promo_berakhir, String category) {

        this.menu_id = menu_id;
        this.nama_menu = nama_menu;
        this.harga_normal = harga_normal;
        this.harga_promo = harga_promo;
        this.image_menu = image_menu;
        this.category = category;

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
        this.timestamp_tgl_sekarang = timestamp_tgl_sekarang;
        this.timestamp_promo_berakhir = timestamp_promo_berakhir;
    }

    public String getMenu_id() {
        return menu_id;
    }

    public String getCategory() {
        return category;
    }

    public String getNama_menu() {
        return nama_menu;
    }

    public String getHarga_normal() {
        return harga_normal;
    }

    public String getHarga_promo() {
        return harga_promo;
    }

    public String getImage_menu() {
        return image_menu;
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
     * "0" makes PilihanAdapter show the menu image in greyscale.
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

    public String getTimestamp_tgl_sekarang() {
        return timestamp_tgl_sekarang;
    }

    /**
     * A row shows its promo price while timestamp_tgl_sekarang is at most this value and
     * harga_promo is above zero.
     */
    public String getTimestamp_promo_berakhir() {
        return timestamp_promo_berakhir;
    }
}
