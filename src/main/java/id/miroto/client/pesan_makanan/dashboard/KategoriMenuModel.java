package id.miroto.client.pesan_makanan.dashboard;

/**
 * One food category as PesanMakanan reads it from kuliner_kategori/json_list/: id, image and
 * nama. The image is a bare file name; KategoriMenuAdapter puts the upload path in front of it.
 */
public class KategoriMenuModel {

    private final String id, image, nama_kategori;

    /**
     * Arguments come in the order of the JSON keys read by the caller: id, image, nama.
     */
    public KategoriMenuModel(String id, String image, String nama_kategori) {
        this.id = id;
        this.image = image;
        this.nama_kategori = nama_kategori;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getNama_kategori() {
        return nama_kategori;
    }
}
