/*
 * Runs the screen where the user types a target ID and sees the matching game products in a
 * two-column grid. init sets up the networking client, the session, the shared product list and
 * its adapter, then watches the search field. Every edit stores the text globally as the target ID
 * that the adapter reads when a purchase is confirmed. Once the text passes five characters the
 * product list is fetched a single time, and shorter text clears it. The fetch fills the same list
 * the adapter displays and switches the loading and not-found views.
 */
package id.miroto.client.pulsa.games.free_fire;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeFire extends _runtimePermission {
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    private Adapter recyclerAdapter;
    private ArrayList<Model> recyclerModels;
    private EditText txtCari;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_free_fire);
        init();
    }

    private void init() {
        // Connect and read timeouts are both 10 seconds, so a slow server ends in onError instead
        // of waiting indefinitely.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        // This sets up the global networking client that both this activity's list request and the
        // adapter's top-up request use.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        // session manager
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        // init array recycler view
        recyclerModels = new ArrayList<>();
        // The adapter receives recyclerModels itself, so adding to or clearing this list changes
        // what the grid shows once it is notified.
        recyclerAdapter = new Adapter(this, recyclerModels);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recyclerAdapter);
        // Nested scrolling is turned off so the list scrolls together with its enclosing layout.
        recyclerView.setNestedScrollingEnabled(false);

        // This replaces the LinearLayoutManager set above, so the rows are laid out in a grid of
        // two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        txtCari = findViewById(R.id.txtCari);

        txtCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is stored on every change, even when it is short, so the adapter always
                // reads the latest value.
                _global_function.setNomorHandphonePulsa(txtCari.getText().toString());
                // The threshold is more than five characters: "12345" clears the list, while
                // "123456" triggers a load.
                if(txtCari.getText().length() > 5) {
                    // Loading only while the list is empty means further typing past six
                    // characters reuses the products already fetched instead of requesting again.
                    if (recyclerModels.size() <= 0) {
                        load_recycler();
                    }
                } else {
                    // Clearing has to be followed by a notify, because clearItem itself does not
                    // redraw the grid.
                    recyclerAdapter.clearItem();
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Posts the fixed game keyword and fills recyclerModels from the returned array of product
     * objects.
     */
    public void load_recycler() {
        //show loading
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        //start execute http request
        AndroidNetworking.post(_global_function.API_URL+"pulsa_list/list_games/")
                .addBodyParameter("keyword","FREE FIRE")
                .setPriority(Priority.HIGH).build().getAsJSONArray(new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                findViewById(R.id.not_found).setVisibility(View.GONE); //hide not found if has load list
                findViewById(R.id.loading).setVisibility(View.GONE); //hide loading if has load list
                // The list is cleared before adding, so a repeated response replaces the rows
                // instead of duplicating them.
                recyclerAdapter.clearItem();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject objects = response.getJSONObject(i);
                        String kode_produk = objects.getString("kode_produk");
                        String nama_produk = objects.getString("nama_produk");
                        String nominal = objects.getString("nominal");
                        String harga = objects.getString("harga");
                        String is_enable = objects.getString("is_enable");
                        String multi = objects.getString("multi");
                        String deskripsi = objects.getString("deskripsi");
                        String category = objects.getString("category");

                        //set object to model
                        recyclerModels.add(new Model(kode_produk, nama_produk, nominal, harga, is_enable, multi, deskripsi, category));
                        // The adapter is notified after each added item, so rows appear as they
                        // are parsed.
                        recyclerAdapter.notifyDataSetChanged(); // notify to adapter
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // When a field is missing, items parsed before it stay in the list, and the
                    // not-found view is shown alongside them.
                    findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    Log.e("Query Exception",e.toString());
                }
            }

            @Override
            public void onError(ANError anError) {
                //hide loading on error
                if(recyclerModels.size() <= 0) {
                    findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.loading).setVisibility(View.GONE);
                Log.e("Query Exception", anError.toString());
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The session is re-read on every resume, and the app's permission request runs again.
        session = sessionManager.getSession();
        requestAppPermission();
    }

    /**
     * Takes a View to match the signature Android uses for click handlers declared in a layout.
     */
    public void back(View view)
    {
        finish();
    }
}
