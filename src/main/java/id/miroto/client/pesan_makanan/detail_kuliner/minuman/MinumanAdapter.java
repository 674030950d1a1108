/*
 * Shows a list of drink menu items as rows whose buy, quantity and note controls keep a local
 * SQLite cart in step with the list. onBindViewHolder fills each row from its MinumanModel, picks
 * the normal or promo price, and sets the controls by whether the menu already has a cart row.
 * Each click first updates the row's views, then swaps the model at that position for a new
 * instance, then writes to the cart through SqliteHelper, and finally broadcasts the operation
 * name with send_command. The cart only holds menus of one kuliner, and adding from another goes
 * through replace_prompt.
 */
package id.miroto.client.pesan_makanan.detail_kuliner.minuman;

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

public class MinumanAdapter extends RecyclerView.Adapter<MinumanAdapter.MyViewHolder> {
    /**
     * Source of string resources, session values, Glide requests, dialogs and the local broadcast
     * manager for every row.
     */
    private final Context context;
    /**
     * Held by reference, not copied, so clearItem and every model swap change the caller's list
     * too; adapter positions index straight into it.
     */
    private final ArrayList<MinumanModel> recyclerModels;
    private View view;
    /**
     * Shared cart store obtained once from SqliteHelper.getInstance; the clicks on every row read
     * and write this same cart.
     */
    private final SqliteHelper sqliteHelper;

    public MinumanAdapter(Context context, ArrayList<MinumanModel> arrayList) {
        this.context = context;
        this.recyclerModels = arrayList;

        sqliteHelper = SqliteHelper.getInstance(context);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        view = viewGroup;
        // Inflates with attachToRoot false because RecyclerView adds the row view itself; the
        // parent is still passed so the row layout's layout params are resolved against it.
        return new MinumanAdapter.MyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pesan_makanan_detail_kuliner_menu_layout, viewGroup, false));
    }

    /**
     * Empties the shared list in place; no change notification is sent here, so the displayed rows
     * refresh only when the caller notifies the adapter.
     */
    public void clearItem() {
        this.recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        final String finalImagePath;
        // An empty image name falls back to default.jpg in the same folder. The URL is UPLOAD_PATH
        // from the session, then the kuliner menu image path, then the file name, and the same
        // string is kept so the enlarged view shows exactly what the row loaded.
        if (recyclerModels.get(position).getImage().equals(""))  {
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg").into(holder.image);

            finalImagePath = _sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg";
        } else {
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage()).into(holder.image);

            finalImagePath = _sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage();
        }

        // The listener captures this row's URL, so a tap opens that image full size in
        // image_modal.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image_modal(finalImagePath);
            }
        });

        holder.nama.setText(recyclerModels.get(position).getNama());
        // Shows the model's stored quantity; for menus not in the cart this is overwritten with 0
        // at the end of this method.
        holder.quantity_item.setText(recyclerModels.get(position).getQty());
        holder.harga.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga()));
        // The struck and the normal price both show harga; which of the three price views is
        // visible is decided by the promo check below.
        holder.harga_strike.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga()));
        holder.harga_promo.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_promo()));

        String catatan = recyclerModels.get(position).getCatatan();
        // An empty note displays the placeholder, which catatan_dialog turns back into an empty
        // field when editing.
        if (catatan.equals("")) catatan = "Tambah catatan";
        holder.catatan_text.setText(catatan);

        // Both timestamps and the promo price must be decimal integer strings, or Long.parseLong
        // throws NumberFormatException and the bind fails.
        long timestamp_tgl_sekarang = Long.parseLong(recyclerModels.get(position).getTimestamp_tgl_sekarang());
        long timestamp_promo_berakhir = Long.parseLong(recyclerModels.get(position).getTimestamp_promo_berakhir());
        long harga_promo = Long.parseLong(recyclerModels.get(position).getHarga_promo());
        // The promo applies while the current time is at or before the end and the promo price is
        // positive. For example, now 1000, end 1500 and promo 5000 show the struck harga plus the
        // promo price, while promo 0 or now 1600 shows only the plain harga.
        if (timestamp_tgl_sekarang <= timestamp_promo_berakhir && harga_promo > 0) {
            // run promo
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
                // guard, the cart may only hold menus of one kuliner

                if (sqliteHelper.getKulinerId() == null || recyclerModels.get(position).getKuliner_id().equals(sqliteHelper.getKulinerId())) {
                    // Switches the row to its in-cart state starting at quantity 1, the same value
                    // written to the model and to the new cart row.
                    holder.button_beli.setVisibility(View.GONE);
                    holder.container_num.setVisibility(View.VISIBLE);
                    holder.catatan.setVisibility(View.VISIBLE);
                    holder.catatan_text.setVisibility(View.VISIBLE);
                    holder.quantity_item.setText("1");

                    // MinumanModel is immutable, so setQuantity rebuilds the whole entry with just
                    // the quantity replaced. The same pattern is used below.
                    setQuantity(position, "1");

                    // The cart row copies every model field with quantity 1 and an empty note,
                    // which later displays as the placeholder.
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

                    // Broadcast only after the insert, so anything reacting to it already finds
                    // the new row in the cart.
                    send_command("insert");
                } else {
                    // popup replace old kuliner cart, cuz single store kind of order !
                    replace_prompt(holder, position);
                }
            }
        });

        holder.decrease_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is read from the row's text, not the model. Above 1 it drops by one
                // (3 becomes 2) and the cart row is updated. At 1 the item leaves the cart: text
                // and model go to 0, the buy button returns and the row is deleted by id.
                if (Integer.parseInt(holder.quantity_item.getText().toString()) > 1) {
                    String minus_qty = String.valueOf(Integer.parseInt(holder.quantity_item.getText().toString()) - 1);
                    holder.quantity_item.setText(minus_qty);

                    setQuantity(position, minus_qty);

                    sqliteHelper.updateQty(recyclerModels.get(position).getId(), minus_qty);
                    send_command("updateQty");
                } else {
                    holder.quantity_item.setText("0");
                    setQuantity(position, "0");

                    holder.button_beli.setVisibility(View.VISIBLE);
                    holder.container_num.setVisibility(View.GONE);

                    holder.catatan.setVisibility(View.GONE);
                    holder.catatan_text.setVisibility(View.GONE);

                    sqliteHelper.deleteById(recyclerModels.get(position).getId());
                    send_command("deleteById");
                }
            }
        });

        holder.increase_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper bound is applied here; for example 2 becomes 3 in the text, the model
                // and the cart row before updateQty is broadcast.
                String add_qty = String.valueOf(Integer.parseInt(holder.quantity_item.getText().toString()) + 1);
                holder.quantity_item.setText(add_qty);

                setQuantity(position, add_qty);

                sqliteHelper.updateQty(recyclerModels.get(position).getId(), add_qty);
                send_command("updateQty");
            }
        });
        // Tapping either the note icon or its text opens the same dialog, seeded with the text
        // currently shown, which may be the placeholder.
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

        // if the menu is already in the local cart, show its quantity controls
        Cursor cartCursor = sqliteHelper.getCursor(recyclerModels.get(position).getId());
        // Only the row count matters, and the cursor is closed at once so no cursor stays open
        // after each bind.
        boolean inCart = cartCursor.getCount() > 0;
        cartCursor.close();
        // Both branches set every control's visibility because RecyclerView reuses holders, and a
        // reused row would otherwise keep the previous item's state. This check runs last, so for
        // menus no longer in the cart it overrides the quantity shown above.
        if (inCart) {
            holder.button_beli.setVisibility(View.GONE);
            holder.container_num.setVisibility(View.VISIBLE);
            holder.catatan.setVisibility(View.VISIBLE);
            holder.catatan_text.setVisibility(View.VISIBLE);
        } else {
            holder.quantity_item.setText("0");
            setQuantity(position, "0");

            holder.button_beli.setVisibility(View.VISIBLE);
            holder.container_num.setVisibility(View.GONE);

            holder.catatan.setVisibility(View.GONE);
            holder.catatan_text.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up each child view once when a row is inflated, so later binds reuse these references
     * instead of searching the view tree again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final ImageView decrease_item;
        private final ImageView increase_item;
        private final ImageView catatan;
        private final TextView nama;
        private final TextView harga;
        private final TextView harga_strike;
        private final TextView harga_promo;
        private final TextView quantity_item;
        LinearLayout container_num;
        Button button_beli;
        private final TextView catatan_text;

        MyViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            decrease_item = itemView.findViewById(R.id.decrease_item);
            increase_item = itemView.findViewById(R.id.increase_item);
            catatan = itemView.findViewById(R.id.catatan);

            nama = itemView.findViewById(R.id.nama);
            harga = itemView.findViewById(R.id.harga);
            harga_strike = itemView.findViewById(R.id.harga_strike);
            harga_promo = itemView.findViewById(R.id.harga_promo);
            quantity_item = itemView.findViewById(R.id.quantity_item);
            container_num = itemView.findViewById(R.id.container_num);

            button_beli = itemView.findViewById(R.id.button_beli);
            catatan_text = itemView.findViewById(R.id.catatan_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * Shows the given image URL enlarged in a dialog. The window background is made transparent so
     * only the template layout is seen, and tapping the image container, pressing back or touching
     * outside closes it.
     */
    private void image_modal(String image) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View custom_layout = inflater.inflate(R.layout.template_image_modal_square, null);
        ImageView imageView = custom_layout.findViewById(R.id.image);
        RelativeLayout close = custom_layout.findViewById(R.id.container_image);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        Glide.with(context).load(image).into(imageView);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(custom_layout);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Edits one row's note: the placeholder is shown as an empty field, and on confirm the text
     * goes to the row view, the model and the cart before the dialog closes.
     */
    private void catatan_dialog(MyViewHolder holder, int position, String catatan) {
        final AlertDialog catatanDialog = new AlertDialog.Builder(context).create();
        view = LayoutInflater.from(context).inflate(R.layout.template_tambah_catatan, null);
        TextView header = view.findViewById(R.id.txt_title);
        TextView txt_catatan = view.findViewById(R.id.txt_catatan);
        ImageView goBack = view.findViewById(R.id.goback);
        Button btnTambah = view.findViewById(R.id.btnTambah);

        header.setText(recyclerModels.get(position).getNama());

        if (catatan.equals("Tambah catatan")) catatan = "";
        txt_catatan.setText(catatan);

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catatanDialog.dismiss();
            }
        });
        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String catatan2 = txt_catatan.getText().toString();

                // an empty note restores the 'Tambah catatan' placeholder
                if (catatan2.length() < 1) {
                    // An empty entry stores the placeholder in the model but an empty string in
                    // the cart, so the cart never holds the placeholder text.
                    holder.catatan_text.setText("Tambah catatan");

                    recyclerModels.set(position, new MinumanModel(
                            recyclerModels.get(position).getId(),
                            recyclerModels.get(position).getKuliner_id(),
                            recyclerModels.get(position).getNama(),
                            recyclerModels.get(position).getQty(),
                            recyclerModels.get(position).getHarga(),
                            recyclerModels.get(position).getHarga_promo(),
                            recyclerModels.get(position).getTimestamp_tgl_sekarang(),
                            recyclerModels.get(position).getTimestamp_promo_berakhir(),
                            recyclerModels.get(position).getImage(),
                            "Tambah catatan"));

                    sqliteHelper.updateCatatan(recyclerModels.get(position).getId(), "");
                    send_command("updateCatatan");
                    catatanDialog.dismiss();
                } else {
                    holder.catatan_text.setText(catatan2);

                    // The model and the cart both get the typed text, and the dialog closes only
                    // after the write and the broadcast.
                    recyclerModels.set(position, new MinumanModel(
                            recyclerModels.get(position).getId(),
                            recyclerModels.get(position).getKuliner_id(),
                            recyclerModels.get(position).getNama(),
                            recyclerModels.get(position).getQty(),
                            recyclerModels.get(position).getHarga(),
                            recyclerModels.get(position).getHarga_promo(),
                            recyclerModels.get(position).getTimestamp_tgl_sekarang(),
                            recyclerModels.get(position).getTimestamp_promo_berakhir(),
                            recyclerModels.get(position).getImage(),
                            catatan2));

                    sqliteHelper.updateCatatan(recyclerModels.get(position).getId(), catatan2);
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
        // Argument order must match the MinumanModel constructor: quantity is the fourth argument
        // and the current note the last.
        recyclerModels.set(position, new MinumanModel(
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
     * Asks whether to clear a cart holding another kuliner's menus before adding this one.
     * Declining only closes the dialog, leaving the cart and the row unchanged.
     */
    private void replace_prompt(MyViewHolder holder, int position) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View custom_layout = LayoutInflater.from(context).inflate(R.layout.template_confirm, null);

        Button btnYa = custom_layout.findViewById(R.id.btnYa);
        Button btnTidak = custom_layout.findViewById(R.id.btnTidak);
        TextView txt_content = custom_layout.findViewById(R.id.txt_content);

        txt_content.setText("Bersihkan keranjang belanja sebelumnya dan tambahkan menu dari kuliner ini ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.quantity_item.setText("1");
                holder.button_beli.setVisibility(View.GONE);
                holder.container_num.setVisibility(View.VISIBLE);
                holder.catatan.setVisibility(View.VISIBLE);
                holder.catatan_text.setVisibility(View.VISIBLE);
                setQuantity(position, "1");
                // The table is cleared before the insert, so the new row is the only one left and
                // the cart then holds only this menu's kuliner.
                sqliteHelper.clearTable();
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

                send_command("insert");

                alertDialog.dismiss();
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(custom_layout);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Sends an intent with action trigger_command and the operation name (insert, updateQty,
     * deleteById or updateCatatan) in the command extra through LocalBroadcastManager, so only
     * receivers registered in this app process get it.
     */
    private void send_command(String command) {
        Intent intent = new Intent("trigger_command");
        intent.putExtra("command", command);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
