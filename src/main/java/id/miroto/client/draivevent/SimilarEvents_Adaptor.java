/*
 * Binds GS_EventSimilar entries to event cards from layout_event_similar. Title and location are
 * shown as given, the price goes through FormatRupiah, the date through EnglishTglLong, and the
 * image is loaded with Glide from TICKET_HOST plus image_Url. A tap on a whole card reports its
 * adapter position to the listener, and the caller looks the item up in its own list. The listener
 * is captured when a holder is created, so it must be set before the RecyclerView builds holders.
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

public class SimilarEvents_Adaptor extends RecyclerView.Adapter<SimilarEvents_Adaptor.GroceryViewHolder> {
    private final Context context;
    /**
     * The caller's list is kept by reference; changes to it show only after the caller notifies
     * this adapter.
     */
    private final ArrayList<GS_EventSimilar> altournament;
    private OnItemClickListener mListener;

    // Constructor
    public SimilarEvents_Adaptor(Context context, ArrayList<GS_EventSimilar> altournament) {
        this.altournament = altournament;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    // ---------------------------------------------ViewHolder Class-------------------------------------------------------- //

    public static class GroceryViewHolder extends RecyclerView.ViewHolder {
        TextView  tvTitle, tvLocation, tvDate, tvAmount;
        ImageView imgEvent;

        // Constructor
        public GroceryViewHolder(@NonNull View itemView, final OnItemClickListener listener) {
            super(itemView);

            imgEvent = itemView.findViewById(R.id.img_event);

            tvTitle = itemView.findViewById(R.id.tv_title);
            tvLocation = itemView.findViewById(R.id.tv_location);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvAmount = itemView.findViewById(R.id.tv_price);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition can return NO_POSITION while the item is being
                        // removed or before layout, so such taps are dropped instead of passing
                        // -1.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }

    // -----------------------------------------------Override Methods---------------------------------------------------------------------- //


    @NonNull
    @Override
    public GroceryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_event_similar, parent, false);
        return new GroceryViewHolder(view,mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SimilarEvents_Adaptor.GroceryViewHolder holder, final int position) {

        holder.tvTitle.setText(altournament.get(position).getTitle());
        holder.tvLocation.setText(altournament.get(position).getLocations());
        holder.tvAmount.setText(_global_function.FormatRupiah(altournament.get(position).getPrices()));
        holder.tvDate.setText(_global_function.EnglishTglLong(altournament.get(position).getDates()));
        // Uses the context given to the constructor, so Glide requests follow that context's
        // lifecycle.
        Glide.with(context)
        .load(_global_function.TICKET_HOST+altournament.get(position).getImage_Url())
        .centerCrop()
        .into(holder.imgEvent);

    }

    //Count number of index from the List
    @Override
    public int getItemCount() {
        return altournament.size();
    }
}
