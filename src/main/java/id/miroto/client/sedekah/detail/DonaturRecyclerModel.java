package id.miroto.client.sedekah.detail;

/**
 * One donor row from sedekah/json_list_donatur/. Values are kept raw; DonaturRecyclerAdapter
 * formats nominal as Rupiah and tanggal as a short Indonesian date.
 */
public class DonaturRecyclerModel {

    private final String nama, nominal, tanggal;

    public DonaturRecyclerModel(String nama, String nominal, String tanggal) {
        this.nama = nama;
        this.nominal = nominal;
        this.tanggal = tanggal;
    }

    public String getNama() {
        return nama;
    }

    public String getNominal() {
        return nominal;
    }

    public String getTanggal() {
        return tanggal;
    }
}
