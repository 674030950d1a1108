/*
 * Holds one package as parsed from the list response, with all eight values kept as the strings
 * read from JSON. The activity builds each instance from one array element, and the adapter reads
 * name, description and price for display and code, price, multi, name and category for the top-up
 * request.
 */
package id.miroto.client.pulsa.pulsa_data;

/**
 * Fields are final and set only in the constructor, so an instance never changes after parsing.
 */
public class PulsaDataModel {

    private final String kode_produk;
    private final String nama_produk;
    private final String nominal;
    private final String harga;
    private final String is_enable;
    private final String multi;
    private final String deskripsi;
    private final String category;

    /**
     * Arguments must follow the order used in load_recycler, since all eight are Strings and a
     * swap would not fail to compile.
     */
    public PulsaDataModel(String kode_produk,
                   String nama_produk,
                   String nominal,
                   String harga,
                   String is_enable,
                   String multi,
                   String deskripsi,
                   String category) {
        this.kode_produk = kode_produk;
        this.nama_produk = nama_produk;
        this.nominal = nominal;
        this.harga = harga;
        this.is_enable = is_enable;
        this.multi = multi;
        this.deskripsi = deskripsi;
        this.category = category;
    }

    public String getKode_produk() {
        return kode_produk;
    }

    public String getNama_produk() {
        return nama_produk;
    }

    public String getNominal() {
        return nominal;
    }

    public String getHarga() {
        return harga;
    }

    public String getIs_enable() {
        return is_enable;
    }

    public String getMulti() {
        return multi;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public String getCategory() {
        return category;
    }
}
