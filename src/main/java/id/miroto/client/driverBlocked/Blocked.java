/*
 * Activity that lists the drivers the signed-in client has blocked. onCreate builds an empty list
 * shared with BlockedAdapter, registers a local receiver for "blocked_load_trigger", then calls
 * load. load shows a spinner, empties the list and posts the session's client ID to
 * driver/list_blocked/. The returned JSON array is turned into BlockedModel rows. The adapter
 * sends the trigger after a successful block change, which makes this screen reload, and the
 * receiver is removed in onDestroy.
 */
package id.miroto.client.driverBlocked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Blocked extends AppCompatActivity {

    private BlockedAdapter recyclerAdapter;
    /**
     * The same list instance is given to the adapter, so rows added here are what the adapter
     * shows, and the adapter's clearItem empties it.
     */
    private ArrayList<BlockedModel> recyclerModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_blocked);

        recyclerModels  = new ArrayList<>();
        recyclerAdapter = new BlockedAdapter(this, recyclerModels);

        RecyclerView recyclerView = findViewById(R.id.list_recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        // The receiver is registered before the first load so a trigger sent by the adapter at any
        // time while the activity lives causes a reload.
        reg_service_broadcaster();
        load();
    }

    /**
     * Takes a View so it matches the signature of a layout click handler, and closes the screen.
     */
    public void back(View v){
        finish();
    }

    private void load(){
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        // Emptying the list before each request keeps a reload from appending duplicates, and the
        // notify call clears the visible rows while waiting.
        recyclerAdapter.clearItem();
        recyclerAdapter.notifyDataSetChanged();

        AndroidNetworking.post(_global_function.API_URL + "driver/list_blocked/")
                .addBodyParameter("client_id", _sessionManager.getValue(this,"ID"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        add_to_adapter(response);
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Only this error path shows image_empty and sets the white background. A
                        // successful empty array just leaves the list empty.
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                        findViewById(R.id.scroller).setBackground(ResourcesCompat.getDrawable(getResources(), R.color.colorWhite, null));
                        Log.e("Query Exception", anError.toString());
                    }
                });

    }

    private void add_to_adapter(JSONArray arr) {

        try {

            // Each object must have all five keys, or getString throws. Example: with three
            // objects where the second lacks "waktu", the first is added, the catch ends the loop,
            // and the third is never read.
            for (int i = 0; i < arr.length(); i++) {

                JSONObject object = arr.getJSONObject(i);

                String driver_id    = object.getString("driver_id");
                String nama_driver  = object.getString("nama_driver");
                String image        = object.getString("image");
                String blocked_note = object.getString("blocked_note");
                String waktu        = object.getString("waktu");

                recyclerModels.add(new BlockedModel(driver_id, nama_driver, image, blocked_note, waktu));

                // Notifies after every added row, so the list updates as it is parsed.
                recyclerAdapter.notifyDataSetChanged();

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Query Exception Catch", e.toString());
        }

    }

    // Reloads the list when the adapter reports a changed block state
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    private void reg_service_broadcaster(){
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("blocked_load_trigger"));
    }

    /**
     * Paired with reg_service_broadcaster and called from onDestroy, so the receiver does not
     * outlive the activity.
     */
    private void unreg_service_broadcaster(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unreg_service_broadcaster();
    }

}
