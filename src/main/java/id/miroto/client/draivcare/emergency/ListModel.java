/*
 * Holds one list entry as six strings, set once in the constructor and only read through getters
 * afterwards.
 */
package id.miroto.client.draivcare.emergency;

public class ListModel {
    private String id_puskesmas;
    private String nama_puskesmas;
    private String alamat;
    private String no_telp;
    private String distance;
    private String location;

    /**
     * The parameter order differs from the field order: distance and location come before no_telp,
     * so callers pass the phone number last.
     */
    public ListModel(String id_puskesmas, String nama_puskesmas, String alamat, String distance, String location, String no_telp ) {
        this.id_puskesmas = id_puskesmas;
        this.nama_puskesmas = nama_puskesmas;
        this.alamat = alamat;
        this.distance = distance;
        this.location = location;
        this.no_telp = no_telp;
    }

    public String getId_puskesmas() {
        return id_puskesmas;
    }

    public String getNama_puskesmas() {
        return nama_puskesmas;
    }

    public String getAlamat() {
        return alamat;
    }

    public String getNo_telp() {
        return no_telp;
    }

    public String getDistance() {
        return distance;
    }

    public String getLocation() {
        return location;
    }
}
