/*
 * Holds the eighteen text values of one transaction-history row. The constructor sets them all
 * once and the class offers only getters, so nothing in it changes a row after it is built.
 */
package id.miroto.client.transaksi.riwayat_transaksi;

public class RiwayatTransaksiRecyclerModel {

    //data yang akan ditampilkan pada recycler view
    private String id, order_id, order_time, category, from_address, to_address, status, metode_bayar, tarif_final, timeout, server_time, image, ket_batal, is_rating_kuliner, resi_sent;
    private String driver_id;
    private String nama_driver;
    private String nama_mitra; //nama mitra makanan atau laundry

    /**
     * Every parameter is a String taken by position, and the order here differs from the field
     * declarations. A caller that swaps two arguments still compiles and stores values under the
     * wrong getters.
     */
    public RiwayatTransaksiRecyclerModel(String id,
                                         String order_id,
                                         String driver_id,
                                         String nama_driver,
                                         String nama_mitra,
                                         String order_time,
                                         String category,
                                         String from_address,
                                         String to_address,
                                         String status,
                                         String metode_bayar,
                                         String tarif_final,
                                         String timeout,
                                         String server_time,
                                         String image,
                                         String ket_batal,
                                         String is_rating_kuliner,
                                         String resi_sent) {
        this.id = id;
        this.order_id = order_id;
        this.driver_id = driver_id;
        this.nama_driver = nama_driver;
        this.nama_mitra = nama_mitra;
        this.order_time = order_time;
        this.category = category;
        this.from_address = from_address;
        this.to_address = to_address;
        this.status = status;
        this.metode_bayar = metode_bayar;
        this.tarif_final = tarif_final;
        this.timeout = timeout;
        this.server_time = server_time;
        this.image = image;
        this.ket_batal = ket_batal;
        this.is_rating_kuliner = is_rating_kuliner;
        this.resi_sent = resi_sent;
    }

    public String getId() {
        return id;
    }

    public String getDriver_id() {
        return driver_id;
    }

    /**
     * When built by RiwayatTransaksi this is the driver's full name, or Broadcast order when the
     * server sent no driver.
     */
    public String getNama_driver() {
        return nama_driver;
    }

    /**
     * RiwayatTransaksi stores this only after passing it through _global_function.Stripslashes.
     */
    public String getNama_mitra() {
        return nama_mitra;
    }

    public String getOrder_id() {
        return order_id;
    }

    /**
     * RiwayatTransaksi fills this from the server's order_timezone field.
     */
    public String getOrder_time() {
        return order_time;
    }

    public String getCategory() {
        return category;
    }

    public String getFrom_address() {
        return from_address;
    }

    public String getTo_address() {
        return to_address;
    }

    public String getStatus() {
        return status;
    }

    public String getMetode_bayar() {
        return metode_bayar;
    }

    /**
     * As built by RiwayatTransaksi this is not the raw tarif_final. It is the plain-string sum of
     * tarif_final and jasa_harga, with trailing zeros dropped, so 12000.00 plus 3000 reads 15000.
     */
    public String getTarif_final() {
        return tarif_final;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getServer_time() {
        return server_time;
    }

    public String getImage() {
        return image;
    }

    public String getKet_batal() {
        return ket_batal;
    }

    public String getIs_rating_kuliner() {
        return is_rating_kuliner;
    }

    public String getResi_sent() {
        return resi_sent;
    }
}
