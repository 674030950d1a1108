/*
 * Holds one food order line as strings, read only through getters. Callers must pass the
 * constructor arguments in the order nama, qty, harga, harga_promo, image, catatan. The Adapter
 * parses harga_promo as a number.
 */
package id.miroto.client.active_order.detail_makanan;

public class Model {
    private String nama, harga, qty, harga_promo, image, catatan;


    public Model(String nama, String qty, String harga, String harga_promo, String image, String catatan) {
        this.nama = nama;
        this.harga = harga;
        this.qty = qty;
        this.harga_promo = harga_promo;
        this.image = image;
        this.catatan = catatan;
    }

    public String getNama(){
        return this.nama;
    }

    public String getQty(){
        return this.qty;
    }

    public String getHarga(){
        return this.harga;
    }

    public String getHarga_promo(){
        return this.harga_promo;
    }

    public String getImage(){
        return this.image;
    }

    public String getCatatan(){
        return this.catatan;
    }

}
