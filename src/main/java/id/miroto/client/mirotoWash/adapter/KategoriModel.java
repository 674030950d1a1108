package id.miroto.client.mirotoWash.adapter;

/**
 * One service category row for KategoriAdapter, filled by MirotoWash from
 * service_kategori/json_list/: id, a = image file name, b = nama (the row text and the TITLE
 * passed on to MirotoWashKategori).
 */
public class KategoriModel {

    private final String id, a, b;

    public KategoriModel(String id, String a, String b) {
        this.id = id;
        this.a  = a;
        this.b  = b;
    }

    public String getId() {
        return this.id;
    }

    public String getA() {
        return this.a;
    }

    public String getB() {
        return this.b;
    }
}
