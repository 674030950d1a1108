/*
 * Shows a list of places returned by the server for the device's stored position, or goes straight
 * to the care chat when the session already holds an order id. onCreate first starts two location
 * sources, the fused provider in saveLocation and the platform LocationManager in
 * network_location. Both feed setLocationUpdate, which writes LATITUDE and LONGITUDE into the
 * session store. init then builds the list and calls load, which posts the stored coordinates;
 * add_to_adapter turns the returned JSON array into ListModel rows. onDestroy detaches both
 * location sources.
 */
package id.miroto.client.draivcare;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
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
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import id.miroto.client.R;
import id.miroto.client._GpsUtils;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.chat.Draivcare_Chat;
import id.miroto.client.draivcare.adapter.ListAdapter;
import id.miroto.client.draivcare.adapter.ListModel;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MirotoCareCariPuskesmas extends AppCompatActivity {

    private TextView textlogin;
    private RecyclerView recyclerView;
    private ListAdapter listAdapter;
    private ArrayList<ListModel> listModels;

    private HashMap<String,String> session;
    private _pDialog pDialog;
    private _sessionManager sessionManager;

    private boolean isGPS;
    /**
     * Last fix read by network_location through getLastKnownLocation; it only decides which
     * provider is tried next and is never written to the session itself.
     */
    private Location location; // Location
    protected LocationManager locationManager;
    /**
     * Kept in a field so that onDestroy can unregister this same listener from the
     * LocationManager.
     */
    private LocationListener mLocationListener;

    /**
     * Each fused result passes its newest Location to setLocationUpdate, so the stored coordinates
     * follow the device about once a second while the request is active.
     */
    private final LocationCallback locationCallbacks = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            Location location = locationResult.getLastLocation();
            setLocationUpdate(location);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miroto_care_puskesmas);

        // Both location sources start before init. setLocationUpdate uses the static session
        // setter, so it works even though the sessionManager field is only created in init.
        network_location();
        saveLocation();

        init();
    }

    private void init(){
        AndroidNetworking.initialize(getApplicationContext());
        sessionManager = new _sessionManager(MirotoCareCariPuskesmas.this);
        session = sessionManager.getSession();

        pDialog = new _pDialog(this,"Mohon Tunggu...");

        textlogin = (TextView)findViewById(R.id.textlogin);
        textlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent go = new Intent(getApplicationContext(), MirotoCare_IbuHamil.class);
                startActivity(go);
                finish();
            }
        });

        // listModels is the list handed to the adapter; add_to_adapter appends to it directly and
        // then notifies the adapter.
        listModels = new ArrayList<>();
        listAdapter = new ListAdapter(this, listModels);
        recyclerView = (RecyclerView) findViewById(R.id.list);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(listAdapter);
        // Nested scrolling is turned off so that the enclosing NestedScrollView (nested_container)
        // scrolls the whole content rather than the RecyclerView scrolling by itself.
        recyclerView.setNestedScrollingEnabled(false);

        // The request goes out before the order check below and uses whatever LATITUDE and
        // LONGITUDE the session holds at this moment; location callbacks arrive asynchronously and
        // may not have written anything yet.
        load();

        // A stored order id other than the placeholder "-" means a registration already exists, so
        // the list is skipped: the chat opens with the stored id as both PUSKESMASID and TOMOBILE,
        // and this screen finishes. A null id stays on the list.
        String ORDERID = session.get("DC_ORDERID");
        if(ORDERID != null && !ORDERID.equals("-")){
            //langsung ke draivcare chat
            String PUSKESMASID = session.get("DC_PUSKESMASID");
            String NAMA_PUSKESMAS = session.get("DC_NAMA_PUSKESMAS");
            //Start Draivcare Chat
            Intent go = new Intent(MirotoCareCariPuskesmas.this, Draivcare_Chat.class);
            go.putExtra("ORDERID", ORDERID);
            go.putExtra("PUSKESMASID", PUSKESMASID);
            go.putExtra("TONAME",NAMA_PUSKESMAS);
            go.putExtra("TOMOBILE", PUSKESMASID);
            go.putExtra("TOPHONENUMBER","-");
            go.putExtra("TODEVICE_TOKEN","-");
            startActivity(go);
            finish();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Both sources are removed here so that no callback writes to the session after the
        // activity is gone. The LocationManager is fetched fresh because network_location may have
        // set the locationManager field to null.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallbacks);
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
        super.onDestroy();
    }

    private void load(){
        AndroidNetworking.post(_global_function.API_CARE_URL + "puskesmas/json_list/")
                .addBodyParameter("latitude", _sessionManager.getValue(MirotoCareCariPuskesmas.this,"LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(MirotoCareCariPuskesmas.this,"LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // On success the shimmer and the empty image are both hidden even for an
                        // empty array, so an empty result shows a blank list with no empty image.
                        NestedScrollView area = (NestedScrollView)findViewById(R.id.nested_container);
                        area.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorAccent));
                        findViewById(R.id.shimmer).setVisibility(View.GONE);
                        findViewById(R.id.image_empty).setVisibility(View.GONE);

                        add_to_adapter(response);
                    }
                    @Override
                    public void onError(ANError error) {
                        // handle error
                        findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                        // On failure the empty image replaces the shimmer, and the list keeps any
                        // rows it already had.
                        findViewById(R.id.shimmer).setVisibility(View.GONE);
                        Log.e("Query Exception", error.toString());
                        Toast.makeText(getApplicationContext(), "Data tidak ditemukan", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void add_to_adapter(JSONArray response){

        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_WEEK);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // clearItem is asked to empty the adapter before the new rows are appended to listModels.
        listAdapter.clearItem();

        String id,nama,alamat,distance,latlong,image;

        try {
            // Rows are appended in server order. Each key read with getString must exist; a
            // missing key or a non-object element throws JSONException, which ends the loop and
            // leaves the rows added before it in place.
            for (int i = 0; i < response.length(); i++) {

                JSONObject json = response.getJSONObject(i);
                id = json.getString("id");
                nama = _global_function.Stripslashes(json.getString("nama_puskesmas"));
                alamat = json.getString("alamat");
                distance = _global_function.DistanceRoundKilometer(json.getString("distance")) + " Km";
                // latlong joins the two coordinates with a comma, e.g. latitude -6.2 and longitude
                // 106.8 give "-6.2,106.8"; distance is the rounded value from
                // DistanceRoundKilometer followed by " Km".
                latlong = json.getString("latitude") + "," + json.getString("longitude");
                image = json.getString("image");

                listModels.add(new ListModel(id,nama,alamat,distance,latlong,image));
                // The adapter is notified once per element appended, not once at the end.
                listAdapter.notifyDataSetChanged();
            }

        }catch (JSONException e){
            e.printStackTrace();
            Log.e("Query Exception Catch", e.toString());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // get user data from session
        session = sessionManager.getSession();
    }

    /**
     * Has the public single-View signature that an XML onClick attribute needs; it only closes the
     * screen.
     */
    public void back(View view) {
        finish();
    }

    public void saveLocation() {

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // High-accuracy request every 1000 ms that accepts updates as often as every 500 ms,
        // batches them for at most 500 ms, and does not wait for an accurate first fix.
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000L).setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500L)
                .setMaxUpdateDelayMillis(500L)
                .build();

        // Without either location permission the method returns silently. No permission is
        // requested here, so the fused source stays off in that case.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallbacks, null);
    }

    /**
     * Both coordinates are stored as decimal strings through String.valueOf, e.g. -6.2 becomes
     * "-6.2"; load reads them back under the same keys.
     */
    private void setLocationUpdate(Location location){
        _sessionManager.setValue(MirotoCareCariPuskesmas.this,"LATITUDE",String.valueOf(location.getLatitude()));
        _sessionManager.setValue(MirotoCareCariPuskesmas.this,"LONGITUDE",String.valueOf(location.getLongitude()));
    }

    /**
     * Provider states are read once in network_location and are not refreshed afterwards.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnable = false;

    private void network_location(){
        // Get LocationManager object from System Service LOCATION_SERVICE
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
             setLocationUpdate(location);
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }
            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        // An exception thrown anywhere inside is caught and dropped, which ends the method with
        // whatever location it has found so far.
        try {

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // Get GPS and network status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Either fine or coarse permission is enough for the GPS branch to run.
            if((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(MirotoCareCariPuskesmas.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
                // GPS is registered only when it is enabled and no fix is held yet. Updates come
                // at most every 3000 ms and only after 10 m of movement.
                if (isGPSEnabled){
                    if (location == null){
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                3000,
                                10f,
                                mLocationListener);

                        if(locationManager!=null){
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            // The manager is kept so that the network branch below still runs
                            // when this GPS branch found no fix.
                        }

                    }
                }
            }


            // The network provider is tried only when GPS gave no last known fix. It registers the
            // same listener, so both providers can end up feeding setLocationUpdate.
            if(location==null){
                if (isNetworkEnable){
                    if (locationManager != null){
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                3000,
                                10f,
                                mLocationListener);

                        if(locationManager!=null){
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            // The field is cleared after the network lookup; onDestroy does not
                            // depend on it.
                            locationManager = null;
                        }

                    }
                }
            }

            // If there is still no fix, the helper is asked to switch GPS on and its reported
            // status is ignored. The network provider's last fix is then read once more through a
            // freshly fetched manager.
            if (location == null){
                new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener() {

                    @Override
                    public void gpsStatus(boolean isGPSEnable) {

                    }
                });

                location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

        }catch (Exception e){

        }
    }
}
