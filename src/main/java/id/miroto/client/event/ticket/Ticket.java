/*
 * Shows the signed-in client's event tickets in a list, filling it from a local SQLite cache and
 * then from the server. onCreate wires the views and a Models list that the adapter reads by
 * reference, then calls load() to post the client id to the ticket endpoint and load_offline() to
 * show cached rows in the meantime. On a successful reply, load() clears both the list and the
 * cache table and refills them from the JSON, so the cache mirrors the last good server reply. On
 * error, the cached rows stay on screen. A local "reload" broadcast or a swipe-to-refresh runs
 * load() again.
 */
package id.miroto.client.event.ticket;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import id.miroto.client.library.TicketHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ticket extends AppCompatActivity {
    /**
     * Adapter and Models share one list, so each change to Models must be followed by
     * Adapter.notifyDataSetChanged() to appear on screen.
     */
    private TicketRecyclerAdapter Adapter;
    private ArrayList<TicketRecyclerModel> Models;

    private ProgressBar loading;
    private HashMap<String, String> session;

    private _sessionManager sessionManager;
    private SwipeRefreshLayout swipeRefresh;

    private TicketHelper sqliteHelper;
    /**
     * Holds the query made in load_offline(), which closes it once all rows are read.
     */
    protected Cursor cursor;

    /**
     * Receives local broadcasts with action "ticket_command", registered in
     * reg_service_broadcaster(); only the command extra "reload" starts a new server load, and
     * other commands are ignored.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");

            if (command.equals("reload")) {
                load();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper obtained in onCreate, then unregisters the receiver so later "reload"
        // broadcasts are no longer delivered to this activity.
        sqliteHelper.close();
        unreg_service_broadcaster();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket);

        sqliteHelper = TicketHelper.getInstance(this);

        final SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        sqliteHelper.createTable(db);
        reg_service_broadcaster();
        // Every AndroidNetworking request uses this client, so a request that cannot connect or
        // read within 10 seconds ends in onError instead of leaving the spinner running.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        sessionManager = new _sessionManager(this);
        // The session map supplies the "ID" sent as client_id; load() reads the session again on
        // each call, so a changed session is picked up.
        session = sessionManager.getSession();

        loading = findViewById(R.id.loading);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        loading = (ProgressBar) findViewById(R.id.loading);
        // initialize the data holder first before implementing it to the RecyclerView and adapter
        Models = new ArrayList<TicketRecyclerModel>();
        Adapter = new TicketRecyclerAdapter(this, Models);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(Adapter);

        // The request completes asynchronously, so load_offline() below still runs and shows
        // cached tickets until the response replaces them.
        load();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting with a zero delay runs load() on a later pass of the main thread's
                // message queue, not inside the refresh callback itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                }, 0);
            }
        });

        // Does nothing when the cache is empty, which leaves the progress bar visible until load()
        // gets an answer.
        load_offline();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification with id 1103 from the status bar if it is showing.
        notificationManager.cancel(1103);
    }

    /**
     * Fetches tickets for the session's client id and replaces both the on-screen list and the
     * cache table with the reply.
     */
    private void load() {
        final SQLiteDatabase sqLiteDatabase = sqliteHelper.getReadableDatabase();
        sqliteHelper.createTable(sqLiteDatabase);

        session = sessionManager.getSession();
        AndroidNetworking.post(_global_function.API_URL + "event/load_ticket/")
                .addBodyParameter("client_id", session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Clearing first makes the list hold exactly the reply's entries, even
                        // when the reply is empty.
                        Models.clear();
                        loading.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        // The cache is wiped before the new rows go in, so a reply of [] also
                        // empties it and a later offline open shows nothing.
                        sqliteHelper.clearTable();
                        if (response.length() > 0) {
                            findViewById(R.id.no_riwayat).setVisibility(View.GONE);
                            try {
                                // getString throws JSONException when a key is missing, which ends
                                // the loop; entries before it stay in both the list and the cache,
                                // and later ones are dropped.
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject jsonObject = response.getJSONObject(i);
                                    String id = jsonObject.getString("id");
                                    // kode_event joins the ticket id and client id with "::". For
                                    // example, id "7" and client_id "42" give "7::42", and the
                                    // adapter encodes that string in the ticket's QR code.
                                    String kode_event = id + "::" + jsonObject.getString("client_id");
                                    String nama_event = jsonObject.getString("nama_event");
                                    String member = jsonObject.getString("member");
                                    String venue = jsonObject.getString("venue");
                                    String tanggal_event = jsonObject.getString("tanggal_event");
                                    String tanggal_event_desc = jsonObject.getString("tanggal_event_desc");
                                    String ticket_message = jsonObject.getString("ticket_message");
                                    String color = jsonObject.getString("color");
                                    String is_expire = jsonObject.getString("is_expire");
                                    Models.add(new TicketRecyclerModel(id, kode_event, nama_event, member, venue, tanggal_event, tanggal_event_desc, ticket_message, color, is_expire));

                                    sqliteHelper.insert(
                                            id,
                                            kode_event,
                                            nama_event,
                                            member,
                                            venue,
                                            tanggal_event,
                                            tanggal_event_desc,
                                            ticket_message,
                                            color,
                                            is_expire
                                    );
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            findViewById(R.id.no_riwayat).setVisibility(View.VISIBLE);
                        }
                        Adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ANError anError) {
                        swipeRefresh.setRefreshing(false);
                        loading.setVisibility(View.GONE);
                        // On a failed request, the empty-state view appears only when the cache
                        // has no rows, so previously loaded tickets stay visible offline.
                        if(sqliteHelper.getCount() <= 0) {
                            findViewById(R.id.no_riwayat).setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Rebuilds the list from the cache table sorted by tanggal_event ascending, so the offline
     * order can differ from the order the server sent.
     */
    private void load_offline(){
        if(sqliteHelper.getCount() > 0){
            Models.clear();
            cursor = sqliteHelper.getReadableDatabase().rawQuery("SELECT * FROM ticket ORDER BY tanggal_event ASC", null);

            cursor.moveToFirst();

            for (int count = 0; count < cursor.getCount(); count++) {
                cursor.moveToPosition(count);

                // Columns are read by index 0 to 9, which relies on the table's column order
                // matching the argument order passed to sqliteHelper.insert().
                String id = cursor.getString(0);
                String kode_event = cursor.getString(1);
                String nama_event = cursor.getString(2);
                String member = cursor.getString(3);
                String venue = cursor.getString(4);
                String tanggal_event = cursor.getString(5);
                String tanggal_event_desc = cursor.getString(6);
                String ticket_message = cursor.getString(7);
                String color = cursor.getString(8);
                String is_expire = cursor.getString(9);
                Models.add(new TicketRecyclerModel(id, kode_event, nama_event, member, venue, tanggal_event, tanggal_event_desc, ticket_message, color, is_expire));
            }
            cursor.close();
            Adapter.notifyDataSetChanged();
            loading.setVisibility(View.GONE);
        }
    }

    private void reg_service_broadcaster(){
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("ticket_command"));
    }

    private void unreg_service_broadcaster(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
}
