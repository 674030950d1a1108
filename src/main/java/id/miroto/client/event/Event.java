/*
 * Shows a list of events fetched from the server for the user's stored district and location. The
 * user can open one event or go to the ticket screen. onCreate opens the ticket database helper
 * and sets up the networking client. It then wires the buttons, binds a RecyclerView to an adapter
 * that shares the Models list, and calls load. load posts the session values and, when a JSON
 * array comes back, empties Models and refills it with one model per element before notifying the
 * adapter. A swipe reruns load, and onDestroy closes the helper opened in onCreate.
 */
package id.miroto.client.event;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import id.miroto.client.event.ticket.Ticket;
import id.miroto.client.library.TicketHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event extends AppCompatActivity {
    /**
     * Snapshot of session values; load re-reads it on every call, so a district or location stored
     * elsewhere is picked up on the next refresh.
     */
    private HashMap<String, String> session;
    private _sessionManager sessionManager;

//    adapter yang bisa menerima data-data melalui JSONArray
    private ArrayList<EventRecyclerModel> Models;
    private EventRecyclerAdapter Adapter;

    private TicketHelper sqliteHelper;

    private ProgressBar loading;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.sqliteHelper.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event);

        this.sqliteHelper = TicketHelper.getInstance(this);

        final SQLiteDatabase db = this.sqliteHelper.getReadableDatabase();
        this.sqliteHelper.createTable(db);

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();

        // Initialises the networking library with this client each time the activity is created,
        // so later posts, including load, use the 10-second connect and read limits.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        this.sessionManager = new _sessionManager(this);
        this.session = this.sessionManager.getSession();

        this.loading = findViewById(R.id.loading);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnTiketBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Ticket.class);
                startActivity(intent);
            }
        });

        this.swipeRefresh = findViewById(R.id.swipeRefresh);
        this.loading      = findViewById(R.id.loading);

        // Models is created before the adapter and never reassigned, because the adapter keeps
        // this exact instance.
        this.Models = new ArrayList<>();
        this.Adapter = new EventRecyclerAdapter(Event.this, this.Models);

        RecyclerView rvData = findViewById(R.id.recycler_view);
        rvData.setLayoutManager(new LinearLayoutManager(this));
        rvData.setAdapter(this.Adapter);

        // First fetch runs right after the list is bound; the response and error handlers both
        // hide the loading view and stop the swipe spinner.
        load();

        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay queues load on this thread's looper instead of calling it inside
                // the refresh callback, so it runs after the listener returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                }, 0);
            }
        });
    }

    private void load() {
        session = sessionManager.getSession();
        String kabupaten = session.get("KABUPATEN");

        // A missing district is sent as "-", while latitude and longitude are sent as stored.
        if (kabupaten == null) {
            kabupaten = "-";
        }

        AndroidNetworking.post(_global_function.API_URL + "event/json_list/")
                .addBodyParameter("_kabupaten", kabupaten)
                .addBodyParameter("latitude", this.session.get("LATITUDE"))
                .addBodyParameter("longitude", this.session.get("LONGITUDE"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The old rows are cleared and the adapter told at once, so stale items
                        // disappear even when the new reply is empty or fails to parse.
                        Event.this.Models.clear();
                        Event.this.Adapter.notifyDataSetChanged();
                        Event.this.loading.setVisibility(View.GONE);
                        Event.this.swipeRefresh.setRefreshing(false);

                        // An empty array shows the no_riwayat view; otherwise that view is hidden
                        // before rows are added.
                        if (response.length() > 0) {
                            findViewById(R.id.no_riwayat).setVisibility(View.GONE);
                            try {
                                // Each key is read with getString, which throws JSONException when
                                // the key is missing. The catch keeps the models added before the
                                // bad element: a failure at element 3 of 5 leaves rows 0 to 2
                                // shown.
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject object          = response.getJSONObject(i);

                                    String id                  = object.getString("id");
                                    String nama_event          = object.getString("nama_event");
                                    String deskripsi           = object.getString("deskripsi");
                                    String logo                = object.getString("logo");
                                    String image               = object.getString("image");
                                    String buttonText          = object.getString("register_button_text");
                                    String registerPrompt      = object.getString("register_prompt");
                                    String noteText            = object.getString("note_text");
                                    String buttonYes           = object.getString("button_yes");
                                    String buttonNo            = object.getString("button_no");
                                    String registerDoneMessage = object.getString("register_done_message");
                                    String arrayLevelDesc      = object.getString("array_level_desc");

                                    EventRecyclerModel eventRecyclerModel = new EventRecyclerModel(
                                            id,
                                            nama_event,
                                            deskripsi,
                                            logo,
                                            image,
                                            buttonText,
                                            registerPrompt,
                                            noteText,
                                            buttonYes,
                                            buttonNo,
                                            registerDoneMessage,
                                            arrayLevelDesc
                                    );

                                    Event.this.Models.add(eventRecyclerModel);
                                }

                                // A single notify after the loop redraws the list once rather than
                                // per item.
                                Event.this.Adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Event.this.Adapter.notifyDataSetChanged();
                            }
                        } else {
                            findViewById(R.id.no_riwayat).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On failure Models is left untouched, so rows from the last successful
                        // load stay visible; only the two progress indicators are stopped.
                        Log.e("E", anError.toString());

                        Event.this.swipeRefresh.setRefreshing(false);
                        Event.this.loading.setVisibility(View.GONE);
                    }
                });
    }
}
