/*
 * Immutable holder for one product row parsed in PulsaListrik.load_recycler, with one field per
 * JSON key of the same name. Every value stays a string, including the prices and flags.
 */
package id.miroto.client.pulsa.pulsa_listrik;

public class PulsaListrikModel {
    private String kode_produk;
    private String nama_produk;
    private String nominal;
    private String harga;
    private String is_enable;
    private String multi;
    private String category;

    /**
     * The argument order must match the call in load_recycler, because all seven parameters are
     * strings and a swapped pair would still compile.
     */
    public PulsaListrikModel(String kode_produk, String nama_produk, String nominal, String harga, String is_enable, String multi, String category) {
        this.kode_produk = kode_produk;
        this.nama_produk = nama_produk;
        this.nominal = nominal;
        this.harga = harga;
        this.is_enable = is_enable;
        this.multi = multi;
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

    public String getCategory() {
        return category;
    }
}
