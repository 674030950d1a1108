/*
 * Shows a list of game top-up products as rows with name and price, and turns a tapped row into a
 * purchase. Tapping a row opens a confirmation dialog built from that product, the target ID held
 * in `_global_function.NOMOR_HANDPHONE_PULSA` and the formatted price. Confirming checks the
 * session's PIN-active flag, then posts the top-up together with the client ID and full name from
 * the session, behind a progress dialog. A response whose status is "true" opens a success dialog
 * that can open the purchase history screen; any other status shows the server's message in a
 * toast. The row list is held by reference, so the activity that passes it in and this adapter
 * change the same rows.
 */
package id.miroto.client.pulsa.games.free_fire;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;
import id.miroto.client.pulsa.riwayat.RiwayatPulsa;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
    /**
     * This is the caller's list object itself, assigned directly in the constructor, so rows the
     * activity adds appear here once it calls notifyDataSetChanged.
     */
    private final ArrayList<Model> recyclerModels;
    private final Context context;

    public Adapter(Context context, ArrayList<Model> recyclerModel) {
        this.context = context;
        this.recyclerModels = recyclerModel;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches each row view itself.
        return new MyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.games_layout, viewGroup, false));
    }

    /**
     * Empties the shared list but does not notify the RecyclerView, so callers must call
     * notifyDataSetChanged afterwards to redraw.
     */
    public void clearItem() {
        this.recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int i) {
        myViewHolder.product_name.setText(recyclerModels.get(i).getNama_produk());
        // The price arrives as a string and is passed to FormatRupiah for display.
        myViewHolder.price.setText(_global_function.FormatRupiah(recyclerModels.get(i).getHarga()));

        myViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound and is used later to read the
                // product from recyclerModels.
                konfirmasi(i);
            }
        });

    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView
                product_name,
                price;

        private final LinearLayout container;

        // Constructor //
        MyViewHolder(View view) {
            super(view);
            product_name = view.findViewById(R.id.product_name);
            price = view.findViewById(R.id.price);
            container = view.findViewById(R.id.container);
        }
    }

    /**
     * Builds the confirmation dialog from a custom layout, and wires back, yes and no buttons for
     * the product at this position.
     */
    private void konfirmasi(final int position) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();

        View view = LayoutInflater.from(this.context).inflate(R.layout.template_konfirmasi_pulsa, null);

        ImageView goback = view.findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        TextView txtDeskripsi = view.findViewById(R.id.txtDeskripsi);
        // The target ID is read when the dialog opens, so it reflects the most recent text the
        // activity stored from its search field.
        txtDeskripsi.setText("Kamu akan membeli " + recyclerModels.get(position).getNama_produk() +" Untuk ID " + _global_function.NOMOR_HANDPHONE_PULSA + " seharga " + _global_function.FormatRupiah(recyclerModels.get(position).getHarga()) + " ?");

        final Button btnYa = view.findViewById(R.id.btnYa);
        Button btnTidak = view.findViewById(R.id.btnTidak);

        btnYa.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String session_active = _sessionManager.getValue(context, "IS_PIN_ACTIVE");
                // A stored value of "0" blocks the purchase with a toast; any other value goes on
                // to the request.
                if (session_active.equals("0")) {
                    Toast.makeText(context, "Saldo anda belum aktif, anda tidak dapat melakukan transaksi ini", Toast.LENGTH_LONG).show();
                } else {
                    // Disabling the button before dismissing keeps a second quick tap from sending
                    // a second top-up.
                    btnYa.setEnabled(false);
                    alertDialog.dismiss();
                    // The argument order must match send_topup: product code, target ID, price,
                    // multi, product name, category.
                    send_topup(recyclerModels.get(position).getKode_produk(), _global_function.NOMOR_HANDPHONE_PULSA, recyclerModels.get(position).getHarga(), recyclerModels.get(position).getMulti(), recyclerModels.get(position).getNama_produk(), recyclerModels.get(position).getCategory());
                }
            }
        });


        btnTidak.setOnClickListener(new View.OnClickListener()
        {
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
     * Posts one top-up request and routes the result either to the success dialog or to a toast.
     */
    private void send_topup(final String kode_produk, final String no_hp, final String price, final String multi, final String nama_produk, final String category)
    {
        // The client ID and full name come from the session store and are sent with the product
        // fields.
        final String client_id_use = _sessionManager.getValue(this.context, "ID");
        final String full_name = _sessionManager.getValue(this.context, "FULLNAME");
        // The progress dialog stays up until onResponse or onError dismisses it.
        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "pulsa_api/topup/")
                .addBodyParameter("client_id", client_id_use)
                .addBodyParameter("full_name", full_name)
                .addBodyParameter("buyer_sku_code", kode_produk)
                .addBodyParameter("nama_produk", nama_produk)
                .addBodyParameter("no_hp", no_hp)
                .addBodyParameter("harga_jual", price)
                .addBodyParameter("multi", multi)
                .addBodyParameter("category", category)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Response", response.toString());
                        // The dialog is dismissed before parsing, so it closes even when the JSON
                        // lacks the expected keys.
                        pDialog.dismiss();
                        try {
                            String status = response.getString("status");
                            // Only the exact string "true" counts as success; any other value
                            // shows the message field instead.
                            if (status.equals("true")) {
                                done();
                            } else {
                                // If "message" is missing, getString throws and the catch below
                                // logs it, so the user sees no toast.
                                String message = response.getString("message");
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            Log.e("Catch Exception", e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Hide Loading
                        pDialog.dismiss();
                        // Network and HTTP failures all show the same connection-error toast; the
                        // details go only to the log.
                        Toast.makeText(context, "Terjadi kesalahan pada koneksi server", Toast.LENGTH_LONG).show();
                        //print error
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Shows the success dialog; "yes" opens the history screen, and "no" simply closes the dialog.
     */
    private void done() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        View view = LayoutInflater.from(this.context).inflate(R.layout.template_sukses_single, null);
        Button btnYa =  view.findViewById(R.id.btnYa);
        Button btnTidak =  view.findViewById(R.id.btnTidak);

        btnYa.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // The history activity is started from the adapter's context, which here is the
                // activity that created the adapter.
                Intent i = new Intent(context, RiwayatPulsa.class);
                context.startActivity(i);
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
}
