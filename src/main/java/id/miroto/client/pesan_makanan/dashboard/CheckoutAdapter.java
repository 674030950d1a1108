/*
 * Lists menu items with a buy button, a quantity stepper and a note field, and keeps each change
 * in step with a SqliteHelper instance and a local broadcast. Binding sets the image, the name and
 * either the promo or the normal price. When sqliteHelper has a row for the item id, binding shows
 * the stepper instead of the buy button. Buying calls insert_menu with quantity "1", the stepper
 * calls updateQty or, at quantity 1, asks to remove the item, and the note dialog calls
 * updateCatatan. Each change then broadcasts a "trigger_command" intent naming the operation.
 */
package id.miroto.client.pesan_makanan.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library.SqliteHelper;

import java.util.ArrayList;

public class CheckoutAdapter extends RecyclerView.Adapter<CheckoutAdapter.MyViewHolder> {

    private final ArrayList<CheckoutModel> recyclerModels;
    private final Context context;
    /**
     * Obtained once through SqliteHelper.getInstance. Insert, update, delete and lookup all go
     * through this one object.
     */
    private final SqliteHelper sqliteHelper;
    /**
     * Holds the last parent ViewGroup from onCreateViewHolder, then is replaced by the inflated
     * note layout in catatan_dialog.
     */
    private View view;

    public CheckoutAdapter(Context context, ArrayList<CheckoutModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
        sqliteHelper = SqliteHelper.getInstance(context);
    }

    // bind view
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image,
                decrease_item,
                increase_item,
                catatan;

        private final TextView nama,
                harga,
                harga_strike,
                harga_promo,
                quantity_item,
                catatan_text;

        LinearLayout container_num;
        Button button_beli;

        MyViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.image);

            decrease_item = view.findViewById(R.id.decrease_item);
            increase_item = view.findViewById(R.id.increase_item);
            catatan = view.findViewById(R.id.catatan);

            nama = view.findViewById(R.id.nama);
            harga = view.findViewById(R.id.harga);
            harga_strike = view.findViewById(R.id.harga_strike);
            harga_promo = view.findViewById(R.id.harga_promo);
            quantity_item = view.findViewById(R.id.quantity_item);

            container_num = view.findViewById(R.id.container_num);
            button_beli = view.findViewById(R.id.button_beli);

            catatan_text = view.findViewById(R.id.catatan_text);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        view = viewGroup;
        return new MyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pesan_makanan_detail_kuliner_menu_layout, viewGroup, false));
    }

    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        // Uses the same URL rule as the block list: the UPLOAD_PATH session value, the
        // kuliner_menu_image_path string, then the file name, or default.jpg when getImage is
        // empty.
        if (recyclerModels.get(position).getImage().equals("")) {
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg").into(holder.image);
        } else {
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage()).into(holder.image);
        }

        holder.nama.setText(recyclerModels.get(position).getNama());

        holder.quantity_item.setText(recyclerModels.get(position).getQty());
        holder.harga.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga()));
        // harga_strike shows the same normal price as harga. Which of these is visible is decided
        // further down.
        holder.harga_strike.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga()));
        holder.harga_promo.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_promo()));

        // An empty stored note shows the placeholder "Tambah catatan". catatan_dialog turns that
        // placeholder back into an empty field.
        String catatan = recyclerModels.get(position).getCatatan();
        if (catatan.equals("")) catatan = "Tambah catatan";
        holder.catatan_text.setText(catatan);

        // Long.parseLong throws NumberFormatException for an empty or non-numeric string, so both
        // timestamps and harga_promo must arrive as whole-number strings.
        long timestamp_tgl_sekarang = Long.parseLong(recyclerModels.get(position).getTimestamp_tgl_sekarang());
        long timestamp_promo_berakhir = Long.parseLong(recyclerModels.get(position).getTimestamp_promo_berakhir());
        long harga_promo = Long.parseLong(recyclerModels.get(position).getHarga_promo());

        // The promo applies while the current timestamp has not passed the end timestamp and the
        // promo price is positive. For example, now 1000, end 1500 and promo 15000 hides harga and
        // shows the struck and promo prices, while now 1600 or promo 0 shows only harga. Both
        // branches set all three views because holders are recycled.
        if (timestamp_tgl_sekarang <= timestamp_promo_berakhir && harga_promo > 0) {
            holder.harga.setVisibility(View.GONE);
            holder.harga_strike.setVisibility(View.VISIBLE);
            holder.harga_promo.setVisibility(View.VISIBLE);
        } else {
            holder.harga.setVisibility(View.VISIBLE);
            holder.harga_strike.setVisibility(View.GONE);
            holder.harga_promo.setVisibility(View.GONE);
        }

        holder.button_beli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The row switches to the stepper and note views first. Then the item goes to
                // insert_menu with quantity "1" and an empty note, and the insert is broadcast.
                holder.quantity_item.setText("1");
                holder.button_beli.setVisibility(View.GONE);
                holder.container_num.setVisibility(View.VISIBLE);
                holder.catatan.setVisibility(View.VISIBLE);
                holder.catatan_text.setVisibility(View.VISIBLE);

                sqliteHelper.insert_menu(recyclerModels.get(position).getId(),
                        recyclerModels.get(position).getKuliner_id(),
                        recyclerModels.get(position).getNama(),
                        "1",
                        recyclerModels.get(position).getHarga(),
                        recyclerModels.get(position).getHarga_promo(),
                        recyclerModels.get(position).getTimestamp_tgl_sekarang(),
                        recyclerModels.get(position).getTimestamp_promo_berakhir(),
                        recyclerModels.get(position).getImage(),
                        "");
                send_command("insert");

            }
        });

        holder.decrease_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The quantity is read back from the displayed text, so quantity_item must hold an
                // integer. For example, 3 becomes 2 and is saved with updateQty, while 1 opens the
                // removal prompt instead of going to 0.
                if (Integer.parseInt(holder.quantity_item.getText().toString()) > 1) {
                    String new_quantity = String.valueOf(Integer.parseInt(holder.quantity_item.getText().toString()) - 1);
                    holder.quantity_item.setText(new_quantity);
                    sqliteHelper.updateQty(recyclerModels.get(position).getId(), new_quantity);
                    send_command("updateQty");

                } else {
                    remove_prompt(holder, position);
                }

            }
        });

        holder.increase_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2 becomes 3, and the new text is saved with updateQty and broadcast.
                String new_quantity = String.valueOf(Integer.parseInt(holder.quantity_item.getText().toString()) + 1);
                holder.quantity_item.setText(new_quantity);
                sqliteHelper.updateQty(recyclerModels.get(position).getId(), new_quantity);
                send_command("updateQty");
            }
        });

        // The note icon and the note text both open the same dialog, seeded with the text
        // currently shown.
        holder.catatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catatan_dialog(holder, position, holder.catatan_text.getText().toString());
            }
        });

        holder.catatan_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catatan_dialog(holder, position, holder.catatan_text.getText().toString());
            }
        });

        // The lookup by item id sets the starting state: if the cursor has any row, the stepper
        // and note views replace the buy button. The cursor is closed right after counting.
        Cursor cursor = sqliteHelper.getCursor(recyclerModels.get(position).getId());
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            holder.button_beli.setVisibility(View.GONE);
            holder.container_num.setVisibility(View.VISIBLE);
            holder.catatan.setVisibility(View.VISIBLE);
            holder.catatan_text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the note dialog from template_tambah_catatan. The placeholder text is shown as an
     * empty field, so it is not carried into the note.
     */
    private void catatan_dialog(MyViewHolder holder, int position, String catatan) {

        AlertDialog catatanDialog = new AlertDialog.Builder(context).create();
        view = LayoutInflater.from(context).inflate(R.layout.template_tambah_catatan, null);

        final TextView txtTitle = view.findViewById(R.id.txt_title);
        final TextView txt_catatan = view.findViewById(R.id.txt_catatan);
        final ImageView goback = view.findViewById(R.id.goback);
        final Button btnTambah = view.findViewById(R.id.btnTambah);

        txtTitle.setText(recyclerModels.get(position).getNama());

        if (catatan.equals("Tambah catatan")) {
            txt_catatan.setText("");
        } else {
            txt_catatan.setText(catatan);
        }

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catatanDialog.dismiss();
            }
        });

        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String get_catatan = txt_catatan.getText().toString();

                // An empty entry puts the placeholder back on screen but stores "". Otherwise the
                // typed text is shown and stored. Both paths broadcast updateCatatan and close the
                // dialog.
                if (get_catatan.length() < 1) {
                    holder.catatan_text.setText("Tambah catatan");
                    sqliteHelper.updateCatatan(recyclerModels.get(position).getId(), "");
                    send_command("updateCatatan");
                    catatanDialog.dismiss();
                } else {
                    holder.catatan_text.setText(get_catatan);
                    sqliteHelper.updateCatatan(recyclerModels.get(position).getId(), get_catatan);
                    send_command("updateCatatan");
                    catatanDialog.dismiss();
                }

            }
        });

        catatanDialog.setView(view);
        catatanDialog.setCancelable(true);
        catatanDialog.show();
    }

    /**
     * Asks for confirmation before removing the item at position. Choosing btnTidak or cancelling
     * the dialog leaves the list and sqliteHelper untouched.
     */
    private void remove_prompt(MyViewHolder holder, int position) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.template_confirm, null);

        final Button btnYa = view.findViewById(R.id.btnYa);
        final Button btnTidak = view.findViewById(R.id.btnTidak);
        final TextView txt_content = view.findViewById(R.id.txt_content);

        txt_content.setText("Hapus " + recyclerModels.get(position).getNama() + " dari keranjang belanja ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id is read before the entry is removed, because after remove the position
                // refers to the next item.
                String id = recyclerModels.get(position).getId();
                recyclerModels.remove(position);
                notifyDataSetChanged();

                sqliteHelper.deleteById(id);
                send_command("deleteById");

                alertDialog.dismiss();

                // When sqliteHelper.getCount reports zero or less, the hosting screen closes. The
                // cast requires context to be an Activity.
                if (sqliteHelper.getCount() <= 0) {
                    ((Activity)context).finish();
                }

            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

    /**
     * Sends a local broadcast with action "trigger_command" and the operation name in the
     * "command" extra. It reaches only receivers registered through LocalBroadcastManager in this
     * process.
     */
    private void send_command(String command) {
        Intent intent = new Intent("trigger_command");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
