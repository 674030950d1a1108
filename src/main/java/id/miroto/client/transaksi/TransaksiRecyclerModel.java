/*
 * Holds one order row for the transaction list as eleven text fields set only through the
 * constructor. With no setters, the values stay fixed after construction. The adapter reads the
 * category, status, names, addresses, ids and time to build and route each row.
 */
package id.miroto.client.transaksi;

public class TransaksiRecyclerModel {
    private String id, order_id, driver_id, service_id, nama_driver, nama_mitra, order_time, category, from_address, to_address, status;

    /**
     * Every parameter is a String, so arguments passed in the wrong order still compile and
     * silently swap fields such as from_address and to_address.
     */
    public TransaksiRecyclerModel(String id, String order_id, String driver_id, String service_id, String nama_driver, String nama_mitra, String order_time, String category, String from_address, String to_address, String status) {
        this.id = id;
        this.order_id = order_id;
        this.driver_id = driver_id;
        this.service_id = service_id;
        this.nama_driver = nama_driver;
        this.nama_mitra = nama_mitra;
        this.order_time = order_time;
        this.category = category;
        this.from_address = from_address;
        this.to_address = to_address;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public String getService_id() {
        return service_id;
    }

    public String getNama_driver() {
        return nama_driver;
    }

    public String getNama_mitra() {
        return nama_mitra;
    }

    public String getOrder_id() {
        return order_id;
    }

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
}
