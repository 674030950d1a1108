/*
 * Holds one recommended menu entry as twenty String fields covering the menu item, its kuliner and
 * promo timing. The fields are filled once by the constructor and only read through getters;
 * nothing in the class changes them afterwards. RekomendedAdapter reads them to draw a row and to
 * fill the intent extras for DetailKuliner.
 */
package id.miroto.client.pesan_makanan.dashboard;

public class RekomendedModel {
    private String menu_id;
    private String nama_menu;
    /**
     * Prices are kept as strings; the adapter formats harga_normal and harga_promo for display and
     * parses harga_promo as a long, so harga_promo must hold an integer string, with "0" meaning
     * no promo.
     */
    private String harga_normal;
    private String harga_promo;
    /**
     * An empty string makes the adapter load default.jpg instead.
     */
    private String image_menu;

    private String category;

    private String kuliner_id;
    private String nama_kuliner;
    private String alamat;
    /**
     * Only the value "0" is treated by the adapter as closed, which greys the menu image.
     */
    private String is_buka;
    private String hari_kerja;
    private String jam_buka;
    private String jam_tutup;
    private String distance;
    private String location;
    private String image;
    private String rating;
    private String kabupaten;
    /**
     * Both timestamps are parsed with Long.parseLong and compared directly, so they must share
     * units; the promo counts as active up to and including an equal value.
     */
    private String timestamp_tgl_sekarang;
    private String timestamp_promo_berakhir;

    /**
     * Parameter order differs from field order: category is the last argument, after
     * timestamp_promo_berakhir, so a caller that follows the field list would shift every value
     * after image_menu.
     */
    public RekomendedModel(String menu_id, String nama_menu, String harga_normal, String harga_promo, String image_menu, String kuliner_id, String nama_kuliner, String alamat, String is_buka, String hari_kerja, String jam_buka, String jam_tutup, String distance, String location, String image,  String rating, String kabupaten, String timestamp_tgl_sekarang, String timestamp_promo_berakhir, String category) {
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
