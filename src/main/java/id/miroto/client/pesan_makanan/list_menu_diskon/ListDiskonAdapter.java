/*
 * Binds each discounted menu item into a grid cell. The cell shows the menu image, menu name,
 * outlet name, and the normal and promo prices formatted as Rupiah. Items whose outlet is closed
 * get a grey image. Tapping a cell opens the outlet detail screen with that item's data passed as
 * intent extras. The model list belongs to the activity; this adapter only reads it and clears it
 * on request.
 */
package id.miroto.client.pesan_makanan.list_menu_diskon;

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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;

import java.util.ArrayList;

public class ListDiskonAdapter extends RecyclerView.Adapter<ListDiskonAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<ListDiskonModel> recyclerModels;

    /**
     * One color matrix is reused for every bind; its saturation is set on each call before a
     * filter is built from it.
     */
    private final ColorMatrix matrix = new ColorMatrix();

    public ListDiskonAdapter(Context context, ArrayList<ListDiskonModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final ImageView image_menu;
        private final TextView nama_menu;
        private final TextView nama_kuliner;
        private final TextView harga_normal;
        private final TextView harga_diskon;

        MyViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            image_menu = itemView.findViewById(R.id.image_menu);
            nama_menu = itemView.findViewById(R.id.nama_menu);
            nama_kuliner = itemView.findViewById(R.id.nama_kuliner);
            harga_normal = itemView.findViewById(R.id.harga_normal);
            harga_diskon = itemView.findViewById(R.id.harga_diskon);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pesan_makanan_diskon_layout, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Empties the shared list without notifying; the caller must call notifyDataSetChanged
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
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // An empty image name falls back to default.jpg. Both branches build the URL from the
        // stored upload path plus the menu-image path resource.
        if (recyclerModels.get(position).getImage_menu().equals("")) {
            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") +
                            context.getString(R.string.kuliner_menu_image_path) +
                            "default.jpg")
                    .into(holder.image_menu);
        } else {
            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") +
                            context.getString(R.string.kuliner_menu_image_path) +
                            recyclerModels.get(position).getImage_menu())
                    .into(holder.image_menu);
        }
        holder.nama_menu.setText(recyclerModels.get(position).getNama_menu());
        holder.nama_kuliner.setText(recyclerModels.get(position).getNama_kuliner());
        holder.harga_normal.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_normal()));
        holder.harga_diskon.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_promo()));

        // Saturation 0 renders the image in grey for closed items. The else branch restores full
        // color, so a recycled view from a closed item does not stay grey.
        if (recyclerModels.get(position).getIs_buka().equals("0")) {
            matrix.setSaturation(0);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            matrix.setSaturation(1);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // The listener keeps the position from bind time and reads the model at that index when
        // tapped.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, DetailKuliner.class);
                // The outlet name is sent twice, once as the screen title and once as
                // NAMA_KULINER.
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
                // The menu id lets the detail screen tell which discounted item was tapped.
                intent.putExtra("MENU_ID", recyclerModels.get(position).getMenu_id());
                context.startActivity(intent);
            }
        });
    }
}
