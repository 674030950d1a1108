/*
 * An immutable pair of an image file name and its description, one per pager page.
 */
package id.miroto.client.detail_image;

@SuppressWarnings("ALL")
public class Model {
    private String image;
    private String deskripsi;

    public Model(String image, String deskripsi) {
        this.image = image;
        this.deskripsi = deskripsi;
    }

    public String getImage() {
        return image;
    }

    public String getDeskripsi() {
        return deskripsi;
    }
}
