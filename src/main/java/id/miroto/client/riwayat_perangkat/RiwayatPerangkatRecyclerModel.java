package id.miroto.client.riwayat_perangkat;

/**
 * One row of the device history. RiwayatPerangkat fills the four texts in this order:
 * manufacturer_model = manufacturer and model, login_on = "Login pada ..." line, is_login ("1" =
 * still logged in), device_label = " (Perangkat Saya)" or " (Perangkat Lain)".
 */
public class RiwayatPerangkatRecyclerModel {

    private final String manufacturer_model;
    private final String login_on;
    private final String is_login;
    private final String device_label;

    public RiwayatPerangkatRecyclerModel(String manufacturer_model, String login_on, String is_login, String device_label) {
        this.manufacturer_model = manufacturer_model;
        this.login_on = login_on;
        this.is_login = is_login;
        this.device_label = device_label;
    }

    public String getManufacturer_model() {
        return manufacturer_model;
    }

    public String getLogin_on() {
        return login_on;
    }

    public String getIs_login() {
        return is_login;
    }

    public String getDevice_label() {
        return device_label;
    }
}
