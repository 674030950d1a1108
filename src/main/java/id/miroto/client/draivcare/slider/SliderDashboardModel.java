package id.miroto.client.draivcare.slider;

/**
 * One slide from slider_dashboard/json_list: id (kept, not shown), judul and the image file name
 * (under uploads/slider_dashboard/). The constructor takes judul before image, as MirotoCare
 * passes them.
 */
public class SliderDashboardModel {

    private final String id, judul, image;

    public SliderDashboardModel(String id, String judul, String image) {
        this.id = id;
        this.judul = judul;
        this.image = image;
    }

    public String getJudul() {
        return judul;
    }

    public String getImage() {
        return image;
    }
}
