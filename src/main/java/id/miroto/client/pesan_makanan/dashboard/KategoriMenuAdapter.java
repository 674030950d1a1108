/*
 * Shows category rows. Each row's image comes from UPLOAD_PATH plus the kategori_menu_image_path
 * resource plus the model's image name, and the label is the category name. A tap opens
 * ListKuliner with TYPE "category" and the row's title and ID. The list passed to the constructor
 * is shared, not copied, so clearItem empties the caller's list too.
 */
package id.miroto.client.pesan_makanan.dashboard;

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
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.list_kuliner.ListKuliner;

import java.util.ArrayList;

public class KategoriMenuAdapter extends RecyclerView.Adapter<KategoriMenuAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<KategoriMenuModel> recyclerModels;

    public KategoriMenuAdapter(Context context, ArrayList<KategoriMenuModel> rowcard) {
        this.context = context;
        this.recyclerModels = rowcard;
    }

    @NonNull
    @Override
    public KategoriMenuAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pesan_makanan_kategori_row_layout, parent, false);
        return new KategoriMenuAdapter.MyViewHolder(view);
    }

    /**
     * Clears the shared list only; the caller has to notify the RecyclerView afterwards.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull KategoriMenuAdapter.MyViewHolder holder, final int position) {

        // Unlike the other two adapters, there is no empty-name fallback here; an empty image name
        // leaves the URL ending at the folder path.
        Glide.with(context)
                .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kategori_menu_image_path) + recyclerModels.get(position).getImage())
                .into(holder.image);

        holder.text.setText(recyclerModels.get(position).getNama_kategori());

        // position is captured at bind time and read from the list again when the row is tapped.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE is always "category" here; TITLE and ID come from the bound row.
                Intent intent = new Intent(context, ListKuliner.class);
                intent.putExtra("TYPE", "category");
                intent.putExtra("TITLE", recyclerModels.get(position).getNama_kategori());
                intent.putExtra("ID", recyclerModels.get(position).getId());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Caches the container, image and label; the IDs kategori_gambar and kategori_text must exist
     * in pesan_makanan_kategori_row_layout.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final ImageView image;
        private final TextView text;

        MyViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            image = view.findViewById(R.id.kategori_gambar);
            text = view.findViewById(R.id.kategori_text);
        }
    }
}
