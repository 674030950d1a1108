/*
 * Shows a pull-to-refresh list of sedekah campaigns for the session's KABUPATEN, loaded from the
 * server as a JSON array. onCreate sets up the shared HTTP client, reads the session once, and
 * binds the RecyclerView to an adapter that holds the same list object as sedekahModels.
 * loadSedekah runs on every onResume, which includes the first showing after onCreate and each
 * return from the detail or history screens, and on each swipe refresh. On success it rebuilds
 * that shared list and notifies the adapter. On failure the rows already shown are kept.
 */
package id.miroto.client.sedekah;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import id.miroto.client.sedekah.riwayat.SedekahRiwayat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sedekah extends AppCompatActivity {

    private _sessionManager sessionManager;
    private HashMap<String, String> session;

    private SwipeRefreshLayout swipeRefreshSedekah;

    private SedekahRecyclerAdapter sedekahAdapter;
    private ArrayList<SedekahRecyclerModel> sedekahModels;
    private ProgressBar loading;

    @Override
    protected void onResume() {
        super.onResume();
        loadSedekah();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sedekah);

        // Both the connect and read timeouts are 10 seconds; requests made through
        // AndroidNetworking after initialize use this client.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        // The session map is fetched once here, so every later loadSedekah call reads KABUPATEN
        // from this map.
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        loading = findViewById(R.id.loading);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        swipeRefreshSedekah = findViewById(R.id.swipeRefreshSedekah);

        loading = findViewById(R.id.loading);

        // The adapter keeps a reference to this same list, so loadSedekah changes it in place and
        // then calls notifyDataSetChanged instead of giving the adapter a new list.
        sedekahModels = new ArrayList<>();
        sedekahAdapter = new SedekahRecyclerAdapter(this, sedekahModels);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_sedekah);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(sedekahAdapter);

        swipeRefreshSedekah.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A delay of 0 still queues loadSedekah on the main looper, so it runs after
                // onRefresh has returned rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadSedekah();
                    }
                }, 0);
            }
        });

        findViewById(R.id.history_sedekah).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hand-over history (riwayat penyerahan) is the SedekahRiwayat screen, which
                // loads it from API_URL for the session's KABUPATEN.
                startActivity(new Intent(getApplicationContext(), SedekahRiwayat.class));
            }
        });
    }

    /**
     * Posts the kabupaten and replaces the list with the returned campaigns. It hides the loading
     * bar and stops the refresh spinner on both success and error.
     */
    private void loadSedekah() {
        String kabupaten = session.get("KABUPATEN");
        // A session with no KABUPATEN sends "-" rather than a null parameter.
        if (kabupaten == null) kabupaten = "-";

        AndroidNetworking.post(_global_function.API_URL + "sedekah/json_list_all/")
                .addBodyParameter("_kabupaten", kabupaten)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The list is cleared only once a response has arrived, so old rows stay
                        // visible while the request is in flight.
                        sedekahModels.clear();
                        loading.setVisibility(View.GONE);
                        swipeRefreshSedekah.setRefreshing(false);

                        if (response.length() > 0) {
                            findViewById(R.id.no_riwayat).setVisibility(View.GONE);
                            try {
                                // Each object needs all seven keys. A missing key makes getString
                                // throw, and control jumps to the catch with the rows parsed so
                                // far kept; for example, if the third object has no "image", two
                                // rows are shown.
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject paketObject = response.getJSONObject(i);

                                    String id = paketObject.getString("id");
                                    String image = paketObject.getString("image");
                                    String judul = paketObject.getString("judul");
                                    String deskripsi = paketObject.getString("deskripsi");
                                    String donasi_terkumpul = paketObject.getString("jumlah_terkumpul");
                                    // Builds one display string from both dates, formatted by
                                    // IndonesiaTglLong and joined as "<open> s/d <close>".
                                    String open_donasi = _global_function.IndonesiaTglLong(paketObject.getString("tgl_open_donasi")) +
                                            " s/d " +
                                            _global_function.IndonesiaTglLong(paketObject.getString("tgl_close_donasi"));

                                    sedekahModels.add(
                                            new SedekahRecyclerModel(id, image, judul, deskripsi, donasi_terkumpul, open_donasi)
                                    );
                                }
                                sedekahAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Notifying here makes the partially filled list appear instead of
                                // leaving the adapter out of sync with the cleared list.
                                sedekahAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // An empty array shows the no_riwayat view, and the list is left empty
                            // by the clear above.
                            findViewById(R.id.no_riwayat).setVisibility(View.VISIBLE);
                            sedekahAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On failure the previous rows stay as they were and the loading and
                        // refresh spinners are stopped.
                        loading.setVisibility(View.GONE);
                        swipeRefreshSedekah.setRefreshing(false);
                    }
                });
    }
}
