/*
 * Immutable holder for one campaign row, built by Sedekah from a JSON object and read by
 * SedekahRecyclerAdapter.
 */
package id.miroto.client.sedekah;

public class SedekahRecyclerModel {

    /**
     * donasi_terkumpul holds the raw server amount, formatted only when shown, while open_donasi
     * already holds the formatted "open s/d close" range.
     */
    private String id, image, judul, deskripsi, donasi_terkumpul, open_donasi;

    public SedekahRecyclerModel(String id, String image, String judul, String deskripsi, String donasi_terkumpul, String open_donasi) {
        this.id = id;
        this.image = image;
        this.judul = judul;
        this.deskripsi = deskripsi;
        this.donasi_terkumpul = donasi_terkumpul;
        this.open_donasi = open_donasi;
    }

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
