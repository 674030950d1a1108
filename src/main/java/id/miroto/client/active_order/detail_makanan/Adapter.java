/*
 * Fills food-order rows from a shared list of Model items. Each bind loads the item image with
 * Glide from the session's UPLOAD_PATH joined with the menu image path resource and the file name.
 * It shows the name, quantity and notes. Prices go through FormatRupiah, and visibility picks
 * between a single price and a struck-through price beside a promo price.
 */
package id.miroto.client.active_order.detail_makanan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;

import java.util.ArrayList;

public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
    private final Context context;

    /**
     * Shared by reference with the owner. clearItem empties the owner's list as well and does not
     * notify, so rows only refresh once notifyDataSetChanged is called.
     */
    private final ArrayList<Model> recyclerModels;
    private View view;


    public Adapter(Context context, ArrayList<Model> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = parent;
        MyViewHolder viewHolder = new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pesan_makanan_detail_kuliner_detail_layout, parent, false));
        return viewHolder;
    }

    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // An empty image name loads default.jpg from the same folder instead of a file name.
        if(recyclerModels.get(position).getImage().equals("")){
            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg")
                    .into(holder.image);
        } else {
            Glide.with(context)
                    .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage())
                    .into(holder.image);
        }

        holder.nama.setText(recyclerModels.get(position).getNama());
        holder.quantity_item.setText(recyclerModels.get(position).getQty());
        holder.harga.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga()));
        // The plain price and the struck-through price always show the same harga; only the
        // visibility below decides which one appears.
        holder.harga_strike.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga()));
        holder.harga_promo.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_promo()));
        String _catatan = recyclerModels.get(position).getCatatan();
        holder.catatan_text.setText(_catatan);

        // harga_promo must parse as a long, or binding throws NumberFormatException. For example,
        // harga 25000 with harga_promo 20000 hides the plain price and shows 25000 struck through
        // beside 20000, while harga_promo 0 shows only the plain price. Both branches set all
        // three views because recycled holders keep the visibility of their previous item.
        if(Long.parseLong(recyclerModels.get(position).getHarga_promo()) > 0){
            holder.harga.setVisibility(View.GONE);
            holder.harga_strike.setVisibility(View.VISIBLE);
            holder.harga_promo.setVisibility(View.VISIBLE);
        } else {
            holder.harga.setVisibility(View.VISIBLE);
            holder.harga_strike.setVisibility(View.GONE);
            holder.harga_promo.setVisibility(View.GONE);
        }
    }


    /**
     * Looks up the child views once per inflated row, so binding only sets their content.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView nama, harga, harga_strike, harga_promo, quantity_item, catatan_text;

        MyViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.image);
            nama = view.findViewById(R.id.nama);
            harga = view.findViewById(R.id.harga);
            harga_strike = view.findViewById(R.id.harga_strike);
            harga_promo = view.findViewById(R.id.harga_promo);
            quantity_item = view.findViewById(R.id.quantity_item);
            catatan_text = view.findViewById(R.id.catatan_text);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

}
