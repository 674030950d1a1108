/*
 * Runs the care dashboard screen. On creation it prepares the local emergency table, reads the
 * session, asks the server which puskesmas search mode applies, starts two location sources, fills
 * an info grid and a slider row from the care API, and caches nearby emergency puskesmas in
 * SQLite. Fixes from the fused client and from LocationManager both go through setLocationUpdate
 * into the stored LATITUDE/LONGITUDE values. The info, slider and emergency POSTs read those
 * values back, so they send whatever position was stored last, possibly from an earlier session.
 * Swipe-to-refresh reruns the info and slider loaders, and onDestroy unregisters both location
 * sources.
 */
package id.miroto.client.draivcare;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import id.miroto.client.R;
import id.miroto.client.WebViewSite;
import id.miroto.client._GpsUtils;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.draivcare.emergency.EmergencyCare;
import id.miroto.client.draivcare.info_dashboard.InfoAdapter;
import id.miroto.client.draivcare.info_dashboard.InfoModel;
import id.miroto.client.draivcare.slider.SliderDashboard;
import id.miroto.client.draivcare.slider.SliderDashboardModel;
import id.miroto.client.library.EmergencyCareSqliteHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MirotoCare extends AppCompatActivity {

    /**
     * Backing rows for the two-column info grid; load_recycler_info appends to this list after
     * clearing through the adapter.
     */
    private ArrayList<InfoModel> infoModels;
    private InfoAdapter infoAdapter;
    /**
     * Backing rows for the horizontal slider, filled the same way by load_recycler_slider.
     */
    private ArrayList<SliderDashboardModel> sliderDashboardModels;
    private SliderDashboard sliderDashboard;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Progress spinner for refreshes; the response or error callback of either loader hides it.
     */
    private ProgressBar loading_draivcare;
    /**
     * Singleton helper for the local emergency table, which add_to_adapter clears and refills.
     */
    private EmergencyCareSqliteHelper emergencyCareSqliteHelper;
    private _sessionManager sessionManager;
    /**
     * Snapshot of the session map, re-read in check_mode and on each cardBidan click, so it can
     * lag behind stored values between reads.
     */
    private HashMap<String,String> session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draivcare);
        // The table is created here, before load_emergency is started, since add_to_adapter clears
        // and inserts into it when that response arrives.
        emergencyCareSqliteHelper = EmergencyCareSqliteHelper.getInstance(this);
        emergencyCareSqliteHelper.createTable(emergencyCareSqliteHelper.getReadableDatabase());
        sessionManager = new _sessionManager(this);
        // The session must be loaded before init, because init's loaders read session.get("ID") as
        // the client_id body parameter.
        session = sessionManager.getSession();

        // The three calls are asynchronous and their responses may arrive in any order; check_mode
        // goes first so DC_SEARCHMODE has the most time to arrive before cardBidan is tapped.
        check_mode();
        init();
        load_emergency();

        // Dismisses the notification posted with id 1105, if any, once this screen opens.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1105);
    }

    private void init() {
        // Both location sources start before the loaders, but fixes arrive asynchronously, so the
        // first requests still send the LATITUDE/LONGITUDE stored earlier.
        network_location();
        saveLocation();

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting with zero delay defers the reloads to a later turn of the main looper
                // instead of running them inside the refresh callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        load_recycler_info();
                        load_recycler_slider();
                        // Both loaders run, and whichever responds first hides the spinner. On a
                        // network error, the spinner and the refresh indicator are also reset.
                        loading_draivcare.setVisibility(View.VISIBLE);
                    }
                }, 0);
            }
        });
        // Looked up before either loader is started below, since their callbacks hide it.
        loading_draivcare = findViewById(R.id.loading_draivcare);

        findViewById(R.id.cardEmergencyCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), EmergencyCare.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                intent.putExtra("title","Info Sehat");
                // The fixed prefix is swapped for _global_function.API_CARE_URL, so the page loads
                // from the configured care base, and the client ID goes along as the id extra.
                intent.putExtra("url","https://care.app-host.example/info_sehat/info_sehat".replace("https://care.app-host.example/", _global_function.API_CARE_URL));
                intent.putExtra("id", session.get("ID"));
                startActivity(intent);
            }
        });

        findViewById(R.id.cardBidan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is re-read on each click because check_mode stores DC_SEARCHMODE
                // asynchronously after onCreate. "0" opens MirotoCare_IbuHamil; any other value
                // opens the puskesmas search.
                session = sessionManager.getSession();

                if(session.get("DC_SEARCHMODE").equals("0")){
                    Intent intent = new Intent(getApplicationContext(), MirotoCare_IbuHamil.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), MirotoCareCariPuskesmas.class);
                    startActivity(intent);
                }
            }
        });

        infoModels = new ArrayList<>();
        infoAdapter = new InfoAdapter(this, infoModels);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.info_recycler_view);
        // This linear manager is replaced below by a two-column grid, which is the layout the list
        // ends up with.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(infoAdapter);
        // Nested scrolling is disabled so this list does not take part in nested scrolling with
        // its parent.
        recyclerView.setNestedScrollingEnabled(false);
        mLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        // First fill of the grid; the same loader runs again on each swipe refresh.
        load_recycler_info();

        sliderDashboardModels = new ArrayList<>();
        sliderDashboard = new SliderDashboard(this, sliderDashboardModels);
        RecyclerView slider_recycler = (RecyclerView) findViewById(R.id.slider_recycler);
        slider_recycler.setLayoutManager(new LinearLayoutManager(this));
        slider_recycler.setItemAnimator(new DefaultItemAnimator());
        slider_recycler.setAdapter(sliderDashboard);
        slider_recycler.setNestedScrollingEnabled(false);
        // A one-span grid laid out horizontally gives a single scrolling row of slider cards,
        // replacing the linear manager set above.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1);
        ((GridLayoutManager) layoutManager).setOrientation(GridLayoutManager.HORIZONTAL);
        slider_recycler.setLayoutManager(layoutManager);
        load_recycler_slider();

    }

    /**
     * Posts the client ID and stored coordinates to the info list endpoint and rebuilds the grid
     * from the returned array. Each element must carry id, image and nama; a missing key throws
     * JSONException, which ends the loop and keeps the rows added so far. An empty array leaves
     * the grid cleared.
     */
    public void load_recycler_info (){
        AndroidNetworking.post("https://care.app-host.example/info_sehat/json_list".replace("https://care.app-host.example/", _global_function.API_CARE_URL))
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("latitude", _sessionManager.getValue(MirotoCare.this,"LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(MirotoCare.this,"LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The spinner and refresh indicator are reset before parsing, so they stop
                        // even when parsing fails.
                        loading_draivcare.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        // Clearing first keeps a refresh from duplicating rows already shown.
                        infoAdapter.clearItem();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject dataset = response.getJSONObject(i);
                                String id = dataset.getString("id");
                                String topikImage = dataset.getString("image");
                                String nama = dataset.getString("nama");
                                infoModels.add(new InfoModel(id, topikImage, nama));
                                infoAdapter.notifyDataSetChanged();
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }
                    }
                    // A failed request leaves the current rows in place; only the progress
                    // indicators are reset.
                    @Override
                    public void onError(ANError anError) {
                        Log.e("Query Exception", anError.toString());
                        loading_draivcare.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    /**
     * Same flow as load_recycler_info, but for the slider endpoint. Each element needs id, judul
     * and image, which are passed to SliderDashboardModel in that order.
     */
    public void load_recycler_slider (){
        AndroidNetworking.post("https://care.app-host.example/slider_dashboard/json_list".replace("https://care.app-host.example/", _global_function.API_CARE_URL))
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("latitude", _sessionManager.getValue(MirotoCare.this,"LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(MirotoCare.this,"LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loading_draivcare.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        sliderDashboard.clearItem();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject dataset = response.getJSONObject(i);
                                String id = dataset.getString("id");
                                String judul = dataset.getString("judul");
                                String slider_img = dataset.getString("image");
                                sliderDashboardModels.add(new SliderDashboardModel(id, judul, slider_img));
                                sliderDashboard.notifyDataSetChanged();
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        Log.e("Query Exception", anError.toString());
                        loading_draivcare.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        // The fused callback is removed through a freshly obtained client, matched by the
        // locationCallbacks instance.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallbacks);
        // Removal goes through a newly fetched LocationManager because network_location clears its
        // own field after registering the listener.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Posts the stored coordinates to the emergency puskesmas endpoint and hands a non-empty
     * result to add_to_adapter. When status is not "true" or the result is empty, nothing is
     * written, so rows from an earlier call stay in the local table. Errors are only logged.
     */
    private void load_emergency() {
        AndroidNetworking.post(_global_function.API_CARE_URL + "puskesmas/json_list_emergency/")
                .addBodyParameter("latitude", _sessionManager.getValue(MirotoCare.this,"LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(MirotoCare.this,"LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {
                                JSONArray result_json = response.getJSONArray("result");
                                if(result_json.length() > 0){
                                    add_to_adapter(result_json);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Replaces the local emergency table with the given rows. Each row stores id, unescaped name,
     * address, rounded distance with a " Km" suffix, a "lat,lng" string and phone number; latitude
     * -6.2 and longitude 106.8 give "-6.2,106.8". The table is cleared before the loop, so a
     * JSONException partway through leaves only the rows inserted before it.
     */
    private void add_to_adapter(JSONArray inResponse) {
        emergencyCareSqliteHelper.clearTable();
        try {
            for(int i = 0; i < inResponse.length(); i++){
                JSONObject dataset = inResponse.getJSONObject(i);
                String key = dataset.getString("id");
                String value = _global_function.Stripslashes(dataset.getString("nama_puskesmas"));
                String alamat = dataset.getString("alamat");
                String no_telp = dataset.getString("no_telp");
                String distance = _global_function.DistanceRoundKilometer(dataset.getString("distance")) + " Km";
                String coordinate = dataset.getString("latitude")+","+dataset.getString("longitude");
                // Arguments go in the order id, name, address, distance, coordinate, phone.
                emergencyCareSqliteHelper.insert_item(key, value, alamat, distance, coordinate, no_telp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Query Exception Catch", e.toString());
        }
    }

    /**
     * Asks the server for this client's puskesmas search mode and stores it through
     * createDraivcareSearchMode. A value is stored only when status is "true". On a network error
     * or any other status, the previously stored mode is kept. A malformed body shows the
     * system_problem toast.
     */
    private void check_mode() {
        // Reloads the session so the client ID sent is the one currently stored.
        session = sessionManager.getSession();
        AndroidNetworking.post(_global_function.API_CARE_URL + "bidan/check_mode/")
                .addBodyParameter("client_id", session.get("ID"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {
                                String searchMode = response.getString("searchmode_puskesmas");
                                sessionManager.createDraivcareSearchMode(searchMode);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                            Log.e("Query Exception", e.toString());
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Finishes the activity; it is public and takes a single View, the signature a layout onClick
     * attribute requires.
     */
    public void back(View view) {
        this.finish();
    }

    //location fetch
    private final LocationCallback locationCallbacks = new LocationCallback() {
        // Only the newest fix in each batch is stored; earlier fixes in the same result are
        // dropped.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            setLocationUpdate(location);
        }
    };

    /**
     * Requests high-accuracy fused updates every 1000 ms, accepting them as often as every 500 ms
     * and delivered no later than 500 ms after they are due, without waiting for an accurate first
     * fix. Nothing is requested when neither fine nor coarse permission is granted; holding either
     * one is enough. Updates continue until onDestroy removes locationCallbacks.
     */
    public void saveLocation() {
        FusedLocationProviderClient mFusedLocationClient;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        LocationRequest locationRequest;

        locationRequest = new LocationRequest.Builder(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallbacks, null);
    }

    /**
     * Writes the fix as decimal strings into LATITUDE and LONGITUDE, which the info, slider and
     * emergency POSTs read; String.valueOf(-6.2) gives "-6.2". Later fixes from either source
     * overwrite earlier ones.
     */
    private void setLocationUpdate(Location location) {
        _sessionManager.setValue(this, "LATITUDE", String.valueOf(location.getLatitude()));
        _sessionManager.setValue(this, "LONGITUDE", String.valueOf(location.getLongitude()));
    }

    protected LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Last known fix found during network_location; while it is null, each later branch there
     * tries another source.
     */
    private Location location;
    /**
     * Provider states are sampled once in network_location and are not refreshed when a provider
     * is later turned on or off.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnable = false;

    /**
     * Tries GPS first, then the network provider, then prompts to turn GPS on and reads the last
     * network fix. Registered providers report at most every 3000 ms or after 10 m of movement,
     * and their fixes feed setLocationUpdate. The last known location read here only goes into the
     * location field. Any exception ends the method without further action.
     */
    private void network_location() {
        // The listener only saves new fixes; the provider enable, disable and status callbacks do
        // nothing.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                setLocationUpdate(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {

            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {

            }
        };

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // On the first call location is still null, so this branch runs whenever GPS is
                // enabled and either permission is held.
                if (isGPSEnabled && location==null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        // Clearing the field here means the network branch below is skipped
                        // whenever this GPS branch ran, since that branch requires locationManager
                        // to be non-null.
                        locationManager = null;
                    }
                }
            }

            if(location == null) {
                if (locationManager != null && isNetworkEnable) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        locationManager = null;
                    }
                }
            }

            // Reached when no provider gave a last known location. The GPS prompt's result is
            // ignored, and the network fix is read whatever the prompt returns.
            if(location == null) {
                new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener() {
                    @Override
                    public void gpsStatus(boolean isGPSEnable) {
                    }
                });

                // A fresh LocationManager is fetched because the field may already be null at this
                // point.
                location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
        }
    }

}
