/*
 * Mutable holder for one delivery item's title, recipient phone, name, address and item
 * description, plus a biaya value that only setBiaya() fills. The adapter replaces whole instances
 * when text changes rather than calling these setters.
 */
package id.miroto.client.kirim_barang;

public class KirimBarangMultiModel {
    private String title;
    private String no_hp;
    private String nama;
    private String alamat;
    private String deskripsi_barang;
    /**
     * Null until setBiaya() is called, so getBiaya() returns null for any item built only through
     * the constructor.
     */
    private String biaya;

    public KirimBarangMultiModel(String title, String no_hp, String nama, String alamat, String deskripsi_barang) {
        this.title = title;
        this.no_hp = no_hp;
        this.nama = nama;
        this.alamat = alamat;
        this.deskripsi_barang = deskripsi_barang;
    }

    public String getTitle() {
        return title;
    }

    public String getNo_hp() {
        return no_hp;
    }

    public String getNama() {
        return nama;
    }

    public String getAlamat() {
        return alamat;
    }

    public String getBiaya() {
        return biaya;
    }

    public String getDeskripsi_barang() {
        return deskripsi_barang;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNo_hp(String no_hp) {
        this.no_hp = no_hp;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public void setAlamat(String alamat) {
        this.alamat = alamat;
    }

    public void setDeskripsi_barang(String deskripsi_barang) {
        this.deskripsi_barang = deskripsi_barang;
    }

    public void setBiaya(String biaya) {
        this.biaya = biaya;
    }
}
