package id.miroto.client.draivcare.info_dashboard;

/**
 * One health-info topic from info_sehat/json_list: id, image = file name (under
 * uploads/info_sehat_image/), nama shown as the row text.
 */
public class InfoModel {

    private final String id, image, nama;

    public InfoModel(String id, String image, String nama) {
        this.id = id;
        this.image = image;
        this.nama = nama;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getNama() {
        return nama;
    }
}
