/*
 * Binds a list of GS_EventEvents to RecyclerView rows inflated from layout_ticket_list. Each row
 * shows the title, the location, the price and the date, with the price and date formatted by
 * _global_function helpers, plus an image loaded through Glide. The click listener set with
 * setOnItemClickListener is handed to each holder only when that holder is created, so it must be
 * set before the rows are first laid out. A row tap reports the row's adapter position to that
 * listener.
 */
package id.miroto.client.draivevent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;

import java.util.ArrayList;

public class Ticket_ListAdaptor extends RecyclerView.Adapter<Ticket_ListAdaptor.GroceryViewHolder> {

    /**
     * The adapter keeps the caller's list by reference and reads it on every bind and count, so
     * the caller's later edits show only after a notify call.
     */
    private final ArrayList<GS_EventEvents> altournament;
    private final Context context;
    private OnItemClickListener mListener;


    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holders capture the listener when they are built, so holders made before this call keep the
     * earlier value, which may be null.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public Ticket_ListAdaptor(Context context, ArrayList<GS_EventEvents> altournament) {
        this.altournament = altournament;
        this.context = context;
    }

    @NonNull
    @Override
    public GroceryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ticket_list, parent, false);
        // Passes the listener current at creation time; see setOnItemClickListener.
        return new GroceryViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull GroceryViewHolder holder, int position) {

        holder.tvTitle.setText(altournament.get(position).getTitle());
        holder.tvLocation.setText(altournament.get(position).getLocations());
        holder.tvPrice.setText(_global_function.FormatRupiah(altournament.get(position).getPrices()));
        holder.tvDate.setText(_global_function.EnglishTglLong(altournament.get(position).getDates()));

        // The item's image path is appended to the app host (a setting in _global_function).
        Glide.with(context).load(_global_function.APP_HOST+altournament.get(position).getImage_Url())
                .centerCrop()
                .into(holder.imgEvent);

    }

    @Override
    public int getItemCount() {
        return altournament.size();
    }

    public static class GroceryViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvLocation, tvPrice, tvDate;
        ImageView imgEvent;

        public GroceryViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);

            tvDate      = itemView.findViewById(R.id.tv_date);
            tvPrice     = itemView.findViewById(R.id.tv_price);
            tvLocation  = itemView.findViewById(R.id.tv_location);
            tvTitle     = itemView.findViewById(R.id.tv_title);
            imgEvent    = itemView.findViewById(R.id.img_event);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, taps are ignored.
                    if (listener != null) {
                        // The position can be NO_POSITION while the item is being removed or a
                        // layout is pending, so such taps are dropped instead of passing -1.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });

        }

    }


}
