/*
 * Binds a list of MakananModel items into menu rows and keeps three copies of each item's quantity
 * and note in step: the row's views, the model in the list, and the SQLite data reached through
 * sqliteHelper. Each bind first fills in the image, name, prices and note. It then chooses the
 * row's state from whether sqliteHelper.getCursor finds rows for the item id. Every buy, quantity
 * or note action updates the views, replaces the model through setQuantity or a new MakananModel,
 * writes to sqliteHelper and then calls send_command with the operation's name. Models have no
 * setters, so every change replaces the list entry at the bound position.
 */
package id.miroto.client.pesan_makanan.detail_kuliner.makanan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class MakananAdapter extends RecyclerView.Adapter<MakananAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<MakananModel> recyclerModels;
    private final SqliteHelper sqliteHelper;
    /**
     * Written by onCreateViewHolder with the parent group and overwritten by catatan_dialog with
     * the inflated note layout, so its value depends on which of the two ran last.
     */
    private View view;

    public MakananAdapter(Context context, ArrayList<MakananModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
        // One helper is fetched at construction; every cart read and write in this adapter goes
        // through it.
        this.sqliteHelper = SqliteHelper.getInstance(context);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup view, int i) {
        this.view = view;
        // attachToRoot is false because RecyclerView adds the returned row to the parent itself.
        return new MyViewHolder(LayoutInflater.from(view.getContext()).inflate(R.layout.pesan_makanan_detail_kuliner_menu_layout, view, false));
    }

    /**
     * Empties the very list the caller passed to the constructor, since only the reference was
     * kept; no notify method is called here.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        //Image Validation
        final String finalImagePath;
        // Both branches build the same base, the UPLOAD_PATH session value followed by the
        // kuliner_menu_image_path string; an empty image name falls back to "default.jpg" under
        // that base. For example, image "a.jpg" gives UPLOAD_PATH + menu path + "a.jpg". The path
        // is kept in a final local so the click listener below can capture it and open the same
        // picture in image_modal.
        if(recyclerModels.get(position).getImage().equals("")){
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg").into(holder.image);
            finalImagePath = _sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg";
        }else{
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage()).into(holder.image);
            finalImagePath = _sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage();
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                image_modal(finalImagePath);
            }
        });

        holder.nama.setText(recyclerModels.get(position).getNama());
        // The model's qty string is shown as is; the cursor check at the end of this method may
        // replace it with "0".
        holder.quantity_item.setText(recyclerModels.get(position).getQty());


        //Harga Tanpa Promo
        holder.harga.setText(_global_function.FormatRupiah( recyclerModels.get(position).getHarga() ));

        //Harga Promo
        holder.harga_strike.setText(_global_function.FormatRupiah( recyclerModels.get(position).getHarga() ));
        // All three price views are filled on every bind; the promo check below only decides which
        // of them are visible.
        holder.harga_promo.setText(_global_function.FormatRupiah( recyclerModels.get(position).getHarga_promo() ));

        //Input Catatan By Default
        String input_catatan = recyclerModels.get(position).getCatatan();
        // An empty note is shown as the placeholder "Tambah catatan"; catatan_dialog turns that
        // placeholder back into an empty field before editing.
        if(input_catatan.equals("")){
            input_catatan = "Tambah catatan";
        }
        holder.catatan_text.setText(input_catatan);

        //Promo Validation
        long timestamp_tgl_sekarang = Long.parseLong(recyclerModels.get(position).getTimestamp_tgl_sekarang());
        // These two parses and the one above need numeric strings; an empty or non-numeric value
        // throws NumberFormatException and the bind fails.
        long timestamp_promo_berakhir = Long.parseLong(recyclerModels.get(position).getTimestamp_promo_berakhir());
        long harga_promo = Long.parseLong(recyclerModels.get(position).getHarga_promo());

        // The promo is shown only while the current timestamp is at or before the end, inclusive,
        // and the promo price is above zero. For example, now 1000, end 1000 and promo 15000 gives
        // the struck-through normal price plus the promo price. A promo of 0 always shows the
        // plain price, whatever the dates.
        if(timestamp_tgl_sekarang <= timestamp_promo_berakhir && harga_promo > 0){
            holder.harga.setVisibility(View.GONE);
            holder.harga_strike.setVisibility(View.VISIBLE);
            holder.harga_promo.setVisibility(View.VISIBLE);
        }else{
            holder.harga.setVisibility(View.VISIBLE);
            holder.harga_strike.setVisibility(View.GONE);
            holder.harga_promo.setVisibility(View.GONE);
        }

        // A non-null kuliner id from the helper that differs from this item's means the cart holds
        // another kuliner's items, so replace_prompt asks first. A null id or the same id inserts
        // right away at quantity 1 with an empty note.
        holder.button_beli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // -- Cek Apakah ID Kuliner Pada Keranjang Belanja Sama Dengan ID Kuliner Menu Ini
                if(sqliteHelper.getKulinerId() != null && !recyclerModels.get(position).getKuliner_id().equals(sqliteHelper.getKulinerId())){
                    replace_prompt(holder, position);
                }else{
                    // The row switches from the Beli button to the quantity controls and note
                    // before anything is written.
                    holder.button_beli.setVisibility(View.GONE);
                    holder.container_num.setVisibility(View.VISIBLE);
                    holder.catatan.setVisibility(View.VISIBLE);
                    holder.catatan_text.setVisibility(View.VISIBLE);

                    // Update Data From RecyclerView
                    holder.quantity_item.setText("1");

                    // The model must carry the new quantity too, because a later bind takes the
                    // quantity text from getQty when the item is found in SQLite.
                    setQuantity(position, "1");

                    // Insert Data To SQLite
                    sqliteHelper.insert_menu(
                            recyclerModels.get(position).getId(),
                            recyclerModels.get(position).getKuliner_id(),
                            recyclerModels.get(position).getNama(),
                            "1",
                            recyclerModels.get(position).getHarga(),
                            recyclerModels.get(position).getHarga_promo(),
                            recyclerModels.get(position).getTimestamp_tgl_sekarang(),
                            recyclerModels.get(position).getTimestamp_promo_berakhir(),
                            recyclerModels.get(position).getImage(),
                            ""
                    );

                    // The broadcast follows the SQLite write, so any receiver that reacts to
                    // "insert" already finds the new row.
                    send_command("insert");
                }

            }
        });


        //Decrease Item Quantity
        holder.decrease_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current quantity is read back from the TextView, not the model, so its text
                // must parse as an int.
                int total_quantity = Integer.parseInt(holder.quantity_item.getText().toString());
                // Above 1 the quantity drops by one and is updated in place, so 3 becomes 2
                // through updateQty. At 1 or less it becomes 0, the row returns to the Beli button
                // and the item's row is removed with deleteById.
                if(total_quantity > 1){
                    String updateQuantity = String.valueOf(total_quantity - 1);
                    holder.quantity_item.setText(updateQuantity);

                    setQuantity(position, updateQuantity);

                    //Update Quantity
                    sqliteHelper.updateQty(recyclerModels.get(position).getId(), updateQuantity);

                    //Trigger Process
                    send_command("updateQty");

                }else{
                    holder.quantity_item.setText(String.valueOf(0));

                    setQuantity(position, "0");

                    holder.button_beli.setVisibility(View.VISIBLE);
                    holder.container_num.setVisibility(View.GONE);
                    holder.catatan.setVisibility(View.GONE);
                    holder.catatan_text.setVisibility(View.GONE);

                    //DELETE By Id
                    sqliteHelper.deleteById(recyclerModels.get(position).getId());

                    //Trigger Process
                    send_command("deleteById");
                }
            }
        });

        //Increase Item Quantity
        holder.increase_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no upper limit; each tap adds one and writes the new string with
                // updateQty. For example, 4 becomes "5".
                int total_quantity = Integer.parseInt(holder.quantity_item.getText().toString());
                String updateQuantity = String.valueOf(total_quantity + 1);
                holder.quantity_item.setText(updateQuantity);

                setQuantity(position, updateQuantity);

                //Update Quantity
                sqliteHelper.updateQty(recyclerModels.get(position).getId(), updateQuantity);

                //Trigger Process
                send_command("updateQty");
            }
        });

        //Catatan Click, Open Modal
        holder.catatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note icon and the note text open the same editor with the text shown now,
                // which may be the placeholder.
                catatan_dialog(holder, position, holder.catatan_text.getText().toString());
            }
        });

        holder.catatan_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                catatan_dialog(holder, position, holder.catatan_text.getText().toString());
            }
        });


        //Cek apakah id makanan ada di dalam cart list dalam sqlite? Jika Ada tampilkan jumlahnya ke Holder
        Cursor cursor = sqliteHelper.getCursor(recyclerModels.get(position).getId());
        // Only the row count is used, so the cursor is closed at once to release it. Because row
        // views are recycled, both branches set all four visibilities explicitly.
        int count_rows = cursor.getCount();
        cursor.close();
        // Found rows keep the model's quantity on screen with the controls shown. No rows forces
        // both the view and the model to "0" and shows the Beli button.
        if(count_rows > 0){
            holder.button_beli.setVisibility(View.GONE);
            holder.container_num.setVisibility(View.VISIBLE);
            holder.catatan.setVisibility(View.VISIBLE);
            holder.catatan_text.setVisibility(View.VISIBLE);
        }else{
            holder.quantity_item.setText("0");

            setQuantity(position, "0");

            holder.button_beli.setVisibility(View.VISIBLE);
            holder.container_num.setVisibility(View.GONE);
            holder.catatan.setVisibility(View.GONE);
            holder.catatan_text.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the item's picture in a dialog. Tapping the picture's container dismisses it, and
     * setCancelable lets the back key close it as well.
     */
    private void image_modal(String image_path) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.template_image_modal_square, null);

        ImageView image = view.findViewById(R.id.image);
        RelativeLayout container_image = view.findViewById(R.id.container_image);
        container_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Glide.with(context).load(image_path).into(image);

        // The window background is made transparent so that only the square image layout is
        // visible around the picture.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(view);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Opens a note editor titled with the item's name. Saving writes the note to the row view, to
     * a new model at this position and to sqliteHelper.updateCatatan, then broadcasts
     * "updateCatatan".
     */
    private void catatan_dialog(MyViewHolder holder, int position, String input_catatan) {
        AlertDialog catatanDialog = new AlertDialog.Builder(context).create();
        // Assigns the shared view field rather than a local, replacing whatever onCreateViewHolder
        // stored there.
        view = LayoutInflater.from(context).inflate(R.layout.template_tambah_catatan, null);

        TextView txt_title = view.findViewById(R.id.txt_title);
        TextView txt_catatan = view.findViewById(R.id.txt_catatan);
        ImageView goback = view.findViewById(R.id.goback);
        Button btnTambah = view.findViewById(R.id.btnTambah);

        txt_title.setText(recyclerModels.get(position).getNama());
        // The placeholder is not a real note, so the editor starts empty instead of showing it as
        // text to edit.
        if(input_catatan.equals("Tambah catatan"))
            input_catatan = "";

        txt_catatan.setText(input_catatan);

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                catatanDialog.dismiss();
            }
        });

        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String catatan = txt_catatan.getText().toString();
                // An empty input clears the note. The view and the model get the placeholder,
                // while SQLite gets "". Any input of length 1 or more, even spaces alone, takes
                // the other branch.
                if(catatan.length() < 1){
                    holder.catatan_text.setText("Tambah catatan");

                    recyclerModels.set(position, new MakananModel(
                            recyclerModels.get(position).getId(),
                            recyclerModels.get(position).getKuliner_id(),
                            recyclerModels.get(position).getNama(),
                            recyclerModels.get(position).getQty(),
                            recyclerModels.get(position).getHarga(),
                            recyclerModels.get(position).getHarga_promo(),
                            recyclerModels.get(position).getTimestamp_tgl_sekarang(),
                            recyclerModels.get(position).getTimestamp_promo_berakhir(),
                            recyclerModels.get(position).getImage(),
                            "Tambah catatan"
                    ));

                    // SQLite stores an empty note, unlike the model, which keeps the placeholder
                    // text for display.
                    sqliteHelper.updateCatatan(recyclerModels.get(position).getId(), "");

                    send_command("updateCatatan");
                    catatanDialog.dismiss();
                }else{
                    // A non-empty note goes unchanged to the view, the model and SQLite, then the
                    // dialog closes.
                    holder.catatan_text.setText(catatan);

                    recyclerModels.set(position, new MakananModel(
                            recyclerModels.get(position).getId(),
                            recyclerModels.get(position).getKuliner_id(),
                            recyclerModels.get(position).getNama(),
                            recyclerModels.get(position).getQty(),
                            recyclerModels.get(position).getHarga(),
                            recyclerModels.get(position).getHarga_promo(),
                            recyclerModels.get(position).getTimestamp_tgl_sekarang(),
                            recyclerModels.get(position).getTimestamp_promo_berakhir(),
                            recyclerModels.get(position).getImage(),
                            catatan
                    ));

                    //Update Catatan
                    sqliteHelper.updateCatatan(recyclerModels.get(position).getId(), catatan);

                    //Trigger Process
                    send_command("updateCatatan");
                    catatanDialog.dismiss();
                }
            }
        });

        catatanDialog.setView(view);
        catatanDialog.setCancelable(true);
        catatanDialog.show();
    }

    /** Replaces the model at this position by one with the given quantity; its other fields stay. */
    private void setQuantity(int position, String quantity) {
        // MakananModel has no setters, so the entry is rebuilt and set() replaces it at the same
        // index; the list's size and order stay the same.
        recyclerModels.set(position, new MakananModel(
                recyclerModels.get(position).getId(),
                recyclerModels.get(position).getKuliner_id(),
                recyclerModels.get(position).getNama(),
                quantity,
                recyclerModels.get(position).getHarga(),
                recyclerModels.get(position).getHarga_promo(),
                recyclerModels.get(position).getTimestamp_tgl_sekarang(),
                recyclerModels.get(position).getTimestamp_promo_berakhir(),
                recyclerModels.get(position).getImage(),
                recyclerModels.get(position).getCatatan()));
    }

    /**
     * Asks before replacing a cart that holds another kuliner's items. As on the Beli path, "Ya"
     * sets the quantity of the model at this position to 1.
     */
    private void replace_prompt(MyViewHolder holder, int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.template_confirm, null);

        Button btnYa = view.findViewById(R.id.btnYa);
        Button btnTidak = view.findViewById(R.id.btnTidak);

        TextView txt_content = view.findViewById(R.id.txt_content);
        txt_content.setText("Bersihkan keranjang belanja sebelumnya dan tambahkan menu dari kuliner ini ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirming switches the row to quantity 1 exactly as the direct Beli path does,
                // so the view and the model agree before the table is touched.
                holder.quantity_item.setText("1");
                holder.button_beli.setVisibility(View.GONE);
                holder.container_num.setVisibility(View.VISIBLE);
                holder.catatan.setVisibility(View.VISIBLE);
                holder.catatan_text.setVisibility(View.VISIBLE);
                // The table is cleared before insert_menu runs, so the new row is written after
                // the clear and the cart ends up holding this item alone, with an empty note.
                setQuantity(position, "1");

                //Clear Table
                sqliteHelper.clearTable();

                // Insert Data To SQLite
                sqliteHelper.insert_menu(
                        recyclerModels.get(position).getId(),
                        recyclerModels.get(position).getKuliner_id(),
                        recyclerModels.get(position).getNama(),
                        "1",
                        recyclerModels.get(position).getHarga(),
                        recyclerModels.get(position).getHarga_promo(),
                        recyclerModels.get(position).getTimestamp_tgl_sekarang(),
                        recyclerModels.get(position).getTimestamp_promo_berakhir(),
                        recyclerModels.get(position).getImage(),
                        ""
                );

                // Only "insert" is broadcast; the clear that came before it sends no command of
                // its own.
                send_command("insert");

                alertDialog.dismiss();
            }
        });

        // Declining only closes the dialog; the row keeps its Beli button and nothing is written.
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Looks up each child view once per inflated row so that onBindViewHolder and the dialogs can
     * reach them without further searches.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image, decrease_item, increase_item, catatan;
        private final TextView nama, harga, harga_strike, harga_promo, quantity_item, catatan_text;
        LinearLayout container_num;
        Button button_beli;

        MyViewHolder(View itemView) {
            super(itemView);
            image           = itemView.findViewById(R.id.image);
            decrease_item   = itemView.findViewById(R.id.decrease_item);
            increase_item   = itemView.findViewById(R.id.increase_item);
            catatan         = itemView.findViewById(R.id.catatan);
            nama            = itemView.findViewById(R.id.nama);
            harga           = itemView.findViewById(R.id.harga);
            harga_strike    = itemView.findViewById(R.id.harga_strike);
            harga_promo     = itemView.findViewById(R.id.harga_promo);
            quantity_item   = itemView.findViewById(R.id.quantity_item);
            container_num   = itemView.findViewById(R.id.container_num);
            button_beli     = itemView.findViewById(R.id.button_beli);
            catatan_text    = itemView.findViewById(R.id.catatan_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks on the item itself are consumed without action
                }
            });
        }
    }

    /**
     * Sends the operation name ("insert", "updateQty", "deleteById" or "updateCatatan") as the
     * "command" extra of a local "trigger_command" broadcast. LocalBroadcastManager delivers it
     * only to receivers registered in this app process.
     */
    private void send_command(String command) {
        Intent intentSend = new Intent("trigger_command");
        intentSend.putExtra("command", command);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intentSend);
    }
}
