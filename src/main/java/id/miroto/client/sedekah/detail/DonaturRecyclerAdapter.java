/*
 * Binds each DonaturRecyclerModel to a sedekah_detail_donatur_recycler row showing a name, an
 * amount and a date. The list is held by reference and owned by the caller, so the caller must
 * notify the adapter after changing it.
 */
package id.miroto.client.sedekah.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;
import id.miroto.client._global_function;

import java.util.ArrayList;

public class DonaturRecyclerAdapter extends RecyclerView.Adapter<DonaturRecyclerAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<DonaturRecyclerModel> recyclerModels;

    /**
     * Keeps the caller's list itself, not a copy, so changes made through either reference are the
     * same list.
     */
    public DonaturRecyclerAdapter(Context context, ArrayList<DonaturRecyclerModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sedekah_detail_donatur_recycler, parent, false));
    }

    /**
     * Clears the shared list but calls no notify method; the caller must notify the adapter before
     * the next layout.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // The name is shown as stored. The amount goes through FormatRupiah and the date through
        // IndonesiaTglShort, so both must be in the forms those helpers accept.
        holder.txtNama.setText(recyclerModels.get(position).getNama());
        holder.txtNominal.setText(_global_function.FormatRupiah(recyclerModels.get(position).getNominal()));
        holder.txtTanggal.setText(_global_function.IndonesiaTglShort(recyclerModels.get(position).getTanggal()));
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtNama, txtNominal, txtTanggal;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNama = itemView.findViewById(R.id.txtNama);
            txtNominal = itemView.findViewById(R.id.txtNominal);
            txtTanggal = itemView.findViewById(R.id.txtTanggal);
        }
    }
}
