/*
 * Lists nearby puskesmas from the puskesmas/json_list_emergency endpoint, sending the LATITUDE and
 * LONGITUDE values kept in the session. Each fetched row is also copied into a SQLite table, which
 * is read back when the request fails. onCreate first starts two location feeds, LocationManager
 * listeners and fused location updates, which both write fixes into the session through
 * setLocationUpdate, and then builds the list and calls load. Because fixes arrive asynchronously,
 * a request sends whatever coordinates were stored when it runs. onDestroy closes the database
 * helper and unregisters both location callbacks.
 */
package id.miroto.client.draivcare.emergency;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import id.miroto.client.R;
import id.miroto.client._GpsUtils;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library.EmergencyCareSqliteHelper;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyCare extends AppCompatActivity {
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    private ListAdapter listAdapter;

    /**
     * Last known fix found by network_location; it only decides which provider is tried next and
     * is not sent anywhere.
     */
    private Location location;
    /**
     * Set in network_location and set to null again after the network-provider branch, so it can
     * be null outside that method.
     */
    protected LocationManager locationManager;

    private _pDialog pDialog;

    private EmergencyCareSqliteHelper emergencyCareSqliteHelper;
    /**
     * Holds the most recent offline query; show_offline_db closes it when done.
     */
    protected Cursor cursor;

    /**
     * The same list object passed to the adapter; rows are added here, and the adapter is notified
     * after each one.
     */
    private ArrayList<ListModel> listModels;
    private boolean isGPS;

    /**
     * Kept as a single instance so that onDestroy can pass the same callback to
     * removeLocationUpdates.
     */
    private final LocationCallback locationCallbacks = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the newest fix in a delivered batch is stored.
            Location currentLocation = locationResult.getLastLocation();
            setLocationUpdate(currentLocation);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draivcare_emergency);

        // Both location feeds start before load, but their fixes arrive later, so the first
        // request uses coordinates already in the session.
        network_location();
        saveLocation();

        init();
    }

    private void init() {
        AndroidNetworking.initialize(getApplicationContext());
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        pDialog = new _pDialog(this, "Mohon Tunggu...");

        emergencyCareSqliteHelper = EmergencyCareSqliteHelper.getInstance(this);
        // The table is set up here, before load can insert into it or show_offline_db can read
        // from it.
        SQLiteDatabase database = emergencyCareSqliteHelper.getReadableDatabase();
        emergencyCareSqliteHelper.createTable(database);

        listModels = new ArrayList<>();
        // The adapter shares listModels, so rows appear by adding to that list and notifying.
        listAdapter = new ListAdapter(this, listModels);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(listAdapter);
        // Nested scrolling is off so that the list scrolls together with the enclosing
        // NestedScrollView.
        list.setNestedScrollingEnabled(false);

        load();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed here, so no table work should start after this point.
        emergencyCareSqliteHelper.close();
        // Both location feeds are unregistered so that no fix is written after the screen is gone;
        // the location service is fetched again because locationManager may already be null.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallbacks);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void load(){
        // Coordinates come from the stored values, not from the location field, so they reflect
        // the last fix that either feed saved.
        AndroidNetworking.post(_global_function.API_CARE_URL + "puskesmas/json_list_emergency/")
                .addBodyParameter("latitude", _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(this, "LONGITUDE"))

                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // There are three outcomes. Status "true" with rows fills the list and
                            // the cache; "true" with an empty array only shows a toast and leaves
                            // the shimmer visible; any other status shows the empty image.
                            if(response.getString("status").equals("true")){
                                JSONArray jsonArray = response.getJSONArray("result");
                                if(jsonArray.length() > 0){
                                    // The scroll container gets the accent background, and the
                                    // shimmer and empty image are hidden, before rows are added.
                                    NestedScrollView relativeLayout = findViewById(R.id.nested_container);
                                    relativeLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                                    findViewById(R.id.shimmer).setVisibility(View.GONE);
                                    findViewById(R.id.image_empty).setVisibility(View.GONE);

                                    add_to_adapter(jsonArray);
                                }else{
                                    Toast.makeText(getApplicationContext(), "Data tidak ditemukan", Toast.LENGTH_LONG).show();
                                }
                            }else{
                                findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                                findViewById(R.id.shimmer).setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "Data tidak ditemukan", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A parse error leaves the views as they were, with the shimmer still
                            // showing.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Any request failure falls back to the rows cached by the last successful
                        // load.
                        show_offline_db();
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Clears both the on-screen list and the cached table first, so the cache mirrors the latest
     * response rather than adding to old rows.
     */
    private void add_to_adapter(JSONArray jsonArray){
        listAdapter.clearItem();
        emergencyCareSqliteHelper.clearTable();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject ourSweetJSON = jsonArray.getJSONObject(i);
                String id_puskesmas = ourSweetJSON.getString("id");
                // Only the name goes through Stripslashes; the other text fields are kept as
                // received.
                String nama_puskesmas = _global_function.Stripslashes(ourSweetJSON.getString("nama_puskesmas"));
                String alamat = ourSweetJSON.getString("alamat");
                String no_telp = ourSweetJSON.getString("no_telp");
                // The server's distance string is rounded by DistanceRoundKilometer and then given
                // the suffix " Km".
                String distance = _global_function.DistanceRoundKilometer(ourSweetJSON.getString("distance")) + " Km";
                // The two coordinates are joined into one string; for example, latitude "-6.2" and
                // longitude "106.8" give "-6.2,106.8".
                String location = ourSweetJSON.getString("latitude") + "," + ourSweetJSON.getString("longitude");

                // no_telp fills the last constructor slot, both here and in show_offline_db.
                listModels.add(new ListModel(id_puskesmas, nama_puskesmas, alamat, distance, location, no_telp));
                // Notifying inside the loop refreshes the list once per row.
                listAdapter.notifyDataSetChanged();

                // Each row is cached as soon as it is added; a JSONException stops the loop and
                // keeps the rows already added in both the list and the table.
                emergencyCareSqliteHelper.insert_item(id_puskesmas, nama_puskesmas, alamat, distance, location, no_telp);
            }
        }  catch (JSONException e) {
            e.printStackTrace();
            Log.e("Query Exception Catch", e.toString());
        }
    }

    /**
     * Rebuilds the list from the cached table; load calls it when its request fails.
     */
    public void  show_offline_db(){
        listAdapter.clearItem();
        // The row count decides between showing cached rows and showing the empty state.
        int total = emergencyCareSqliteHelper.getCount();
        // These start empty and are overwritten for each cursor row before they are used.
        String id_puskesmas = "";
        String nama_puskesmas = "";
        String alamat = "";
        String no_telp = "";
        String distance = "";
        String location = "";

        if(total > 0){
            NestedScrollView relativeLayout = findViewById(R.id.nested_container);
            relativeLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            findViewById(R.id.shimmer).setVisibility(View.GONE);
            findViewById(R.id.image_empty).setVisibility(View.GONE);

            SQLiteDatabase database = emergencyCareSqliteHelper.getReadableDatabase();
            // Rows come back in ascending id order, and that is the order shown.
            String cQuery = "SELECT * FROM emergemcycare ORDER BY id ASC";
            cursor = database.rawQuery(cQuery, null);
            cursor.moveToFirst();

            for(int x=0;x<cursor.getCount();x++){
                cursor.moveToPosition(x);
                // Columns are read by position (0 ID, 1 name, 2 address, 3 image, which holds
                // no_telp, 4 distance, 5 location), so this depends on the table's column order.
                id_puskesmas = cursor.getString(0);
                nama_puskesmas = cursor.getString(1);
                alamat = cursor.getString(2);
                no_telp = cursor.getString(3);
                distance = cursor.getString(4);
                location = cursor.getString(5);

                listModels.add(new ListModel(id_puskesmas, nama_puskesmas, alamat, distance, location, no_telp));
                listAdapter.notifyDataSetChanged();
            }
            cursor.close();
        }else{
            // An empty cache shows the empty image, hides the shimmer and shows a toast.
            findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.shimmer).setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Data tidak ditemukan", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Refreshes the session snapshot; the request in load reads coordinates through
        // _sessionManager.getValue instead.
        session = sessionManager.getSession();
    }

    public void back(View view) {
        finish();
    }

    /**
     * Asks the fused provider for high-accuracy fixes every 1000 ms, accepting them as often as
     * every 500 ms and delaying delivery by at most 500 ms. Without fine or coarse permission it
     * returns without requesting updates and without asking for permission.
     */
    public void saveLocation() {
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        LocationRequest locationRequest = new LocationRequest.Builder(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null Looper means the callbacks run on the calling thread's looper, which here is the
        // main thread.
        locationProviderClient.requestLocationUpdates(locationRequest, locationCallbacks, null);
    }

    /**
     * Writes the fix as decimal strings under LATITUDE and LONGITUDE, the keys that load sends;
     * both location feeds call it.
     */
    private void setLocationUpdate(Location currentLocation){
        _sessionManager.setValue(this, "LATITUDE", String.valueOf(currentLocation.getLatitude()));
        _sessionManager.setValue(this, "LONGITUDE", String.valueOf(currentLocation.getLongitude()));
    }

    /**
     * Provider states are read once in network_location and are not checked again later.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnable= false;
    /**
     * Created at the start of network_location, before the try block, so onDestroy has a listener
     * to remove.
     */
    private LocationListener locationListener;

    /**
     * Tries the GPS provider, then the network provider, then a prompt to turn GPS on, stopping
     * once a last known fix is found. Each provider registered here keeps sending fixes at least
     * 3000 ms and 10 m apart to setLocationUpdate.
     */
    private void network_location(){
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location locationx) {
                setLocationUpdate(locationx);
            }
            @Override
            public void onProviderDisabled(String provider) {

            }
            @Override
            public void onProviderEnabled(String provider) {

            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };
        // Any exception from the calls inside ends the method without running the remaining steps.
        try{
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The GPS branch runs only when fine or coarse location permission is granted and GPS
            // is switched on.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                if(isGPSEnabled){
                    if(location == null){
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,3000,10, locationListener);
                        if(locationManager != null){
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            // The manager is kept so the network branch below can still run
                            // when GPS has no last known fix.
                        }
                    }
                }
            }

            // Reached when GPS was skipped or had no last known fix.
            if(location == null){
                if (isNetworkEnable) {
                    if (locationManager != null) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            // The field is set to null after the network request, and the code
                            // below fetches the service again instead of using it.
                            locationManager = null;
                        }
                    }
                }
            }

            if(location == null){
                // Last resort when neither provider had a stored fix: _GpsUtils is asked to turn
                // GPS on, and its status callback is ignored.
                _GpsUtils gpsUtilsObject = new _GpsUtils(EmergencyCare.this);
                gpsUtilsObject.turnGPSOn(new _GpsUtils.onGpsListener() {
                    @Override
                    public void gpsStatus(boolean isGPSEnable) {

                    }
                });
                // Reads the network provider's last fix right away, without waiting for the result
                // of the GPS prompt, so the value may still be null.
                location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }catch (Exception e){

        }
    }
}
