/*
 * Read-only holder for one puskesmas row: six strings set once in the constructor, with getters
 * and no setters, so a row changes only by replacing the object. ListAdapter uses the ID and name
 * for navigation, the address and distance for display, and the image as a file name, where an
 * empty value selects the default picture.
 */
package id.miroto.client.draivcare.adapter;

public class ListModel {
    private String id_puskesmas;
    private String nama_puskesmas;
    private String alamat;
    private String distance;
    private String location;
    private String image;

    public ListModel(String id_puskesmas, String nama_puskesmas, String alamat, String distance, String location, String image) {
        this.id_puskesmas = id_puskesmas;
        this.nama_puskesmas = nama_puskesmas;
        this.alamat = alamat;
        this.distance = distance;
        this.location = location;
        this.image = image;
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

    public String getDistance() {
        return distance;
    }

    public String getLocation() {
        return location;
    }

    public String getImage() {
        return image;
    }
}
