/*
 * Data goes from the caller's ArrayList of ListModel into recycled row views in onBindViewHolder,
 * then back out as Intent extras when a row is tapped. Each image URL is the session's
 * UPLOAD_PATH, then the service_image_path string, then a file name, joined as-is. One ColorMatrix
 * is shared by all rows, and every bind sets its saturation before building that row's filter.
 * Every view whose state depends on the model is set in both branches, so a recycled row never
 * keeps the previous row's look.
 */
package id.miroto.client.mirotoWash.adapter;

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
import id.miroto.client.mirotoWash.MirotoWashDetail;

import java.util.ArrayList;

/**
 * One row per ListModel shows the image, nama_mitra, alamat, hours, distance, an optional
 * deskripsi and an open or closed badge. Tapping a row opens MirotoWashDetail with the fields as
 * extras.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<ListModel> recyclerModels;
    /**
     * Shared by every bind; it is safe to reuse because each bind sets the saturation before
     * creating the filter for that row.
     */
    private ColorMatrix matrix        = new ColorMatrix();

    public ListAdapter(Context context, ArrayList<ListModel> recyclerModels){
        this.context         = context;
        this.recyclerModels  = recyclerModels;
    }

    @NonNull
    @Override
    public ListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed so
        // the row root's layout params take effect.
        View view = layoutInflater.inflate(R.layout.miroto_wash_list_layout, parent, false);
        return new ListAdapter.MyViewHolder(view);
    }

    public void clearItem(){
        // Empties the list held by the caller too, since it is the same object; RecyclerView
        // learns of the change only when notified.
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ListAdapter.MyViewHolder holder, final int position) {
        //ganti gambar A nya
        if(recyclerModels.get(position).getImage().equals("")) {
            // An empty image name falls back to default.jpg under the same prefix. No separator is
            // added, so any slash between the parts must already be in UPLOAD_PATH or the string
            // resource.
            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.service_image_path) + "default.jpg")
                    .into(holder.image);
        } else {
            // Otherwise the model's own file name is appended to the same prefix.
            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.service_image_path) + recyclerModels.get(position).getImage())
                    .into(holder.image);
        }

        //set nama mitra
        holder.nama_mitra.setText(recyclerModels.get(position).getNama_mitra());

        //set alamat
        holder.alamat.setText(recyclerModels.get(position).getAlamat());

        //set jam kerja
        String jam = recyclerModels.get(position).getJam_buka()+" - "+recyclerModels.get(position).getJam_tutup();
        // For jam_buka "08:00" and jam_tutup "17:00", the row shows "08:00 - 17:00".
        holder.jam_buka.setText(jam);

        //set lokasi
        holder.location.setText(recyclerModels.get(position).getDistance());

        //set harga & deskripsi
        if(recyclerModels.get(position).getDeskripsi().length()<1){
            // An empty deskripsi hides the view with GONE so it takes no space. Both branches set
            // visibility because a recycled holder may have been hidden by an earlier row.
            holder.deskripsi_harga_short.setVisibility(View.GONE);
        } else {
            holder.deskripsi_harga_short.setVisibility(View.VISIBLE);
            // For example, "Cuci mobil" is shown as "# Cuci mobil".
            String deskripsi = "# "+recyclerModels.get(position).getDeskripsi();
            holder.deskripsi_harga_short.setText(deskripsi);
        }

        //set gambar grey atau berwarna
        if(recyclerModels.get(position).getIs_buka().equals("1")) {
            // Only the exact string "1" counts as open; "0", "" or any other value takes the
            // closed branch.
            holder.status_buka.setVisibility(View.VISIBLE);
            holder.status_tutup.setVisibility(View.GONE);
            // Saturation 1 leaves the image's colors unchanged.
            matrix.setSaturation(1);//1 - 0
            holder.image.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            holder.status_buka.setVisibility(View.GONE);
            holder.status_tutup.setVisibility(View.VISIBLE);
            // Saturation 0 turns the image grayscale to mark the partner as closed.
            matrix.setSaturation(0);//1 - 0
            holder.image.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // A new listener replaces the old one on each bind. It reads the model at the bound
        // position when tapped, not when bound.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TITLE and NAMA_MITRA carry the same value. is_buka is not sent. The key names
                // have to match what MirotoWashDetail reads.
                Intent goToMirotoWashDetail = new Intent(context, MirotoWashDetail.class);
                goToMirotoWashDetail.putExtra("TITLE", recyclerModels.get(position).getNama_mitra());
                goToMirotoWashDetail.putExtra("ID", recyclerModels.get(position).getId());
                goToMirotoWashDetail.putExtra("NAMA_MITRA", recyclerModels.get(position).getNama_mitra());
                goToMirotoWashDetail.putExtra("ALAMAT", recyclerModels.get(position).getAlamat());
                goToMirotoWashDetail.putExtra("HARI_KERJA", recyclerModels.get(position).getHari_kerja());
                goToMirotoWashDetail.putExtra("JAM_BUKA", recyclerModels.get(position).getJam_buka());
                goToMirotoWashDetail.putExtra("JAM_TUTUP", recyclerModels.get(position).getJam_tutup());
                goToMirotoWashDetail.putExtra("DISTANCE", recyclerModels.get(position).getDistance());
                goToMirotoWashDetail.putExtra("LOCATION", recyclerModels.get(position).getLocation());
                goToMirotoWashDetail.putExtra("IMAGE", recyclerModels.get(position).getImage());
                goToMirotoWashDetail.putExtra("RATING", recyclerModels.get(position).getRating());
                goToMirotoWashDetail.putExtra("KABUPATEN", recyclerModels.get(position).getKabupaten());
                goToMirotoWashDetail.putExtra("DESKRIPSI", recyclerModels.get(position).getDeskripsi());
                // No FLAG_ACTIVITY_NEW_TASK is added, so the context given to the constructor
                // needs to be an Activity for this start to work.
                context.startActivity(goToMirotoWashDetail);
            }
        });

    }

    /**
     * Inner class; it caches the row's views once per inflated layout so binding only sets values.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final ImageView image;
        private final TextView nama_mitra, alamat, status_buka, status_tutup, jam_buka, location, deskripsi_harga_short;

        MyViewHolder(View itemView) {
            super(itemView);
            container               = itemView.findViewById(R.id.container);
            image                   = itemView.findViewById(R.id.image);
            nama_mitra              = itemView.findViewById(R.id.nama_mitra);
            alamat                  = itemView.findViewById(R.id.alamat);
            status_buka             = itemView.findViewById(R.id.status_buka);
            status_tutup            = itemView.findViewById(R.id.status_tutup);
            jam_buka                = itemView.findViewById(R.id.jam_buka);
            location                = itemView.findViewById(R.id.location);
            deskripsi_harga_short   = itemView.findViewById(R.id.deskripsi_harga_short);
        }
    }
}
