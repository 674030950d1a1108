/*
 * Lists the devices on which the current client has logged in and lets the user log out of all of
 * them. load() posts the session's "ID" and turns each returned record into a
 * RiwayatPerangkatRecyclerModel. Each model holds a device name, a login-time sentence, the
 * is_login flag, and a label showing whether the record's IMEI matches the session's. The logout
 * button opens a confirm dialog, and confirming calls logoutAll with the session's ID and IMEI. A
 * "true" status in the reply clears the session and restarts the app at LoginDashboard in a fresh
 * task. recyclerModels is the same list object the adapter reads.
 */
package id.miroto.client.riwayat_perangkat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.miroto.client.LoginDashboard;
import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatPerangkat extends AppCompatActivity {

    _sessionManager sessionManager;
    HashMap<String, String> session;
    /**
     * Placeholder made visible at the start of each load() and hidden by both of its callbacks.
     */
    private FrameLayout recyclerShimmer;
    private RiwayatPerangkatRecyclerAdapter recyclerAdapter;
    private ArrayList<RiwayatPerangkatRecyclerModel> recyclerModels;
    _pDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.riwayat_perangkat);

        // Networking is set up before load() and logoutAll build any request.
        AndroidNetworking.initialize(getApplicationContext());
        sessionManager = new _sessionManager(RiwayatPerangkat.this);
        session = sessionManager.getSession();

        recyclerShimmer = findViewById(R.id.recyclerShimmer);
        recyclerModels = new ArrayList<>();
        recyclerAdapter = new RiwayatPerangkatRecyclerAdapter(this, recyclerModels);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnLogoutAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // btnYa, btnTidak or a cancel dismisses this dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(RiwayatPerangkat.this).create();
                // Inflated with a null parent because the dialog attaches this view itself through
                // setView below.
                View dialog_view = (LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm, null));

                Button btnYa = dialog_view.findViewById(R.id.btnYa);
                Button btnTidak = dialog_view.findViewById(R.id.btnTidak);
                TextView txt_content = dialog_view.findViewById(R.id.txt_content);
                txt_content.setText("Keluar dari semua perangkat ?");

                btnYa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // The confirm dialog is dismissed first, so it is gone before logoutAll
                        // shows its progress dialog.
                        logoutAll(session.get("ID"),session.get("IMEI"));
                    }
                });

                btnTidak.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(dialog_view);
                alertDialog.setCancelable(true);
                alertDialog.show();

            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerAdapter);

        // The first fetch starts only after the adapter is attached to the RecyclerView.
        load(session.get("ID"));

    }

    /**
     * Replaces the whole list with the server's records on success. The shimmer is shown at the
     * start of every call and hidden in either callback.
     */
    public void load(final String client_id){

        recyclerShimmer.setVisibility(View.VISIBLE);

        AndroidNetworking.post(_global_function.API_URL + "user_client/riwayat_perangkat_json_list/")
                .addBodyParameter("client_id",client_id)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Cleared before parsing so a reload does not duplicate rows; an empty
                        // array leaves the list empty.
                        recyclerAdapter.clearItem();
                        recyclerShimmer.setVisibility(View.GONE);

                        try {

                            // A missing key throws JSONException, which ends the loop in the catch
                            // block and keeps the rows already added.
                            for(int i=0; i<response.length(); i++){
                                JSONObject jsonObject = response.getJSONObject(i);

                                String manufacturer = jsonObject.getString("log_manufacturer");
                                String model = jsonObject.getString("log_model");

                                String date_timezone = jsonObject.getString("log_date_timezone");
                                String hour_timezone = jsonObject.getString("log_hour_timezone");

                                String is_login = jsonObject.getString("is_login");
                                String log_imei = jsonObject.getString("log_imei");

                                String content_a = manufacturer + " " + model;
                                // Example: hour_timezone "08:30" gives "Login pada <date from
                                // IndonesiaTglLong> pukul 08:30".
                                String content_b = "Login pada " + _global_function.IndonesiaTglLong(date_timezone) + " pukul " + hour_timezone;

                                // The leading space in each label is needed because the adapter
                                // appends the label directly after "Online" or "Logged Out".
                                String content_c = "";
                                // log_imei is the receiver of equals, so a null session IMEI gives
                                // false here and the row is labelled "Perangkat Lain".
                                if(log_imei.equals(session.get("IMEI"))){
                                    content_c = " (Perangkat Saya)";
                                }else{
                                    content_c = " (Perangkat Lain)";
                                }

                                recyclerModels.add(new RiwayatPerangkatRecyclerModel(content_a,content_b,is_login,content_c));
                                recyclerAdapter.notifyDataSetChanged();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        recyclerShimmer.setVisibility(View.GONE);
                        // The client ID is appended to the logged error to show which account's
                        // fetch failed.
                        Log.e("Query Exception", anError.toString() + session.get("ID"));
                    }
                });
    }

    /**
     * Sends both client_id and imei and reads the reply as a JSON object. Its "status" string is
     * compared with "true"; any other value shows the server's "message" in a toast instead. The
     * non-cancelable progress dialog is dismissed on the success, JSON-error and network-error
     * paths.
     */
    private void logoutAll(final String client_id, final String imei){

        pDialog = new _pDialog(RiwayatPerangkat.this, "Mohon Tunggu..." );
        pDialog.setCancelable(false);
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "user_client/json_logout_all_device/")
                .addBodyParameter("client_id",client_id)
                .addBodyParameter("imei",imei)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // Compared as a string; org.json's getString also turns a JSON boolean
                            // true into "true", so both forms match.
                            if(response.getString("status").equals("true")){
                                logout_device();
                            }else{
                                Toast.makeText(getApplicationContext(),response.getString("message"), Toast.LENGTH_LONG).show();
                            }

                            pDialog.dismiss();

                        } catch (JSONException e) {
                            Log.e("Query Exception", e.toString());
                            pDialog.dismiss();
                            e.printStackTrace();
                        }


                    }
                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        // A transport failure shows the app's offline_message string rather than a
                        // server message.
                        Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Clears the stored session, then starts LoginDashboard. NEW_TASK with CLEAR_TASK removes
     * every activity already in the task, so back cannot return here. TASK_ON_HOME puts the home
     * screen behind the new task.
     */
    private void logout_device(){

        sessionManager.logout();
        Intent intent = new Intent(getApplicationContext(), LoginDashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        finish();

    }

}
