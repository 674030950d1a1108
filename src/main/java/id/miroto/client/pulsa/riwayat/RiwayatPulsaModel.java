/*
 * Holds one pulsa transaction row as six strings parsed from the server's JSON. Values are set
 * once in the constructor and only read through getters, with no parsing or formatting here.
 */
package id.miroto.client.pulsa.riwayat;

public class RiwayatPulsaModel {

    private String order_time;
    private String customer_no;
    private String status;
    private String price_jual;
    private String sn;
    private String nama_produk;

    /**
     * All six parameters are strings taken by position, so swapping two at a call site still
     * compiles.
     */
    public RiwayatPulsaModel(String order_time, String customer_no, String status, String price_jual, String sn, String nama_produk){
        this.order_time = order_time;
        this.customer_no = customer_no;
        this.status = status;
        this.price_jual = price_jual;
        this.sn = sn;
        this.nama_produk = nama_produk;
    }

    public String getOrder_time() {
        return order_time;
    }

    public String getCustomer_no() {
        return customer_no;
    }

    public String getStatus() {
        return status;
    }

    public String getPrice_jual() {
        return price_jual;
    }

    public String getSn() {
        return sn;
    }

    public String getNama_produk() {
        return nama_produk;
    }

}
