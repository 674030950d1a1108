/*
 * Shows promoted menu items. onBindViewHolder loads the menu image with a default.jpg fallback,
 * writes the menu and outlet names, and fills three price views. It then chooses which price views
 * are visible by comparing two timestamps and checking the promo price. Closed outlets get a
 * greyscale image, and a tap opens DetailKuliner with the outlet fields plus the item's category
 * and menu ID. Row views are cached in MyViewHolder, and the list is the caller's own object, so
 * clearItem changes it directly.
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

public class PilihanAdapter extends RecyclerView.Adapter<PilihanAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<PilihanModel> recyclerModels;

    public PilihanAdapter(Context context, ArrayList<PilihanModel> rowcard) {
        this.context = context;
        this.recyclerModels = rowcard;
    }

    @NonNull
    @Override
    public PilihanAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pesan_makanan_rekomended_layout, parent, false);

        return new PilihanAdapter.MyViewHolder(view);
    }

    /**
     * Empties the shared list without notifying; the caller must notify the RecyclerView
     * afterwards.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull PilihanAdapter.MyViewHolder holder, final int position) {

        // getImage_menu must not be null, since equals is called on it. These images use the
        // kuliner_menu_image_path resource, separate from the outlet image sent as IMAGE on tap.
        if (recyclerModels.get(position).getImage_menu().equals("")) {

            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg")
                    .into(holder.image_menu);
        } else {

            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage_menu())
                    .into(holder.image_menu);
        }

        holder.nama_menu.setText(recyclerModels.get(position).getNama_menu());
        holder.nama_kuliner.setText(recyclerModels.get(position).getNama_kuliner());

        // All three price views get text on every bind, and only the visibility block below
        // decides which ones appear. A recycled view therefore never keeps a stale price.
        holder.harga.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_normal()));
        holder.harga_strike.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_normal()));
        holder.harga_diskon.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_promo()));

        // Both timestamps and harga_promo must be decimal long strings, or Long.parseLong throws
        // NumberFormatException. The current time comes from the model, not from the device clock.
        long timestamp_tgl_sekarang = Long.parseLong(recyclerModels.get(position).getTimestamp_tgl_sekarang());
        long timestamp_promo_akhir = Long.parseLong(recyclerModels.get(position).getTimestamp_promo_berakhir());
        long harga_promo = Long.parseLong(recyclerModels.get(position).getHarga_promo());

        // The promo shows while the end time has not passed and the promo price is positive. With
        // now 1000, end 2000 and promo "15000", harga hides and harga_strike and harga_diskon
        // show. Now equal to the end time still counts as running, and promo "0" falls back to the
        // normal price alone.
        if (timestamp_tgl_sekarang <= timestamp_promo_akhir && harga_promo > 0) {
            holder.harga.setVisibility(View.GONE);
            holder.harga_strike.setVisibility(View.VISIBLE);
            holder.harga_diskon.setVisibility(View.VISIBLE);
        } else {
            holder.harga.setVisibility(View.VISIBLE);
            holder.harga_strike.setVisibility(View.GONE);
            holder.harga_diskon.setVisibility(View.GONE);
        }


        // Same rule as in GratisOngkirAdapter: "0" removes all saturation, and any other value
        // restores full colour on recycled views.
        if (recyclerModels.get(position).getIs_buka().equals("0")) {

            matrix.setSaturation(0);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {

            matrix.setSaturation(1);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // position is fixed at bind time, and the tap reads that index again.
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
                // CATEGORY and MENU_ID come from the model, so each row passes its own item rather
                // than the fixed values that GratisOngkirAdapter sends.
                pindah.putExtra("CATEGORY", recyclerModels.get(position).getCategory());
                pindah.putExtra("MENU_ID", recyclerModels.get(position).getMenu_id());
                context.startActivity(pindah);
            }
        });
    }

    /**
     * Caches seven views. onBindViewHolder shows harga_strike and harga_diskon together, in place
     * of harga.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final ImageView image_menu;
        private final TextView nama_menu, nama_kuliner, harga, harga_strike, harga_diskon;

        MyViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            image_menu = view.findViewById(R.id.image_menu);
            nama_menu = view.findViewById(R.id.nama_menu);
            nama_kuliner = view.findViewById(R.id.nama_kuliner);
            harga = view.findViewById(R.id.harga);
            harga_strike = view.findViewById(R.id.harga_strike);
            harga_diskon = view.findViewById(R.id.harga_diskon);
        }
    }

    /**
     * Shared by all rows; for each bind, a filter is created right after setSaturation.
     */
    private final ColorMatrix matrix = new ColorMatrix();
}
