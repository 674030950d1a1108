/*
 * Holds one food-section ad as five strings read by AdsKulinerAdapter. The image name and link are
 * used for the banner and the dialog, and jenis picks the dialog or a broadcast. When the category
 * name is longer than two characters, a tap opens that category by its id instead. Values are set
 * only in the constructor.
 */
package id.miroto.client.pager_kuliner_ads;

public class AdsKulinerModel {

    /* --------------- Variable ------------------ */
    private String image, link, kategori_id, nama_kategori, jenis;

    /* --------------- Constructor ------------------ */
    public AdsKulinerModel(String image, String link, String kategori_id, String nama_kategori, String jenis) {
        this.image          = image;
        this.link           = link;
        this.kategori_id    = kategori_id;
        this.nama_kategori  = nama_kategori;
        this.jenis          = jenis;
    }

    /* --------------- Getter ------------------ */
    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getKategori_id() {
        return kategori_id;
    }

    public String getNama_kategori() {
        return nama_kategori;
    }

    public String getJenis() {
        return jenis;
    }
}
