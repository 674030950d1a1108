/*
 * Fills a RecyclerView with GratisOngkirModel rows. onCreateViewHolder inflates one row layout and
 * MyViewHolder caches its views. onBindViewHolder then loads the row image with Glide, writes the
 * name and a free-delivery text built from the model's numeric strings, greys the image when
 * is_buka is "0", and makes a tap open DetailKuliner with the row's fields as extras. The adapter
 * keeps the caller's list by reference, so changes to that list, including clearItem, reach the
 * screen only after the RecyclerView is notified.
 */
package id.miroto.client.pesan_makanan.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;

import java.util.ArrayList;

public class GratisOngkirAdapter extends RecyclerView.Adapter<GratisOngkirAdapter.MyViewHolder> {

    private final Context context;
    /**
     * The same list object the caller passed in; it is not copied, so the caller and the adapter
     * share it.
     */
    private final ArrayList<GratisOngkirModel> recyclerModels;

    public GratisOngkirAdapter(Context context, ArrayList<GratisOngkirModel> rowcard) {
        this.context = context;
        this.recyclerModels = rowcard;
    }

    @NonNull
    @Override
    public GratisOngkirAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pesan_makanan_gratis_ongkir_layout, parent, false);

        return new GratisOngkirAdapter.MyViewHolder(view);
    }

    /**
     * Empties the shared list without notifying the RecyclerView. getItemCount then returns 0
     * while rows may still be on screen, so the caller must notify afterwards.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull GratisOngkirAdapter.MyViewHolder holder, final int position) {

        // getImage must not be null, since equals is called on it. An empty name falls back to
        // "default.jpg" under the same base path.
        String image = recyclerModels.get(position).getImage();
        if (image.equals("")) {

            // The URL is the UPLOAD_PATH session value, then the kuliner_image_path string
            // resource, then the file name. They are joined with no separator, so any slashes must
            // already be in those values.
            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_image_path) + "default.jpg")
                    .into(holder.image_menu);
        } else {

            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_image_path) + recyclerModels.get(position).getImage())
                    .into(holder.image_menu);
        }

        holder.nama_menu.setText(recyclerModels.get(position).getNama_kuliner());

        String min_belanja = recyclerModels.get(position).getMin_belanja();
        String diskon_persen = recyclerModels.get(position).getDiskon_persen();
        String diskon_flat = recyclerModels.get(position).getDiskon_flat();
        String max_harga = recyclerModels.get(position).getMax_harga();

        // Starts empty so that a row with no qualifying discount clears any text left on a
        // recycled view.
        String deskripsi = "";
        // Text is built only when min_belanja > 0, and the percent branch wins over flat. Example:
        // min "50000", persen "100", flat "5000" gives the percent sentence with the max_harga
        // cap, and flat is never parsed. Each amount that is reached must be an int-range decimal
        // string, or Integer.parseInt throws NumberFormatException.
        if (Integer.parseInt(min_belanja) > 0) {

            if (Integer.parseInt(diskon_persen) > 0) {

                deskripsi = "Gratis ongkir " + diskon_persen + "% untuk minimal pembelian " + _global_function.FormatUang(min_belanja) + ". note : maks. ongkir " + _global_function.FormatRupiah(max_harga);

            } else if (Integer.parseInt(diskon_flat) > 0) {

                // Reached only when diskon_persen is 0 or less; max_harga does not appear in this
                // sentence.
                deskripsi = "Gratis ongkir " + _global_function.FormatRupiah(diskon_flat) + " untuk minimal pembelian " + _global_function.FormatRupiah(min_belanja);
            }

        }

        holder.deskripsi.setText(deskripsi);

        // is_buka "0" sets saturation 0, which renders the image in greyscale. Any other value
        // uses saturation 1, the identity, which also removes grey left on a recycled view.
        if (recyclerModels.get(position).getIs_buka().equals("0")) {

            matrix.setSaturation(0);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {

            matrix.setSaturation(1);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // position is captured at bind time, and the listener reads the list at that index when
        // tapped.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent pindah = new Intent(context, DetailKuliner.class);
                pindah.putExtra("TITLE", recyclerModels.get(position).getNama_kuliner());
                pindah.putExtra("KULINER_ID", recyclerModels.get(position).getKuliner_id());
                pindah.putExtra("NAMA_KULINER", recyclerModels.get(position).getNama_kuliner());
                pindah.putExtra("ALAMAT", recyclerModels.get(position).getAlamat());
                pindah.putExtra("HARI_KERJA", recyclerModels.get(position).getHari_kerja());
                pindah.putExtra("JAM_BUKA", recyclerModels.get(position).getJam_buka());
                pindah.putExtra("JAM_TUTUP", recyclerModels.get(position).getJam_tutup());
                pindah.putExtra("DISTANCE", recyclerModels.get(position).getDistance());
                pindah.putExtra("LOCATION", recyclerModels.get(position).getLocation());
                pindah.putExtra("IMAGE", recyclerModels.get(position).getImage());
                pindah.putExtra("RATING", recyclerModels.get(position).getRating());
                pindah.putExtra("KABUPATEN", recyclerModels.get(position).getKabupaten());
                // CATEGORY "1" and MENU_ID "-" are fixed for every row here. PilihanAdapter passes
                // the model's own values instead.
                pindah.putExtra("CATEGORY", "1");
                pindah.putExtra("MENU_ID", "-");
                context.startActivity(pindah);
            }
        });
    }

    /**
     * Holds the row's views, found once at creation so that each bind does not search the layout
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final ImageView image_menu;
        private final TextView nama_menu, deskripsi;

        MyViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            image_menu = view.findViewById(R.id.image_menu);
            nama_menu = view.findViewById(R.id.nama_menu);
            deskripsi = view.findViewById(R.id.deskripsi);
        }
    }

    /**
     * One matrix is shared by all rows. Each bind sets its saturation and wraps it in a new filter
     * straight away, so no two rows share a filter object.
     */
    private final ColorMatrix matrix = new ColorMatrix();
}
