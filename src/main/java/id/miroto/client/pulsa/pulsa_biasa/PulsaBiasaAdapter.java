/*
 * Shows each product in a grid cell and runs the purchase flow when one is tapped. A tap opens a
 * confirmation naming the product, the number in _global_function.NOMOR_HANDPHONE_PULSA and the
 * formatted price. Confirming checks the session's IS_PIN_ACTIVE value and the leading 0, then
 * posts the top-up with the user's ID and name from the session. A progress dialog covers the
 * request. A "true" status opens a success dialog that can lead to RiwayatPulsa; any other status
 * toasts the server's message.
 */
package id.miroto.client.pulsa.pulsa_biasa;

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

public class PulsaBiasaAdapter extends RecyclerView.Adapter<PulsaBiasaAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<PulsaBiasaModel> recyclerModels;

    public PulsaBiasaAdapter(Context context, ArrayList<PulsaBiasaModel> recyclerModels) {

        this.context = context;
        this.recyclerModels = recyclerModels;

    }

    /**
     * Caches the three labels and the clickable container of one pulsa_layout cell, so binding
     * does not look them up again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView product_name;
        private final TextView price;

        private final LinearLayout container;

        MyViewHolder(View view) {

            super(view);
            title = view.findViewById(R.id.title);
            product_name = view.findViewById(R.id.product_name);
            price = view.findViewById(R.id.price);

            container = view.findViewById(R.id.container);

        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.pulsa_layout, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Only empties the list, which is the caller's own object. Callers must notify the adapter
     * themselves, as the activity does after each call.
     */
    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    /**
     * The title shows the nominal, not the product name. The price goes through FormatRupiah for
     * display, while send_topup posts the raw harga.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.title.setText(recyclerModels.get(position).getNominal());
        holder.product_name.setText(recyclerModels.get(position).getNama_produk());
        holder.price.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga()));

        // The listener is set on every bind and replaces the one left from the cell's previous
        // item.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                konfirmasi(position);
            }
        });

    }

    /**
     * Builds the confirmation for the item at position. The goback icon and the no button only
     * dismiss it, and nothing is sent.
     */
    private void konfirmasi(int position){

        final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context).create();

        LayoutInflater inflater = LayoutInflater.from(context);
        View subView = inflater.inflate(R.layout.template_konfirmasi_pulsa, null);

        ImageView goback = subView.findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        TextView txtDeskripsi = subView.findViewById(R.id.txtDeskripsi);
        // The number comes from the global field written by the activity's text watcher, so it
        // shows what the search field held at tap time.
        txtDeskripsi.setText("Kamu akan membeli pulsa " + recyclerModels.get(position).getNama_produk() + " ke nomor " +_global_function.NOMOR_HANDPHONE_PULSA +
                " seharga " + _global_function.FormatRupiah(recyclerModels.get(position).getHarga()) + " ?");

        Button btnYa = subView.findViewById(R.id.btnYa);
        Button btnTidak = subView.findViewById(R.id.btnTidak);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String set_pin = _sessionManager.getValue(context, "IS_PIN_ACTIVE");
                // A value of "0" blocks the purchase with a toast and keeps the dialog open, so
                // the user can still back out.
                if(set_pin.equals("0")){
                    Toast.makeText(context, "Saldo anda belum aktif, anda tidak dapat melakukan transaksi ini", Toast.LENGTH_LONG).show();
                }else{

                    // The leading 0 is checked again here because the global number is written on
                    // every edit, including edits the activity rejected.
                    if(_global_function.NOMOR_HANDPHONE_PULSA.substring(0, 1).equals("0")){
                        // The button is disabled before the dialog is dismissed, which stops a
                        // second tap from sending a second top-up while the dialog closes.
                        btnYa.setEnabled(false);
                        alertDialog.dismiss();
                        send_topup(recyclerModels.get(position).getKode_produk(),
                                _global_function.NOMOR_HANDPHONE_PULSA,
                                recyclerModels.get(position).getHarga(),
                                recyclerModels.get(position).getMulti(),
                                recyclerModels.get(position).getNama_produk(),
                                recyclerModels.get(position).getCategory());

                    }else{
                        Toast.makeText(context, "Format nomor salah", Toast.LENGTH_LONG).show();
                    }

                }

            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(subView);
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

    /**
     * Posts one top-up. kode_produk is sent as buyer_sku_code and harga as harga_jual, together
     * with the session's ID as client_id and FULLNAME as full_name.
     */
    private void send_topup(String buyer_sku_code,
                            String no_hp,
                            String harga_jual,
                            String multi,
                            String nama_produk,
                            String category){

        String id = _sessionManager.getValue(context, "ID");
        String full_name = _sessionManager.getValue(context, "FULLNAME");

        _pDialog pDialog = new _pDialog(context,"Mohon Tunggu...");
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL+"pulsa_api/topup/")
                .addBodyParameter("client_id", id)
                .addBodyParameter("full_name", full_name)
                .addBodyParameter("buyer_sku_code", buyer_sku_code)
                .addBodyParameter("nama_produk", nama_produk)
                .addBodyParameter("no_hp", no_hp)
                .addBodyParameter("harga_jual", harga_jual)
                .addBodyParameter("multi", multi)
                .addBodyParameter("category", category)
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                Log.e("Response", response.toString());

                // The progress dialog is dismissed first in both callbacks, so it closes whatever
                // the outcome.
                pDialog.dismiss();

                try{

                    // status is compared as text. Android's getString turns a JSON boolean true
                    // into "true", so that form matches too.
                    if(response.getString("status").equals("true")){

                        done();


                    }else{
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                    }

                }catch (JSONException e){
                    Log.e("Catch Exception", e.toString());
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(ANError anError) {
                pDialog.dismiss();
                Toast.makeText(context, "Terjadi kesalahan pada koneksi server", Toast.LENGTH_LONG).show();
                Log.e("Query Exception" ,anError.toString() );
            }
        });

    }

    /**
     * Success dialog. Yes opens RiwayatPulsa from the adapter's context; no just closes it.
     */
    private void done(){

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = LayoutInflater.from(context);
        View subView = inflater.inflate(R.layout.template_sukses_single, null);


        Button btnYa = subView.findViewById(R.id.btnYa);
        Button btnTidak = subView.findViewById(R.id.btnTidak);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

                Intent intent = new Intent(context, RiwayatPulsa.class);
                context.startActivity(intent);

            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(subView);
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

}
