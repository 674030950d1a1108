/*
 * Binds each history record from the activity's shared list to a row: image, title, shortened
 * description and formatted collected amount. The image URL is built from the session's
 * UPLOAD_PATH value, a path string resource and the record's image name. Tapping the image opens a
 * full-screen dialog that loads the same URL into a zoomable PhotoView.
 */
package id.miroto.client.sedekah.riwayat;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;

import java.util.ArrayList;

public class SedekahRiwayatRecyclerAdapter extends RecyclerView.Adapter<SedekahRiwayatRecyclerAdapter.MyViewHolder>{

    /**
     * Same instance the activity fills; the adapter never copies it, so getItemCount and binding
     * always reflect its current contents.
     */
    private final ArrayList<SedekahRiwayatRecyclerModel> recyclerModels;
    private final Context context;

    public SedekahRiwayatRecyclerAdapter(Context context, ArrayList<SedekahRiwayatRecyclerModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater lf = LayoutInflater.from(parent.getContext());
        View v = lf.inflate(R.layout.sedekah_riwayat_list_layout, parent, false);
        return new MyViewHolder(v);
    }

    /**
     * Empties the shared list without notifying, so a caller must call notifyDataSetChanged
     * afterwards or the RecyclerView keeps stale rows.
     */
    public void clearItem() {
        this.recyclerModels.clear();
    }
    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Glide is given the full URL, that is UPLOAD_PATH + the sedekah_image_path resource + the
        // stored image name.
        Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.sedekah_image_path) + recyclerModels.get(position).getImage()).into(holder.image);
        holder.judul.setText(recyclerModels.get(position).getJudul());
        String deskripsi = recyclerModels.get(position).getDeskripsi();
        // Text of 150 or more characters is cut to its first 145 plus "...". A 200-character
        // description shows 148 characters, while a 149-character one is shown whole.
        if (deskripsi.length() >= 150) {
            deskripsi = recyclerModels.get(position).getDeskripsi().substring(0, 145) + "...";
        }
        holder.deskripsi.setText(deskripsi);
        String jumlahDonasi = "Jumlah terkumpul : " + _global_function.FormatRupiah(recyclerModels.get(position).getDonasi_terkumpul());
        holder.donasi_terkumpul.setText(jumlahDonasi);

        // Set on every bind, so a recycled holder's listener is replaced and opens the image of
        // the record it now shows.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String imgPath = _sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.sedekah_image_path) + recyclerModels.get(position).getImage();
                showImageOnDialog(imgPath);
            }
        });
    }

    private void showImageOnDialog(String imgPath) {
        Dialog dialog = new Dialog(this.context, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.dialog_full_image);
        final PhotoView photoView = dialog.findViewById(R.id.full_image);
        photoView.setZoomable(true);

        ImageButton closeImage = dialog.findViewById(R.id.close_image_dialog);
        Glide.with(context).load(imgPath).into(photoView);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // Starts from the window's current attributes so only width and height change: full width,
        // with height following the image.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        if (window != null) {
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    /**
     * Looks up the four child views once per inflated row, so binding only sets their content.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView judul;
        private final TextView deskripsi;
        private final TextView donasi_terkumpul;

        MyViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            judul = itemView.findViewById(R.id.judul);
            deskripsi = itemView.findViewById(R.id.deskripsi);
            donasi_terkumpul = itemView.findViewById(R.id.donasi_terkumpul);
        }
    }

}
