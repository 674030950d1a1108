/*
 * Holds one blocked-driver row. Blocked builds it from the list_blocked JSON fields, and
 * BlockedAdapter reads it for display and for the driver_id it sends to the server. All five
 * fields are final strings, set once in the constructor and exposed only through getters.
 */
package id.miroto.client.driverBlocked;

public class BlockedModel {

    private final String driver_id;
    private final String nama_driver;
    private final String image;
    private final String blocked_note;
    private final String waktu;

    public BlockedModel(String driver_id, String nama_driver, String image, String blocked_note, String waktu) {
        this.driver_id      = driver_id;
        this.nama_driver    = nama_driver;
        this.image          = image;
        this.blocked_note   = blocked_note;
        this.waktu          = waktu;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public String getNama_driver() {
        return nama_driver;
    }

    public String getImage() {
        return image;
    }

    public String getBlocked_note() {
        return blocked_note;
    }

    public String getWaktu() {
        return waktu;
    }

}
