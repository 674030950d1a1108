package id.miroto.client.mirotoWash.adapter;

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
import id.miroto.client.mirotoWash.MirotoWashKategori;

import java.util.ArrayList;

/**
 * Each row loads an image and text. Tapping a row opens MirotoWashKategori for that row.
 */
public class KategoriAdapter extends RecyclerView.Adapter<KategoriAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<KategoriModel> recyclerModels;

    public KategoriAdapter(Context context, ArrayList<KategoriModel> recyclerModels){
        this.context         = context;
        this.recyclerModels  = recyclerModels;
    }

    @NonNull
    @Override
    public KategoriAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.miroto_wash_kategori_row_layout, parent, false);
        return new KategoriAdapter.MyViewHolder(view);
    }

    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    /**
     * The image URL is UPLOAD_PATH from the session, then the kategori_service_image_path string,
     * then getImage(). The three parts are joined with no separator added.
     */
    @Override
    public void onBindViewHolder(@NonNull final KategoriAdapter.MyViewHolder holder, final int position) {
        //ganti gambar A nya
        Glide.with(context)
                .load(_sessionManager.getValue(context, "UPLOAD_PATH")+context.getString(R.string.kategori_service_image_path)+recyclerModels.get(position).getImage())
                .into(holder.image);

        //set text b nya
        holder.text.setText(recyclerModels.get(position).getNama());

        // The listener is set again on every bind so a recycled row never keeps the previous
        // item's click target.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE is always the literal "category" from this adapter. TITLE repeats the row
                // text from getNama(), and ID comes from getId().
                Intent goToMirotoWashKategori = new Intent(context, MirotoWashKategori.class);
                goToMirotoWashKategori.putExtra("TYPE", "category");
                goToMirotoWashKategori.putExtra("TITLE", recyclerModels.get(position).getNama());
                goToMirotoWashKategori.putExtra("ID", recyclerModels.get(position).getId());
                // context has to be able to start an activity. On Android, starting one from a
                // non-Activity context without FLAG_ACTIVITY_NEW_TASK throws.
                context.startActivity(goToMirotoWashKategori);
            }
        });

    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final ImageView image;
        private final TextView text;

        MyViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            image     = itemView.findViewById(R.id.kategori_gambar);
            text      = itemView.findViewById(R.id.kategori_text);
        }
    }
}
