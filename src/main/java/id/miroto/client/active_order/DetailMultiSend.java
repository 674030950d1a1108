/*
 * Shows the recipients of one multi-send order. onCreate reads the order id from the launching
 * Intent and builds an empty Model list. It hands that list by reference to the Adapter and
 * attaches the Adapter to the RecyclerView. Only then does it call load(), which posts the id to
 * the API and appends one Model per entry in the response's result array, refreshing the adapter
 * after each append. back(View) closes the screen.
 */
package id.miroto.client.active_order;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client.active_order.detail_multisend.Adapter;
import id.miroto.client.active_order.detail_multisend.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMultiSend extends AppCompatActivity {
    /**
     * Holds the "ORDERID" Intent extra, which getStringExtra returns as null when the launcher did
     * not put it. It is sent unchanged as the order_id body parameter.
     */
    private String ORDERID;
    private Adapter adapter;
    /**
     * The Adapter holds this same list object, so adding to it and then notifying the adapter is
     * the only way rows appear.
     */
    private ArrayList<Model> models;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_order_detail_multisend);

        ORDERID = getIntent().getStringExtra("ORDERID");
        models = new ArrayList<Model>();
        adapter = new Adapter(DetailMultiSend.this,models);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        // Runs after the adapter is attached, so items appended by the response render into the
        // visible list.
        load();
    }

    private void load(){
        AndroidNetworking
                .post(_global_function.API_URL + "zona/get_jasa_desc/")
                .addBodyParameter("order_id", ORDERID)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before parsing, so the spinner goes away even when the JSON below
                        // fails.
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        try {
                            // A missing result array, or a missing field in any entry, throws
                            // JSONException and ends the loop at that entry. Entries added before
                            // it stay on screen. For example, if the third entry lacks alamat, two
                            // rows show.
                            JSONArray result = response.getJSONArray("result");

                            for (int i = 0; i < result.length(); i++) {

                                JSONObject jsonob = result.getJSONObject(i);
                                String _no_hp = jsonob.getString("no_hp");
                                String _nama = jsonob.getString("nama_penerima");
                                String _alamat = jsonob.getString("alamat");
                                String _deskripsi = jsonob.getString("deskripsi");

                                models.add(new Model(_no_hp,
                                        _nama,
                                        _alamat,
                                        _deskripsi)
                                );

                                // Called once per appended item inside the loop, so each row shows
                                // as soon as it is added.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        // A failed request is logged and the loading view is hidden; the list stays empty.
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        Log.e("Query Exception",error.toString());
                    }
                });
    }

    /**
     * The View parameter gives this the form that a layout's onClick attribute needs.
     */
    public void back(View v){
        finish();
    }
}
