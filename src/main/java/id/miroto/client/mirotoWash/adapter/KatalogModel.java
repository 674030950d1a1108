/*
 * A single catalog row for KatalogAdapter: an item label and its katalog text, set in the
 * constructor and read only through getters.
 */
package id.miroto.client.mirotoWash.adapter;

public class KatalogModel {

    private String item, katalog;

    public KatalogModel(String item, String katalog ) {
        this.item	                        = item;
        this.katalog                        = katalog;
    }

    public String getItem() {
        return this.item;
    }

    public String getKatalog() {
        return this.katalog;
    }

}
