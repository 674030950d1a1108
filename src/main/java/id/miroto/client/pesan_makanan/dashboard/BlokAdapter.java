/*
 * Shows a list of BlokModel entries as tappable image tiles and opens DetailKuliner for the tapped
 * entry. onCreateViewHolder inflates pesan_makanan_blok_row_layout. onBindViewHolder loads the
 * entry's image with Glide and greys it out when is_buka is "0", and its click listener copies the
 * entry's fields into intent extras. The adapter keeps the same list object passed to its
 * constructor, so clearItem and any outside change to that list change what it shows.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;

import java.util.ArrayList;

public class BlokAdapter extends RecyclerView.Adapter<BlokAdapter.MyViewHolder> {

    private final ArrayList<BlokModel> recyclerModels;
    private final Context context;
    /**
     * One ColorMatrix is reused for every bind. Its saturation is set right before each filter is
     * built from it.
     */
    private final ColorMatrix matrix = new ColorMatrix();


    public BlokAdapter(Context context, ArrayList<BlokModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    // bind view
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;

        private final ImageView image_menu;

        MyViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);

            image_menu = view.findViewById(R.id.image_menu);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new MyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pesan_makanan_blok_row_layout, viewGroup, false));
    }

    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        // An empty image_menu falls back to default.jpg. The URL is the UPLOAD_PATH session value,
        // then the kuliner_menu_image_path string, then the file name. getImage_menu must not
        // return null, because equals is called on it.
        if (recyclerModels.get(position).getImage_menu().equals("")) {
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg").into(holder.image_menu);
        } else {
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage_menu()).into(holder.image_menu);
        }

        // Saturation 0 draws the tile in greyscale when is_buka is "0". The else branch resets
        // saturation to 1 because a recycled holder would otherwise keep the grey filter from an
        // earlier row.
        if (recyclerModels.get(position).getIs_buka().equals("0")) {
            matrix.setSaturation(0);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            matrix.setSaturation(1);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        }


        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // TITLE and NAMA_KULINER both carry getNama_kuliner. The remaining extras pass the
                // kuliner fields and the tile's MENU_ID to DetailKuliner.
                Intent intent = new Intent(context, DetailKuliner.class);
                intent.putExtra("TITLE", recyclerModels.get(position).getNama_kuliner());
                intent.putExtra("KULINER_ID", recyclerModels.get(position).getKuliner_id());
                intent.putExtra("NAMA_KULINER", recyclerModels.get(position).getNama_kuliner());
                intent.putExtra("ALAMAT", recyclerModels.get(position).getAlamat());
                intent.putExtra("HARI_KERJA", recyclerModels.get(position).getHari_kerja());
                intent.putExtra("JAM_BUKA", recyclerModels.get(position).getJam_buka());
                intent.putExtra("JAM_TUTUP", recyclerModels.get(position).getJam_tutup());
                intent.putExtra("DISTANCE", recyclerModels.get(position).getDistance());
                intent.putExtra("LOCATION", recyclerModels.get(position).getLocation());
                intent.putExtra("IMAGE", recyclerModels.get(position).getImage());
                intent.putExtra("RATING", recyclerModels.get(position).getRating());
                intent.putExtra("KABUPATEN", recyclerModels.get(position).getKabupaten());
                intent.putExtra("CATEGORY", recyclerModels.get(position).getCategory());
                intent.putExtra("MENU_ID", recyclerModels.get(position).getMenu_id());
                context.startActivity(intent);

            }
        });

    }
}
