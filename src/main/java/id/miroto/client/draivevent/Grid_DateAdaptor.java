/*
 * Lists dates taken from GS_EventDate titles as selectable cells and keeps one highlighted.
 * row_index holds the highlighted position. A tap stores the new position and calls
 * notifyDataSetChanged, so every visible row rebinds with the right style. The click listener must
 * be set before the RecyclerView creates holders, because each holder keeps the listener it was
 * built with; a holder built with none ignores taps, and the highlight never moves.
 */
package id.miroto.client.draivevent;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;

public class Grid_DateAdaptor extends RecyclerView.Adapter<Grid_DateAdaptor.GroceryViewHolder> {
    private final Context context;
    private final ArrayList<GS_EventDate> altournament;
    /**
     * Position drawn highlighted. The constructor overwrites the initial 0 and the value is not
     * range-checked, so a value outside the list highlights nothing.
     */
    private int row_index = 0;
    private OnItemClickListener mListener;

    // Constructor
    public Grid_DateAdaptor(Context context, ArrayList<GS_EventDate> altournament,int row_index) {
        this.row_index = row_index;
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

    public class GroceryViewHolder extends RecyclerView.ViewHolder{
        TextView tv_title;

        // Constructor
        public GroceryViewHolder(@NonNull View itemView, final OnItemClickListener listener) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);

            // Selecting a date marks it as the highlighted row
            tv_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                            // The holder class is non-static, so it can write the adapter's
                            // row_index and call notifyDataSetChanged. The caller is notified
                            // first, then the highlight moves.
                            row_index =position;
                            notifyDataSetChanged();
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
                .inflate(R.layout.layout_event_date, parent, false);
        return new GroceryViewHolder(view,mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull Grid_DateAdaptor.GroceryViewHolder holder, final int position) {

        String Spdate = altournament.get(position).getTitle();
        // java.time needs API 26; below that this step sets no text, and only the highlight below
        // is applied.
        if (Build.VERSION.SDK_INT >= 26) {
            // The title must be an ISO yyyy-MM-dd date, or LocalDate.parse throws
            // DateTimeParseException.
            final DayOfWeek day =  LocalDate.parse(Spdate).getDayOfWeek();
            final LocalDate SpDate = LocalDate.parse(Spdate);
            final int SpDay = SpDate.getDayOfMonth();
            final Month month = SpDate.getMonth();
            // Enum names are upper case, so WEDNESDAY becomes WED. The cell reads the day name, a
            // newline, the day of month, a space and the month abbreviation.
            String dayName = day.toString().substring(0,3);
            String monthName = month.toString().substring(0,3);

            holder.tv_title.setText(dayName+"\n"+SpDay+" "+monthName);

        }
        // Both branches set the background and the colour because holders are recycled; without
        // the else, a reused row could keep the white highlighted style.
        if(row_index==position){
            holder.tv_title.setBackgroundResource(R.drawable.bg_selecd);
            holder.tv_title.setTextColor(Color.parseColor("#ffffff"));
        }else{
            holder.tv_title.setBackgroundResource(R.drawable.btn_date);
            holder.tv_title.setTextColor(Color.parseColor("#000000"));
        }




    }

    //Count number of index from the List
    @Override
    public int getItemCount() {
        return altournament.size();
    }
}
