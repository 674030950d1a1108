/*
 * Binds each ListKulinerModel to a row showing photo, name, address, hours, rating and distance,
 * and opens DetailKuliner with the place's fields when a row is tapped. It keeps the caller's list
 * by reference, so the activity's additions and clearItem act on the same data that getItemCount
 * reports. Open places show the open label and a full-colour photo, while closed ones show the
 * closed label and a greyscale photo.
 */
package id.miroto.client.pesan_makanan.list_kuliner.adapter;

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
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;

import java.util.ArrayList;

public class ListKulinerAdapter extends RecyclerView.Adapter<ListKulinerAdapter.MyViewHolder> {
    private final Context context;
    /**
     * One matrix is reused for every bind. Its saturation is set again on each call before a
     * filter is built from it, so no row inherits another row's setting.
     */
    private final ColorMatrix matrix = new ColorMatrix();
    private final ArrayList<ListKulinerModel> recyclerModels;

    /**
     * Stores the list itself, not a copy, so the caller must notify the adapter after changing it.
     */
    public ListKulinerAdapter(Context context, ArrayList<ListKulinerModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pesan_makanan_kuliner_list_layout, parent, false));
    }

    /**
     * Empties the shared list but does not notify observers itself.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // An empty image name falls back to default.jpg under the same upload path and kuliner
        // image folder.
        if (recyclerModels.get(position).getImage().equals(""))
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_image_path) + "default.jpg").into(holder.image);
        else
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_image_path) + recyclerModels.get(position).getImage()).into(holder.image);
        holder.nama_kuliner.setText(recyclerModels.get(position).getNama_kuliner());
        holder.alamat.setText(recyclerModels.get(position).getAlamat());
        holder.jam_buka.setText(recyclerModels.get(position).getJam_buka() + " - " + recyclerModels.get(position).getJam_tutup());
        holder.rating.setText(recyclerModels.get(position).getRating());
        holder.location.setText(recyclerModels.get(position).getDistance());
        // Both label visibilities and the filter are set in each branch because holders are
        // recycled and would otherwise keep the previous row's state.
        if (recyclerModels.get(position).getIs_buka().equals("1")) {
            holder.status_buka.setVisibility(View.VISIBLE);
            holder.status_tutup.setVisibility(View.GONE);

            matrix.setSaturation(1.0F);
            holder.image.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            holder.status_buka.setVisibility(View.GONE);
            holder.status_tutup.setVisibility(View.VISIBLE);

            // Saturation 0 renders the photo in greyscale to mark the place as closed.
            matrix.setSaturation(0.0F);
            holder.image.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        // When tapped, the listener reads the model at the bound position and passes every stored
        // field on as extras.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DetailKuliner.class);
                intent.putExtra("TITLE", recyclerModels.get(position).getNama_kuliner());
                intent.putExtra("KULINER_ID", recyclerModels.get(position).getId());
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
                // CATEGORY and MENU_ID carry the same fixed values for every row of this list.
                intent.putExtra("CATEGORY", "1");
                intent.putExtra("MENU_ID", "-");
                context.startActivity(intent);
            }
        });
    }

    /**
     * Looks up the row's views once when the holder is created, so binding reuses them instead of
     * searching the layout again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final ImageView image;
        private final TextView nama_kuliner;
        private final TextView alamat;
        private final TextView status_buka;
        private final TextView status_tutup;
        private final TextView jam_buka;
        private final TextView rating;
        private final TextView location;

        MyViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            image = (ImageView) itemView.findViewById(R.id.image);
            nama_kuliner = (TextView) itemView.findViewById(R.id.nama_kuliner);
            alamat = (TextView) itemView.findViewById(R.id.alamat);
            status_buka = (TextView) itemView.findViewById(R.id.status_buka);
            status_tutup = (TextView) itemView.findViewById(R.id.status_tutup);
            jam_buka = (TextView) itemView.findViewById(R.id.jam_buka);
            rating = (TextView) itemView.findViewById(R.id.rating);
            location = (TextView) itemView.findViewById(R.id.location);
        }
    }
}
