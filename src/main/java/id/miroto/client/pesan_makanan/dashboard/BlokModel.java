/*
 * Holds one entry of the block list as strings that are set only by the constructor and then read
 * through getters. It carries the menu fields (menu_id, nama_menu, the two prices, image_menu,
 * category) plus the kuliner fields. BlokAdapter reads image_menu and is_buka to draw a tile and
 * forwards the kuliner fields and menu_id as DetailKuliner intent extras.
 */
package id.miroto.client.pesan_makanan.dashboard;

public class BlokModel {
    /**
     * image_menu must be non-null because BlokAdapter calls equals on it. An empty value selects
     * default.jpg.
     */
    private String menu_id, nama_menu, harga_normal, harga_promo, image_menu, category;

    /**
     * BlokAdapter compares is_buka with "0" and calls equals on it, so it must be non-null. Any
     * other value, such as "1", leaves the tile in full colour.
     */
    private String kuliner_id,
            nama_kuliner,
            alamat,
            is_buka,
            hari_kerja,
            jam_buka,
            jam_tutup,
            distance,
            location,
            image,
            rating,
            kabupaten,
            timestamp_tgl_sekarang,
            timestamp_promo_berakhir;

    /**
     * category is the last parameter even though it is stored with the menu fields, so positional
     * callers must pass it after timestamp_promo_berakhir. The other parameters follow field
     * order.
     */
    public BlokModel(String menu_id, String nama_menu, String harga_normal, String harga_promo, String image_menu,
                     String kuliner_id, String nama_kuliner, String alamat, String is_buka, String hari_kerja,
                     String jam_buka, String jam_tutup, String distance, String location, String image,
                     String rating, String kabupaten, String timestamp_tgl_sekarang, String timestamp_promo_berakhir,
                     String category) {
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

    /**
     * Prices are kept as strings, and nothing in this class parses them.
     */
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

    public String getTimestamp_promo_berakhir() {
        return timestamp_promo_berakhir;
    }
}
