/*
 * Displays BlockedModel rows and runs a two-step block flow for a tapped row. The tap posts the
 * client and driver IDs to driver/get_blocked/. The response's "num" and "blocked_text" then set
 * up a confirm dialog. Confirming posts the typed note to driver/send_blocked/. On a "true" status
 * it closes the dialog, shows the server message and broadcasts "blocked_load_trigger", which
 * makes Blocked reload the list that this adapter shares with it.
 */
package id.miroto.client.driverBlocked;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedAdapter extends RecyclerView.Adapter<BlockedAdapter.MyViewHolder>{

    /**
     * The same list object that Blocked fills, so this adapter never copies it.
     */
    private final ArrayList<BlockedModel> recyclerModels;
    private final Context context;

    private final ColorMatrix matrix = new ColorMatrix();

    public BlockedAdapter(Context context, ArrayList<BlockedModel> recyclerModels){
        this.context            = context;
        this.recyclerModels     = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.driver_blocked_layout, parent, false);
        return new MyViewHolder(v);
    }

    /**
     * Does not notify, so the caller must call notifyDataSetChanged afterwards, as Blocked's load
     * does.
     */
    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final ImageView image;
        private final TextView nama_driver, blocked_note, waktu;

        MyViewHolder(View view) {
            super(view);

            container       = view.findViewById(R.id.container);
            image           = view.findViewById(R.id.image);
            nama_driver     = view.findViewById(R.id.nama_driver);
            blocked_note    = view.findViewById(R.id.blocked_note);
            waktu           = view.findViewById(R.id.waktu);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // An empty image name falls back to "default.jpg" under the same prefix. Example:
        // "abc.jpg" loads UPLOAD_PATH + driver_image_path + "abc.jpg", while "" loads UPLOAD_PATH
        // + driver_image_path + "default.jpg".
        if (recyclerModels.get(position).getImage().equals("")){
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") +
                    context.getString(R.string.driver_image_path) + "default.jpg").into(holder.image);
        } else {
            Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") +
                    context.getString(R.string.driver_image_path) + recyclerModels.get(position).getImage()).into(holder.image);
        }

        holder.nama_driver.setText(recyclerModels.get(position).getNama_driver());
        holder.blocked_note.setText(recyclerModels.get(position).getBlocked_note());
        holder.waktu.setText(recyclerModels.get(position).getWaktu());

        // The lambda keeps the bound position and reads that model's driver_id from the list when
        // the row is tapped.
        holder.container.setOnClickListener(view -> getBlockedDriver(recyclerModels.get(position).getDriver_id()));


    }

    private void getBlockedDriver(final String driver_id) {

        // The waiting dialog is dismissed in both callbacks, so it never stays up after the
        // request ends.
        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "driver/get_blocked/")
                .addBodyParameter("client_id", _sessionManager.getValue(context,"ID"))
                .addBodyParameter("driver_id", driver_id)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();

                        try {

                            // These defaults stay empty unless the status is "true". The dialog
                            // still opens then, showing the note field and no content text.
                            String num          = "";
                            String blocked_text = "";

                            if (response.getString("status").equals("true")) {
                                num          = response.getString("num");
                                blocked_text = response.getString("blocked_text");
                            }

                            // The dialog opens for any parsed response. Only a missing key makes
                            // the catch skip it.
                            blocked_dialog(driver_id, num, blocked_text);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    private void blocked_dialog(final String driver_id, String num, String blocked_text) {

        // Created before the button handlers so they can dismiss it or pass it on to sendBlocked.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.template_confirm_blokir_driver, null);

        Button btnYes = dialogLayout.findViewById(R.id.btnYa);
        Button btnNo  = dialogLayout.findViewById(R.id.btnTidak);

        final TextView txtContent = dialogLayout.findViewById(R.id.txt_content);
        final EditText blocked_note = dialogLayout.findViewById(R.id.txt_note);

        // A "num" of "1" hides the note field
        if (num.equals("1")){
            blocked_note.setVisibility(View.GONE);
        } else {
            // Any other value, including the empty default, shows the note field.
            blocked_note.setVisibility(View.VISIBLE);
        }

        // blocked_text is rendered as HTML markup rather than as plain text.
        txtContent.setText(Html.fromHtml(blocked_text));

        // This button does not close the dialog itself. sendBlocked closes it only on success, so
        // after a failure it stays open and the user can try again.
        btnYes.setOnClickListener(view -> {

            sendBlocked(alertDialog, driver_id, blocked_note.getText().toString());

        });

        btnNo.setOnClickListener(view -> {

            alertDialog.dismiss();

        });

        alertDialog.setView(dialogLayout);
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

    /**
     * prevDialog is the confirm dialog, kept open until the server reports success.
     */
    private void sendBlocked(final AlertDialog prevDialog, final String driver_id, final String blocked_note) {

        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "driver/send_blocked/")
                .addBodyParameter("client_id", _sessionManager.getValue(context,"ID"))
                .addBodyParameter("driver_id", driver_id)
                .addBodyParameter("blocked_note", blocked_note)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();
                        try {

                            // Only the exact string "true" counts as success.
                            if (response.getString("status").equals("true")){

                                prevDialog.dismiss();
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                                send_command();

                            } else {

                                // On failure the server message is shown and the confirm dialog
                                // remains open.
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        // A connection error also leaves the confirm dialog open.
                        Toast.makeText(context, "Mohon maaf, terjadi kesalahan koneksi", Toast.LENGTH_LONG).show();
                    }
                });

    }

    // Tells the Blocked screen to reload its list
    private void send_command(){
        // The action string must match the IntentFilter that Blocked registers, or the reload
        // never happens.
        Intent intent = new Intent("blocked_load_trigger");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
