/*
 * Binds each SedekahRecyclerModel to a sedekah_list_layout row: the image loaded by Glide, the
 * title, a shortened description, the formatted collected amount and the date range. Tapping a row
 * opens SedekahDetail with all six model values as extras. The list is owned by the caller and
 * shared by reference, so the caller must notify the adapter after changing it.
 */
package id.miroto.client.sedekah;

import android.content.Context;
import android.content.Intent;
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
import id.miroto.client.sedekah.detail.SedekahDetail;

import java.util.ArrayList;

public class SedekahRecyclerAdapter extends RecyclerView.Adapter<SedekahRecyclerAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<SedekahRecyclerModel> recyclerModels;

    /**
     * Stores the caller's list reference, not a copy; changes made by Sedekah show up here once
     * notified.
     */
    public SedekahRecyclerAdapter(Context context, ArrayList<SedekahRecyclerModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sedekah_list_layout, parent, false));
    }

    /**
     * Empties the shared list without calling any notify method; the caller must notify the
     * adapter afterwards.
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
        // The URL is the UPLOAD_PATH session value, the sedekah_image_path string and the image
        // name joined with no separator added.
        Glide.with(context)
                .load(_sessionManager.getValue(context, "UPLOAD_PATH") +
                        context.getString(R.string.sedekah_image_path) +
                        recyclerModels.get(position).getImage()
                )
                .into(holder.image);


        holder.judul.setText(recyclerModels.get(position).getJudul());

        String deskripsi = recyclerModels.get(position).getDeskripsi();
        // Text of 125 or more characters is cut to its first 125 plus "...". An exactly
        // 125-character text therefore gains "..." even though nothing was removed.
        if (deskripsi.length() >= 125) {
            deskripsi = deskripsi.substring(0, 125) + "...";
        }
        holder.deskripsi.setText(deskripsi);

        // The raw server amount is formatted only here, through FormatRupiah, after the "Jumlah
        // terkumpul : " label.
        String donasi_terkumpul = "Jumlah terkumpul : " + _global_function.FormatRupiah(recyclerModels.get(position).getDonasi_terkumpul());
        holder.donasi_terkumpul.setText(donasi_terkumpul);

        holder.open_donasi.setText(recyclerModels.get(position).getOpen_donasi());

        // The click handler reads the list at the bound position when tapped, so it uses whatever
        // row is at that index at that time.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screen gets the full, untruncated description and the
                // already-formatted date range text.
                Intent intent = new Intent(context, SedekahDetail.class);
                intent.putExtra("ID", recyclerModels.get(position).getId());
                intent.putExtra("IMAGE", recyclerModels.get(position).getImage());
                intent.putExtra("JUDUL", recyclerModels.get(position).getJudul());
                intent.putExtra("DESKRIPSI", recyclerModels.get(position).getDeskripsi());
                intent.putExtra("DONASI_TERKUMPUL", recyclerModels.get(position).getDonasi_terkumpul());
                intent.putExtra("OPEN_DONASI", recyclerModels.get(position).getOpen_donasi());
                context.startActivity(intent);
            }
        });
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final ImageView image;
        private final TextView judul, deskripsi, donasi_terkumpul, open_donasi;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);

            image = itemView.findViewById(R.id.image);
            judul = itemView.findViewById(R.id.judul);
            deskripsi = itemView.findViewById(R.id.deskripsi);
            donasi_terkumpul = itemView.findViewById(R.id.donasi_terkumpul);
            open_donasi = itemView.findViewById(R.id.open_donasi);
        }
    }
}
