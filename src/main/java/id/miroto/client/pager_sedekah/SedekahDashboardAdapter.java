/*
 * Lists donation items in a RecyclerView, binding each SedekahDashboardModel to an image, a title
 * and a formatted collected-amount line. The image URL joins the session UPLOAD_PATH value, a
 * sedekah image path resource and the item's image name. A tap on a row opens SedekahDetail and
 * passes all six model fields as string extras. The list passed in is kept by reference.
 */
package id.miroto.client.pager_sedekah;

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

public class SedekahDashboardAdapter extends RecyclerView.Adapter<SedekahDashboardAdapter.MyViewHolder> {
    private final Context                       context;
    /**
     * The caller's list itself; getItemCount and every bind read it directly.
     */
    private final ArrayList<SedekahDashboardModel>    models;

    /* --------------- Initialize ------------------ */
    public SedekahDashboardAdapter(Context context, ArrayList<SedekahDashboardModel> models) {
        this.context    = context;
        this.models     = models;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_sedekah, parent, false));
    }

    /**
     * Empties the shared list without notifying the RecyclerView, so callers must call
     * notifyDataSetChanged afterwards.
     */
    public void clearItem() {
        models.clear();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        // SET GAMBAR
        String image = models.get(position).getImage();
        // The parts are joined with no separator, so base B, path P and image "x.jpg" give
        // B+P+"x.jpg".
        String gambar = _sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.sedekah_image_path) + image;

        Glide.with(context)
                .load(gambar)
                .into(holder.gambar);

        // SET JUDUL
        String judul = models.get(position).getJudul();
        holder.judul.setText(judul);

        // SET DONASI TERKUMPUL
        String donasi   = "Jumlah terkumpul : " + _global_function.FormatRupiah(models.get(position).getDonasi_terkumpul());
        // The raw donasi_terkumpul string goes through _global_function.FormatRupiah and gets the
        // label in front of it. The detail screen receives the unformatted value.
        holder.donasiTerkumpul.setText(donasi);

        // SET ON CLICK
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every bind replaces the listener, so a recycled holder opens the item at the
                // position it was last bound to.
                Intent intent = new Intent(context, SedekahDetail.class);
                intent.putExtra("ID", models.get(position).getId());
                intent.putExtra("IMAGE", models.get(position).getImage());
                intent.putExtra("JUDUL", models.get(position).getJudul());
                intent.putExtra("DESKRIPSI", models.get(position).getDeskripsi());
                intent.putExtra("DONASI_TERKUMPUL", models.get(position).getDonasi_terkumpul());
                intent.putExtra("OPEN_DONASI", models.get(position).getOpen_donasi());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Looks up the four row views once per inflated row, so later binds do not call findViewById
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView     gambar;
        private final TextView      judul, donasiTerkumpul;
        private final LinearLayout  container;

        /* --------------- Constructor ------------------ */
        MyViewHolder(View view) {
            super(view);
            gambar          = (ImageView) view.findViewById(R.id.gambarSedekah);
            judul           = (TextView) view.findViewById(R.id.judulSedekah);
            donasiTerkumpul = (TextView) view.findViewById(R.id.donasiTerkumpul);
            container       = (LinearLayout) view.findViewById(R.id.container);
        }
    }
}
