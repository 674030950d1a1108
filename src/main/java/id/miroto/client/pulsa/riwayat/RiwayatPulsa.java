/*
 * Shows the current client's pulsa transaction history as a scrollable list fetched from the
 * server. load() posts the session's "ID" as client_id and rebuilds recyclerModels, which is the
 * same list object the adapter reads, so filling it here changes what the adapter shows. A reload
 * runs on create, on swipe-to-refresh, and when a local broadcast arrives whose "command" extra is
 * "voucher_report". The receiver is registered in onCreate and removed in onDestroy. The session
 * map must be read before the first load(), because the request body uses it.
 */
package id.miroto.client.pulsa.riwayat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatPulsa extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshTransaksi;
    private RiwayatPulsaAdapter recyclerAdapter;
    /**
     * This instance is passed to the adapter unchanged, so rows added here appear once the adapter
     * is notified.
     */
    private ArrayList<RiwayatPulsaModel> recyclerModels;
    private ProgressBar loading;
    HashMap<String, String> session;
    _sessionManager sessionManager;
    _pDialog pDialog;

    /**
     * Receives broadcasts for the "voucher" action registered in reg_service_broadcaster; a
     * command value other than "voucher_report" is ignored.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getStringExtra("command");
            if (cmd.equals("voucher_report")) load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulsa_riwayat);

        // Networking is set up before load() builds any request further down in onCreate.
        AndroidNetworking.initialize(getApplicationContext());
        sessionManager = new _sessionManager(RiwayatPulsa.this);
        // load() reads the "ID" entry of this map, so it has to be assigned before the first
        // load() call below.
        session = sessionManager.getSession();

        // Registered before the first fetch, so a report broadcast that arrives during setup also
        // triggers a reload.
        reg_service_broadcaster();

        loading = findViewById(R.id.loading);
        recyclerModels = new ArrayList<>();
        recyclerAdapter = new RiwayatPulsaAdapter(this, recyclerModels);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefreshTransaksi = findViewById(R.id.swipeRefreshTransaksi);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerAdapter);

        // The request is asynchronous, so the spinner shown on the next line stays up until either
        // callback in load() hides it.
        load();
        loading.setVisibility(View.VISIBLE);

        swipeRefreshTransaksi.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A zero delay posts load() to the end of the main thread's queue instead of
                // calling it directly from inside the refresh callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                },0);

            }
        });

        // When the history screen opens, this removes any of this app's notifications showing with
        // id 1101.
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(1101);

    }

    /**
     * Fetches the full list on every call instead of appending to it. On success the old rows are
     * dropped and each returned row is added, so repeated loads do not duplicate entries. Both
     * callbacks stop the refresh indicator and hide the spinner.
     */
    public void load(){

        AndroidNetworking.post(_global_function.API_URL + "pulsa_transaksi/json_list/")
                .addBodyParameter("client_id",session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Cleared before parsing, so an empty array leaves an empty list.
                        recyclerAdapter.clearItem();
                        swipeRefreshTransaksi.setRefreshing(false);
                        loading.setVisibility(View.GONE);

                        try {

                            // Each object needs all six keys. getString throws on a missing key,
                            // which ends the loop in the catch block and keeps the rows parsed so
                            // far.
                            for(int i=0; i<response.length(); i++){

                                JSONObject jsonObject = response.getJSONObject(i);

                                String order_time = jsonObject.getString("order_timezone");
                                String customer_no = jsonObject.getString("customer_no");
                                String status = jsonObject.getString("status");
                                String price_jual = jsonObject.getString("price_jual");
                                String sn = jsonObject.getString("sn");
                                String nama_produk = jsonObject.getString("nama_produk");

                                recyclerModels.add(new RiwayatPulsaModel(order_time,customer_no,status,price_jual,sn,nama_produk));
                                // Notifying after each row means rows already added are shown even
                                // if a later row fails to parse.
                                recyclerAdapter.notifyDataSetChanged();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        swipeRefreshTransaksi.setRefreshing(false);
                        loading.setVisibility(View.GONE);
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    // Reloads the list when a voucher report broadcast arrives
    private void reg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("voucher"));
    }
    private void unreg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver cannot call load() after the
        // activity is destroyed.
        unreg_service_broadcaster();
    }
}
