/*
 * Binds multi-send recipients into rows showing "phone (name)", the address and the description.
 * Tapping a row's container calls call_driver with that row's phone number. call_driver opens a
 * confirmation dialog built from template_confirm, and its Ya button starts a phone Intent.
 */
package id.miroto.client.active_order.detail_multisend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;

import java.util.ArrayList;

public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
    private final Context context;

    /**
     * The same list object the activity appends to, so its notifications reach these rows.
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
        MyViewHolder viewHolder = new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.kirim_barang_multi_detail_layout, parent, false));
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
        // For example, no_hp "0812" and nama "X" give the text "0812 (X)".
        String no_hp_nama = recyclerModels.get(position).getNo_hp() + " (" + recyclerModels.get(position).getNama() + ")";

        holder.no_hp_nama.setText(no_hp_nama);
        holder.alamat.setText(recyclerModels.get(position).getAlamat());
        holder.deskripsi.setText(recyclerModels.get(position).getDeskripsi());

        // The listener is set again on every bind, so a recycled row dials its current item. It
        // reads the model at the position captured when the row was bound. It is attached to the
        // container view rather than the whole row.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call_driver(recyclerModels.get(position).getNo_hp());
            }
        });
    }


    class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView no_hp_nama, alamat, deskripsi;
        private final LinearLayout container;

        MyViewHolder(View view) {
            super(view);

            no_hp_nama = view.findViewById(R.id.no_hp_nama);
            alamat = view.findViewById(R.id.alamat);
            deskripsi = view.findViewById(R.id.deskripsi);
            container= view.findViewById(R.id.container);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }


    /**
     * Only the Ya button places the call. ACTION_CALL dials without the dialer screen and needs
     * the CALL_PHONE permission, otherwise the number is opened in the dialer instead.
     */
    public void call_driver(final String no_hp){
        // Created first so both button listeners can capture it and dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.template_confirm, null);
        final Button btnYa = dialogLayout.findViewById(R.id.btnYa);
        final Button btnTidak = dialogLayout.findViewById(R.id.btnTidak);
        TextView txt_content = dialogLayout.findViewById(R.id.txt_content);

        // Shows the exact number that the Ya button will dial.
        txt_content.setText("Hubungi via telepon ke " + no_hp + " ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the Intent starts, so the dialog is gone when the call screen
                // opens.
                alertDialog.dismiss();

                Intent dial = new Intent();
                dial.setAction(Intent.ACTION_CALL);
                dial.setData(Uri.parse("tel:" + no_hp));
                try {
                    context.startActivity(dial);
                } catch (SecurityException e) {
                    // Reuses the same Intent, so the tel: data is kept and only the action
                    // changes.
                    dial.setAction(Intent.ACTION_DIAL);
                    context.startActivity(dial);
                }
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogLayout);
        // Cancelable, so the back key closes the dialog without calling, just like the Tidak
        // button.
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

}
