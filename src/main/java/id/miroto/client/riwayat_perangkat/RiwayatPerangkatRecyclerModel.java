package id.miroto.client.riwayat_perangkat;

/**
 * One row of the device history. RiwayatPerangkat fills the four texts in this order:
 * a = manufacturer and model, b = "Login pada ..." line, c = is_login ("1" = still logged in),
 * d = " (Perangkat Saya)" or " (Perangkat Lain)".
 */
public class RiwayatPerangkatRecyclerModel {

    private final String a;
    private final String b;
    private final String c;
    private final String d;

    public RiwayatPerangkatRecyclerModel(String a, String b, String c, String d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getC() {
        return c;
    }

    public String getD() {
        return d;
    }
}
