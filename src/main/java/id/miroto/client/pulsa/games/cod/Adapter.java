/*
 * Shows game top-up products in a RecyclerView and drives the purchase of a tapped item. Binding
 * sets the name and formatted price, and a tap opens a confirmation dialog. Confirming posts a
 * top-up request, and a success reply opens a dialog that can jump to the history screen. The
 * product list is owned by the caller and shared by reference, so clearItem and outside changes
 * act on the same ArrayList. The target ID is not kept here: the dialog text and the request each
 * read the global NOMOR_HANDPHONE_PULSA at the moment they run.
 */
package id.miroto.client.pulsa.games.cod;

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
     * The same list instance the activity fills. The adapter never copies it, so additions made
     * elsewhere appear after a notify call.
     */
    private final ArrayList<Model> recyclerModels;
    private final Context context;

    public Adapter(Context context, ArrayList<Model> recyclerModels){
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.games_layout, parent, false));
    }

    /**
     * Empties the shared list without notifying. The caller must call notifyDataSetChanged
     * afterwards, as COD does, or the RecyclerView keeps drawing rows that no longer exist in the
     * list.
     */
    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        holder.product_name.setText(recyclerModels.get(position).getNama_produk());
        // Harga arrives from the server as a string and is turned into a rupiah display by
        // FormatRupiah.
        holder.price.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga()));

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time decides which model the dialog and the
                // purchase use.
                konfirmasi(position);
            }
        });

    }

    private void konfirmasi(final int position){
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater1 = LayoutInflater.from(context);
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView below.
        View dialogLayout = inflater1.inflate(R.layout.template_konfirmasi_pulsa, null);

        ((ImageView) dialogLayout.findViewById(R.id.goback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        TextView txtDeskripsi = (TextView)dialogLayout.findViewById(R.id.txtDeskripsi);

        txtDeskripsi.setText("Kamu akan membeli " + recyclerModels.get(position).getNama_produk() + " Untuk ID " + _global_function.NOMOR_HANDPHONE_PULSA +" seharga "+_global_function.FormatRupiah(recyclerModels.get(position).getHarga())+" ?");

        final Button btnYa = (Button) dialogLayout.findViewById(R.id.btnYa);
        Button btnTidak = (Button) dialogLayout.findViewById(R.id.btnTidak);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An IS_PIN_ACTIVE value of "0" blocks the purchase with a message. Any other
                // value continues to the request.
                if( _sessionManager.getValue(context, "IS_PIN_ACTIVE").equals("0") ){
                    Toast.makeText(context, "Saldo anda belum aktif, anda tidak dapat melakukan transaksi ini", Toast.LENGTH_LONG).show();
                }else{
                    // The button is disabled before dismissing, so a second quick tap cannot send
                    // a second request while the dialog is still on screen.
                    btnYa.setEnabled(false);
                    alertDialog.dismiss();
                    send_topup(
                            recyclerModels.get(position).getKode_produk(),
                            _global_function.NOMOR_HANDPHONE_PULSA,
                            recyclerModels.get(position).getHarga(),
                            recyclerModels.get(position).getMulti(),
                            recyclerModels.get(position).getNama_produk(),
                            recyclerModels.get(position).getCategory()
                    );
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
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Sends the purchase as form fields, together with the session's client ID and full name, and
     * shows a wait dialog meanwhile. Every field goes as a string, exactly as the model holds it.
     */
    private void send_topup(final String kode_produk, String no_hp, String harga, String multi, String product_name, String category){

        final String client_id = _sessionManager.getValue(context, "ID");
        final String full_name = _sessionManager.getValue(context, "FULLNAME");

        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL+"pulsa_api/topup/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("full_name", full_name)
                .addBodyParameter("buyer_sku_code", kode_produk)
                .addBodyParameter("nama_produk", product_name)
                .addBodyParameter("no_hp", no_hp)
                .addBodyParameter("harga_jual", harga)
                .addBodyParameter("multi", multi)
                .addBodyParameter("category", category)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Response", response.toString());
                        // The wait dialog is dismissed on both the success and the error path,
                        // before any message or dialog is shown.
                        pDialog.dismiss();
                        try {
                            // Success is signalled by status being "true". Any other status shows
                            // the server's message text, and a reply missing these keys is only
                            // logged.
                            if (response.getString("status").equals("true")) {
                                done();
                            } else {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.e("Catch Exception", e.toString() );e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        // Network and HTTP failures end here with a generic connection message and
                        // no retry.
                        Toast.makeText(context, "Terjadi kesalahan pada koneksi server", Toast.LENGTH_LONG).show();
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Success dialog. Ya dismisses it and opens the top-up history; Tidak only dismisses it.
     */
    private void done(){
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater1 = LayoutInflater.from(context);
        View dialogLayout = inflater1.inflate(R.layout.template_sukses_single, null);

        Button btnYa = (Button) dialogLayout.findViewById(R.id.btnYa);
        Button btnTidak = (Button) dialogLayout.findViewById(R.id.btnTidak);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                Intent intent = new Intent(context, RiwayatPulsa.class);
                // Started from the adapter's context. With an activity context, as COD supplies,
                // no extra intent flags are needed.
                context.startActivity(intent);
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogLayout);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Caches the three views of one games_layout row, so binding does not look them up again for
     * each item.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView product_name;
        private final TextView price;
        private final LinearLayout container;
        MyViewHolder(View view) {
            super(view);
            product_name = view.findViewById(R.id.product_name);
            price = view.findViewById(R.id.price);
            container = view.findViewById(R.id.container);
        }
    }
}
