/*
 * Binds balance-movement entries to rows of the mutasi_saldo_recycler layout. The list it displays
 * is the caller's own ArrayList, kept by reference, so the owning activity fills it directly and
 * calls notifyDataSetChanged. Each row shows the description, the signed amount, the resulting
 * balance and a short date, and colours the amount by the operator's sign.
 */
package id.miroto.client.mutasi_saldo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;
import id.miroto.client._global_function;

import java.util.ArrayList;

public class MutasiSaldoRecyclerAdapter extends RecyclerView.Adapter<MutasiSaldoRecyclerAdapter.MyViewHolder> {

    private final ArrayList<MutasiSaldoRecyclerModel> recyclerModels;
    private final Context context;

    public MutasiSaldoRecyclerAdapter(Context context, ArrayList<MutasiSaldoRecyclerModel> recyclerModels) {

        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @Override
    public MutasiSaldoRecyclerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mutasi_saldo_recycler, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Empties the shared list without notifying; the caller must call notifyDataSetChanged
     * afterwards to refresh the rows.
     */
    public void clearItem(){
        this.recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.txtDeskripsi.setText(recyclerModels.get(position).getDeskripsi());
        // The operator text is placed in front of the formatted amount, so operator "-" and
        // nominal "5000" display as "-" followed by FormatRupiah's output for "5000".
        holder.txtNominal.setText(recyclerModels.get(position).getOperator() + _global_function.FormatRupiah(recyclerModels.get(position).getNominal()));
        holder.txtSaldo.setText(_global_function.FormatRupiah(recyclerModels.get(position).getSaldo()));
        holder.txtTanggal.setText(_global_function.IndonesiaTglTimeShort(recyclerModels.get(position).getTanggal()));

        // Exact match on "+": any other operator, including an empty one, gets the second colour.
        if (recyclerModels.get(position).getOperator().equals("+")){

            holder.txtNominal.setTextColor(Color.parseColor("#00A65A"));

        }else {
            holder.txtNominal.setTextColor(Color.parseColor("#BD0E2E"));
        }

    }

    /**
     * Looks up the four text views once per inflated row, so onBindViewHolder reuses them instead
     * of searching the layout on each bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{

        private final TextView txtTanggal, txtDeskripsi, txtNominal, txtSaldo;

        MyViewHolder(View view) {
            super(view);
            txtDeskripsi = view.findViewById(R.id.txtDeskripsi);
            txtNominal = view.findViewById(R.id.txtNominal);
            txtSaldo = view.findViewById(R.id.txtSaldo);
            txtTanggal = view.findViewById(R.id.txtTanggal);
        }
    }
}
