/*
 * Runs a ride-booking screen: the user sets a pickup and a destination on a map or through address
 * suggestions, the server prices the route, and an order is placed and followed until a driver
 * accepts. Location fixes, pin drops and three AsyncTask geocoders write shared fields
 * (latLngFrom, latLngTo, the alamat fields, kabupaten), after which setDestination places markers
 * and autoZoom calls check_driver_tersedia for fares, route line and payment choices. Fares live
 * in tarif_tunai/tarif_saldo with backup copies that option_bayar, option_coin and option_strike
 * recompute after each car-size, voucher or coin change. order_driver posts the order and writes
 * it to Firebase, then listener_order and setCountdown decide between opening ActiveOrder,
 * retrying and cancelling.
 */
package id.miroto.client.antar_penumpang;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.WebViewSite;
import id.miroto.client._GpsUtils;
import id.miroto.client._global_function;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.autocomplete.AutocompleteAdapter;
import id.miroto.client.autocomplete.AutocompleteModel;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;
import id.miroto.client.library.HistorySqliteHelper;
import id.miroto.client.library.SpinnerAdapterCarSize;
import id.miroto.client.library.SpinnerAdapterMetodeBayar;
import id.miroto.client.library._pDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the map and the booking flow. It extends _runtimePermission, overriding its
 * onPermissionGranted hook so the map is only requested once access is granted, and implements
 * both map callbacks so onMapsSdkInitialized and onMapReady are delivered to this instance.
 */
public class AntarPenumpang extends _runtimePermission implements
        OnMapReadyCallback, OnMapsSdkInitializedCallback {

    private _pDialog pDialog;
    private ImageView fromMarker, toMarker, imageBack;
    private TextView txtTitle, txtJarakTempuh, txtWaktuTempuh, txtTarif, txtCoin, txtTarifStrike, txtFailed, mirotoRentText;
    private Button btnFrom, btnTo, btnVoucher, btnCatatan;
    private LinearLayout btnCoin;
    private DelayAutoCompleteTextView txtLokasiJemput, txtLokasiTujuan;
    protected LocationManager locationManager;
    /**
     * Order state kept as strings, mostly copied from server JSON. Fares are whole-number strings
     * parsed with Integer.parseInt, so a non-numeric server value throws NumberFormatException.
     * The backup pair holds the fare for the current car size before voucher or coin; tarif_tunai
     * and tarif_saldo hold it after them. is_coin is the coin toggle as "0"/"1", coin_used the
     * amount deducted, and driver_exception is filled by listener_order or cancel_order and sent
     * back with each dispatch.
     */
    private String category, category_desc, vehicle_type, title, alamatFrom, alamatFromFull, alamatTo, alamatToFull,
            kode_voucher, diskon_voucher, tarif_tunai, tarif_saldo, tarif_tunai_backup, tarif_saldo_backup, coin, is_coin, order_origin_latlng,
            order_destination_latlng, kabupaten, order_distance, deviceToken, driver_exception, order_points, catatan,
            locationPickerStreetName, locationPickerStreetNameFull, order_id, driver_id,
            coin_used, carl, carxl;
    /**
     * Defaults used until check_driver_tersedia overwrites them: last_payment "-" gives no
     * preferred method, the "0" flags keep the spinner without QRIS, dispatch non-broadcast and
     * the extra-amount button hidden, and an empty carSize lets the server response pick the car
     * size.
     */
    private String last_payment = "-";
    private String qris_support = "0";
    private String is_bo = "0";
    private String tambah_ongkir = "0";
    private String broadcast_order = "0";
    private String carSize = "";
    private String destination_parameter = "";
    private LatLng destination_latLngDestination = null;
    /**
     * Created empty in init so the dismiss calls in listener_order, setCountdown and cancel_order
     * have an object before any order exists; order_driver replaces it with a fresh dialog after
     * each successful Firebase write.
     */
    private AlertDialog showToCancelDialog;
    private Spinner txtMetodeBayar, txtCarSize;
    private CardView carSizeContainer;
    /**
     * Backing lists of the two spinners. option_bayar selects by index, so the order built by
     * mp_default and mp_qris (0 Tunai, 1 Saldo, 2 QRIS) must be kept.
     */
    private ArrayList<String> arrayMetodeBayar, arrayCarSize;
    /**
     * location_picker is the camera target at the last idle and is what getGeocoder geocodes;
     * latLngFrom and latLngTo are the chosen ends; latLng is the current position used to
     * re-centre; latLngDriver is the last nearby-driver point drawn.
     */
    private LatLng location_picker, latLngFrom, latLngTo, latLng, latLngDriver;
    private SpinnerAdapterMetodeBayar adapterMetodeBayar;
    private SpinnerAdapterCarSize adapterCarSize;
    /**
     * Pickup coordinates copied from latLngFrom when a fare check succeeds, so every retry in
     * order_driver reuses the priced origin even if the pin moves afterwards.
     */
    private Double order_origin_latitude, order_origin_longitude;
    /**
     * Snapshot of stored user values such as ID, BALLANCE, IS_PIN_ACTIVE and the saved
     * coordinates; option_bayar and cancel_order reload it because these values can change while
     * the screen is open.
     */
    private HashMap<String, String> session;
    private _sessionManager sessionManager;
    private AutocompleteAdapter autocompleteAdapter;
    /**
     * countDownTimer limits the wait for a driver to answer one dispatch; countDownTimerGetDriver
     * continues from the driver-found dialog on its own after ten seconds.
     */
    private CountDownTimer countDownTimer, countDownTimerGetDriver;
    /**
     * countdown is the server's wait time, passed to CountDownTimer as milliseconds; recall_order
     * counts dispatch attempts in the current order cycle and reaching 3 means broadcast;
     * tambahan_ongkir is the extra amount last confirmed by the server in the search dialog.
     */
    private int countdown, recall_order, tambahan_ongkir;
    private GoogleMap mMap;
    private boolean mapTypeNormal = true;
    /**
     * autoZoom is true while the camera shows the whole route, which stops the camera listeners
     * from bringing back the pin UI; focus on either address field sets it false. isGPS mirrors
     * the GPS state reported by _GpsUtils and the provider callbacks.
     */
    private boolean autoZoom = false, isGPS;
    /**
     * Becomes true once the pickup is filled, either because the field already has text or after
     * one reverse geocode of a fix within 50 m, so later fixes do not overwrite the pickup.
     */
    private boolean getPreGeocoder_;
    private LocationListener gpsLocationListener;
    /**
     * Created lazily by getFusedLocationProviderClient and kept, so registering and removing the
     * location callback use the same client.
     */
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    /**
     * Set in onPermissionGranted; while false, onResume asks for permission again.
     */
    private boolean permissionGranted = false;
    /**
     * Nearby-driver markers added by driver_marker; autoZoom removes each of them from the map
     * when a route is shown.
     */
    private final List<Marker> markerDriver = new ArrayList<>();
    /**
     * Route end markers; setDestination replaces them and autoZoom reads their positions for the
     * camera bounds, so both must exist before autoZoom runs.
     */
    private Marker markerTo, markerFrom;
    /**
     * reference_order points at customer_request/<client>/<order> for the live order and
     * reference_drivers at drivers/<driver>. valueEventListener is the listener attached to
     * reference_order and is removed before a new one is attached and in onDestroy, so callbacks
     * from an older order stop.
     */
    private Firebase reference_order, reference_drivers;
    private ValueEventListener valueEventListener;
    /**
     * Route line from the last fare check; removed before a new line is drawn, in setDestination
     * and in reset_view.
     */
    private Polyline polyline = null;
    /**
     * Single background thread used once in init for the token request and listener setup; handler
     * posts to the main thread. onDestroy shuts the executor down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    private HistorySqliteHelper sqliteHelper;
    /**
     * Time of the last accepted order tap, compared with SystemClock.elapsedRealtime to drop taps
     * less than 1500 ms apart.
     */
    private long mLastClickTime = 0;

    /**
     * Sets the map renderer, layout and Firebase context, reads the launch extras, opens the
     * history table, loads the session and starts the existing-transaction check before init wires
     * the views. category and vehicle_type are dereferenced right away, so a launch without those
     * extras throws NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests the latest map renderer; the outcome is reported to onMapsSdkInitialized on
        // this activity.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        setContentView(R.layout.antar_penumpang);
        Firebase.setAndroidContext(this);

        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        vehicle_type = intent.getStringExtra("vehicle_type");
        title = intent.getStringExtra("title");


        // Makes sure the history table exists before order_driver calls insert_history.
        sqliteHelper = HistorySqliteHelper.getInstance(this);
        sqliteHelper.createTable(sqliteHelper.getReadableDatabase());

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        // Asynchronous; any dialog it shows appears after init has finished.
        cek_transaksi();

        // For category "5" with vehicle type mobil, a SEWA MOBIL session value other than "-" is
        // shown as a banner; its tap handler is set in onMapReady.
        if (category.equals("5") && vehicle_type.equals("mobil")) {
            if (!session.get("SEWA MOBIL").equals("-")) {
                findViewById(R.id.mirotoRentContainer).setVisibility(View.VISIBLE);
                mirotoRentText = findViewById(R.id.mirotoRentText);
                mirotoRentText.setText(session.get("SEWA MOBIL"));
            }
        }


        init();
    }

    /**
     * Only logs which renderer the SDK chose; the map itself is requested in onPermissionGranted.
     */
    @Override
    public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    /**
     * Builds the platform LocationListener that feeds setLocationUpdate and tracks provider state;
     * when the provider is disabled it removes itself from locationManager and clears isGPS.
     */
    private void install_listener() {
        gpsLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLocationUpdate(location);
            }

            @Override
            public void onProviderEnabled(String s) {
                isGPS = true;
            }

            @Override
            public void onProviderDisabled(String s) {
                locationManager.removeUpdates(gpsLocationListener);
                isGPS = false;
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }
        };
    }

    /**
     * Stores the messaging token in deviceToken when the request succeeds; there is no failure
     * handler, and order_driver sends "-" while deviceToken is still null.
     */
    private void getToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        deviceToken = s;
                    }
                });
    }

    /**
     * Shows the non-cancellable driver-found dialog with photo, rating, vehicle and plate, then
     * opens ActiveOrder on the OK tap or after ten seconds. When either id is null both paths only
     * close this screen. Reached from listener_order on acceptance and from order_driver when the
     * server reports "telah dilayani".
     */
    private void driver_found(View view, String nama, String foto, float avg_rating, String kendaraan, String nopol, String order_id_found, String driver_id_found) {
        showCarSizeContainer(false);
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        final AlertDialog dialog = new AlertDialog.Builder(AntarPenumpang.this).create();
        LayoutInflater inflater = LayoutInflater.from(AntarPenumpang.this);
        View dialogView = inflater.inflate(R.layout.active_order_driver_found_alert, null);

        CircleImageView img_driver = dialogView.findViewById(R.id.img_driver);
        final TextView txt_nama_driver = dialogView.findViewById(R.id.nama_driver);
        final RatingBar rating = dialogView.findViewById(R.id.rating);
        TextView txt_kendaraan = dialogView.findViewById(R.id.txt_kendaraan);
        TextView txt_nopol = dialogView.findViewById(R.id.txt_nopol);
        Button btnOK_lanjut = dialogView.findViewById(R.id.btnOK_lanjut);

        txt_nama_driver.setText(nama);
        // The photo URL joins the UPLOAD_PATH session value, the driver_image_path string resource
        // and the file name from the server.
        Glide.with(getApplicationContext())
                .load(_sessionManager.getValue(AntarPenumpang.this, "UPLOAD_PATH") + getString(R.string.driver_image_path) + foto)
                .into(img_driver);
        rating.setRating(avg_rating);
        txt_kendaraan.setText(kendaraan);
        txt_nopol.setText(nopol);
        btnOK_lanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled first so onFinish cannot open the order a second time; it
                // is assigned right after show(), before any tap can reach this handler on the
                // main thread.
                countDownTimerGetDriver.cancel();
                dialog.dismiss();
                if (order_id_found == null || driver_id_found == null) {
                    finish();
                } else {
                    Intent intent = new Intent(AntarPenumpang.this.getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id_found);
                    intent.putExtra("TOMOBILE", driver_id_found);
                    startActivity(intent);
                    finish();
                }
            }
        });

        dialog.setView(dialogView);
        dialog.setCancelable(false);
        dialog.show();

        // Ten-second timer with one-second ticks; each tick shows the whole seconds left, e.g.
        // 9400 ms left reads "OK (9)".
        countDownTimerGetDriver = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
                String text = "OK (" + l / 1000 + ")";
                btnOK_lanjut.setText(text);
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
                if (order_id_found == null || driver_id_found == null) {
                    finish();
                } else {
                    Intent intent = new Intent(AntarPenumpang.this.getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id_found);
                    intent.putExtra("TOMOBILE", driver_id_found);
                    startActivity(intent);
                    finish();
                }
            }
        }.start();

    }

    /**
     * Wires every view and listener. Networking is initialised with 10-second connect and read
     * timeouts, so a slow server reaches onError after that wait. The status bar is made
     * transparent over a full-screen layout, both address fields share one suggestion adapter, and
     * GPS is asked to turn on.
     */
    private void init() {
        // Allows the first accurate enough fix to fill the pickup by reverse geocoding.
        getPreGeocoder_ = false;

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build();

        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);


        // The layout flags let content draw under the status bar; FLAG_TRANSLUCENT_STATUS is
        // cleared because setStatusBarColor has no effect while it is set.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setWindowFlag(AntarPenumpang.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        pDialog = new _pDialog(this, "");

        showToCancelDialog = new AlertDialog.Builder(this).create();
        pDialog.dismiss();

        findViewById(R.id.resultContainer).setVisibility(View.GONE);

        imageBack = findViewById(R.id.imageBack);
        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtLokasiJemput = findViewById(R.id.txtLokasiJemput);
        txtLokasiTujuan = findViewById(R.id.txtLokasiTujuan);
        txtJarakTempuh = findViewById(R.id.txtJarakTempuh);
        txtWaktuTempuh = findViewById(R.id.txtWaktuTempuh);
        txtTarif = findViewById(R.id.txtTarif);
        txtTarifStrike = findViewById(R.id.txtTarifStrike);
        txtFailed = findViewById(R.id.txtFailed);
        fromMarker = findViewById(R.id.fromMarker);
        toMarker = findViewById(R.id.toMarker);
        btnFrom = findViewById(R.id.btnFrom);
        btnTo = findViewById(R.id.btnTo);
        btnVoucher = findViewById(R.id.btnVoucher);
        btnCatatan = findViewById(R.id.btnCatatan);
        btnCoin = findViewById(R.id.btnCoin);
        txtCoin = findViewById(R.id.txtCoin);
        txtMetodeBayar = findViewById(R.id.txtMetodeBayar);
        txtCarSize = findViewById(R.id.txtCarSize);
        carSizeContainer = findViewById(R.id.carSizeContainer);


        // The spinner starts with Tunai and Saldo; mp_qris adds QRIS after a fare check that
        // reports qris_support "1".
        arrayMetodeBayar = new ArrayList<String>();
        adapterMetodeBayar = new SpinnerAdapterMetodeBayar(AntarPenumpang.this, arrayMetodeBayar);
        mp_default();
        // Keeps Saldo unusable while IS_PIN_ACTIVE is "0": choosing it shows a notice and moves
        // the selection back to index 0.
        txtMetodeBayar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String metode_bayar = arrayMetodeBayar.get(position);
                if (session.get("IS_PIN_ACTIVE").equals("0")) {
                    if (metode_bayar.equals("Saldo")) {
                        Toast.makeText(getApplicationContext(), "Saldo belum aktif, pembayaran menggunakan saldo miroto tidak dapat dilakukan", Toast.LENGTH_LONG).show();
                        txtMetodeBayar.setSelection(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        arrayCarSize = new ArrayList<String>();
        adapterCarSize = new SpinnerAdapterCarSize(AntarPenumpang.this, arrayCarSize);
        // A car-size choice maps the label to carSize "l" or "xl" by the tag it contains, resets
        // both fare pairs in setTarifCar, then reruns option_bayar, option_coin and option_strike
        // in that order, since option_coin starts from the fares setTarifCar just wrote.
        txtCarSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (arrayCarSize.get(position).contains("mirotoCar L")) {
                    carSize = "l";
                } else if (arrayCarSize.get(position).contains("mirotoCar XL")) {
                    carSize = "xl";
                }
                setTarifCar();
                option_bayar();
                option_coin();
                option_strike();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Flips is_coin between "0" and "1" and recomputes; option_coin can force it back to "0"
        // when under 500 coins are usable or tarif_tunai is "0".
        btnCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (is_coin.equals("1")) {
                    is_coin = "0";
                } else {
                    is_coin = "1";
                }

                option_coin();
                option_strike();
            }
        });


        // Sets the suggestion category to "1" before the adapter is built; both address fields use
        // this single adapter instance.
        _global_function.setAuutocompleteCategory("1");
        ArrayList<AutocompleteModel> arrayList = new ArrayList<AutocompleteModel>();
        autocompleteAdapter = new AutocompleteAdapter(AntarPenumpang.this, arrayList);

        txtLokasiJemput.setLoadingIndicator((android.widget.ProgressBar) findViewById(R.id.txtLokasiJemputLoading));
        txtLokasiJemput.setClearButton((android.widget.ImageView) findViewById(R.id.txtLokasiJemputClear));
        txtLokasiJemput.setAdapter(autocompleteAdapter);
        // A pickup suggestion is forward-geocoded by get_place_geocoder from "name, address"; the
        // name alone becomes the short text and the joined form the full address.
        txtLokasiJemput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (autocompleteAdapter.getCount() > 0) {
                    if (autocompleteAdapter.getItem(position).getId() != "") {
                        String alamat_short = autocompleteAdapter.getItem(position).getNama();
                        String alamat_long = autocompleteAdapter.getItem(position).getNama() + ", " + autocompleteAdapter.getItem(position).getAlamat();
                        get_place_geocoder from = new get_place_geocoder("from", alamat_short, alamat_long);
                        from.execute();
                    }
                }
            }
        });

        txtLokasiTujuan.setLoadingIndicator((android.widget.ProgressBar) findViewById(R.id.txtLokasiTujuanLoading));
        txtLokasiTujuan.setClearButton((android.widget.ImageView) findViewById(R.id.txtLokasiTujuanClear));
        txtLokasiTujuan.setAdapter(autocompleteAdapter);
        txtLokasiTujuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (autocompleteAdapter.getCount() > 0) {
                    if (autocompleteAdapter.getItem(position).getId() != "") {

                        // Suggestions with id "history" carry stored coordinates and kabupaten, so
                        // they are applied directly without geocoding; other entries go through
                        // get_place_geocoder like the pickup field.
                        if (autocompleteAdapter.getItem(position).getId().equals("history")) {
                            double latitude = Double.parseDouble(autocompleteAdapter.getItem(position).getLatitude());
                            double longitude = Double.parseDouble(autocompleteAdapter.getItem(position).getLongitude());
                            latLngTo = new LatLng(latitude, longitude);
                            kabupaten = autocompleteAdapter.getItem(position).getKabupaten();
                            alamatTo = autocompleteAdapter.getItem(position).getNama();
                            alamatToFull = autocompleteAdapter.getItem(position).getAlamat();

                            txtLokasiTujuan.clearFocus();
                            setDestination("to", latLngTo);
                            // Focus moves to the pickup only if none is set yet, leading the user
                            // to the missing end.
                            if (latLngFrom == null) {
                                txtLokasiJemput.requestFocus();
                            }


                        } else {
                            String alamat_short = autocompleteAdapter.getItem(position).getNama();
                            String alamat_long = autocompleteAdapter.getItem(position).getNama() + ", " + autocompleteAdapter.getItem(position).getAlamat();
                            get_place_geocoder from = new get_place_geocoder("to", alamat_short, alamat_long);
                            from.execute();
                        }
                    }
                }
            }
        });

        setFind();
        // The token request and listener construction run on the executor thread; the Runnable
        // posted back to the main thread does nothing.
        executor.execute(new Runnable() {
            public void run() {
                getToken();

                install_listener();

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });

        // The callback records whether GPS ended up enabled.
        _GpsUtils gps = new _GpsUtils(this);
        gps.turnGPSOn(new _GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                isGPS = isGPSEnable;
            }
        });

    }

    /**
     * Index 0 is Tunai and 1 is Saldo; option_bayar and the Saldo guard depend on these positions.
     * The adapter is cleared and set again so the spinner shows the new list.
     */
    private void mp_default() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Builds the L and XL labels with their prices formatted by FormatRupiah, in that order; the
     * selection listener reads the size back from the label text, so the tags must stay in the
     * labels.
     */
    private void cs_default(String l, String xl) {
        adapterCarSize.clear();
        arrayCarSize.add("mirotoCar L - " + _global_function.FormatRupiah(l));
        arrayCarSize.add("mirotoCar XL - " + _global_function.FormatRupiah(xl));

        txtCarSize.setAdapter(adapterCarSize);
    }

    /**
     * Same entries as mp_default plus QRIS at index 2, which option_bayar picks when last_payment
     * is "QRIS".
     */
    private void mp_qris() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        arrayMetodeBayar.add("QRIS");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Attaches interaction listeners. Focus on an address field switches to picking that end: the
     * other end's marker shows, this end's marker hides, the result panel and car sizes hide, and
     * only the matching pick button and centre pin stay visible.
     */
    private void setFind() {
        txtLokasiTujuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (txtLokasiTujuan.getText().length() > 0) {
                        findViewById(R.id.txtLokasiTujuanClear).setVisibility(View.VISIBLE);
                    }

                    if (markerFrom != null) {
                        markerFrom.setVisible(true);
                    }
                    if (markerTo != null) {
                        markerTo.setVisible(false);
                    }

                    // Clearing autoZoom lets the camera listeners show the pin UI again while the
                    // user pans.
                    autoZoom = false;

                    showCarSizeContainer(false);
                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnFrom.setVisibility(View.GONE);
                    fromMarker.setVisibility(View.GONE);
                    btnTo.setVisibility(View.VISIBLE);
                    toMarker.setVisibility(View.VISIBLE);


                    // Moves to the destination already chosen so the pin starts on it.
                    if (latLngTo != null) {
                        animateCameraTo();
                    }
                }
            }
        });
        txtLokasiJemput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (txtLokasiJemput.getText().length() > 0) {
                        findViewById(R.id.txtLokasiJemputClear).setVisibility(View.VISIBLE);
                    }

                    if (markerFrom != null) {
                        markerFrom.setVisible(false);
                    }
                    if (markerTo != null) {
                        markerTo.setVisible(true);
                    }

                    autoZoom = false;

                    showCarSizeContainer(false);
                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnFrom.setVisibility(View.VISIBLE);
                    fromMarker.setVisibility(View.VISIBLE);
                    btnTo.setVisibility(View.GONE);
                    toMarker.setVisibility(View.GONE);


                    // With no pickup yet the camera goes to the current position, or GPS is
                    // requested when none is known.
                    if (latLngFrom == null) {
                        animateCamera();
                    } else {
                        animateCameraFrom();
                    }
                }
            }
        });

        findViewById(R.id.txtLokasiJemputClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtLokasiJemput.setText("");
                txtLokasiJemput.requestFocus();
            }
        });
        findViewById(R.id.txtLokasiTujuanClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtLokasiTujuan.setText("");
                txtLokasiTujuan.requestFocus();
            }
        });

        // Pick buttons reverse-geocode location_picker, the camera target at the last idle, for
        // that end.
        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getGeocoder from = new getGeocoder("from");
                from.execute();
            }
        });

        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getGeocoder to = new getGeocoder("to");
                to.execute();
            }
        });

        btnVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check_voucher_dialog(getCurrentFocus());
            }
        });

        btnCatatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tambah_catatan_dialog(getCurrentFocus(), catatan);
            }
        });

        findViewById(R.id.btnCobaLagi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoZoom();
            }
        });

        // Taps within 1500 ms of the last accepted one are ignored; each accepted tap starts a new
        // retry cycle with recall_order 0 and broadcast_order "0".
        findViewById(R.id.btnOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                recall_order = 0;
                broadcast_order = "0";
                order_driver(order_origin_latitude, order_origin_longitude, order_distance);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping an empty destination field reattaches the adapter and opens the suggestion list
        // at once; returning false lets normal touch handling continue.
        txtLokasiTujuan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (txtLokasiTujuan.getText().toString().equals("")) {
                        txtLokasiTujuan.setAdapter(autocompleteAdapter);
                        txtLokasiTujuan.showDropDown();
                    }
                }
                return false;
            }
        });

    }

    /**
     * Sets or clears bits in the window's layout flags and writes them back; e.g. flags 0b1101
     * with bits 0b0100 stay 0b1101 when on is true and become 0b1001 when false.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Returns the map and fields to the empty state: removes both route markers and the polyline,
     * hides the result and car-size panels and clears both address texts.
     */
    private void reset_view() {
        if (markerFrom != null) {
            markerFrom.remove();
        }
        if (markerTo != null) {
            markerTo.remove();
        }
        if (polyline != null) {
            polyline.remove();
        }

        showCarSizeContainer(false);
        findViewById(R.id.resultContainer).setVisibility(View.GONE);

        txtLokasiTujuan.setText("");
        txtLokasiJemput.setText("");
    }

    /**
     * Re-reads the launch extras whenever the screen returns, resets the view when neither end is
     * chosen, and asks for permission until onPermissionGranted has run once.
     */
    @Override
    protected void onResume() {
        super.onResume();


        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        vehicle_type = intent.getStringExtra("vehicle_type");
        title = intent.getStringExtra("title");


        if (latLngFrom == null && latLngTo == null) {
            reset_view();
        }

        if (!permissionGranted) {
            requestAppPermission();
        }
    }

    /**
     * Called by _runtimePermission once access is granted; this is the only place the map fragment
     * is asked for the map, so onMapReady follows a grant.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Starts continuous high-accuracy updates to locationCallback: 1000 ms target interval, no
     * faster than 500 ms, delivery delayed by at most 500 ms, waiting for an accurate first fix.
     * Without fine or coarse permission it returns silently.
     */
    private void fused_location_activator() {
        final FusedLocationProviderClient fusedLocationClient = getFusedLocationProviderClient();
        final LocationRequest mLocationRequest = new LocationRequest.Builder(
                com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 1000).setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
    }

    /**
     * Same request as fused_location_activator but delivered on the Looper of the calling thread,
     * taken from Looper.myLooper().
     */
    private void once_fused_location_activator() {
        final FusedLocationProviderClient fusedLocationClient = getFusedLocationProviderClient();
        final LocationRequest mLocationRequest = new LocationRequest.Builder(
                com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 1000).setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();
        Looper looper = Looper.myLooper();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient.requestLocationUpdates(mLocationRequest,
                locationCallback,
                looper);
    }

    /**
     * Forwards the newest fix of each batch to setLocationUpdate.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            setLocationUpdate(location);
        }
    };

    /**
     * Creates the client on first use and returns the same instance afterwards, so
     * unregisterForLocationUpdates removes the callback from the client that registered it.
     */
    private FusedLocationProviderClient getFusedLocationProviderClient() {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationProviderClient;
    }

    /**
     * Updates the current position once the map exists. A fix whose accuracy value is above 2 is
     * used and saved to the session; otherwise the saved session coordinates are used. While
     * getPreGeocoder_ is false, text already in the pickup field just sets the flag; otherwise the
     * first fix with accuracy 50 or less starts one getPreGeocoder run.
     */
    private void setLocationUpdate(Location location) {
        if (mMap != null) {
            double lat, lng;

            if (location.getAccuracy() > 2) {
                lat = location.getLatitude();
                lng = location.getLongitude();
                latLng = new LatLng(lat, lng);
                sessionManager.createLocation(String.valueOf(lat), String.valueOf(lng));
            } else {
                lat = Double.parseDouble(session.get("LATITUDE"));
                lng = Double.parseDouble(session.get("LONGITUDE"));
                latLng = new LatLng(lat, lng);
            }

            if (!getPreGeocoder_) {
                if (!txtLokasiJemput.getText().toString().equals("")) {
                    getPreGeocoder_ = true;
                } else {
                    if (location.getAccuracy() <= 50) {
                        getPreGeocoder getPreGeocoder = new getPreGeocoder(lat, lng);
                        getPreGeocoder.execute();
                        getPreGeocoder_ = true;
                    }
                }
            }
        }

    }

    /**
     * Animates to the current position at zoom 15.2 over one second; with no position yet it asks
     * _GpsUtils to turn GPS on instead.
     */
    private void animateCamera() {
        if (latLng != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.2f), 1000, null);
        } else {
            _GpsUtils gps = new _GpsUtils(this);
            gps.turnGPSOn(new _GpsUtils.onGpsListener() {
                @Override
                public void gpsStatus(boolean isGPSEnable) {
                    isGPS = isGPSEnable;
                }
            });
        }
    }

    /**
     * Both helpers need their target set; the focus listeners call them only after checking
     * latLngTo or latLngFrom for null.
     */
    private void animateCameraTo() {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngTo, 15.2f), 500, null);
    }

    private void animateCameraFrom() {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngFrom, 15.2f), 500, null);
    }

    /**
     * Hides the soft keyboard using the window token of the content view; nothing happens if that
     * view is missing.
     */
    private void closeKeyboard(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Configures the map when it is ready: closes the screen without location permission, disables
     * rotation and built-in buttons, limits zoom to 10.9–19.5, centres on the last known fix at
     * zoom 14, starts fused updates and installs the camera, marker and button listeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMaxZoomPreference(19.5f);
        mMap.setMinZoomPreference(10.9f);

        // The best provider is chosen with an empty Criteria and disabled providers allowed; a
        // null last location only skips the initial centring.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location myLocation = locationManager.getLastKnownLocation
                (locationManager.getBestProvider(new Criteria(), false));
        if (myLocation != null) {
            double latitude = myLocation.getLatitude();
            double longitude = myLocation.getLongitude();
            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(14.0f);
            mMap.moveCamera(center);
            mMap.animateCamera(zoom, 1, null);
        }

        fused_location_activator();


        if (mMap != null) {
            // When the camera stops its target becomes location_picker, and unless a route is
            // being shown the pin and pick button reappear and the loading view hides.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    location_picker = mMap.getCameraPosition().target;
                    if (!autoZoom) {
                        findViewById(R.id.markerContainer).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
                        findViewById(R.id.loadingContainer).setVisibility(View.GONE);
                    }
                }
            });

            // While the camera moves the pick button is hidden behind a loading view, so a pick
            // cannot use an outdated centre.
            mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    if (!autoZoom) {
                        findViewById(R.id.btnContainer).setVisibility(View.GONE);
                        findViewById(R.id.markerContainer).setVisibility(View.VISIBLE);
                        findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
                    }
                }
            });


            // Returning true consumes marker taps, so no info window opens and the camera stays
            // put.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });


            // When a saved latitude longer than one character exists, the saved pair becomes the
            // current position and the centre for the nearby-driver query.
            if (session.get("LATITUDE").length() > 1) {
                String lat = session.get("LATITUDE");
                String lng = session.get("LONGITUDE");
                latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                driver_marker(session.get("ID"), lat, lng);
            }
        }


        // Toggles normal and satellite maps; the title colour and back icon switch with it so they
        // stay readable on either background.
        findViewById(R.id.switchMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mapTypeNormal) {
                    mapTypeNormal = false;
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    txtTitle.setTextColor(getResources().getColor(R.color.colorWhite));
                    imageBack.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_back_white, null));
                } else {
                    mapTypeNormal = true;
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    txtTitle.setTextColor(getResources().getColor(R.color.colorText));
                    imageBack.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_back_black, null));
                }
            }
        });

        // Opens the rental page in WebViewSite with a fixed title and the user's ID from the
        // session.
        findViewById(R.id.mirotoRentContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AntarPenumpang.this.getApplicationContext(), WebViewSite.class);
                intent.putExtra("title", "MirotoRentCar - Sewa Mobil");
                intent.putExtra("url", "https://admin.rideapp.example/web_view/rentcar");
                intent.putExtra("id", _sessionManager.getValue(getApplicationContext(), "ID"));
                startActivity(intent);
            }
        });


        findViewById(R.id.toMyLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateCamera();
            }
        });
    }

    /**
     * Replaces the marker for the named end at the given point. When both ends are known it hides
     * the keyboard, removes the old route line, shows both markers and calls autoZoom, which
     * starts the fare check. With no map or a null point it does nothing.
     */
    private void setDestination(String destination, LatLng latLngDestination) {

        if (mMap != null && latLngDestination != null) {
            if (destination.equals("from")) {
                if (markerFrom != null) {
                    markerFrom.remove();
                }
                markerFrom = mMap.addMarker(new MarkerOptions().position(latLngDestination)
                        .title("Jemput dari lokasi ini")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.from_marker)));


            } else if (destination.equals("to")) {
                if (markerTo != null) {
                    markerTo.remove();
                }
                markerTo = mMap.addMarker(new MarkerOptions().position(latLngDestination)
                        .title("Antar ke lokasi ini")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.to_marker)));


            }

            if (latLngFrom != null && latLngTo != null) {
                closeKeyboard(this);
                if (polyline != null) {
                    polyline.remove();
                }
                markerFrom.setVisible(true);
                markerTo.setVisible(true);

                Location loc1 = new Location("");
                loc1.setLatitude(latLngFrom.latitude);
                loc1.setLongitude(latLngFrom.longitude);

                Location loc2 = new Location("");
                loc2.setLatitude(latLngTo.latitude);
                loc2.setLongitude(latLngTo.longitude);

                float distanceInMeters = loc1.distanceTo(loc2);

                autoZoom();
            }
        }
    }

    /**
     * Shows the whole route and requests the fare. Needs both ends and both markers, because the
     * bounds come from the marker positions. It removes nearby-driver markers, starts
     * check_driver_tersedia, sets autoZoom so camera events leave the result panel alone, puts the
     * short addresses into the fields, and shows the loading shimmer instead of results.
     */
    private void autoZoom() {

        if (latLngFrom != null && latLngTo != null) {
            if (markerDriver != null) {
                for (int i = 0; i < markerDriver.size(); i++) {
                    markerDriver.get(i).remove();
                }
            }

            // Started before the panel switches; its callbacks later swap the shimmer for results
            // or the failure panel.
            check_driver_tersedia(session.get("ID"), latLngFrom, latLngTo, latLngFrom.latitude, latLngFrom.longitude);


            autoZoom = true;

            if (!txtLokasiJemput.getText().toString().equals(alamatFrom)) {
                txtLokasiJemput.setText(alamatFrom);
                txtLokasiJemput.clearFocus();
            }

            if (!txtLokasiTujuan.getText().toString().equals(alamatTo)) {
                txtLokasiTujuan.setText(alamatTo);
                txtLokasiTujuan.clearFocus();
            }

            // Every result part is hidden while the quote loads, leaving only the shimmer.
            findViewById(R.id.markerContainer).setVisibility(View.GONE);
            findViewById(R.id.btnContainer).setVisibility(View.GONE);
            findViewById(R.id.failedContainer).setVisibility(View.GONE);
            findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
            findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
            findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
            findViewById(R.id.btnOrder).setVisibility(View.GONE);


            showCarSizeContainer(false);
            findViewById(R.id.resultContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingShimmer).setVisibility(View.VISIBLE);


            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(markerFrom.getPosition());
            builder.include(markerTo.getPosition());
            LatLngBounds bounds = builder.build();
            // screen width, used as width and height of the bounds area; 15% of it is the edge padding
            int padding = (int) (getResources().getDisplayMetrics().widthPixels);
            // Example: on a 1080 px wide screen the route is fitted into a 1080 × 1080 area with
            // 162 px padding on each side.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, (int) (padding * 0.15));
            mMap.animateCamera(cu);
        }
    }

    /**
     * Stops both location sources; each is skipped when it was never created.
     */
    private void unregisterForLocationUpdates() {
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }

        if (locationManager != null) {
            locationManager.removeUpdates(gpsLocationListener);
        }
    }

    /**
     * Cancels the dispatch timer, location updates, the order listener, the executor and the
     * driver-found timer so none of their callbacks reach the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        unregisterForLocationUpdates();

        if (reference_order != null && valueEventListener != null) {
            reference_order.removeEventListener(valueEventListener);
            reference_order = null;
        }
        executor.shutdown();
        if (countDownTimerGetDriver != null) countDownTimerGetDriver.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 99, result codes -1 and 0 both re-centre on the current position when
        // it is known; other results are ignored.
        if (requestCode == 99) {
            if (resultCode == -1) {
                if (latLng != null) {
                    animateCamera();
                }
            } else if (resultCode == 0) {
                if (latLng != null) {
                    animateCamera();
                }
            }
        }
    }

    /**
     * Decodes an encoded polyline string into points. Each value is a run of characters: subtract
     * 63, keep the low 5 bits of each, continue while bit 0x20 is set; the lowest bit of the
     * joined value marks a negative number, and the value is added to a running total later
     * divided by 1e5. Example: "A@" gives 'A' 65−63=2 → +1 and '@' 64−63=1 → −1, one point at
     * (0.00001, −0.00001).
     */
    public List<LatLng> decodeOverviewPolyLinePonts(String encodedpoints) {
        List poly = new ArrayList();
        // Null, empty or blank input returns an empty list; input that stops partway through a
        // value makes charAt throw StringIndexOutOfBoundsException.
        if (encodedpoints != null && !encodedpoints.isEmpty() && encodedpoints.trim().length() > 0) {
            int index = 0, len = encodedpoints.length();
            int lat = 0, lng = 0;

            while (index < len) {
                int b, shift = 0, result = 0;
                do {
                    b = encodedpoints.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Lowest bit set means negative: result 5 gives ~(5>>1) = ~2 = −3, while result 4
                // gives 4>>1 = 2.
                int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    b = encodedpoints.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lng += dlng;

                // Totals are in units of 1e-5 degrees, so a running total of 123456 becomes
                // 1.23456.
                LatLng p = new LatLng((((double) lat / 1E5)),
                        (((double) lng / 1E5)));
                poly.add(p);
            }
        }
        return poly;
    }

    /**
     * Puts the message into the failure panel and shows the retry button, hiding payment, address
     * details, loading shimmer, order button and car sizes.
     */
    private void order_failed(String errorMessage) {
        txtFailed.setText(errorMessage);

        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.failedContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.VISIBLE);

        showCarSizeContainer(false);
    }

    /**
     * Draws nearby drivers around the given point. The type of each result selects the motor,
     * bentor or mobil icon; any other type reuses the icon from the previous entry, or none for
     * the first. Markers go into markerDriver so autoZoom can remove them; failures are only
     * logged.
     */
    private void driver_marker(String client_id, String latitude, String longitude) {
        AndroidNetworking
                .post(_global_function.API_URL + "zona/driver_marker/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("latitude", latitude)
                .addBodyParameter("longitude", longitude)
                .addBodyParameter("category_desc", category_desc)
                .addBodyParameter("kabupaten", _sessionManager.getValue(AntarPenumpang.this, "KABUPATEN"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {
                                JSONArray jsonArray = response.getJSONArray("result");
                                if (jsonArray.length() > 0) {
                                    BitmapDescriptor icon_marker = null;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        String type = object.getString("type");

                                        if (type.equals("motor")) {
                                            icon_marker = BitmapDescriptorFactory.fromResource(R.drawable.ojek_marker);
                                        } else if (type.equals("bentor")) {
                                            icon_marker = BitmapDescriptorFactory.fromResource(R.drawable.bentor_marker);
                                        } else if (type.equals("mobil")) {
                                            icon_marker = BitmapDescriptorFactory.fromResource(R.drawable.car_marker);
                                        }

                                        double lat = Double.parseDouble(object.getString("latitude"));
                                        double lng = Double.parseDouble(object.getString("longitude"));
                                        latLngDriver = new LatLng(lat, lng);
                                        // Random heading in [0, 360): a float in [0, 1) scaled by
                                        // Integer.MAX_VALUE and taken modulo 360. Example: 0.5 ×
                                        // 2147483647 as a float is 1073741824, and 1073741824 mod
                                        // 360 = 64.
                                        float rotation = new Random().nextFloat() * Integer.MAX_VALUE % 360;
                                        Marker marker = mMap.addMarker(new MarkerOptions().position(latLngDriver)
                                                .icon(icon_marker)
                                                .rotation(rotation)
                                                .anchor(0.5f, 0.5f));

                                        markerDriver.add(marker);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Driver Marker", anError.toString());
                    }
                });
    }

    /**
     * Keeps only one fare check in flight; set when a request starts and cleared in both of its
     * callbacks.
     */
    boolean checked = false;

    /**
     * Asks the server for availability and price of the route. It sends both ends as "lat,lng", a
     * directions URL built from them, kabupaten and driver_exception; on success it stores fares,
     * coin, car-size prices, route points and distance, draws the route, rebuilds payment choices
     * and shows the order button. A call while one is pending returns at once.
     */
    private void check_driver_tersedia(String client_id, LatLng from_latlng, LatLng to_latlng,
                                       Double latitude, Double longitude) {

        // Without a vehicle type no query is possible and the screen closes; checked has not been
        // set yet on this path.
        if (vehicle_type == null) {
            finish();
            return;
        }

        if (checked) {
            return;
        }

        checked = true;

        // Example: a pickup at (-6.2, 106.8) gives "-6.2,106.8"; order_driver later sends these
        // strings as from_latlng and to_latlng.
        order_origin_latlng = from_latlng.latitude + "," + from_latlng.longitude;
        order_destination_latlng = to_latlng.latitude + "," + to_latlng.longitude;
        String directions_url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + order_origin_latlng +
                "&destination=" + order_destination_latlng;

        // kabupaten is saved for driver_marker; the retry counter, broadcast flag and coin toggle
        // are reset so each quote starts fresh, and the strike-through price hides until
        // recomputed.
        _sessionManager.setValue(AntarPenumpang.this, "KABUPATEN", kabupaten);
        recall_order = 0;
        broadcast_order = "0";
        is_coin = "0";
        txtTarifStrike.setVisibility(View.GONE);

        if (driver_exception == null) {
            driver_exception = "-";
        }


        AndroidNetworking
                .post(_global_function.API_URL + "zona/check_driver_tersedia/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("kabupaten", kabupaten)
                .addBodyParameter("directions_url", directions_url)
                .addBodyParameter("latitude", String.valueOf(latitude))
                .addBodyParameter("longitude", String.valueOf(longitude))
                .addBodyParameter("category_desc", category_desc)
                .addBodyParameter("driver_exception", driver_exception)
                .addBodyParameter("os", "android")
                .addBodyParameter("broadcast_order", "1")
                .addBodyParameter("miroto_qris", "1")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The guard and order button are released before parsing, so a malformed
                        // response still allows a new check.
                        checked = false;
                        findViewById(R.id.btnOrder).setEnabled(true);

                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {
                                // Both pairs start equal to the server's fares; vouchers and coins
                                // later change only tarif_tunai and tarif_saldo.
                                tarif_tunai = response.getString("tarif_tunai");
                                tarif_saldo = response.getString("tarif_saldo");
                                tarif_tunai_backup = tarif_tunai;
                                tarif_saldo_backup = tarif_saldo;

                                coin = response.getString("coin");

                                carl = response.getString("carl");
                                carxl = response.getString("carxl");
                                cs_default(carl, carxl);

                                String points = response.getString("points");
                                String distance = response.getString("distance");
                                String duration = response.getString("duration");
                                // The server's vehicle type replaces the launch value and is what
                                // order_driver sends.
                                vehicle_type = response.getString("vehicle_type");
                                order_points = points;
                                order_distance = distance;

                                order_origin_latitude = from_latlng.latitude;
                                order_origin_longitude = from_latlng.longitude;

                                // A line is drawn only when the encoded points exceed three
                                // characters; the previous line is removed first.
                                if (order_points.length() > 3) {
                                    if (polyline != null) polyline.remove();
                                    List points_encoded_distance = decodeOverviewPolyLinePonts(points);
                                    PolylineOptions polylineOptions_distance = new PolylineOptions();
                                    polylineOptions_distance.addAll(points_encoded_distance);
                                    polyline = mMap.addPolyline(polylineOptions_distance.width(12)
                                            .color(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                                            .geodesic(true));

                                }

                                String jarak, waktu;
                                jarak = "Jarak : " + distance + " Km";
                                waktu = "Waktu : " + duration + " Menit";


                                txtJarakTempuh.setText(jarak);
                                txtWaktuTempuh.setText(waktu);
                                btnVoucher.setText("Voucher");

                                // A voucher from the previous quote is dropped because the new
                                // fares arrive without it.
                                kode_voucher = null;
                                diskon_voucher = null;

                                qris_support = response.getString("qris_support");
                                is_bo = response.getString("is_bo");
                                tambah_ongkir = response.getString("is_tambah_ongkir");

                                _global_function.setBIAYAQRIS(response.getString("qris_desc"));

                                // With qris_support "1" the spinner gets three entries and
                                // last_payment is kept for option_bayar; otherwise two entries and
                                // last_payment "-".
                                if (qris_support.equals("1")) {
                                    mp_qris();
                                    last_payment = response.getString("last_payment");
                                } else {
                                    mp_default();
                                    last_payment = "-";
                                }

                                // Car sizes apply to category "5" with mobil. The selector shows
                                // only when the L and XL prices differ. On the first quote carSize
                                // is empty, so the server's car_size is taken and the visible
                                // selector is clicked; later quotes keep the user's size and reset
                                // fares for it.
                                if (category.equals("5") && (vehicle_type.equals("mobil"))) {
                                    if (carl.equals(carxl)) {
                                        showCarSizeContainer(false);
                                    } else {
                                        showCarSizeContainer(true);
                                    }

                                    if (carSize.isEmpty()) {
                                        carSize = response.getString("car_size");
                                        if (carSizeContainer.getVisibility() == View.VISIBLE) {
                                            txtCarSize.performClick();
                                        }
                                    } else {
                                        setTarifCar();
                                    }
                                }


                                // Order matters: option_bayar sets the method and fare text,
                                // option_coin then adjusts tarif_tunai, and option_strike compares
                                // the result with the backup.
                                option_bayar();

                                option_coin();

                                option_strike();

                                String autocoin = response.getString("autocoin");

                                // When coin reaches the autocoin threshold a simulated tap turns
                                // coins on, since is_coin was reset to "0" above; e.g. coin 2000
                                // with autocoin 1000 applies coins automatically.
                                if (Integer.parseInt(coin) >= Integer.parseInt(autocoin)) {
                                    btnCoin.performClick();
                                }

                                findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
                                findViewById(R.id.failedContainer).setVisibility(View.GONE);
                                findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
                                findViewById(R.id.btnOrder).setVisibility(View.VISIBLE);
                                findViewById(R.id.pembayaranContainer).setVisibility(View.VISIBLE);
                                findViewById(R.id.geocodingContainer).setVisibility(View.VISIBLE);

                                // A voucher code from the server longer than two characters is
                                // checked without the progress dialog.
                                String vouc = response.getString("kode_voucher");
                                if (vouc.length() > 2) {
                                    check_voucher(vouc, false);
                                }
                            } else {
                                String error = response.getString("message");
                                order_failed(error);
                            }
                        } catch (JSONException e) {
                            order_failed(getString(R.string.system_problem));
                            Log.e("Error Message", e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Clears the guard so the retry button can start another check, then shows
                        // the server-problem message and re-enables ordering.
                        checked = false;
                        order_failed(getString(R.string.server_problem));
                        Log.e("Query Exception", anError.toString());
                        findViewById(R.id.btnOrder).setEnabled(true);
                    }
                });
    }

    /**
     * Picks the default payment entry and shows tarif_tunai and the coin total. Saldo (index 1)
     * wins when BALLANCE covers tarif_saldo and the PIN is active; otherwise QRIS (index 2) when
     * last_payment is "QRIS" and three entries exist, else index 0. Example: BALLANCE 20000,
     * tarif_saldo 15000, IS_PIN_ACTIVE "0", last QRIS with three entries → QRIS.
     */
    private void option_bayar() {
        // Reloads the session so a BALLANCE changed elsewhere is used.
        session = sessionManager.getSession();

        txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
        txtCoin.setText(_global_function.FormatUang(coin));

        if (Integer.parseInt(session.get("BALLANCE")) >= Integer.parseInt(tarif_saldo)) {
            if (session.get("IS_PIN_ACTIVE").equals("1")) {
                txtMetodeBayar.setSelection(1);
            } else {
                if (last_payment.equals("QRIS")) {
                    if (txtMetodeBayar.getCount() > 2) {
                        txtMetodeBayar.setSelection(2);
                    } else {
                        txtMetodeBayar.setSelection(0);
                    }
                } else {
                    txtMetodeBayar.setSelection(0);
                }
            }
        } else {
            if (last_payment.equals("QRIS")) {
                if (txtMetodeBayar.getCount() > 2) {
                    txtMetodeBayar.setSelection(2);
                } else {
                    txtMetodeBayar.setSelection(0);
                }
            } else {
                txtMetodeBayar.setSelection(0);
            }
        }
    }

    private void showCarSizeContainer(boolean isShow){

        if (isShow){
            carSizeContainer.setVisibility(View.VISIBLE);
        } else {
            carSizeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets current and backup fares to the price of the chosen size, dropping any voucher or coin
     * reduction; an empty carSize changes nothing. The callers rerun option_coin and option_strike
     * afterwards to rebuild the shown price.
     */
    private void setTarifCar() {
        if (carSize.equals("l")) {
            tarif_tunai = carl;
            tarif_saldo = carl;

            tarif_tunai_backup = carl;
            tarif_saldo_backup = carl;
        } else if (carSize.equals("xl")) {
            tarif_tunai = carxl;
            tarif_saldo = carxl;

            tarif_tunai_backup = carxl;
            tarif_saldo_backup = carxl;
        }
    }

    /**
     * Applies or removes the coin deduction on tarif_tunai. The usable amount is coin rounded down
     * to a multiple of 500. Example: coin "12750" gives 12500; with tarif_tunai 10000 the
     * deduction is capped at 10000 and the fare becomes 0. Coin "450" gives 0, so a notice shows
     * and the toggle turns off.
     */
    private void option_coin() {
        coin_used = "0";
        if (is_coin.equals("1")) {
            String v = "0";
            if (coin.length() <= 3) {
                if (Integer.parseInt(coin) < 500) {
                    v = "0";
                } else {
                    v = "500";
                }
            } else if (coin.length() > 3) {
                // For four or more digits a keeps everything but the last three and r the last
                // three: "1499" → "1" and "499" → 1000, "1500" → "1" and "500" → 1500.
                String a = coin.substring(0, coin.length() - 3);
                String r = coin.substring(coin.length() - 3);
                v = a;
                if (Integer.parseInt(r) < 500) {
                    v += "000";
                } else {
                    v += "500";
                }
            }
            // Fewer than 500 usable, or a fare of "0", forces the toggle off.
            if (Integer.parseInt(v) < 500) {
                Toast.makeText(getApplicationContext(), "Nominal coin miroto belum dapat digunakan", Toast.LENGTH_SHORT).show();
                is_coin = "0";
                btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
            } else {
                if (tarif_tunai.equals("0")) {
                    is_coin = "0";
                    btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
                } else {
                    // The deduction never exceeds tarif_tunai, so the result cannot go below zero.
                    if (Integer.parseInt(tarif_tunai) - Integer.parseInt(v) < 0) {
                        coin_used = tarif_tunai;
                    } else {
                        coin_used = v;
                    }

                    tarif_tunai = String.valueOf(Integer.parseInt(tarif_tunai) - Integer.parseInt(coin_used));
                    txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));

                    btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border_active));
                    Snackbar.make(findViewById(android.R.id.content), _global_function.FormatCoin(coin_used) + " miroto akan digunakan pada orderan ini.", Snackbar.LENGTH_SHORT).show();
                }
            }
        } else {
            // With coins off tarif_tunai is rebuilt from the backup minus any voucher discount,
            // e.g. 15000 − 3000 = 12000.
            coin_used = "0";
            if (diskon_voucher == null) {
                tarif_tunai = tarif_tunai_backup;
            } else {
                tarif_tunai = String.valueOf(Integer.parseInt(tarif_tunai_backup) - Integer.parseInt(diskon_voucher));
            }
            txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));

            btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
        }

    }

    /**
     * Shows the backup fare struck through when tarif_tunai is lower, e.g. backup 15000 and fare
     * 12000.
     */
    private void option_strike() {
        if (Integer.parseInt(tarif_tunai_backup) > Integer.parseInt(tarif_tunai)) {
            txtTarifStrike.setVisibility(View.VISIBLE);
            txtTarifStrike.setText(_global_function.FormatRupiah(tarif_tunai_backup));
        } else {
            txtTarifStrike.setVisibility(View.GONE);
        }
    }

    /**
     * Search dialog currently shown; order_driver dismisses it before each new attempt.
     */
    AlertDialog dialog_order = null;

    /**
     * Places the order. Every route and address field must be set; if any is null the view is
     * reset and the user asked to retry. Otherwise it chooses direct or broadcast dispatch, shows
     * progress, saves the destination to history and posts the order. Success leads to the
     * Firebase write; a refusal is handled by its message text.
     */
    private void order_driver(Double origin_latitude, Double origin_longitude, String distance) {
        // Disabled while the request is in flight so a second tap cannot send another order; the
        // failure paths turn it back on.
        findViewById(R.id.btnOrder).setEnabled(false);

        if (session.get("ID") == null ||
                vehicle_type == null ||
                kabupaten == null ||
                tarif_tunai_backup == null ||
                distance == null ||
                origin_latitude == null ||
                origin_longitude == null ||
                order_origin_latlng == null ||
                order_destination_latlng == null ||
                alamatFromFull == null ||
                alamatToFull == null ||
                driver_exception == null ||
                alamatTo == null ||
                latLngTo == null) {
            reset_view();
            getToken();
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
        } else {
            if (dialog_order != null) {
                dialog_order.dismiss();
            }

            // With is_bo "1" the first attempt is already broadcast (recall_order 3). Otherwise
            // each call increments recall_order and broadcast starts at 3: tap → 1, timeout → 2,
            // timeout → 3 with broadcast, next timeout → cancel_order.
            if (is_bo.equals("1")) {
                recall_order = 3;
                broadcast_order = "1";
                tambahan_ongkir = 0;
            } else {
                if (++recall_order >= 3) {
                    broadcast_order = "1";
                } else {
                    broadcast_order = "0";
                }
            }

            pDialog.setText("Sedang mencari driver.\nMohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            // The text of the selected entry is sent as metode_bayar, e.g. "Tunai".
            String metode_bayar = txtMetodeBayar.getSelectedItem().toString();

            // Nulls are replaced by "-" or "0" so every body parameter carries a value.
            if (deviceToken == null) {
                deviceToken = "-";
            }
            if (driver_exception == null) {
                driver_exception = "-";
            }
            if (kode_voucher == null) {
                kode_voucher = "-";
            }
            if (catatan == null) {
                catatan = "-";
            }
            if (diskon_voucher == null) {
                diskon_voucher = "0";
            }
            if (order_points == null) {
                order_points = "-";
            }

            // The destination goes into local history unless kabupaten is "-", the value
            // getGeocoder sets for unnamed points; a storage error is only printed, so the order
            // still goes out.
            try {
                if (!kabupaten.equals("-")) {
                    sqliteHelper.insert_history("history",
                            alamatTo,
                            alamatToFull,
                            "-",
                            String.valueOf(latLngTo.latitude),
                            String.valueOf(latLngTo.longitude),
                            kabupaten,
                            "1"
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // tarif is the backup fare; voucher code, discount and potongan_coin are sent
            // alongside it as separate parts.
            AndroidNetworking
                    .post(_global_function.API_URL + "zona/order_driver/")
                    .addBodyParameter("client_id", session.get("ID"))
                    .addBodyParameter("request_fs", "1")
                    .addBodyParameter("type", vehicle_type)
                    .addBodyParameter("kabupaten", kabupaten)
                    .addBodyParameter("distance", distance)
                    .addBodyParameter("tarif", tarif_tunai_backup)
                    .addBodyParameter("kode_voucher", kode_voucher)
                    .addBodyParameter("diskon_voucher", diskon_voucher)
                    .addBodyParameter("latitude", String.valueOf(origin_latitude))
                    .addBodyParameter("longitude", String.valueOf(origin_longitude))
                    .addBodyParameter("from_latlng", order_origin_latlng)
                    .addBodyParameter("to_latlng", order_destination_latlng)
                    .addBodyParameter("from_address", alamatFromFull)
                    .addBodyParameter("to_address", alamatToFull)
                    .addBodyParameter("metode_bayar", metode_bayar)
                    .addBodyParameter("category", category)
                    .addBodyParameter("category_desc", category_desc)
                    .addBodyParameter("catatan", catatan)
                    .addBodyParameter("jasa_desc", "-")
                    .addBodyParameter("jasa_harga", "-")
                    .addBodyParameter("driver_exception", driver_exception)
                    .addBodyParameter("customer_token", deviceToken)
                    .addBodyParameter("kuliner_id", "-")
                    .addBodyParameter("service_id", "-")
                    .addBodyParameter("broadcast_order", broadcast_order)
                    .addBodyParameter("order_points", order_points)
                    .addBodyParameter("potongan_coin", coin_used)
                    .addBodyParameter("car_size", carSize)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String status = response.getString("status");
                                if (status.equals("true")) {
                                    Log.e("Maso", "sampe1");
                                    JSONObject result = response.getJSONObject("result");
                                    String vehicle_type = result.getString("vehicle_type");
                                    String category = result.getString("category");
                                    order_id = result.getString("order_id");
                                    driver_id = result.getString("driver_id");
                                    String client_id = result.getString("client_id");
                                    String driver_image = result.getString("image_diri");
                                    String order_time = result.getString("order_time");
                                    String order_origin_latlng = result.getString("from_latlng");
                                    String order_destination_latlng = result.getString("to_latlng");
                                    String order_origin_address = result.getString("from_address");
                                    String order_destination_address = result.getString("to_address");
                                    String order_distance = result.getString("distance");
                                    String metode_bayar = result.getString("metode_bayar");
                                    String tarif = result.getString("tarif_final");
                                    String premi_driver = result.getString("premi_driver");
                                    String jasa_desc = result.getString("jasa_desc");
                                    String jasa_harga = result.getString("jasa_harga");
                                    String catatan = result.getString("catatan");
                                    String driver_nama = result.getString("nama_driver");
                                    String driver_telp = result.getString("telp_driver");
                                    String driver_merk_kendaraan = result.getString("merk_kendaraan");
                                    String driver_nomor_kendaraan = result.getString("nomor_kendaraan");
                                    String driver_warna_kendaraan = result.getString("warna_kendaraan");
                                    String driver_rating = result.getString("avg_rating");
                                    String driver_token = result.getString("driver_token");
                                    String qris_enable = result.getString("qris_enable");
                                    String customer_nama = result.getString("nama_customer");
                                    String customer_telp = result.getString("telp_customer");
                                    String customer_token = result.getString("customer_token");
                                    String kode_voucher = result.getString("kode_voucher");
                                    String diskon_voucher = result.getString("diskon_voucher");
                                    String potongan_coin = result.getString("potongan_coin");
                                    String is_bo = result.getString("is_bo");

                                    // countdown is used by setCountdown; a firebase_server shorter
                                    // than three characters stops the flow before any Firebase
                                    // write.
                                    countdown = Integer.parseInt(response.getString("countdown"));
                                    String firebase_server = response.getString("firebase_server");

                                    if (firebase_server.length() < 3) {
                                        pDialog.dismiss();
                                        findViewById(R.id.btnOrder).setEnabled(true);
                                        order_failed(getString(R.string.system_problem));
                                        return;
                                    }

                                    // Snapshot written under
                                    // customer_request/<client_id>/<order_id>. confirm_status
                                    // starts at "-" and listener_order reacts once it becomes "1"
                                    // or "0".
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("vehicle_type", vehicle_type);
                                    map.put("category", category);
                                    map.put("confirm_status", "-");
                                    map.put("confirm_jemput", "0");
                                    map.put("order_time", order_time);
                                    map.put("order_from_latlng", order_origin_latlng);
                                    map.put("order_to_latlng", order_destination_latlng);
                                    map.put("order_from_address", order_origin_address);
                                    map.put("order_to_address", order_destination_address);
                                    map.put("order_points", order_points);
                                    map.put("order_distance", order_distance);
                                    map.put("order_metode_bayar", metode_bayar);
                                    map.put("order_metode_bayar_backup", metode_bayar);
                                    map.put("order_tarif", tarif);
                                    map.put("order_premi_driver", premi_driver);
                                    map.put("order_jasa_desc", jasa_desc);
                                    map.put("order_jasa_harga", jasa_harga);
                                    map.put("order_catatan", catatan);
                                    map.put("order_id", order_id);
                                    map.put("driver_id", driver_id);
                                    map.put("driver_image", driver_image);
                                    map.put("driver_nama", driver_nama);
                                    map.put("driver_telp", driver_telp);
                                    map.put("driver_merk_kendaraan", driver_merk_kendaraan);
                                    map.put("driver_nomor_kendaraan", driver_nomor_kendaraan);
                                    map.put("driver_warna_kendaraan", driver_warna_kendaraan);
                                    map.put("driver_avg_rating", driver_rating);
                                    map.put("driver_token", driver_token);
                                    map.put("qris_enable", qris_enable);
                                    map.put("driver_alasan_batal", "-");
                                    map.put("customer_nama", customer_nama);
                                    map.put("customer_telp", customer_telp);
                                    map.put("customer_token", customer_token);
                                    map.put("kode_voucher", kode_voucher);
                                    map.put("diskon_voucher", diskon_voucher);
                                    map.put("potongan_coin", potongan_coin);
                                    map.put("countdown", String.valueOf(countdown));

                                    sessionManager.createFirebaseServer(firebase_server);
                                    // The previous attempt's listener is detached before the
                                    // reference is replaced, so only the current order is watched.
                                    if (reference_order != null && valueEventListener != null) {
                                        reference_order.removeEventListener(valueEventListener);
                                    }
                                    reference_order = new Firebase(firebase_server)
                                            .child("customer_request")
                                            .child(client_id)
                                            .child(order_id);

                                    // Waiting begins only after the write completes. A write error
                                    // cancels the order through the timeout path, sending the
                                    // error text or "empty"; success links the driver node to this
                                    // order, starts listener_order and the countdown, and opens a
                                    // new search dialog.
                                    reference_order.setValue(map, new Firebase.CompletionListener() {
                                        @Override
                                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                            pDialog.dismiss();
                                            if (firebaseError != null) {
                                                // fail
                                                String firebaseErrorMessage = firebaseError.getMessage();
                                                if (firebaseErrorMessage.equals("")) {
                                                    firebaseErrorMessage = "empty";
                                                }
                                                cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", firebaseErrorMessage);
                                            } else {
                                                // success
                                                reference_drivers = new Firebase(firebase_server)
                                                        .child("drivers")
                                                        .child(driver_id);

                                                Map<String, Object> map_driver = new HashMap<String, Object>();
                                                map_driver.put("customer_id", client_id);
                                                map_driver.put("order_id", order_id);
                                                reference_drivers.setValue(map_driver);
                                                listener_order();
                                                setCountdown(countdown);
                                                showToCancelDialog = new AlertDialog.Builder(AntarPenumpang.this).create();
                                                // AntarPenumpang.this.catatan is the activity field;
                                                // the local catatan read from the response shadows
                                                // it in this block.
                                                show_dialog(showToCancelDialog, getCurrentFocus(), order_origin_address, order_destination_address, AntarPenumpang.this.catatan, is_bo);
                                            }
                                        }
                                    });


                                } else {
                                    pDialog.dismiss();
                                    findViewById(R.id.btnOrder).setEnabled(true);
                                    String error = response.getString("message");
                                    // Refusals are distinguished by their text: one containing
                                    // "saldo" is only shown; "telah dilayani" stops the wait and
                                    // opens the driver-found dialog with the returned details; one
                                    // containing "driver" triggers a single broadcast retry unless
                                    // recall_order is already 3 or more; anything else fails.
                                    if (error.toLowerCase().contains("saldo")) {
                                        Toast.makeText(AntarPenumpang.this.getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                    } else if (error.toLowerCase().contains("telah dilayani")) {
                                        try {
                                            // Stops the current wait before showing the driver:
                                            // timer, search dialog and order listener; exceptions
                                            // here are swallowed so the dialog still opens.
                                            driver_found = true;
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                            }
                                            showToCancelDialog.dismiss();

                                            if (reference_order != null) {
                                                if (valueEventListener != null) {
                                                    reference_order.removeEventListener(valueEventListener);
                                                }
                                            }
                                        } catch (Exception e) {
                                        }

                                        final String order_id_alert = response.getString("order_id");
                                        final String driver_id_alert = response.getString("driver_id");
                                        final String nama_driver = response.getString("nama");
                                        final String foto_driver = response.getString("foto");
                                        final String avg_rating = response.getString("rating");
                                        final String merk_kendaraan = response.getString("kendaraan");
                                        final String nomor_kendaraan = response.getString("nopol");

                                        driver_found(getCurrentFocus(), nama_driver, foto_driver, Float.parseFloat(avg_rating), merk_kendaraan, nomor_kendaraan, order_id_alert, driver_id_alert);
                                    } else {
                                        if (error.toLowerCase().contains("driver")) {
                                            if (recall_order >= 3) {
                                                order_failed(error);
                                            } else {
                                                // With 3 here the next order_driver call raises it
                                                // to 4 and sends broadcast_order "1"; a second such
                                                // refusal then goes to order_failed.
                                                recall_order = 3;
                                                order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                                            }
                                        } else {
                                            order_failed(error);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                order_failed(getString(R.string.system_problem));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            order_failed(getString(R.string.server_problem));
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            Log.e("E", anError.toString());
                        }
                    });
        }
    }

    /**
     * Watches the order node. confirm_status "1" means a driver accepted: the wait stops and the
     * driver-found dialog opens. "0" means the driver declined: driver_exception takes that
     * driver's id, the node is deleted, and either ordering is re-enabled with a busy notice
     * (recall_order 3 or more) or order_driver tries again.
     */
    private void listener_order() {

        if (reference_order != null && valueEventListener != null) {
            reference_order.removeEventListener(valueEventListener);
        }

        // reference_order must be set; this is only called after order_driver's Firebase write
        // succeeds.
        valueEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Deleting the node fires this listener again with no data, which the exists check
                // ignores.
                if (dataSnapshot.exists()) {
                    Map map = (Map) dataSnapshot.getValue();

                    if (map.get("order_id") != null) {
                        if (map.get("confirm_status").toString().equals("1")) {
                            driver_found = true;
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            showToCancelDialog.dismiss();

                            driver_id = map.get("driver_id").toString();
                            String driver_nama = map.get("driver_nama").toString();
                            float driver_rating = Float.parseFloat(map.get("driver_avg_rating").toString());
                            String driver_foto = map.get("driver_image").toString();
                            String driver_kendaraan = map.get("driver_merk_kendaraan").toString() + " warna " + map.get("driver_warna_kendaraan").toString();
                            String driver_nomor_kendaraan = map.get("driver_nomor_kendaraan").toString();

                            if (reference_order != null) {
                                if (valueEventListener != null) {
                                    reference_order.removeEventListener(valueEventListener);
                                }
                            }

                            // Closes any activity this one started with request code 99 before
                            // showing the driver dialog.
                            finishActivity(99);
                            driver_found(getCurrentFocus(), driver_nama, driver_foto, driver_rating, driver_kendaraan, driver_nomor_kendaraan, order_id, driver_id);
                        } else if (map.get("confirm_status").toString().equals("0")) {
                            if (map.get("driver_id") != null) {
                                driver_exception = map.get("driver_id").toString();
                            }
                            if (reference_order != null) {
                                reference_order.removeValue();
                            }

                            showToCancelDialog.dismiss();
                            // At recall_order 3 or more no retry follows and a busy notice is
                            // shown; below that order_driver runs again and the counter rises.
                            if (recall_order >= 3) {

                                driver_found = false;
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                findViewById(R.id.btnOrder).setEnabled(true);

                                Toast.makeText(getApplicationContext(), "Mohon Maaf, driver sedang sibuk\nsilahkan order kembali untuk mendapatkan driver lainnya.", Toast.LENGTH_LONG).show();
                            } else {
                                order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }


    /**
     * Shows the non-cancellable search dialog with both addresses and catatan and records it in
     * dialog_order. The cancel button starts a user cancellation. The extra-amount button asks the
     * server to add to the fare and shows the new amount; any earlier request with the same tag is
     * force-cancelled so only the latest answer updates the view.
     */
    private void show_dialog(AlertDialog alertDialog, View view, String alamat_asal, String alamat_tujuan, String catatan, String is_bo) {
        dialog_order = alertDialog;

        LayoutInflater inflater = LayoutInflater.from(AntarPenumpang.this);
        View dialogView = inflater.inflate(R.layout.driver_search, null);

        Button btn_batal = dialogView.findViewById(R.id.btn_batal);
        TextView txt_from_address = dialogView.findViewById(R.id.from_address);
        TextView txt_to_address = dialogView.findViewById(R.id.to_address);
        TextView txt_catatan = dialogView.findViewById(R.id.catatan);


        txt_from_address.setText(alamat_asal);
        txt_to_address.setText(alamat_tujuan);
        txt_catatan.setText(catatan);


        final ProgressBar loading_tambahan_ongkir = dialogView.findViewById(R.id.loading_tambahan_ongkir);
        loading_tambahan_ongkir.setVisibility(View.GONE);

        final Button btn_tambah_ongkir = dialogView.findViewById(R.id.btn_tambah_ongkir);
        final TextView txt_tambahan_ongkir = dialogView.findViewById(R.id.txt_tambahan_ongkir);

        // The extra amount restarts at 0 for each search dialog.
        tambahan_ongkir = 0;
        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(0)));

        LinearLayout tambahan_ongkir_container = dialogView.findViewById(R.id.tambahan_ongkir_container);
        LinearLayout btn_container = dialogView.findViewById(R.id.btn_container);

        // The extra-amount controls appear only when is_bo and tambah_ongkir are both "1"; the
        // weight sum of 2 or 1 keeps the visible buttons evenly sized.
        if (is_bo.equals("1") && tambah_ongkir.equals("1")) {
            tambahan_ongkir_container.setVisibility(View.VISIBLE);
            btn_tambah_ongkir.setVisibility(View.VISIBLE);
            btn_container.setWeightSum(2);
        } else {
            tambahan_ongkir_container.setVisibility(View.GONE);
            btn_tambah_ongkir.setVisibility(View.GONE);
            btn_container.setWeightSum(1);
        }

        // User cancellation: the dialog closes and cancel_order runs with request_status "0" and
        // no Firebase error.
        btn_batal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToCancelDialog.dismiss();
                cancel_order("Membatalkan order.\nMohon Tunggu...", "0", "-");
            }
        });

        btn_tambah_ongkir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = "tambahongkir";
                AndroidNetworking.forceCancel(tag);
                btn_tambah_ongkir.setEnabled(false);
                loading_tambahan_ongkir.setVisibility(View.VISIBLE);

                AndroidNetworking
                        .post(_global_function.API_URL + "active_order/set_tambah_ongkir/")
                        .addBodyParameter("client_id", session.get("ID"))
                        .addBodyParameter("order_id", order_id)
                        .setTag(tag)
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                pDialog.dismiss();
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                try {
                                    String pesan = response.getString("message");
                                    String status = response.getString("status");
                                    if (status.equals("true")) {
                                        tambahan_ongkir = Integer.parseInt(response.getString("tambahan_ongkir"));
                                        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));
                                    }

                                    if (pesan.length() > 3) {
                                        Toast.makeText(getApplicationContext(), pesan, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                pDialog.dismiss();
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.server_problem), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        alertDialog.setView(dialogView);

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Voucher entry dialog; an empty code keeps it open, otherwise it closes and check_voucher
     * runs with the progress dialog.
     */
    private void check_voucher_dialog(View view) {
        final AlertDialog dialogorder = new AlertDialog.Builder(AntarPenumpang.this).create();
        LayoutInflater inflater = LayoutInflater.from(AntarPenumpang.this);
        View dialogView = inflater.inflate(R.layout.template_check_voucher, null);

        ImageView btn_goback = dialogView.findViewById(R.id.goback);
        Button btn_check = dialogView.findViewById(R.id.btnCheck);
        final TextView txt_voucher = dialogView.findViewById(R.id.txt_voucher);

        btn_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogorder.dismiss();
            }
        });

        btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String voucher = txt_voucher.getText().toString();
                if (voucher.length() < 1) {
                    txt_voucher.findFocus();
                } else {
                    dialogorder.dismiss();
                    check_voucher(voucher, true);
                }
            }
        });


        dialogorder.setView(dialogView);
        dialogorder.setCancelable(true);

        dialogorder.show();
    }

    /**
     * Dialog prefilled with the current catatan; saving empty text stores "" instead of null, so
     * order_driver sends it unchanged rather than "-".
     */
    private void tambah_catatan_dialog(View view, String text_catatan) {
        final AlertDialog dialogorder = new AlertDialog.Builder(AntarPenumpang.this).create();
        LayoutInflater inflater = LayoutInflater.from(AntarPenumpang.this);
        View dialogView = inflater.inflate(R.layout.template_catatan_order, null);

        ImageView btn_goback = dialogView.findViewById(R.id.goback);
        Button btn_check = dialogView.findViewById(R.id.btnSimpan);
        final TextView txt_catatan = dialogView.findViewById(R.id.txt_catatan);
        if (text_catatan != null) {
            txt_catatan.setText(text_catatan);
        }

        btn_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogorder.dismiss();
            }
        });

        btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txt_catatan.getText().toString().length() > 0) {
                    catatan = txt_catatan.getText().toString();
                    Toast.makeText(AntarPenumpang.this.getApplicationContext(), "Catatan berhasil ditambahkan", Toast.LENGTH_SHORT).show();
                } else {
                    catatan = "";
                }
                dialogorder.dismiss();
            }
        });


        dialogorder.setView(dialogView);
        dialogorder.setCancelable(true);

        dialogorder.show();
    }

    /**
     * Checks a voucher against tarif_tunai_backup. A valid code sets both fares to the server's
     * harga_baru and labels the button with the discount; an invalid one restores the backups.
     * Either way option_bayar, option_coin and option_strike rerun. The progress dialog is shown
     * only when loading is true but dismissed in every outcome.
     */
    private void check_voucher(String voucher, boolean loading) {

        if (loading) {
            pDialog.setText("Mohon tunggu...");
            pDialog.show();
        }

        AndroidNetworking
                .post(_global_function.API_URL + "voucher_diskon/check/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kode_voucher", voucher)
                .addBodyParameter("harga", tarif_tunai_backup)
                .addBodyParameter("category", category)
                .addBodyParameter("category_desc", category_desc)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // The backups keep the undiscounted values, so an invalid code later
                            // can restore them.
                            if (status.equals("true")) {
                                kode_voucher = response.getString("kode_voucher");
                                diskon_voucher = response.getString("diskon_voucher");

                                tarif_tunai = response.getString("harga_baru");
                                tarif_saldo = response.getString("harga_baru");

                                String disk = "Disc : " + _global_function.FormatRupiah(diskon_voucher);
                                btnVoucher.setText(disk);
                            } else {
                                btnVoucher.setText("Voucher");
                                kode_voucher = null;
                                diskon_voucher = null;
                                tarif_tunai = tarif_tunai_backup;
                                tarif_saldo = tarif_saldo_backup;
                            }

                            // Server messages longer than three characters are shown as a toast.
                            String msg = response.getString("message");
                            if (msg.length() > 3) {
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            }

                            // With coins on, option_coin deducts from harga_baru; with coins off
                            // it recomputes backup minus discount.
                            option_bayar();
                            option_coin();
                            option_strike();
                            pDialog.dismiss();
                        } catch (JSONException e) {
                            pDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.server_problem), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Asks the server to cancel the current order with status 3. request_status "0" is a user
     * cancellation, "1" a timeout. On success it takes a returned driver_exception longer than
     * three characters, stops the timer, clears the driver link in Firebase when reset_driver is
     * "1", deletes the order node and re-enables ordering.
     */
    private void cancel_order(String text, String request_status, String firebase_error) {
        pDialog.setText(text);
        pDialog.show();
        // Example: request_status "0" sends ket_batal "in request"; "1" sends "timeout".
        String ket_batal = request_status.equals("0") ? "in request" : "timeout";
        AndroidNetworking
                .post(_global_function.API_URL + "driver/json_cancel_order/")
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("status", "3")
                .addBodyParameter("ket_batal", ket_batal)
                .addBodyParameter("timeout", request_status)
                .addBodyParameter("firebase_error", firebase_error)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {

                                String driver_exception_response = response.getString("driver_exception");
                                if (driver_exception_response.length() > 3) {
                                    driver_exception = driver_exception_response;
                                }

                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }

                                // The Firebase address comes from the session, where order_driver
                                // stored it with createFirebaseServer.
                                session = sessionManager.getSession();
                                String firebase_server = session.get("FIREBASE_SERVER");
                                Firebase reference = new Firebase(firebase_server).child("drivers");
                                // With reset_driver "1", a user cancellation marks the driver
                                // node's order_id and customer_id as "cancelled", while a timeout
                                // deletes the driver node.
                                if (request_status.equals("0")) {
                                    String reset_driver = response.getString("reset_driver");
                                    if (reset_driver.equals("1")) {
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("order_id", "cancelled");
                                        map.put("customer_id", "cancelled");
                                        reference.child(driver_id).updateChildren(map);
                                    }
                                    if (reference_order != null) {
                                        reference_order.removeValue();
                                    }
                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                                } else {
                                    String reset_driver = response.getString("reset_driver");
                                    if (reset_driver.equals("1")) {
                                        reference.child(driver_id).removeValue();
                                    }
                                    if (reference_order != null) {
                                        reference_order.removeValue();
                                    }
                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Timeout, tidak ada respon dari driver.\nsilahkan order kembali", Toast.LENGTH_SHORT).show();
                                }
                                findViewById(R.id.btnOrder).setEnabled(true);
                            } else {
                                pDialog.dismiss();
                                showToCancelDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            pDialog.dismiss();
                            showToCancelDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        showToCancelDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Set when a driver accepts or already serves the order; while true, setCountdown's onFinish
     * does nothing.
     */
    boolean driver_found;

    /**
     * Starts the wait for a driver's answer, countdown milliseconds long. On expiry the search
     * dialog closes and, unless a driver was found, the order is retried or, at recall_order 3 or
     * more, cancelled through the timeout path.
     */
    private void setCountdown(int countdown) {
        countDownTimer = new CountDownTimer(countdown, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                showToCancelDialog.dismiss();

                // Example: recall_order 2 → order_driver raises it to 3 and broadcasts;
                // recall_order 3 → cancel_order with request_status "1".
                if (!driver_found) {
                    if (recall_order >= 3) {
                        cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", "-");
                    } else {
                        order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                    }
                }
            }
        }.start();
    }

    /**
     * Asks whether the user already has a transaction in this category; if so, a dialog offers to
     * keep ordering or to view the order on the dashboard. Network errors and malformed JSON are
     * ignored.
     */
    private void cek_transaksi() {
        AndroidNetworking
                .post(_global_function.API_URL + "user_client/transaksi_cek/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("category", category)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // Skipped when the activity is finishing or destroyed, since a dialog
                            // cannot attach to it then.
                            if (status.equals("true") && !isFinishing() && !isDestroyed()) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(AntarPenumpang.this).create();
                                View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm, null);

                                Button btnYa = dialogView.findViewById(R.id.btnYa);
                                Button btnTidak = dialogView.findViewById(R.id.btnTidak);
                                TextView txt_content = dialogView.findViewById(R.id.txt_content);

                                txt_content.setText("Kamu telah melakukan order sebelumya. Silahkan pilih lihat order atau order lagi");
                                btnYa.setText("Order Lagi");
                                btnTidak.setText("Lihat order");

                                // "Order Lagi" only closes the dialog and keeps this screen;
                                // "Lihat order" opens Dashboard with SHOW_ORDER "1" and closes
                                // this one.
                                btnYa.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });

                                btnTidak.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        Intent intent = new Intent(AntarPenumpang.this.getApplicationContext(), Dashboard.class);
                                        intent.putExtra("SHOW_ORDER", "1");
                                        startActivity(intent);
                                        finish();
                                    }
                                });

                                alertDialog.setView(dialogView);
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Reverse-geocodes the current fix into the pickup. The suggestion adapter is detached during
     * the run so setting the text does not open the suggestion list, and reattached in
     * onPostExecute.
     */
    private class getPreGeocoder extends AsyncTask<Void, Void, Void> {
        private double latitude;
        private double longitude;

        getPreGeocoder(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Set in the background; onPostExecute applies the pickup only when it is non-null.
         */
        private String _kabupaten = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtLokasiJemput.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Geocoding uses the language tag "id".
            Locale mLocale = new Locale.Builder().setLanguage("id").build();
            Geocoder geocoder = new Geocoder(AntarPenumpang.this, mLocale);
            try {
                List<Address> addresses = geocoder.getFromLocation(this.latitude, this.longitude, 1);
                if (addresses.size() > 0) {
                    // Only a result with a sub-admin area is accepted. The short name is the first
                    // comma part plus the second when non-blank; an address without a comma leaves
                    // latLngFrom and the alamatFrom fields unchanged.
                    String _alamat = _global_function.ClearAddress(addresses.get(0).getAddressLine(0));
                    _kabupaten = addresses.get(0).getSubAdminArea();

                    if (_kabupaten != null) {
                        locationPickerStreetNameFull = _alamat;
                        String[] split = locationPickerStreetNameFull.split(",");
                        // Example: parts "Jl. A", " Kel. B", " Kota C" give "Jl. A," + " Kel. B" =
                        // "Jl. A, Kel. B"; the loop stops after the second part.
                        if (split.length > 1) {
                            locationPickerStreetName = "";
                            for (int i = 0; i < split.length; i++) {
                                if (i == 0) {
                                    locationPickerStreetName += split[i];
                                    locationPickerStreetName += ",";
                                } else {
                                    if (split[i].trim().length() > 0) {
                                        locationPickerStreetName += split[i];
                                    }
                                    break;
                                }
                            }


                            LatLng latLng = new LatLng(this.latitude, this.longitude);
                            kabupaten = _kabupaten;
                            latLngFrom = latLng;
                            alamatFrom = locationPickerStreetName;
                            alamatFromFull = locationPickerStreetNameFull;
                        }

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // On success the pickup text and marker are set, and focus moves to the destination if
            // it is still empty.
            if (_kabupaten != null) {
                txtLokasiJemput.setText(locationPickerStreetName);
                setDestination("from", latLngFrom);
                if (latLngTo == null) {
                    txtLokasiTujuan.requestFocus();
                }


            }
            txtLokasiJemput.setAdapter(autocompleteAdapter);
        }

    }

    /**
     * Forward-geocodes a chosen suggestion's long address for the end named by parameter ("from"
     * or "to"), storing coordinates, kabupaten and both names. No result, no sub-admin area or an
     * I/O error clears that field instead. A blocking progress dialog shows and both adapters are
     * detached during the run.
     */
    public class get_place_geocoder extends AsyncTask<Void, Void, Void> {

        private final String parameter;
        private final String alamat_long;
        private final String alamat_short;
        private String _kabupaten;

        get_place_geocoder(String parameter, String alamat_short, String alamat_long) {
            this.parameter = parameter;
            this.alamat_short = alamat_short;
            this.alamat_long = alamat_long;
            this._kabupaten = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setText("Mohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();
            txtLokasiTujuan.setAdapter(null);
            txtLokasiJemput.setAdapter(null);

        }

        @Override
        protected Void doInBackground(Void... params) {

            Locale mLocale = new Locale.Builder().setLanguage("id").build();
            Geocoder geocoder = new Geocoder(AntarPenumpang.this, mLocale);
            try {
                List<Address> addresses = geocoder.getFromLocationName(this.alamat_long, 1);
                if (addresses.size() > 0) {
                    _kabupaten = addresses.get(0).getSubAdminArea();
                    double latitude = addresses.get(0).getLatitude();
                    double longitude = addresses.get(0).getLongitude();
                    LatLng latLng = new LatLng(latitude, longitude);

                    // A result without a sub-admin area is dropped, and onPostExecute then clears
                    // the field.
                    if (_kabupaten != null) {
                        if (this.parameter.equals("from")) {
                            kabupaten = _kabupaten;
                            latLngFrom = latLng;
                            alamatFrom = alamat_short;
                            alamatFromFull = alamat_long;
                        } else {
                            if (this.parameter.equals("to")) {
                                kabupaten = _kabupaten;
                                latLngTo = latLng;
                                alamatTo = alamat_short;
                                alamatToFull = alamat_long;
                            }
                        }
                        pDialog.dismiss();

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Focus moves on to the other field only when that end is still unset.
            if (_kabupaten != null) {

                if (this.parameter.equals("from")) {
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);

                    if (latLngTo == null) {
                        txtLokasiTujuan.requestFocus();
                    }
                } else {
                    if (this.parameter.equals("to")) {
                        txtLokasiTujuan.clearFocus();
                        setDestination("to", latLngTo);

                        if (latLngFrom == null) {
                            txtLokasiJemput.requestFocus();
                        }
                    }
                }
            } else {
                // A failed lookup clears the text of the field that was being set.
                if (this.parameter.equals("from")) {
                    txtLokasiJemput.setText("");
                } else {
                    if (this.parameter.equals("to")) {
                        txtLokasiTujuan.setText("");
                    }
                }
            }

            // Both adapters are reattached and the progress dialog dismissed in every outcome.
            txtLokasiTujuan.setAdapter(autocompleteAdapter);
            txtLokasiJemput.setAdapter(autocompleteAdapter);

            pDialog.dismiss();

        }
    }

    /**
     * Reverse-geocodes location_picker for one end after a pick-button tap. With a sub-admin area
     * the short and full names are built as in getPreGeocoder; with no address or a geocoder error
     * the raw point is kept, labelled "Titik Lokasi", and kabupaten becomes "-" if it was null.
     */
    private class getGeocoder extends AsyncTask<Void, Void, Void> {
        private String direction;
        private String _kabupaten = null;

        getGeocoder(String direction) {
            this.direction = direction;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setText("Mohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();
            txtLokasiTujuan.setAdapter(null);
            txtLokasiJemput.setAdapter(null);

        }

        @Override
        protected Void doInBackground(Void... params) {

            Locale mLocale = new Locale.Builder().setLanguage("id").build();
            Geocoder geocoder = new Geocoder(AntarPenumpang.this, mLocale);
            try {
                List<Address> addresses = geocoder.getFromLocation(location_picker.latitude, location_picker.longitude, 1);
                if (addresses.size() > 0) {
                    String _alamat = _global_function.ClearAddress(addresses.get(0).getAddressLine(0));
                    _kabupaten = addresses.get(0).getSubAdminArea();

                    if (_kabupaten != null) {
                        locationPickerStreetNameFull = _alamat;
                        String[] split = locationPickerStreetNameFull.split(",");
                        if (split.length > 1) {
                            locationPickerStreetName = "";
                            for (int i = 0; i < split.length; i++) {
                                if (i == 0) {
                                    locationPickerStreetName += split[i];
                                    locationPickerStreetName += ",";
                                } else {
                                    if (split[i].trim().length() > 0) {
                                        locationPickerStreetName += split[i];
                                    }
                                    break;
                                }
                            }


                            // direction decides which end receives the point, kabupaten and both
                            // names.
                            if (direction.equals("to")) {
                                kabupaten = _kabupaten;
                                latLngTo = location_picker;
                                alamatTo = locationPickerStreetName;
                                alamatToFull = locationPickerStreetNameFull;
                            } else if (direction.equals("from")) {
                                kabupaten = _kabupaten;
                                latLngFrom = location_picker;
                                alamatFrom = locationPickerStreetName;
                                alamatFromFull = locationPickerStreetNameFull;
                            }
                        }

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (_kabupaten != null) {

                if (direction.equals("to")) {
                    txtLokasiTujuan.setText(locationPickerStreetName);
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);

                    if (latLngFrom == null) {
                        txtLokasiJemput.requestFocus();
                    }
                } else {
                    if (direction.equals("from")) {
                        txtLokasiJemput.setText(locationPickerStreetName);
                        txtLokasiJemput.clearFocus();
                        setDestination("from", latLngFrom);

                        if (latLngTo == null) {
                            txtLokasiTujuan.requestFocus();
                        }

                    }
                }

            } else {
                // kabupaten "-" makes order_driver skip the history insert for this unnamed point.
                if (kabupaten == null) {
                    kabupaten = "-";
                }
                if (direction.equals("to")) {
                    latLngTo = location_picker;
                    alamatTo = "Titik Lokasi";
                    alamatToFull = "Titik Lokasi";
                    txtLokasiTujuan.setText(alamatToFull);
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);

                    if (latLngFrom == null) {
                        txtLokasiJemput.requestFocus();
                    }
                } else {
                    if (direction.equals("from")) {
                        latLngFrom = location_picker;
                        alamatFrom = "Titik Lokasi";
                        alamatFromFull = "Titik Lokasi";
                        txtLokasiJemput.setText(alamatFromFull);
                        txtLokasiJemput.clearFocus();
                        setDestination("from", latLngFrom);

                        if (latLngTo == null) {
                            txtLokasiTujuan.requestFocus();
                        }
                    }
                }
            }

            // Both adapters are reattached and the dialog dismissed whichever branch ran.
            txtLokasiTujuan.setAdapter(autocompleteAdapter);
            txtLokasiJemput.setAdapter(autocompleteAdapter);

            pDialog.dismiss();

        }
    }

}
