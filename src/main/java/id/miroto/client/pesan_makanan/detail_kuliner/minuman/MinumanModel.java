/*
 * Holds one drink menu entry as ten strings set once in the constructor, with getters and no
 * setters, so MinumanAdapter changes an entry by building a replacement. Numbers are kept as
 * strings: the adapter parses harga_promo and both timestamps as long, passes harga and
 * harga_promo to the rupiah formatter, and treats an empty image or note as none.
 */
package id.miroto.client.pesan_makanan.detail_kuliner.minuman;

public class MinumanModel {
    private final String id;
    private final String kuliner_id;
    private final String nama;
    private final String qty;
    private final String harga;
    private final String harga_promo;
    private final String timestamp_tgl_sekarang;
    private final String timestamp_promo_berakhir;
    private final String image;
    private final String catatan;

    /**
     * Arguments follow the field order. Callers copying an entry must keep that order, since all
     * ten are strings and a swapped pair still compiles.
     */
    public MinumanModel(String id, String kuliner_id, String nama, String qty, String harga, String harga_promo, String timestamp_tgl_sekarang, String timestamp_promo_berakhir, String image, String catatan) {
        this.id = id;
        this.kuliner_id = kuliner_id;
        this.nama = nama;
        this.qty = qty;
        this.harga = harga;
        this.harga_promo = harga_promo;
        this.timestamp_tgl_sekarang = timestamp_tgl_sekarang;
        this.timestamp_promo_berakhir = timestamp_promo_berakhir;
        this.image = image;
        this.catatan = catatan;
    }

    public String getId() {
        return id;
    }
    public String getKuliner_id() {
        return kuliner_id;
    }
    public String getNama() {
        return nama;
    }
    public String getQty() {
        return qty;
    }
    public String getHarga() {
        return harga;
    }
    public String getHarga_promo() {
        return harga_promo;
    }
    public String getTimestamp_tgl_sekarang() {
        return timestamp_tgl_sekarang;
    }
    public String getTimestamp_promo_berakhir() {
        return timestamp_promo_berakhir;
    }
    public String getImage() { return image; }
    public String getCatatan() { return catatan; }
}
