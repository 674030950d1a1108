/*
 * Shows an editable list of delivery items, each with a title, phone number, name, address and
 * item description, and keeps the shared list in step with what the user types. Every bind
 * attaches four TextWatchers that replace the model at that row's position with a copy carrying
 * the edited field. The adapter reaches its host only through local broadcasts with action
 * "trigger_command". It sends the row position when the contact icon is tapped,
 * "draivsendmulti_item_update" after a description edit, and "delete_draivsendmulti_item" after a
 * confirmed removal. At least one item must stay in the list.
 */
package id.miroto.client.kirim_barang;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;

import java.util.ArrayList;

public class KirimBarangMultiAdapter extends RecyclerView.Adapter<KirimBarangMultiAdapter.MyViewHolder> {
    private final Context context;
    /**
     * This is the same list object the caller passed in; watchers and removals change it directly,
     * so the caller sees edits without any callback.
     */
    private final ArrayList<KirimBarangMultiModel> recyclerModels;

    public KirimBarangMultiAdapter(Context context, ArrayList<KirimBarangMultiModel> models) {
        this.context = context;
        this.recyclerModels = models;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.kirim_barang_multi_recycler, parent, false));
    }

    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Old watchers must come off before setText because they still point at the position this
        // holder was last bound to; left attached, setting the new row's text would overwrite the
        // previous row's model.
        holder.txtNoHp.removeTextChangedListener(holder.noHpWatcher);
        holder.txtNama.removeTextChangedListener(holder.namaWatcher);
        holder.txtAlamat.removeTextChangedListener(holder.alamatWatcher);
        holder.txtDeskripsi.removeTextChangedListener(holder.deskripsiWatcher);

        // asign value to each rows
        holder.txtTitle.setText(recyclerModels.get(position).getTitle());
        holder.txtNoHp.setText(recyclerModels.get(position).getNo_hp());
        holder.txtNama.setText(recyclerModels.get(position).getNama());
        holder.txtAlamat.setText(recyclerModels.get(position).getAlamat());
        holder.txtDeskripsi.setText(recyclerModels.get(position).getDeskripsi_barang());

        // The command is the row index as text, for example "2" for the third row, so the receiver
        // can tell which row the contact request is for.
        holder.getContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_command(String.valueOf(position));
            }
        });

        holder.btn_remove_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With one item left, the removal is refused with a toast, so this button never
                // empties the list.
                if(getItemCount() <= 1){
                    Toast.makeText(context, "Item tidak dapat di hapus.", Toast.LENGTH_SHORT).show();
                } else {
                    remove_prompt(holder, position);
                }
            }
        });

        // Storing the watcher in the holder field keeps a reference that the next bind uses to
        // detach it.
        holder.txtNoHp.addTextChangedListener(holder.noHpWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // The model is replaced rather than changed in place, with the other fields
                    // copied from the current entry. The five-argument constructor leaves biaya
                    // null, so any biaya set earlier is not carried over. If position is no longer
                    // valid, the exception is swallowed and the edit is dropped.
                    recyclerModels.set(position, new KirimBarangMultiModel(
                            recyclerModels.get(position).getTitle(),
                            editable.toString(),
                            recyclerModels.get(position).getNama(),
                            recyclerModels.get(position).getAlamat(),
                            recyclerModels.get(position).getDeskripsi_barang()
                    ));
                } catch (Exception e) {
                }
            }
        });

        holder.txtNama.addTextChangedListener(holder.namaWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    recyclerModels.set(position, new KirimBarangMultiModel(
                            recyclerModels.get(position).getTitle(),
                            recyclerModels.get(position).getNo_hp(),
                            editable.toString(),
                            recyclerModels.get(position).getAlamat(),
                            recyclerModels.get(position).getDeskripsi_barang()
                    ));
                } catch (Exception e) {
                }
            }
        });

        holder.txtAlamat.addTextChangedListener(holder.alamatWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    recyclerModels.set(position, new KirimBarangMultiModel(
                            recyclerModels.get(position).getTitle(),
                            recyclerModels.get(position).getNo_hp(),
                            recyclerModels.get(position).getNama(),
                            editable.toString(),
                            recyclerModels.get(position).getDeskripsi_barang()
                    ));
                } catch (Exception e) {
                }
            }
        });

        holder.txtDeskripsi.addTextChangedListener(holder.deskripsiWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    recyclerModels.set(position, new KirimBarangMultiModel(
                            recyclerModels.get(position).getTitle(),
                            recyclerModels.get(position).getNo_hp(),
                            recyclerModels.get(position).getNama(),
                            recyclerModels.get(position).getAlamat(),
                            editable.toString()
                    ));

                } catch (Exception e) {
                }
                // Only the description watcher broadcasts an update; edits to phone, name or
                // address change the list without notifying the host. The broadcast is sent even
                // when the replacement above threw.
                send_command("draivsendmulti_item_update");
            }
        });
    }

    /**
     * Asks for confirmation in a dialog built from template_confirm that names the item's title,
     * and removes the row at position only if the user confirms.
     */
    private void remove_prompt(@NonNull final MyViewHolder holder, final int position) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.template_confirm, null);
        Button btnYa = dialogView.findViewById(R.id.btnYa);
        Button btnTidak = dialogView.findViewById(R.id.btnTidak);
        TextView txt_content = dialogView.findViewById(R.id.txt_content);

        txt_content.setText("Jika memilih ya maka " + recyclerModels.get(position).getTitle() + " akan di hapus. Hapus item ini ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // notifyDataSetChanged() rebinds every row, so the positions captured by watchers
                // and click listeners are refreshed after the indices shift.
                recyclerModels.remove(position);
                notifyDataSetChanged();

                send_command("delete_draivsendmulti_item");

                alertDialog.dismiss();
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        // With cancelable set, the back button closes the dialog without removing anything, just
        // as btnTidak does.
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Sends a local broadcast with action "trigger_command" and the given command extra; only
     * receivers registered with LocalBroadcastManager in this app get it.
     */
    private void send_command(String command) {
        Intent intent = new Intent("trigger_command");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        final private TextView txtTitle;
        final private TextView txtNoHp;
        final private TextView txtNama;
        final private TextView txtAlamat;
        final private TextView txtDeskripsi;
        final private ImageView getContact;
        final private ImageView btn_remove_item;
        /**
         * Holds the watcher currently attached to each field; it is null until the first bind and
         * is replaced on each later bind after the old one is removed.
         */
        private TextWatcher noHpWatcher;
        private TextWatcher namaWatcher;
        private TextWatcher alamatWatcher;
        private TextWatcher deskripsiWatcher;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtNoHp = itemView.findViewById(R.id.txtNoHp);
            txtNama = itemView.findViewById(R.id.txtNama);
            txtAlamat = itemView.findViewById(R.id.txtAlamat);
            txtDeskripsi = itemView.findViewById(R.id.txtDeskripsi);
            getContact = itemView.findViewById(R.id.getContact);
            btn_remove_item = itemView.findViewById(R.id.btn_remove_item);
        }
    }
}
