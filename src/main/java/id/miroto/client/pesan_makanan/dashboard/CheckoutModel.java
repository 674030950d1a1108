/*
 * Holds one checkout line as strings for CheckoutAdapter, which parses the two timestamps and
 * harga_promo as longs and shows qty and catatan as text.
 */
package id.miroto.client.pesan_makanan.dashboard;

public class CheckoutModel {

    private String id,
            kuliner_id,
            nama,
            harga,
            qty,
            harga_promo,
            timestamp_tgl_sekarang,
            timestamp_promo_berakhir,

            image,
            catatan;

    /**
     * The constructor takes qty before harga, the reverse of the field declarations, so callers
     * must pass the quantity fourth and the price fifth.
     */
    public CheckoutModel(String id, String kuliner_id, String nama, String qty, String harga,
                         String harga_promo, String timestamp_tgl_sekarang, String timestamp_promo_berakhir, String image, String catatan) {
        this.id = id;
        this.kuliner_id = kuliner_id;
        this.nama = nama;
        this.harga = harga;
        this.qty = qty;
        this.harga_promo = harga_promo;
        this.timestamp_tgl_sekarang = timestamp_tgl_sekarang;
        this.timestamp_promo_berakhir = timestamp_promo_berakhir;
        this.image = image;
        // catatan must be non-null, because CheckoutAdapter calls equals on it and treats an empty
        // string as no note.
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

    public String getImage() {
        return image;
    }

    public String getCatatan() {
        return catatan;
    }
}
