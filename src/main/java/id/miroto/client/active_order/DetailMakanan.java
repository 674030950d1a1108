/*
 * Shows a food order in three parts. The cost breakdown comes from intent extras, the ordered
 * items come from the zona/get_jasa_desc endpoint, and the kitchen serving status comes from
 * kuliner/get_serving_status. The serving status is fetched on start, again on each
 * swipe-to-refresh, and again whenever a local "service_command" broadcast carries a command
 * containing "kuliner_serving". The receiver is registered at the start of onCreate and removed in
 * onDestroy, and load_serving relies on the session and ORDERID that onCreate fills in.
 */
package id.miroto.client.active_order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.detail_makanan.Adapter;
import id.miroto.client.active_order.detail_makanan.Model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMakanan extends AppCompatActivity {
    private Adapter adapter;
    /**
     * Rows for the item list; it is handed to the Adapter constructor, and load later appends to
     * this same list.
     */
    private ArrayList<Model> models;
    private _sessionManager sessionManager;
    /**
     * A snapshot taken once in onCreate; load_serving reads the client ID from it.
     */
    private HashMap<String, String> session;
    private String ORDERID;
    /**
     * Its spinner is stopped in both callbacks of load_serving, whether the request succeeded or
     * failed.
     */
    private SwipeRefreshLayout swipeRefresh;
    private TextView txt_status;
    private LinearLayout unbalance_container;
    private String KULINER_ID;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_order_detail_makanan);
        // mMessageReceiver is a field initializer, so it already exists when registration runs
        // this early.
        reg_service_broadcaster();
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        Intent intent = getIntent();
        ORDERID = intent.getStringExtra("ORDERID");
        String BIAYA_DELIVERY = intent.getStringExtra("BIAYA_DELIVERY");
        String BIAYA_MAKANAN = intent.getStringExtra("BIAYA_MAKANAN");
        String BIAYA_LAYANAN = intent.getStringExtra("BIAYA_LAYANAN");
        String BIAYA_LAYANAN_CAPTION = intent.getStringExtra("BIAYA_LAYANAN_CAPTION");
        String MARKUP_KULINER = intent.getStringExtra("MARKUP_KULINER");
        // A missing service fee is treated as "0", so the formatting, the visibility test and the
        // total below all get a number.
        if (BIAYA_LAYANAN == null) {
            BIAYA_LAYANAN = "0";
        }

        TextView txt_biaya_layanan = (TextView) findViewById(R.id.txt_biaya_layanan);
        TextView biaya_layanan_caption = (TextView) findViewById(R.id.biaya_layanan_caption);
        LinearLayout biaya_layanan_container = (LinearLayout) findViewById(R.id.biaya_layanan_container);
        txt_biaya_layanan.setText(_global_function.FormatRupiah(BIAYA_LAYANAN));
        biaya_layanan_caption.setText(BIAYA_LAYANAN_CAPTION);
        // This is an exact text comparison: "0" hides the fee row, and any other text, including
        // "0.0", shows it.
        if (BIAYA_LAYANAN.equals("0")) {
            biaya_layanan_container.setVisibility(View.GONE);
        } else {
            biaya_layanan_container.setVisibility(View.VISIBLE);
        }
        // jika markup kuliner 0 sembunyikan, selain 0 perlihatkan
        unbalance_container = (LinearLayout) findViewById(R.id.unbalance_container);
        if (MARKUP_KULINER.equals("0")) {
            unbalance_container.setVisibility(View.GONE);
        } else {
            unbalance_container.setVisibility(View.VISIBLE);
        }


        TextView txt_makanan = (TextView) findViewById(R.id.txt_harga_makanan);
        TextView txt_delivery = (TextView) findViewById(R.id.txt_delivery);
        TextView txt_total = (TextView) findViewById(R.id.txt_total_harga);
        txt_makanan.setText(_global_function.FormatRupiah(BIAYA_MAKANAN));
        txt_delivery.setText(_global_function.FormatRupiah(BIAYA_DELIVERY));
        // The three extras are parsed as doubles and summed, and the sum is formatted as text; for
        // example, food 25000, delivery 8000 and fee 2000 give "35000.0" before FormatRupiah.
        txt_total.setText(_global_function.FormatRupiah(String.valueOf(Double.parseDouble(BIAYA_MAKANAN) + Double.parseDouble(BIAYA_DELIVERY) + Double.parseDouble(BIAYA_LAYANAN))));

        models = new ArrayList<>();
        adapter = new Adapter(this, models);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        // Nested scrolling is turned off, so the list moves with its scrolling parent instead of
        // scrolling on its own.
        rv.setNestedScrollingEnabled(false);

        //serving status section
        txt_status = (TextView) findViewById(R.id.txt_status);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting with zero delay runs load_serving on a later pass of the main looper
                // rather than inside the refresh callback itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        load_serving();
                    }
                }, 0);
            }
        });
        // Both requests start together and finish independently; neither waits on the other's
        // result.
        load();
        load_serving();

    }

    //=================================================================================
    private void reg_service_broadcaster() {
        // Only broadcasts sent through LocalBroadcastManager with the action "service_command"
        // reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("service_command"));
    }

    //=================================================================================
    private void unreg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    //=================================================================================
    @Override
    protected void onDestroy() {
        // Unregistering drops LocalBroadcastManager's reference to the receiver, which holds this
        // activity, so later broadcasts no longer reach a destroyed screen.
        unreg_service_broadcaster();
        super.onDestroy();
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "service_command" is broadcasted.
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            // This is a substring match, so any command text containing "kuliner_serving"
            // refreshes the status.
            if (command.contains("kuliner_serving")) {
                load_serving();
            }
        }
    };

    //=================================================================================
    private void load_serving() {

        // Sends client_id, order_id, source "customer" and os "android" as form fields; the
        // reply's status is compared as the string "true".
        AndroidNetworking.post(_global_function.API_URL + "kuliner/get_serving_status/")
                .addBodyParameter("client_id", session.get(_sessionManager.ID))
                .addBodyParameter("order_id", ORDERID)
                .addBodyParameter("source", "customer")
                .addBodyParameter("os", "android")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        swipeRefresh.setRefreshing(false);
                        try {
                            if (response.getString("status").equals("true")) {
                                String serving_status = response.getString("serving_status");
                                // serving_status is treated as HTML and rendered with its markup
                                // rather than as plain text.
                                txt_status.setText(Html.fromHtml(serving_status));

                            } else {
                                // Messages of three characters or fewer, such as "ok", are not
                                // shown to the user.
                                if (response.getString("message").length() > 3) {
                                    Toast.makeText(DetailMakanan.this, response.getString("message"), Toast.LENGTH_LONG).show();
                                } else {

                                }

                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        //response error
                        swipeRefresh.setRefreshing(false);
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    //=================================================================================
    private void load() {

        // Fetches the ordered items and kuliner_id; only order_id is sent.
        AndroidNetworking.post(_global_function.API_URL + "zona/get_jasa_desc/")
                .addBodyParameter("order_id", ORDERID)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The loading view is hidden as soon as a response arrives, before any
                        // parsing.
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        try {
                            KULINER_ID = response.getString("kuliner_id");
                            JSONArray jsonArray = response.getJSONArray("result");
                            // Each element of result becomes one Model, in the order received. All
                            // six fields must be present: a missing one throws at that element,
                            // and the rows already added stay in the list.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);

                                String nama = jobj.getString("nama");
                                String qty = jobj.getString("qty");
                                String harga = jobj.getString("harga");
                                String harga_promo = jobj.getString("harga_promo");
                                String image = jobj.getString("image");
                                String catatan = jobj.getString("catatan");

                                models.add(new Model(
                                        nama,
                                        qty,
                                        harga,
                                        harga_promo,
                                        image,
                                        catatan
                                ));
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        //response error
                        Log.e("Query Exception", anError.toString());
                    }
                });

    }

    //=================================================================================
    public void back(View view) {
        finish();
    }
}
