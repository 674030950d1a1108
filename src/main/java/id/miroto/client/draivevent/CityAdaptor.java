/*
 * Lists GS_EventCategory items as checkboxes, one per row, whose checked state follows each item's
 * selected flag. A click on a bound row toggles that flag in the shared altournament list and then
 * reports the position to the OnItemClickListener, if one is set. The checked state is re-read
 * from the model on every bind, so recycled rows show the right state after scrolling.
 */
package id.miroto.client.draivevent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;

import java.util.ArrayList;

public class CityAdaptor extends RecyclerView.Adapter<CityAdaptor.GroceryViewHolder> {
    /**
     * Null until setOnItemClickListener is called; the bind-time click handler reads it on every
     * click.
     */
    private OnItemClickListener mListener;
    private final ArrayList<GS_EventCategory> altournament;
    private final Context context;


    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Bound rows read the listener when clicked, so a listener set after the first holders
     * exist also reaches those holders.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mListener = itemClickListener;
    }

    /**
     * The constructor's listener uses getAdapterPosition and skips NO_POSITION, which the method
     * returns when the holder has no current adapter position.
     */
    public class GroceryViewHolder extends RecyclerView.ViewHolder {
        CheckBox tv_title;

        public GroceryViewHolder(View view, final OnItemClickListener itemClickListener) {
            super(view);

            tv_title = view.findViewById(R.id.cb_title);

            tv_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }

    public CityAdaptor(Context context, ArrayList<GS_EventCategory> altournament) {
        this.altournament = altournament;
        this.context = context;

    }

    public GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_event_city, parent, false);
        // Passes mListener as it is at creation time; if it is still null, the constructor's
        // listener does nothing until bind replaces it.
        GroceryViewHolder evh = new GroceryViewHolder(v, mListener);
        return evh;
    }

    public void onBindViewHolder(final GroceryViewHolder holder, int position) {

        holder.tv_title.setText(altournament.get(position).getTitle());
        holder.tv_title.setChecked(altournament.get(position).getSelected());
        // The tag holds the position this view was last bound to, and the click handler reads that
        // tag rather than a captured variable.
        holder.tv_title.setTag(position);
        // A View keeps only one click listener, so this replaces the one set in GroceryViewHolder.
        // Once a row is bound, clicks flip the model flag and then call onItemClick.
        holder.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int getPos = (Integer) holder.tv_title.getTag();
                // A CheckBox flips its own checked state when clicked; toggling the model flag
                // here keeps it in step, so the next bind shows the same state. For example,
                // selected true becomes false before onItemClick receives getPos.
                if (altournament.get(getPos).getSelected()) {
                    altournament.get(getPos).setSelected(false);
                } else {
                    altournament.get(getPos).setSelected(true);
                }
                // The listener runs after the flag has changed, so it reads the new selected
                // value.
                if (mListener != null) {
                    mListener.onItemClick(getPos);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so items added or removed by the owner change this
        // value at once.
        return altournament.size();
    }
}
