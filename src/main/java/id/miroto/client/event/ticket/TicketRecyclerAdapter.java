/*
 * Binds TicketRecyclerModel entries to ticket rows. Each row shows a title coloured through an
 * HTML font tag and struck through when expired, plus member, venue, date text, message, and a QR
 * code built from kode_event. The list is the one passed in by the owning activity and is held by
 * reference, so the activity's changes appear after it calls notifyDataSetChanged().
 */
package id.miroto.client.event.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;

import java.util.ArrayList;

import net.glxn.qrgen.android.QRCode;

public class TicketRecyclerAdapter extends RecyclerView.Adapter<TicketRecyclerAdapter.MyViewHolder> {
    private final Context context;
    private final ArrayList<TicketRecyclerModel> recyclerModels;

    public TicketRecyclerAdapter(Context context, ArrayList<TicketRecyclerModel> models) {
        this.context = context;
        this.recyclerModels = models;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_layout, parent, false));
    }

    /**
     * Empties the shared list without notifying the RecyclerView, so the caller must call
     * notifyDataSetChanged() afterwards.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // asign value to each rows
        final String string_nama_event = " <font color='" + recyclerModels.get(position).getColor() + "'>" + recyclerModels.get(position).getNama_event() + "</font> ";
        final String string_member = recyclerModels.get(position).getMember();
        final String string_venue = recyclerModels.get(position).getVenue();
        final String string_tanggal = recyclerModels.get(position).getTanggal_event_desc();
        final String string_ticket_message = recyclerModels.get(position).getTicket_message();

        // The model's colour goes as-is into a font tag: color "#FF0000" with nama_event "Expo"
        // renders "Expo" in red. Because the text is parsed as HTML, any markup in the name is
        // interpreted too.
        holder.nama_event.setText(Html.fromHtml(string_nama_event));
        // Only the exact string "1" counts as expired; any other value, including "0" or "", takes
        // the else branch.
        if(recyclerModels.get(position).getIs_expire().equals("1")){
            holder.nama_event.setPaintFlags(holder.nama_event.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // recycled rows may still carry the strike-through of an expired ticket
            holder.nama_event.setPaintFlags(holder.nama_event.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        holder.member.setText(string_member);
        holder.venue.setText(string_venue);
        holder.tanggal.setText(string_tanggal);
        holder.ticket_message.setText(string_ticket_message);

        // A new 1024 by 1024 bitmap is generated on every bind, including when a recycled row is
        // rebound; its content is kode_event, for example "7::42".
        Bitmap myBitmap = QRCode.from(recyclerModels.get(position).getKode_event()).withSize(1024, 1024).bitmap();
        holder.qrCode.setImageBitmap(myBitmap);

        // Both branches set visibility because holders are reused: a row hidden for an empty date
        // would otherwise stay hidden for the next ticket bound to it.
        if(string_tanggal.length() <= 0){
            holder.tanggal.setVisibility(View.GONE);
        } else {
            holder.tanggal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the row's six views from ticket_layout once, so binds reuse them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        final private TextView nama_event;
        final private TextView member;
        final private TextView venue;
        final private TextView tanggal;
        final private TextView ticket_message;
        final private ImageView qrCode;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            nama_event = itemView.findViewById(R.id.nama_event);
            member = itemView.findViewById(R.id.member);
            venue = itemView.findViewById(R.id.venue);
            tanggal = itemView.findViewById(R.id.tanggal);
            ticket_message = itemView.findViewById(R.id.ticket_message);
            qrCode = itemView.findViewById(R.id.qrCode);
        }
    }
}
