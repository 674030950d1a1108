/*
 * Holds one donation item as six strings: id, image name, title, description, collected amount and
 * open_donasi. SedekahDashboardAdapter shows the image, the title and the formatted amount. It
 * also forwards all six values unchanged as extras to SedekahDetail. There are no setters, so the
 * values stay as they were constructed.
 */
package id.miroto.client.pager_sedekah;

public class SedekahDashboardModel {

    /* --------------- Variable ------------------ */
    private String id, image, judul, deskripsi, donasi_terkumpul, open_donasi;

    /* --------------- Constructor ------------------ */
    public SedekahDashboardModel(String id, String image, String judul, String deskripsi, String donasi_terkumpul, String open_donasi) {
        this.id                 = id;
        this.image              = image;
        this.judul              = judul;
        this.deskripsi          = deskripsi;
        this.donasi_terkumpul   = donasi_terkumpul;
        this.open_donasi        = open_donasi;
    }

    /* --------------- Getter ------------------ */
    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getJudul() {
        return judul;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public String getDonasi_terkumpul() {
        return donasi_terkumpul;
    }

    public String getOpen_donasi() {
        return open_donasi;
    }
}
