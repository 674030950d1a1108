/*
 * Lists electricity top-up products in a three-column grid once the text in the search field is
 * longer than ten characters, and clears the grid when the text gets shorter. init sets up the
 * networking timeouts, the session, the adapter and the text listener. That listener calls
 * load_recycler, which fills the list the activity shares with PulsaListrikAdapter and then
 * notifies the adapter. Each typed value is also passed to
 * _global_function.setNomorHandphonePulsa, and the adapter later reads
 * _global_function.NOMOR_HANDPHONE_PULSA as the target number.
 */
package id.miroto.client.pulsa.pulsa_listrik;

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

public class PulsaListrik extends _runtimePermission {
    private EditText txtCari;

    /**
     * The adapter is given this same list instance, so adding or clearing items here changes what
     * the grid shows once notifyDataSetChanged runs.
     */
    private ArrayList<PulsaListrikModel> recyclerModels;
    private PulsaListrikAdapter recyclerAdapter;

    private _sessionManager sessionManager;
    private HashMap<String, String> session;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulsa_listrik);

        // init must run after setContentView, because every findViewById inside it depends on the
        // inflated layout.
        init();
    }

    private void init() {
        //INISIASI API CONFIG UNTUK TIMEOUT
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // Requests that take longer than ten seconds to connect or to read reach the onError
        // callbacks instead of onResponse.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        //INISIASI Session Manager
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        recyclerModels = new ArrayList<>();
        recyclerAdapter = new PulsaListrikAdapter(this, recyclerModels);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        // This replaces the LinearLayoutManager set above, so the grid with three cells per row is
        // what appears.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        txtCari = findViewById(R.id.txtCari);
        txtCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This runs on every edit, so the stored number always matches the current text,
                // even when the text is too short to load products.
                _global_function.setNomorHandphonePulsa(txtCari.getText().toString());

                // With a 10-character entry the grid is cleared. Typing an 11th character triggers
                // a load, and further characters do nothing while the list is still filled.
                if(txtCari.getText().length() > 10){
                    if (recyclerModels.size() <= 0) {
                        load_recycler();
                    }
                }else{
                    // clearItem only empties the list, so this notify call is what makes the grid
                    // drop its cells.
                    recyclerAdapter.clearItem();
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Sends a POST with no body parameters. The response must be a JSON array of objects that
     * carry the seven string keys read below.
     */
    public void load_recycler(){
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        AndroidNetworking.post(_global_function.API_URL + "pulsa_list/list_pulsa_listrik/")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        findViewById(R.id.not_found).setVisibility(View.GONE);
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        // Clearing before parsing stops a repeated response from appending
                        // duplicate products.
                        recyclerAdapter.clearItem();

                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject child = response.getJSONObject(i);
                                String kode_produk = child.getString("kode_produk");
                                String nama_produk = child.getString("nama_produk");
                                String nominal = child.getString("nominal");
                                String harga = child.getString("harga");
                                String is_enable = child.getString("is_enable");
                                String multi = child.getString("multi");
                                String category = child.getString("category");

                                recyclerModels.add(new PulsaListrikModel(kode_produk, nama_produk, nominal, harga, is_enable, multi, category));
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // If any object lacks a key, getString throws and parsing stops. The
                            // items added before it stay in the grid while not_found is also
                            // shown.
                            e.printStackTrace();
                            findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                            findViewById(R.id.loading).setVisibility(View.GONE);
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // The not-found view appears only when nothing is loaded, so a list that
                        // already exists stays visible after a network failure.
                        if (recyclerModels.size() <= 0) {
                            findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                        }
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The session map is re-read every time the screen resumes, so values changed elsewhere
        // are picked up. Permissions are then requested through the inherited
        // requestAppPermission.
        session = sessionManager.getSession();

        requestAppPermission();
    }

    public void back(View v) {
        finish();
    }
}
