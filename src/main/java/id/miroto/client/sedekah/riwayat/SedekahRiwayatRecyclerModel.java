/*
 * Holds one donation history record as five strings, filled by the activity from the server keys
 * id, image_penyerahan, judul, deskripsi_penyerahan and jumlah_terkumpul. Values are set only in
 * the constructor and read through getters. The collected amount stays a string until the adapter
 * formats it.
 */
package id.miroto.client.sedekah.riwayat;

public class SedekahRiwayatRecyclerModel {
    private String id;
    private String image;
    private String judul;
    private String deskripsi;
    private String donasi_terkumpul;

    public SedekahRiwayatRecyclerModel(
            String id,
            String image,
            String judul,
            String deskripsi,
            String donasi_terkumpul
    ) {
        this.id = id;
        this.image = image;
        this.judul = judul;
        this.deskripsi = deskripsi;
        this.donasi_terkumpul = donasi_terkumpul;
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

}
