/*
 * Holds one dashboard ad as three strings: the banner image name, the link, and the jenis value
 * that AdsDashboardAdapter uses to pick the dialog or a broadcast.
 */
package id.miroto.client.pager_dashboard_ads;

public class AdsDashboardModel {

    /* --------------- Variable ------------------ */
    private String image, link, jenis;

    /* --------------- Constructor ------------------ */
    public AdsDashboardModel(String image, String link, String jenis) {
        this.image = image;
        this.link  = link;
        this.jenis = jenis;
    }

    /* --------------- Getter ------------------ */
    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getJenis() {
        return jenis;
    }
}
