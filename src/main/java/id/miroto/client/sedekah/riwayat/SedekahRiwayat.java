/*
 * Shows a scrolling list of donation history records fetched from the server for the district
 * value stored in the user's session. onCreate sets up the networking client, the views and an
 * adapter, then starts the first load. The adapter reads the same list instance the activity owns.
 * loadRiwayatSedekah posts one request, rebuilds that list from the JSON array reply and notifies
 * the adapter. Pull-to-refresh runs the same load again. Opening the screen also dismisses the
 * notification posted under id 1104.
 */
package id.miroto.client.sedekah.riwayat;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SedekahRiwayat extends AppCompatActivity {
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    private SwipeRefreshLayout swipeRefreshSedekah;
    /**
     * Owned by this activity and handed to the adapter by reference, so every change to it must be
     * followed by a notifyDataSetChanged call on sedekahAdapter.
     */
    private ArrayList<SedekahRiwayatRecyclerModel> sedekahModels;
    private SedekahRiwayatRecyclerAdapter sedekahAdapter;

    private ProgressBar loading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sedekah_riwayat);

        // Connect and read each give up after 10 seconds, after which the request lands in onError
        // below.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // Registers the client with AndroidNetworking so the post in loadRiwayatSedekah uses these
        // timeouts.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        loading = findViewById(R.id.loading);

        View btnBack = (View) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        swipeRefreshSedekah = findViewById(R.id.swipeRefreshSedekah);

        loading = findViewById(R.id.loading);

        // The list must exist before the adapter is built, because the adapter keeps this exact
        // instance rather than its own.
        sedekahModels = new ArrayList<>();
        sedekahAdapter = new SedekahRiwayatRecyclerAdapter(SedekahRiwayat.this, sedekahModels);

        RecyclerView recyclerView = findViewById(R.id.recycler_view_sedekah);
        recyclerView.setLayoutManager(new LinearLayoutManager(SedekahRiwayat.this));
        recyclerView.setAdapter(sedekahAdapter);

        loadRiwayatSedekah();

        swipeRefreshSedekah.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With a zero delay the reload is queued on this thread's looper and runs after
                // onRefresh returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadRiwayatSedekah();
                    }
                },0);
            }
        });

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1104);
    }

    private void loadRiwayatSedekah()
    {
        // A session without KABUPATEN sends "-" instead, so the request always carries a
        // _kabupaten value.
        String _kabupaten = session.get("KABUPATEN");
        if (_kabupaten == null) {
            _kabupaten = "-";
        }

        AndroidNetworking.post(_global_function.API_URL + "sedekah/json_list_riwayat/")
                .addBodyParameter("_kabupaten", _kabupaten)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Clearing first makes a refresh replace the rows instead of appending to
                        // them. The immediate notify keeps the adapter's count in step with the
                        // now empty list.
                        sedekahModels.clear();
                        sedekahAdapter.notifyDataSetChanged();
                        // Both progress indicators stop on every reply, including an empty one.
                        loading.setVisibility(View.GONE);
                        swipeRefreshSedekah.setRefreshing(false);
                        // The no_riwayat view only appears for an empty array and is hidden again
                        // once a later reply has rows.
                        if (response.length() > 0) {
                            findViewById(R.id.no_riwayat).setVisibility(View.GONE);
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject obj = response.getJSONObject(i);
                                    // getString throws if a key is missing. That ends the loop,
                                    // and rows added so far stay: if the third object lacks
                                    // "judul", the first two rows still show after the notify in
                                    // the catch.
                                    String id = obj.getString("id");
                                    String image_penyerahan = obj.getString("image_penyerahan");
                                    String judul = obj.getString("judul");
                                    String deskripsi = obj.getString("deskripsi_penyerahan");
                                    String jumlah_terkumpul = obj.getString("jumlah_terkumpul");

                                    sedekahModels.add(new SedekahRiwayatRecyclerModel(
                                            id,
                                            image_penyerahan,
                                            judul,
                                            deskripsi,
                                            jumlah_terkumpul
                                    ));
                                }
                                sedekahAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sedekahAdapter.notifyDataSetChanged();
                            }
                        } else {
                            findViewById(R.id.no_riwayat).setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // On failure the list and the no_riwayat view are left as they were, so
                        // rows from the last good load stay on screen.
                        Log.e("E", anError.toString());
                        loading.setVisibility(View.GONE);
                        swipeRefreshSedekah.setRefreshing(false);
                    }
                });
    }
}
