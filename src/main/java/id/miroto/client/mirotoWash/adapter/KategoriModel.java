package id.miroto.client.mirotoWash.adapter;

/**
 * One service category row for KategoriAdapter, filled by MirotoWash from
 * service_kategori/json_list/: id, image = file name, nama (the row text and the TITLE
 * passed on to MirotoWashKategori).
 */
public class KategoriModel {

    private final String id, image, nama;

    public KategoriModel(String id, String image, String nama) {
        this.id = id;
        this.image  = image;
        this.nama  = nama;
    }

    public String getId() {
        return this.id;
    }

    public String getImage() {
        return this.image;
    }

    public String getNama() {
        return this.nama;
    }
}
