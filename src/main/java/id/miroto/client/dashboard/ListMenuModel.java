package id.miroto.client.dashboard;

import id.miroto.client.R;

/**
 * One entry of the Dashboard service grid. The key is one of ListMenu.FITUR_LIST (the names the
 * server sends in fitur_list); the label and the icon follow from the key.
 */
public class ListMenuModel {

    private final String key;

    public ListMenuModel(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Label under the icon. A key the grid does not know shows the key itself.
     */
    public String getTitle() {
        switch (key) {
            case "draivbike": return "mirotoBike";
            case "draivbentor": return "mirotoBentor";
            case "draivcar": return "mirotoCar";
            case "draivfood": return "mirotoFood";
            case "draivsend": return "mirotoSend";
            case "draivexpress": return "mirotoExpress";
            case "draivshop": return "mirotoShop";
            case "draivpickup": return "mirotoPickup";
            case "draivwash": return "mirotoWash";
            case "draivvoucher": return "Pulsa";
            case "draivgift": return "Sedekah";
            case "draivevent": return "Event";
            case "tripedia": return "Tripedia";
            case "draivupdate": return "Update";
            case "draivother": return "Lainnya";
            default: return key;
        }
    }

    /**
     * Icon drawn above the label.
     */
    public int getIcon() {
        switch (key) {
            case "draivbike": return R.drawable.draivbike;
            case "draivbentor": return R.drawable.draivbentor;
            case "draivcar": return R.drawable.draivcar;
            case "draivfood": return R.drawable.draivfood;
            case "draivsend": return R.drawable.draivsend;
            case "draivexpress": return R.drawable.draivexpress;
            case "draivshop": return R.drawable.draivshop;
            case "draivpickup": return R.drawable.draivpickup;
            case "draivwash": return R.drawable.draivwash;
            case "draivvoucher": return R.drawable.draivvoucher;
            case "draivgift": return R.drawable.draivgift;
            case "draivevent": return R.drawable.draivevent;
            case "tripedia": return R.drawable.tripedia;
            case "draivupdate": return R.drawable.new_update;
            default: return R.drawable.other_app;
        }
    }
}
