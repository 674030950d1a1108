package id.miroto.client.draivcare.info_dashboard;

/**
 * One health-info topic from info_sehat/json_list: id, a = image file name (under
 * uploads/info_sehat_image/), b = nama shown as the row text.
 */
public class InfoModel {

    private final String id, a, b;

    public InfoModel(String id, String a, String b) {
        this.id = id;
        this.a = a;
        this.b = b;
    }

    public String getId() {
        return id;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }
}
