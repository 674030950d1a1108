/*
 * Holds one recipient of a multi-send order as strings. no_hp is both shown in the row and used as
 * the number to dial.
 */
package id.miroto.client.active_order.detail_multisend;

public class Model {
    private String no_hp, nama, alamat, deskripsi;


    public Model(String no_hp, String nama, String alamat, String deskripsi) {
        this.no_hp = no_hp;
        this.nama = nama;
        this.alamat = alamat;
        this.deskripsi = deskripsi;
    }

    public String getNo_hp(){
        return this.no_hp;
    }

    public String getNama(){
        return this.nama;
    }

    public String getAlamat(){
        return this.alamat;
    }

    public String getDeskripsi(){
        return this.deskripsi;
    }

}
