/*
 * Binds ListKategoriModel rows into the same row layout ListAdapter uses, with a matching image
 * URL, open or closed badge and tap target. Image URLs are UPLOAD_PATH, then service_image_path,
 * then the file name or default.jpg when the name is empty, joined with no separator. A single
 * final ColorMatrix is reused, with its saturation set on every bind. Unlike ListAdapter, the
 * description line is always filled and its visibility is never changed here, so it keeps whatever
 * the layout declares.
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

public class ListKategoriAdapter extends RecyclerView.Adapter<ListKategoriAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<ListKategoriModel> recyclerModels;
    /**
     * Reused across binds; each bind sets saturation 1 or 0 first, so no row inherits another's
     * setting.
     */
    private final ColorMatrix matrix        = new ColorMatrix();

    public ListKategoriAdapter(Context context, ArrayList<ListKategoriModel> recyclerModels){
        this.context         = context;
        this.recyclerModels  = recyclerModels;
    }

    @NonNull
    @Override
    public ListKategoriAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Same row layout as ListAdapter, so the holder below looks up the same ids.
        View view = layoutInflater.inflate(R.layout.miroto_wash_list_layout, parent, false);
        return new ListKategoriAdapter.MyViewHolder(view);
    }

    public void clearItem(){
        // Clears the caller's list itself; the adapter still has to be notified before the rows go
        // away.
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ListKategoriAdapter.MyViewHolder holder, final int position) {
        //ganti gambar A nya
        if(recyclerModels.get(position).getImage().equals("")) {
            // An empty image name loads default.jpg from the same folder prefix.
            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.service_image_path) + "default.jpg")
                    .into(holder.image);
        } else {
            // A non-empty name is appended directly to the prefix.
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
        // For example, "07:30" and "21:00" give "07:30 - 21:00".
        holder.jam_buka.setText(jam);

        //set lokasi
        holder.location.setText(recyclerModels.get(position).getDistance());

        //set harga & deskripsi
        String deskripsi = "# "+recyclerModels.get(position).getDeskripsi();
        // Always set, even when deskripsi is empty; then the row shows just "# ".
        holder.deskripsi_harga_short.setText(deskripsi);

        //set gambar grey atau berwarna
        if(recyclerModels.get(position).getIs_buka().equals("1")) {
            // Only "1" shows the open badge; every other value shows the closed one.
            holder.status_buka.setVisibility(View.VISIBLE);
            holder.status_tutup.setVisibility(View.GONE);
            // Full color for an open partner.
            matrix.setSaturation(1);//1 - 0
            holder.image.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            holder.status_buka.setVisibility(View.GONE);
            holder.status_tutup.setVisibility(View.VISIBLE);
            // Grayscale for a closed partner; the filter is rebuilt each bind from the shared
            // matrix.
            matrix.setSaturation(0);//1 - 0
            holder.image.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // Reset on each bind; the model is read at the captured position when the tap happens.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TITLE and NAMA_MITRA repeat the same value, and is_buka is not passed. The keys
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
                // Starting from a non-Activity context would need FLAG_ACTIVITY_NEW_TASK, which is
                // not set here.
                context.startActivity(goToMirotoWashDetail);
            }
        });

    }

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
