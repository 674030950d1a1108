/*
 * Keeps the device location in the session as LATITUDE and LONGITUDE and loads the partners for
 * one service near those coordinates. It marks each partner open or closed for the current day and
 * time, then fills a five-column grid of that service's categories. onCreate registers two
 * location sources through network_location and saveLocation, then init builds both RecyclerViews
 * and calls load. Last, cek_transaksi asks the server whether the client already has a transaction
 * in category 6 and, if so, offers to stay or to open the order view in Dashboard. load reads the
 * stored coordinates when it runs, so fixes that arrive later affect only later requests. Both
 * location sources are removed in onDestroy.
 */
package id.miroto.client.mirotoWash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import id.miroto.client.Dashboard;
import id.miroto.client._GpsUtils;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.mirotoWash.adapter.KategoriAdapter;
import id.miroto.client.mirotoWash.adapter.KategoriModel;
import id.miroto.client.mirotoWash.adapter.ListAdapter;
import id.miroto.client.mirotoWash.adapter.ListModel;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class MirotoWash extends AppCompatActivity {

    private _pDialog pDialog;
    private ArrayList<KategoriModel> kategoriModels;
    private KategoriAdapter kategoriAdapter;

    private ArrayList<ListModel> listModels;
    private ListAdapter listAdapter;
    /**
     * A snapshot of the session values, assigned in init and read again in onPostResume. Its "ID"
     * entry is sent by cek_transaksi and appended to category error logs.
     */
    private HashMap<String, String> session;
    private _sessionManager sessionManager;

    /**
     * Callback for the fused provider. Each delivered result writes its most recent fix to the
     * session through setLocationUpdate.
     */
    private LocationCallback locationCallbacks = new LocationCallback() {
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
        setContentView(id.miroto.client.R.layout.miroto_wash);

        network_location();
        saveLocation();
        // init must run before cek_transaksi, because init assigns the session map that
        // cek_transaksi reads for the client ID.
        init();
        cek_transaksi();

    }

    private void init() {
        // AndroidNetworking needs initialize before its first request, and load sends one at the
        // end of this method.
        AndroidNetworking.initialize(getApplicationContext());

        sessionManager = new _sessionManager(MirotoWash.this);
        session = sessionManager.getSession();

        pDialog = new _pDialog(MirotoWash.this, "Mohon Tunggu...");

        kategoriModels = new ArrayList<>();
        kategoriAdapter = new KategoriAdapter(MirotoWash.this, kategoriModels);
        RecyclerView kategoriRecycler = findViewById(id.miroto.client.R.id.kategori_recycler_view);
        kategoriRecycler.setLayoutManager(new LinearLayoutManager(MirotoWash.this));
        kategoriRecycler.setAdapter(kategoriAdapter);
        // Nested scrolling is off so the grid scrolls with the surrounding NestedScrollView
        // instead of on its own.
        kategoriRecycler.setNestedScrollingEnabled(false);
        // This replaces the LinearLayoutManager set above, so categories lay out in a grid of 5
        // columns.
        kategoriRecycler.setLayoutManager(new GridLayoutManager(MirotoWash.this,5));

        listModels = new ArrayList<>();
        listAdapter = new ListAdapter(MirotoWash.this, listModels);
        RecyclerView listRecycler = findViewById(id.miroto.client.R.id.list);
        listRecycler.setLayoutManager(new LinearLayoutManager(MirotoWash.this));
        listRecycler.setAdapter(listAdapter);
        listRecycler.setNestedScrollingEnabled(false);

        load();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters both location sources so no callback writes to the session after the screen
        // is gone. The LocationManager listener is removed only if network_location created it.
        LocationServices.getFusedLocationProviderClient(MirotoWash.this).removeLocationUpdates(locationCallbacks);
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    /**
     * Called only from load's success path, so categories are requested only after the partner
     * list has arrived.
     */
    public void load_recycler_kategori() {
        findViewById(id.miroto.client.R.id.kategori_recycler_view).setVisibility(View.VISIBLE);
        AndroidNetworking.post(_global_function.API_URL + "service_kategori/json_list/")
            .addBodyParameter("service", "draivwash")
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONArray(new JSONArrayRequestListener() {
                @Override
                public void onResponse(final JSONArray response) {
                    kategoriAdapter.clearItem();
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            final JSONObject object = response.getJSONObject(i);

                            String kategori_id = object.getString("id");
                            String image       = object.getString("image");
                            String nama        = object.getString("nama");

                            kategoriModels.add(new KategoriModel(
                                kategori_id,
                                image,
                                nama
                            ));

                            // The adapter is notified after each added category, so the grid is
                            // already filled up to any element that later fails to parse.
                            kategoriAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("Query Exception", e.toString());
                    }
                }

                @Override
                public void onError(ANError error) {
                    // The client ID from the session snapshot is appended to the logged error.
                    Log.e("Query Exception",error.toString()+session.get("ID"));
                }
            });

    }

    private void load() {
        // The coordinates come from the session at call time. They may predate the fixes requested
        // moments earlier in onCreate, since those fixes arrive asynchronously.
        AndroidNetworking.post(_global_function.API_URL + "service/json_list/")
            .addBodyParameter("latitude",_sessionManager.getValue(MirotoWash.this,"LATITUDE"))
            .addBodyParameter("longitude",_sessionManager.getValue(MirotoWash.this,"LONGITUDE"))
            .addBodyParameter("service","draivwash")
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONArray(new JSONArrayRequestListener() {
                @Override
                public void onResponse(final JSONArray response) {
                    NestedScrollView nested = findViewById(id.miroto.client.R.id.nested_container);
                    nested.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), id.miroto.client.R.color.colorAccent));
                    // Any successful response hides both the shimmer and the empty-state image,
                    // even an empty array, which leaves an empty list.
                    findViewById(id.miroto.client.R.id.shimmer).setVisibility(View.GONE);
                    findViewById(id.miroto.client.R.id.image_empty).setVisibility(View.GONE);
                    load_recycler_kategori();
                    add_to_adapter(response);
                }

                @Override
                public void onError(ANError error) {
                    // On failure the empty-state image is shown and the categories are never
                    // requested.
                    findViewById(id.miroto.client.R.id.image_empty).setVisibility(View.VISIBLE);
                    findViewById(id.miroto.client.R.id.shimmer).setVisibility(View.GONE);
                    Log.e("Query Exception",error.toString());
                }
            });
    }

    private void add_to_adapter(JSONArray response) {

        Date date = new Date();
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 and mapping 0
        // to 7 gives Monday=1 through Sunday=7. For example, Sunday gives 1-1=0, which becomes 7,
        // and Wednesday gives 4-1=3.
        int DAY_OF_WEEKs = ca.get(Calendar.DAY_OF_WEEK) - 1;
        if(DAY_OF_WEEKs == 0)
            DAY_OF_WEEKs = 7;

        // The current time is encoded as an HHMM integer, so 14:35 becomes 1435 and times compare
        // as plain numbers.
        int jam_current = ca.get(Calendar.HOUR_OF_DAY) * 100 + ca.get(Calendar.MINUTE);

        listAdapter.clearItem();

        try {

            for (int i = 0; i < response.length(); i++) {

                final JSONObject object = response.getJSONObject(i);

                String id            = object.getString("id");
                String nama_mitra    = _global_function.Stripslashes(object.getString("nama_mitra"));
                String alamat        = object.getString("alamat");
                String hari_kerja    = object.getString("hari_kerja");
                String jam_buka      = object.getString("jam_buka");
                String jam_tutup     = object.getString("jam_tutup");
                // The distance is formatted by DistanceRoundKilometer, and " Km" is appended for
                // display.
                String distance      = _global_function.DistanceRoundKilometer(object.getString("distance"))+" Km";
                String koordinat     = object.getString("latitude")+","+object.getString("longitude");
                String image         = object.getString("image");
                String rating        = object.getString("rating");
                String nama_cabang   = object.getString("kabupaten");
                String deskripsi     = object.getString("deskripsi");
                String is_open       = object.getString("is_open");

                // Colons are stripped before parsing, so "08:00" becomes 800 and "21:30" becomes
                // 2130. Text that is still non-numeric throws NumberFormatException, which the
                // JSONException catch below does not handle.
                int jambuka  = Integer.parseInt(jam_buka.replace(":",""));
                int jamtutup = Integer.parseInt(jam_tutup.replace(":",""));

                // The first case is a same-day window with inclusive bounds: 800–2130 at 1435 is
                // open. The second is an overnight window whose closing time is below its opening
                // time: 2200–0200 is open at 130 (at or before 200) and closed at 1500. When
                // opening and closing times are equal, both cases are false, so the partner counts
                // as closed.
                boolean stat = (jamtutup > jambuka && jam_current >= jambuka && jam_current <= jamtutup)||
                               (jamtutup < jambuka && (jam_current >= jambuka || jam_current <= jamtutup));

                // Open only if the hours match and hari_kerja contains today's digit. For example,
                // "1,2,3,4,5" has no "6", so the partner is closed on Saturday. This is a
                // substring test, so any occurrence of the digit counts.
                String mitra_open_current_day = (stat && hari_kerja.contains(String.valueOf(DAY_OF_WEEKs))) ? "1" : "0";
                // A server is_open of "0" forces closed whatever the hours say. Other values leave
                // the computed result.
                if (is_open.equals("0")) {
                    mitra_open_current_day = "0";
                }

                listModels.add(new ListModel(
                    id,
                    nama_mitra,
                    alamat,
                    mitra_open_current_day,
                    hari_kerja,
                    jam_buka,
                    jam_tutup,
                    distance,
                    koordinat,
                    image,
                    rating,
                    nama_cabang,
                    deskripsi
                ));
                // Notified per row, so the rows added before any failure stay shown.
                listAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // A JSON error stops the loop. Rows already added remain in the list.
            e.printStackTrace();
            Log.e("Query Exception Catch",e.toString());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reloads the session snapshot so later reads of session use current values.
        session = sessionManager.getSession();
    }

    public void back(View view){
        finish();
    }

    public void saveLocation() {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(MirotoWash.this);

        // High-accuracy fused updates about every 1000 ms, accepted as often as every 500 ms, with
        // batching delay capped at 500 ms.
        LocationRequest request = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();

        // Returns without registering when both fine and coarse permission are missing. No
        // permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A null Looper delivers callbacks on the calling thread's Looper, which here is the main
        // thread from onCreate.
        client.requestLocationUpdates(request, locationCallbacks, null);
    }

    private void setLocationUpdate(Location location) {
        // Both values are stored as decimal strings, which load later sends as body parameters.
        _sessionManager.setValue(MirotoWash.this, "LATITUDE", String.valueOf(location.getLatitude()));
        _sessionManager.setValue(MirotoWash.this, "LONGITUDE", String.valueOf(location.getLongitude()));
    }

    private Location location;
    private boolean isGPS;
    boolean isGPSEnabled = false;
    boolean isNetworkEnable = false;
    protected LocationManager locationManager;
    private LocationListener mLocationListener;

    /**
     * Registers mLocationListener with LocationManager for updates every 3000 ms or 10 m, and
     * tries to seed location from a last-known fix. GPS is tried first when it is enabled and a
     * permission is granted. That branch then sets locationManager to null, so the network
     * branch's null check skips its registration. Network updates are registered only when the GPS
     * branch did not run.
     */
    private void network_location() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                setLocationUpdate(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                // Inside the GPS branch, location is still null on the first call because nothing
                // has assigned it yet.
                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            3000,
                            10,
                            mLocationListener
                        );
                        if (locationManager != null) {
                            location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            locationManager = null;
                        }
                    }
                }
            }

            if (location == null && isNetworkEnable) {
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        3000,
                        10,
                        mLocationListener
                    );
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        locationManager = null;
                    }
                }
            }

            // With no fix from either provider, turnGPSOn is called with a listener that ignores
            // its result. A network last-known fix is then read from a fresh LocationManager.
            if (location == null) {
                new _GpsUtils(MirotoWash.this).turnGPSOn(
                    new _GpsUtils.onGpsListener() {
                        @Override
                        public void gpsStatus(boolean isGPSEnable) {
                        }
                    });

                location = ((LocationManager) getSystemService(LOCATION_SERVICE))
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ignored) {
        }
    }

    private void cek_transaksi() {
        // Sends the client ID from the session snapshot with category "6". A response whose status
        // is the string "true" opens the dialog.
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_cek/")
            .addBodyParameter("client_id",session.get("ID"))
            .addBodyParameter("category","6")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(final JSONObject response) {
                    try {
                        if(response.getString("status").equals("true")) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(MirotoWash.this).create();

                            LayoutInflater factory = LayoutInflater.from(getApplicationContext());
                            final View view = factory.inflate(id.miroto.client.R.layout.template_confirm, null);

                            final Button btnYa = view.findViewById(id.miroto.client.R.id.btnYa);
                            final Button btnTidak = view.findViewById(id.miroto.client.R.id.btnTidak);

                            TextView txt_content = view.findViewById(id.miroto.client.R.id.txt_content);
                            txt_content.setText("Kamu telah melakukan order sebelumya. Silahkan pilih lihat order atau order lagi");

                            btnYa.setText("Order Lagi");
                            // "Order Lagi" only dismisses the dialog, and the user stays on this
                            // screen.
                            btnYa.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });

                            btnTidak.setText("Lihat order");
                            // "Lihat order" opens Dashboard with the SHOW_ORDER extra "1" and
                            // finishes this activity.
                            btnTidak.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                                    intent.putExtra("SHOW_ORDER","1");
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            alertDialog.setView(view);
                            // The dialog is not cancelable, so the user must press one of the two
                            // buttons to close it.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                    }
                }
                // Network errors and JSON errors in the response both end silently, and no dialog
                // appears.
                @Override
                public void onError(ANError error) {
                }
            });
    }

}
