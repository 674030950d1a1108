/*
 * Binds each ListModel in the caller's list to a row showing an image, name, address and distance
 * text. Glide loads the image from API_CARE_URL plus the puskesmas_image_path string plus the
 * model's file name, or default.jpg when that name is empty. The list is held by reference, so the
 * owning screen fills or clears it and must call the notify methods itself. Row taps read the
 * holder's current position before launching the next screen.
 */
package id.miroto.client.draivcare.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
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
import id.miroto.client.draivcare.MirotoCareRegister;

import java.util.ArrayList;

/**
 * Lists puskesmas rows. Tapping one opens MirotoCareRegister for that puskesmas and closes the host
 * screen.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder>{
    /**
     * Must be an Activity, because a row tap casts it in order to finish the host screen.
     */
    private final Context context;
    /**
     * Held by reference, so changes the caller makes show up once the adapter is notified.
     */
    private final ArrayList<ListModel> recyclerModels;

    public ListAdapter(Context context, ArrayList<ListModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.miroto_care_puskesmas_list_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Empties the shared list in place without calling any notify method, so the caller must
     * notify the adapter afterwards.
     */
    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    private ColorMatrix matrix = new ColorMatrix();

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // getImage must not be null here. For an image value of "p1.jpg" the URL is API_CARE_URL,
        // then the puskesmas_image_path string, then "p1.jpg"; an empty value loads default.jpg
        // from the same folder.
        if (recyclerModels.get(position).getImage().equals("")) {
            Glide.with(context)
                .load(_global_function.API_CARE_URL + context.getString(R.string.puskesmas_image_path) + "default.jpg")
                    .into(holder.image);
        }else{
            Glide.with(context).load(_global_function.API_CARE_URL + context.getString(R.string.puskesmas_image_path) + recyclerModels.get(position).getImage() ).into(holder.image);
        }

        holder.nama_puskesmas.setText(recyclerModels.get(position).getNama_puskesmas());
        holder.alamat.setText(recyclerModels.get(position).getAlamat());
        // The view named location shows the distance text; the model's location field is not
        // displayed.
        holder.location.setText(recyclerModels.get(position).getDistance());

        // A new listener is set on every bind, replacing the one left from the row's previous
        // item.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time can go stale if rows change afterwards, so
                // the current one is read at tap time, and taps on an unbound or removed row do
                // nothing.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || pos >= recyclerModels.size()) {
                    return;
                }
                Intent intent = new Intent(context, MirotoCareRegister.class);
                // The holder's current position selects the row whose ID and name are passed
                // on.
                intent.putExtra("PUSKESMASID",recyclerModels.get(pos).getId_puskesmas());
                intent.putExtra("NAMAPUSKESMAS",recyclerModels.get(pos).getNama_puskesmas());
                context.startActivity(intent);
                ((Activity)context).finish();
            }
        });
    }

    /**
     * Looks up the row's views once per inflated layout; the nama view ID feeds the nama_puskesmas
     * field.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final ImageView image;
        private final TextView nama_puskesmas;
        private final TextView alamat;
        private final TextView location;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            image = itemView.findViewById(R.id.image);
            nama_puskesmas = itemView.findViewById(R.id.nama);
            alamat = itemView.findViewById(R.id.alamat);
            location = itemView.findViewById(R.id.location);
        }
    }
}
