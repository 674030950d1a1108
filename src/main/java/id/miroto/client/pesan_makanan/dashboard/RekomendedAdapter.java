/*
 * Binds each RekomendedModel in a list to a row of the recommended-menu layout. Each row gets a
 * menu image loaded with Glide from an upload path, the menu and kuliner names, and either a plain
 * price or a struck-through price with a promo price. Rows whose is_buka value is "0" get a
 * greyscale image. Tapping a row opens DetailKuliner with the entry's kuliner and menu fields as
 * intent extras.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;

import java.util.ArrayList;

public class RekomendedAdapter extends RecyclerView.Adapter<RekomendedAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<RekomendedModel> recyclerModels;
    /**
     * One ColorMatrix is shared by every row; onBindViewHolder sets its saturation on each bind
     * before building a new filter from it, so no row relies on what an earlier bind left in it.
     */
    private final ColorMatrix matrix = new ColorMatrix();

    /**
     * Keeps the caller's list itself, not a copy, so changes the caller makes to it and clearItem
     * both act on the same list the adapter counts and reads.
     */
    public RekomendedAdapter(Context context, ArrayList<RekomendedModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new MyViewHolder(inflater.inflate(R.layout.pesan_makanan_rekomended_layout, parent, false));
    }

    /**
     * Only empties the backing list; the adapter is not notified here, so the caller must call a
     * notify method afterwards for the RecyclerView to redraw.
     */
    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Modify Image
        if (recyclerModels.get(position).getImage_menu().equals("")) {
            // An empty image_menu falls back to default.jpg under the same prefix, which is the
            // session value UPLOAD_PATH followed by the kuliner_menu_image_path string; a null
            // image_menu would throw a NullPointerException at the equals check.
            Glide.with(context)
                .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg")
                .into(holder.image_menu);
        } else {
            Glide.with(context)
                .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage_menu())
                .into(holder.image_menu);
        }

        holder.nama_menu.setText(recyclerModels.get(position).getNama_menu());
        holder.nama_kuliner.setText(recyclerModels.get(position).getNama_kuliner());

        // All three price views get text on every bind; the visibility block below decides which
        // of them is seen.
        holder.harga.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_normal()));
        holder.harga_strike.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_normal()));
        holder.harga_diskon.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_promo()));

        // Both timestamps and harga_promo must be plain integer strings; Long.parseLong throws
        // NumberFormatException on an empty or non-numeric value, which fails the whole bind.
        long tglSekarang = Long.parseLong(recyclerModels.get(position).getTimestamp_tgl_sekarang());
        long promoBerakhir = Long.parseLong(recyclerModels.get(position).getTimestamp_promo_berakhir());
        long hargaPromo = Long.parseLong(recyclerModels.get(position).getHarga_promo());

        // The promo shows only while the current timestamp is at or before the end timestamp and
        // the promo price is above zero: with now 100, end 200 and promo 5000 the struck and
        // discounted prices appear; with promo 0, or now 201, the plain price shows. Each branch
        // sets all three visibilities because holders are recycled and would otherwise keep a
        // previous row's state.
        if (tglSekarang <= promoBerakhir && hargaPromo > 0) {
            holder.harga.setVisibility(View.GONE);
            holder.harga_strike.setVisibility(View.VISIBLE);
            holder.harga_diskon.setVisibility(View.VISIBLE);
        } else {
            holder.harga.setVisibility(View.VISIBLE);
            holder.harga_strike.setVisibility(View.GONE);
            holder.harga_diskon.setVisibility(View.GONE);
        }

        // Saturation 0 turns the menu image fully grey for entries whose is_buka is "0"; any other
        // value resets saturation to 1, so a recycled image is restored to full colour.
        if (recyclerModels.get(position).getIs_buka().equals("0")) {
            matrix.setSaturation(0);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            matrix.setSaturation(1);
            holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // The listener reads the model at click time through the position captured at bind, and
        // passes the kuliner name twice, as TITLE and as NAMA_KULINER.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    /**
     * Looks up the seven row views once when the holder is created, so onBindViewHolder can reuse
     * them without further findViewById calls.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final ImageView image_menu;
        private final TextView nama_menu;
        private final TextView nama_kuliner;
        private final TextView harga;
        private final TextView harga_strike;
        private final TextView harga_diskon;
        MyViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            image_menu = view.findViewById(R.id.image_menu);
            nama_menu = view.findViewById(R.id.nama_menu);
            nama_kuliner = view.findViewById(R.id.nama_kuliner);
            harga = view.findViewById(R.id.harga);
            harga_strike = view.findViewById(R.id.harga_strike);
            harga_diskon = view.findViewById(R.id.harga_diskon);
        }
    }
}
