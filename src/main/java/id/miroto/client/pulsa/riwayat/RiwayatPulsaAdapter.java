/*
 * Binds each RiwayatPulsaModel in the list shared with RiwayatPulsa to a row of three text lines.
 * The lines are the customer number with the product name, a price/time/sn line, and a status line
 * coloured by its value. The activity owns the list; this adapter reads it and empties it only
 * through clearItem(). Long-pressing the second line copies that row's sn to the clipboard.
 */
package id.miroto.client.pulsa.riwayat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;
import id.miroto.client._global_function;

import java.util.ArrayList;

public class RiwayatPulsaAdapter extends RecyclerView.Adapter<RiwayatPulsaAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<RiwayatPulsaModel> recyclerModels;

    public RiwayatPulsaAdapter(Context context, ArrayList<RiwayatPulsaModel> recyclerModels){
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtA;
        private final TextView txtB;
        private final TextView txtC;
        /**
         * Captured once per holder, so a recycled row bound to an unrecognised status goes back to
         * the layout's own colour instead of keeping the colour of its previous item.
         */
        private final ColorStateList txtCDefaultColors;

        MyViewHolder(View view) {
            super(view);

            txtA = view.findViewById(R.id.txtA);
            txtB = view.findViewById(R.id.txtB);
            txtC = view.findViewById(R.id.txtC);
            txtCDefaultColors = txtC.getTextColors();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.riwayat_pulsa_recycler, parent, false);
        return new MyViewHolder(itemView);

    }

    /**
     * Empties the list shared with the activity and sends no change notification itself.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Example: customer_no "0812" and nama_produk "Pulsa 10k" give "0812 (Pulsa 10k)".
        String txtTitle = (recyclerModels.get(position).getCustomer_no()) + " (" + recyclerModels.get(position).getNama_produk() +")";
        holder.txtA.setText(txtTitle);

        // price_jual is passed as a string to _global_function.FormatRupiah; order_time is shown
        // as received, and sn goes on a second line after the newline.
        String txtSubtitles = "Harga : "+ _global_function.FormatRupiah(recyclerModels.get(position).getPrice_jual())+", Waktu : "+(recyclerModels.get(position).getOrder_time())+"\nSN/Token : "+(recyclerModels.get(position).getSn());
        holder.txtB.setText(txtSubtitles);

        String status = "status : "+ recyclerModels.get(position).getStatus();
        holder.txtC.setText(status);

        // Matching is exact and case-sensitive, and any other status uses the default colour.
        switch (recyclerModels.get(position).getStatus()) {
            case "Sukses":
                holder.txtC.setTextColor(Color.parseColor("#00A65A"));
                break;
            case "Pending":
                holder.txtC.setTextColor(Color.parseColor("#CFB900"));
                break;
            case "Gagal":
                holder.txtC.setTextColor(Color.parseColor("#BD0E2E"));
                break;
            default:
                holder.txtC.setTextColor(holder.txtCDefaultColors);
                break;
        }

        // A new listener is set on every bind, replacing the one from the view's previous item.
        // Returning false leaves the long press unconsumed after the copy.
        holder.txtB.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", recyclerModels.get(position).getSn() );
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context,"SN/Token berhasil di copy",Toast.LENGTH_LONG).show();
                return false;
            }
        });

    }

}
