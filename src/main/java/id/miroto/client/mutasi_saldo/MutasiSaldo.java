/*
 * Lists the session user's balance movements, fetched from the server and shown in a RecyclerView
 * with pull-to-refresh. onCreate configures the networking client, builds the adapter over a list
 * it shares with this activity, then calls show_transaksi() once; each refresh gesture calls it
 * again. Every successful response clears the shared list before refilling it, so a reload
 * replaces rows instead of appending. A shimmer placeholder covers the list until the first
 * answer, and a separate empty-state view appears when the server reports no data or the reply
 * cannot be parsed.
 */
package id.miroto.client.mutasi_saldo;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MutasiSaldo extends AppCompatActivity {

    //Session Manager
    private _sessionManager sessionManager;
    private HashMap<String, String> session;

    /**
     * Holds the same ArrayList object as transaksiRecyclerModels, so rows added to that list and
     * clearItem() both act on the data the adapter displays.
     */
    private MutasiSaldoRecyclerAdapter transaksiRecyclerAdapter;
    private ArrayList<MutasiSaldoRecyclerModel> transaksiRecyclerModels;
    private FrameLayout transaksiRecyclerShimmer;
    private SwipeRefreshLayout swipeRefreshOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mutasi_saldo);

        // Connect and read each time out after 10 seconds, after which the request ends in
        // onError.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        //Initialize Session Manager
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Initialize Shared Class
        swipeRefreshOrder = findViewById(R.id.swipeRefreshOrder);
        transaksiRecyclerShimmer = findViewById(R.id.recyclerShimmerOrder);
        transaksiRecyclerModels = new ArrayList<>();
        transaksiRecyclerAdapter = new MutasiSaldoRecyclerAdapter(MutasiSaldo.this, transaksiRecyclerModels);
        RecyclerView transactionRecyclerView = findViewById(R.id.recycler_view_transaksi);
        transactionRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        transactionRecyclerView.setAdapter(transaksiRecyclerAdapter);

        // The shimmer stays visible until this first request answers, whether it succeeds or
        // fails.
        show_transaksi();

        swipeRefreshOrder.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay still queues the reload as a later message on this thread's looper
                // instead of running it inside the refresh callback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Panggil Method Reload
                        show_transaksi();
                    }
                }, 0);
            }
        });

    }

    /**
     * Posts the session "ID" and rebuilds the list from the reply; success, failure and parse
     * errors all stop the refresh spinner.
     */
    private void show_transaksi(){

        AndroidNetworking.post(_global_function.API_URL + "mutasi_saldo/all_json_list/")
                .addBodyParameter("id", session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Cleared before parsing, so even an empty or failed-status reply wipes
                        // the rows shown before.
                        transaksiRecyclerAdapter.clearItem();
                        transaksiRecyclerShimmer.setVisibility(View.GONE);
                        swipeRefreshOrder.setRefreshing(false);

                        try {

                            if (response.getString("status").equals("true")){

                                findViewById(R.id.no_transaction).setVisibility(View.GONE);

                                JSONArray datas = response.getJSONArray("result");

                                // Each element needs all five keys. A missing one throws, keeping
                                // the rows added so far while the empty-state view also becomes
                                // visible.
                                for (int i = 0; i < datas.length(); i++){

                                    JSONObject object = datas.getJSONObject(i);

                                    String tanggal = object.getString("tanggal_timezone");
                                    String deskripsi = object.getString("deskripsi");
                                    String operator = object.getString("operator");
                                    String nominal = object.getString("nominal");
                                    String saldo = object.getString("saldo");

                                    transaksiRecyclerModels.add(new MutasiSaldoRecyclerModel(tanggal, deskripsi, operator, nominal, saldo));
                                    transaksiRecyclerAdapter.notifyDataSetChanged();
                                }
                            }else {

                                // The list was already cleared above, so this notify shows an
                                // empty list under the empty-state view.
                                findViewById(R.id.no_transaction).setVisibility(View.VISIBLE);
                                transaksiRecyclerAdapter.notifyDataSetChanged();
                            }

                        }catch (JSONException e){
                            e.printStackTrace();

                            findViewById(R.id.no_transaction).setVisibility(View.VISIBLE);
                            transaksiRecyclerAdapter.notifyDataSetChanged();
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The list is not cleared here, so rows from the last successful load stay
                        // on screen after a network error.
                        transaksiRecyclerShimmer.setVisibility(View.GONE);
                        swipeRefreshOrder.setRefreshing(false);
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_SHORT).show();
                    }
                });

    }
}
