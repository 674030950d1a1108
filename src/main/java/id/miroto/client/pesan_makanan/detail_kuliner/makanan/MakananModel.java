/*
 * Holds one menu row's ten values, prices and timestamps included, as strings that cannot change
 * after construction; with no setters, changing a quantity or note means building a new instance.
 */
package id.miroto.client.pesan_makanan.detail_kuliner.makanan;

public class MakananModel {
    /**
     * Prices and timestamps are kept as text; MakananAdapter parses them with Long.parseLong when
     * it binds a row.
     */
    private String id, kuliner_id, nama, qty, harga, harga_promo, timestamp_tgl_sekarang, timestamp_promo_berakhir, image, catatan;

    /**
     * The parameters are positional and all String, so a swapped pair such as harga and
     * harga_promo still compiles. The adapter's copy calls pass them in this same order.
     */
    public MakananModel(String id, String kuliner_id, String nama, String qty, String harga, String harga_promo, String timestamp_tgl_sekarang, String timestamp_promo_berakhir, String image, String catatan) {
        this.id         = id;
        this.kuliner_id = kuliner_id;
        this.nama       = nama;
        this.qty        = qty;
        this.harga      = harga;
        this.harga_promo = harga_promo;
        this.timestamp_tgl_sekarang = timestamp_tgl_sekarang;
        this.timestamp_promo_berakhir = timestamp_promo_berakhir;
        this.image      = image;
        this.catatan    = catatan;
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

    public String getImage() {
        return image;
    }

    public String getCatatan() {
        return catatan;
    }
}
