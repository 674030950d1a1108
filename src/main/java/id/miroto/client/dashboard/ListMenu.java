/*
 * Turns the Dashboard's list of ListMenuModel entries into a grid of icon-and-label cells and
 * turns a tap into an Activity start. onCreateViewHolder inflates a cell. onBindViewHolder fills
 * it from the model at that position and installs a click listener that passes the model's key to
 * open_menu, which maps the key to a target Activity and its extras. The model list is shared with
 * the caller, so a change made through it or through clearItem shows only after the caller
 * notifies the adapter. Every Intent is built with, and started from, the context given to the
 * constructor.
 */
package id.miroto.client.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;
import id.miroto.client.WebViewSite;
import id.miroto.client._sessionManager;
import id.miroto.client.antar_penumpang.AntarPenumpang;
import id.miroto.client.belanja_barang.BelanjaBarang;
import id.miroto.client.draivevent.EventDashboard;
import id.miroto.client.kirim_barang.KirimBarang;
import id.miroto.client.kirim_barang.KirimBarangMulti;
import id.miroto.client.mirotoWash.MirotoWash;
import id.miroto.client.miroto_pickup.MirotoPickup;
import id.miroto.client.pesan_makanan.PesanMakanan;
import id.miroto.client.pulsa.Pulsa;
import id.miroto.client.sedekah.Sedekah;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Service grid of the Dashboard. Each cell shows the icon and label of its ListMenuModel, and a
 * tap opens the service screen with the same extras Dashboard.load_link gives for that service.
 * The order screens check for an open order themselves (user_client/transaksi_cek).
 */
public class ListMenu extends RecyclerView.Adapter<ListMenu.MyViewHolder> {

    /**
     * Every key the grid knows. Dashboard drops the entries of the server's fitur_list that are
     * not in here.
     */
    public static final List<String> FITUR_LIST = Arrays.asList(
            "draivbike", "draivbentor", "draivcar", "draivfood", "draivsend", "draivexpress", "draivshop",
            "draivpickup", "draivwash", "draivvoucher", "draivgift", "draivevent", "tripedia",
            "draivupdate", "draivother");

    /**
     * Used both to build each Intent and to call startActivity, so it has to be a context that can
     * launch activities, such as the Dashboard activity itself.
     */
    private final Context context;
    private final ArrayList<ListMenuModel> recyclerModels;

    public ListMenu(Context context, ArrayList<ListMenuModel> recyclerModels) {
        this.context = context;
        // The caller's list is kept, not copied: Dashboard adds to it and then notifies.
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false: the RecyclerView attaches the cell itself, while
        // parent still supplies the layout params the cell's root is measured with.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_menu_layout, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Empties the shared list without notifying. The caller has to call notifyDataSetChanged,
     * after refilling or not, before the grid lays out again, so that the RecyclerView does not
     * keep an item count the list no longer has.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // The model is captured as final so the listener below keeps the entry bound into this
        // cell rather than looking the position up again at tap time.
        final ListMenuModel model = recyclerModels.get(position);

        holder.image.setImageResource(model.getIcon());
        holder.text.setText(model.getTitle());

        // Set again on every bind, so a recycled cell never keeps the previous key.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the key crosses into open_menu; the label and icon of the model play no
                // part in choosing the screen.
                open_menu(model.getKey());
            }
        });
    }

    /**
     * Opens the screen of one key. draivother has no screen of its own.
     */
    private void open_menu(String key) {
        // Stays null for keys with no screen, such as draivother or a key not in FITUR_LIST, so
        // the check at the end starts nothing for them and the tap does nothing.
        Intent intent = null;

        // A switch on a String calls hashCode on the key, so a null key would throw
        // NullPointerException here rather than reach default.
        switch (key) {
            // The passenger keys all open AntarPenumpang and differ only in category (1 bike, 91
            // bentor, 5 car), vehicle_type and title.
            case "draivbike":
                intent = new Intent(context, AntarPenumpang.class);
                intent.putExtra("category", "1");
                intent.putExtra("category_desc", "is_antar_penumpang");
                intent.putExtra("vehicle_type", "motor");
                intent.putExtra("title", "mirotoBike");
                break;
            case "draivbentor":
                intent = new Intent(context, AntarPenumpang.class);
                intent.putExtra("category", "91");
                intent.putExtra("category_desc", "is_antar_penumpang");
                intent.putExtra("vehicle_type", "bentor");
                intent.putExtra("title", "mirotoBentor");
                break;
            case "draivcar":
                intent = new Intent(context, AntarPenumpang.class);
                intent.putExtra("category", "5");
                intent.putExtra("category_desc", "is_antar_penumpang");
                intent.putExtra("vehicle_type", "mobil");
                intent.putExtra("title", "mirotoCar");
                break;
            // Food, send and shop pass vehicle_type "random" rather than a specific vehicle, each
            // with its own category number and category_desc.
            case "draivfood":
                intent = new Intent(context, PesanMakanan.class);
                intent.putExtra("category", "2");
                intent.putExtra("category_desc", "is_pesan_makanan");
                intent.putExtra("vehicle_type", "random");
                intent.putExtra("title", "mirotoFood");
                break;
            case "draivsend":
                intent = new Intent(context, KirimBarang.class);
                intent.putExtra("category", "3");
                intent.putExtra("category_desc", "is_kirim_barang");
                intent.putExtra("vehicle_type", "random");
                intent.putExtra("title", "mirotoSend");
                break;
            case "draivexpress":
                // Send to several addresses: category 31, shown as mirotoExpress in the order lists.
                intent = new Intent(context, KirimBarangMulti.class);
                intent.putExtra("category", "31");
                intent.putExtra("category_desc", "is_kirim_barang");
                intent.putExtra("vehicle_type", "random");
                intent.putExtra("title", "mirotoExpress");
                break;
            case "draivshop":
                intent = new Intent(context, BelanjaBarang.class);
                intent.putExtra("category", "4");
                intent.putExtra("category_desc", "is_belanja_barang");
                intent.putExtra("vehicle_type", "random");
                intent.putExtra("title", "mirotoShop");
                break;
            // Pickup is the only non-passenger service with a fixed vehicle_type, "pickup", under
            // category 8.
            case "draivpickup":
                intent = new Intent(context, MirotoPickup.class);
                intent.putExtra("category", "8");
                intent.putExtra("category_desc", "is_draivpickup");
                intent.putExtra("vehicle_type", "pickup");
                intent.putExtra("title", "mirotoPickup");
                break;
            // Wash, voucher, gift and event start with a bare Intent that carries no category,
            // title or other extras.
            case "draivwash":
                intent = new Intent(context, MirotoWash.class);
                break;
            case "draivvoucher":
                intent = new Intent(context, Pulsa.class);
                break;
            case "draivgift":
                intent = new Intent(context, Sedekah.class);
                break;
            case "draivevent":
                intent = new Intent(context, EventDashboard.class);
                break;
            // Opens the in-app web view with a fixed title and address, plus the session user ID
            // as the id extra.
            case "tripedia":
                intent = new Intent(context, WebViewSite.class);
                intent.putExtra("title", "Tripedia - Tour & Travel");
                intent.putExtra("url", "https://travel-partner.example/");
                intent.putExtra("id", _sessionManager.getValue(context, "ID"));
                break;
            case "draivupdate":
                // Same store page as the Dashboard's "penilaian" entry.
                try {
                    // An ACTION_VIEW Intent for a market URI. When no installed app handles it,
                    // startActivity throws ActivityNotFoundException, which is caught so the user
                    // gets a long toast instead of a crash.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=id.miroto.client")));
                } catch (Exception e) {
                    Toast.makeText(context, "Terjadi kesalahan, kemungkinan tidak terpasang playstore di perangkat anda", Toast.LENGTH_LONG).show();
                }
                // Returns here because this case starts its own Activity inside the try; breaking
                // instead would reach the shared start with intent still null, which starts
                // nothing.
                return;
            default:
                break;
        }

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Caches the three views of one cell so that each bind skips findViewById; the click listener
     * goes on container.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final ImageView image;
        private final TextView text;

        MyViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            image = itemView.findViewById(R.id.kategori_gambar);
            text = itemView.findViewById(R.id.kategori_text);
        }
    }
}
