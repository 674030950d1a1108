/*
 * Shows the signed-in client's transaction history in a scrolling list fetched from the server.
 * onCreate sets up networking and the session. It builds a RecyclerView whose adapter is given the
 * same ArrayList the activity later fills, then calls show_transaksi once; pulling to refresh
 * calls it again. On any reply, show_transaksi hides the shimmer placeholder and stops the refresh
 * spinner, then either shows the empty-state view or turns each JSON result into a row model. The
 * fare shown on each row is computed here by parseTarif as the sum of two server fields.
 */
package id.miroto.client.transaksi.riwayat_transaksi;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatTransaksi extends AppCompatActivity {

    private ArrayList<RiwayatTransaksiRecyclerModel> transaksiRecyclerModels;
    private RiwayatTransaksiRecyclerAdapter transaksiRecyclerAdapter;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    private SwipeRefreshLayout swipeRefreshTransaksi;
    private FrameLayout transaksiRecyclerShimmer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaksi_riwayat);

        // Each request made by this activity goes through this client, so a connect or read that
        // takes longer than 10 seconds ends in onError rather than hanging.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        // The session map is read once here, and its ID entry is the client_id sent on every
        // fetch.
        sessionManager = new _sessionManager(RiwayatTransaksi.this);
        session = sessionManager.getSession();

        //klik tombol back
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefreshTransaksi = findViewById(R.id.swipeRefreshTransaksi);
        transaksiRecyclerShimmer = findViewById(R.id.recyclerShimmerTransaksi);
        transaksiRecyclerModels = new ArrayList<>();
        // The adapter receives the list itself, so rows that show_transaksi adds to
        // transaksiRecyclerModels appear once notifyDataSetChanged is called.
        transaksiRecyclerAdapter = new RiwayatTransaksiRecyclerAdapter(this, transaksiRecyclerModels);

        RecyclerView recyclerView = findViewById(R.id.recycler_view_transaksi);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(transaksiRecyclerAdapter);

        //view transaksi
        show_transaksi();

        //manual refresh/reload
        swipeRefreshTransaksi.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is posted to a Handler on the main thread's looper with zero delay,
                // so show_transaksi runs on a later pass of the message loop instead of inside the
                // refresh callback. The spinner keeps spinning until a response or an error turns
                // it off.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show_transaksi();
                    }
                }, 0);
            }
        });
    }


    /**
     * Parses a money string into an exact BigDecimal after trimming whitespace. Any text that is
     * not a number, such as the string null that org.json gives for a JSON null, yields zero, so a
     * missing price adds nothing to a sum.
     */
    private static BigDecimal parseTarif(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }


    /* menampilkan transaksi */
    private void show_transaksi() {
        // Posts client_id as a form field and expects an object with a status string and, when
        // status is true, a result array of transaction objects.
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_all_json_list/")
                .addBodyParameter("client_id", session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // These three steps run before any parsing, so the placeholder and the
                        // refresh spinner are cleared on every response, including one whose JSON
                        // cannot be read.
                        transaksiRecyclerAdapter.clearItem();
                        transaksiRecyclerShimmer.setVisibility(View.GONE);
                        swipeRefreshTransaksi.setRefreshing(false);
                        // Status is compared as text, so any value other than the string true, for
                        // example false or 1, is treated as having no transactions and shows the
                        // empty-state view.
                        try {
                            //jika tidak ada transaksi tampilkan blank divice page
                            if (!response.getString("status").equals("true")) {
                                findViewById(R.id.no_transaction).setVisibility(View.VISIBLE);
                                transaksiRecyclerAdapter.notifyDataSetChanged();
                            }
                            else {
                                findViewById(R.id.no_transaction).setVisibility(View.GONE);
                                JSONArray data = response.getJSONArray("result");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject dataItems = data.getJSONObject(i);
                                    String items_id = dataItems.getString("id");
                                    String items_order_id = dataItems.getString("order_id");
                                    String items_driver_id = dataItems.getString("driver_id");
                                    String items_nama_driver = dataItems.getString("nama_lengkap");
                                    // org.json returns the text null for a JSON null, so an order
                                    // with no driver assigned gets the label Broadcast order
                                    // instead.
                                    if (items_nama_driver.equals("null")) { //jika driver kosong
                                        items_nama_driver = "Broadcast order";
                                    }
                                    // The partner name is passed through
                                    // _global_function.Stripslashes before it is stored in the
                                    // row.
                                    String items_nama_mitra = _global_function.Stripslashes(dataItems.getString("nama_mitra")); //nama mitra makanan atau laundry
                                    String items_order_timezone = dataItems.getString("order_timezone");
                                    String items_category = dataItems.getString("category");
                                    String items_from_address = dataItems.getString("from_address");
                                    String items_to_address = dataItems.getString("to_address");
                                    String items_status = dataItems.getString("status");
                                    String items_metode_bayar = dataItems.getString("metode_bayar");
                                    String items_tarif_final = dataItems.getString("tarif_final");
                                    String items_jasa_antar_harga = dataItems.getString("jasa_harga"); //jasa antar laundry
                                    // Example: tarif_final 12000.00 and jasa_harga 3000 sum to
                                    // 15000.00. stripTrailingZeros gives 1.5E+4, and toPlainString
                                    // turns that back into 15000 rather than scientific notation.
                                    // If jasa_harga is null it counts as zero.
                                    String items_tarif_total = parseTarif(items_tarif_final).add(parseTarif(items_jasa_antar_harga)).stripTrailingZeros().toPlainString();
                                    String items_timeout = dataItems.getString("timeout");
                                    String items_servertime = dataItems.getString("server_time");
                                    String items_image = dataItems.getString("image");
                                    String items_ket_batal = dataItems.getString("ket_batal");
                                    String items_is_rating_kuliner = dataItems.getString("is_rating_kuliner");
                                    String items_resi_sent = dataItems.getString("resi_sent");
                                    // The arguments are positional strings. order_timezone fills
                                    // the model's order_time slot and the computed total fills its
                                    // tarif_final slot, so reordering here silently mislabels
                                    // fields.
                                    transaksiRecyclerModels.add(new RiwayatTransaksiRecyclerModel(items_id, items_order_id, items_driver_id, items_nama_driver, items_nama_mitra, items_order_timezone, items_category, items_from_address, items_to_address, items_status, items_metode_bayar, items_tarif_total, items_timeout, items_servertime, items_image, items_ket_batal, items_is_rating_kuliner, items_resi_sent));
                                    transaksiRecyclerAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            // A missing key in any item stops the loop. Items already added stay
                            // in the list while the empty-state view is shown as well.
                            e.printStackTrace();
                            findViewById(R.id.no_transaction).setVisibility(View.VISIBLE);
                            transaksiRecyclerAdapter.notifyDataSetChanged();
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // On a network or HTTP error the adapter is not cleared and the
                        // empty-state view is left as it was, so rows from the last successful
                        // fetch stay on screen.
                        transaksiRecyclerShimmer.setVisibility(View.GONE);
                        swipeRefreshTransaksi.setRefreshing(false);
                        Log.e("Query Exception", error.toString());
                    }
                });
    }


}
