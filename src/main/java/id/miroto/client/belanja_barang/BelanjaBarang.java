/*
 * Runs a map screen where a customer picks a shopping point and a delivery point, gets a route and
 * fare quote from the server, and places a goods-purchase order for a driver. Points come from the
 * map centre by reverse geocoding, from autocomplete or history entries, or from the first
 * accurate location fix, which fills the delivery end. Once both ends are set, setDestination
 * calls autoZoom, which asks check_driver_tersedia for the quote. The order button calls
 * order_driver, which writes the order to Firebase, watches it with listener_order and starts a
 * timeout with setCountdown. Fare, coin, voucher, retry and Firebase state live in shared fields
 * that these steps read and overwrite.
 */
package id.miroto.client.belanja_barang;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.EditText;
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
import id.miroto.client._GpsUtils;
import id.miroto.client._global_function;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.autocomplete.AutocompleteAdapter;
import id.miroto.client.autocomplete.AutocompleteModel;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;
import id.miroto.client.library.HistorySqliteHelper;
import id.miroto.client.library.SpinnerAdapter;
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
 * Also receives the map-ready and Maps SDK renderer callbacks. Map loading starts in the
 * overridden onPermissionGranted, so nothing that needs mMap can run until location permission has
 * been granted.
 */
public class BelanjaBarang extends _runtimePermission implements OnMapReadyCallback, OnMapsSdkInitializedCallback {

    /**
     * Stays null until onMapReady. setLocationUpdate and setDestination check for null, but the
     * animateCamera helpers assume the map is already there.
     */
    private GoogleMap mMap;
    /**
     * autoZoom is true while the camera frames the whole route. The camera move and idle listeners
     * then leave the centre pin and pick buttons hidden. Focusing either address field sets it
     * back to false, which returns the screen to pick mode.
     */
    private boolean mapTypeNormal = true, autoZoom = false;
    private _pDialog pDialog;
    /**
     * The driver-search dialog. A fresh one is created each time an order is written to Firebase,
     * and it is dismissed when a driver answers, when the timer runs out or when the user cancels.
     */
    private AlertDialog showToCancelDialog;
    /**
     * Created on first use by getFusedLocationProviderClient. It stays null if location updates
     * were never requested, and unregisterForLocationUpdates checks for that.
     */
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    private boolean permissionGranted = false;
    /**
     * latLngFrom is the shopping point and latLngTo the delivery point. location_picker is the map
     * centre at the last camera idle. latLng is the customer's latest own position, used by
     * animateCamera.
     */
    private LatLng latLngFrom, latLngTo, location_picker, latLngDriver, latLng;
    /**
     * tarif_tunai and tarif_saldo hold the fare after any voucher or coin. The *_backup pair keeps
     * the fare as quoted by the server. coin is a digit string read with Integer.parseInt.
     * driver_exception carries the drivers to skip on the next search and is "-" when there are
     * none. order_origin_latlng and order_destination_latlng are "lat,lng" strings.
     */
    private String category, category_desc, vehicle_type, driver_exception, kabupaten, locationPickerStreetName, locationPickerStreetNameFull, is_coin,
            order_id, driver_id, alamatFrom, alamatTo, alamatFromFull, alamatToFull, catatan, order_points, order_destination_latlng, order_origin_latlng,
            tarif_tunai, tarif_saldo, title, coin_used, kode_voucher, diskon_voucher, coin, tarif_tunai_backup, tarif_saldo_backup, order_distance;
    /**
     * Set only by a successful quote. The order button passes them to order_driver, whose null
     * check turns down an order made before any quote has arrived.
     */
    private Double order_origin_latitude, order_origin_longitude;
    private ImageView imageBack, fromMarker, toMarker;
    private TextView txtTitle, txtJarakTempuh, txtWaktuTempuh, txtTarif, txtTarifStrike, txtCoin, txtFailed;
    private Spinner txtType, txtMetodeBayar;
    private DelayAutoCompleteTextView txtLokasiJemput, txtLokasiTujuan;
    private AutocompleteAdapter autocompleteAdapter;
    private SpinnerAdapter adapter;
    private SpinnerAdapterMetodeBayar adapterMetodeBayar;
    private ArrayList<String> tipe_kendaraan, arrayMetodeBayar;
    private Firebase reference_drivers, reference_order;
    private Marker markerFrom, markerTo;
    private ValueEventListener valueEventListener;

    /**
     * Markers for nearby drivers drawn by driver_marker. autoZoom removes them from the map before
     * each new quote.
     */
    private List<Marker> markerDriver = new ArrayList<>();
    private Polyline polyline = null;
    private Button btnFrom, btnTo, btnVoucher, btnCatatan;
    private LinearLayout btnCoin;

    /**
     * A single background thread, used by init for the push-token request and for building the
     * location listener. handler posts work back to the main thread.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());

    private HistorySqliteHelper sqliteHelper;
    /**
     * Elapsed-realtime value of the last accepted tap on the order button, used for the 1500 ms
     * debounce.
     */
    private long mLastClickTime = 0;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;

    /**
     * Each fused location result passes its most recent fix to setLocationUpdate.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            setLocationUpdate(location);
        }
    };

    private LocationListener gpsLocationListener;
    protected LocationManager locationManager;
    private EditText txt_item;
    /**
     * getPreGeocoder_ becomes true once the delivery end has been auto-filled, or found already
     * typed, so the automatic reverse geocode runs at most once per init. checked is true while a
     * quote request is in flight and blocks a second one.
     */
    private boolean isGPS, getPreGeocoder_, checked=false;
    /**
     * countdown is the server's search timeout in milliseconds. tambahan_ongkir is the extra fee
     * shown in the search dialog. recall_order counts the order attempts in the current search,
     * and from 3 upward orders are sent as broadcasts.
     */
    private int countdown, tambahan_ongkir=0, recall_order=0;
    private CountDownTimer countDownTimer, countDownTimerGetDriver;
    /**
     * last_payment is the method the server reports as last used, and "QRIS" preselects QRIS.
     * qris_support, is_bo and tambah_ongkir are "0"/"1" flags copied from the quote response.
     */
    private String deviceToken, last_payment = "-", qris_support="0", is_bo="0", tambah_ongkir="0";
    private String broadcast_order="0";
    /**
     * Set when a driver confirms. The countdown's onFinish reads it to choose between doing
     * nothing and retrying or cancelling.
     */
    boolean driver_found;
    /**
     * The last search dialog shown. order_driver dismisses it before a new attempt so dialogs do
     * not pile up across retries.
     */
    AlertDialog dialog_order=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the latest map renderer. The callback target is this activity, whose
        // onMapsSdkInitialized does nothing.
        MapsInitializer.initialize(this.getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        setContentView(R.layout.belanja_barang);
        // The Firebase client needs the Android context before any reference is built, which
        // happens later in order_driver, listener_order and cancel_order.
        Firebase.setAndroidContext(this);

        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        // When the session flag IS_BENTOR is "1", the vehicle type comes from the launching intent
        // and init shows a type picker. Otherwise the type is always "motor".
        if(_sessionManager.getValue(this, "IS_BENTOR").equals("1")){
            vehicle_type = intent.getStringExtra("vehicle_type");
        }
        else{
            vehicle_type="motor";
        }
        title = intent.getStringExtra("title");

        // Makes sure the history table exists before order_driver inserts the chosen shopping
        // point into it.
        sqliteHelper = HistorySqliteHelper.getInstance(this);
        sqliteHelper.createTable(sqliteHelper.getReadableDatabase());
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        // Runs before init. Its asynchronous response may open a dialog about an earlier order in
        // the same category.
        cek_transaksi();
        init();
    }

    /**
     * Builds a platform LocationListener that feeds fixes into the same setLocationUpdate path as
     * the fused callback and keeps isGPS in step with provider state. When the provider is
     * disabled, the listener also unregisters itself from locationManager.
     */
    private void install_listener(){
        gpsLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                setLocationUpdate(location);
            }

            public void onProviderDisabled(String provider) {
                locationManager.removeUpdates(gpsLocationListener);
                isGPS = false;
            }

            public void onProviderEnabled(String provider) {
                isGPS = true;
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
    }

    /**
     * Fetches the push token asynchronously. deviceToken stays null until the success callback
     * runs, and order_driver sends "-" in that case. order_driver also calls this again after a
     * failed validation.
     */
    private void getToken(){
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                deviceToken = token;
            }
        });
    }

    /**
     * Shows the driver's photo, name, rating, vehicle and plate in a blocking dialog, then moves
     * on either when OK is tapped or after 10 seconds. Both paths open ActiveOrder with ORDERID
     * and TOMOBILE (the driver id) when both ids are present; otherwise the activity just
     * finishes.
     */
    private void driver_found(View v, String driver_name, String photo, float rating, String kendaraan, String nopol, String order_id_, String driver_id_){
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        AlertDialog myQuittingDialogBox =new AlertDialog.Builder(this)
                .create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.active_order_driver_found_alert, null);

        CircleImageView img_driver = dialogView.findViewById(R.id.img_driver);
        TextView txt_driver_name = dialogView.findViewById(R.id.nama_driver);
        RatingBar ratingBar = dialogView.findViewById(R.id.rating);
        TextView txt_kendaraan = dialogView.findViewById(R.id.txt_kendaraan);
        TextView txt_nopol = dialogView.findViewById(R.id.txt_nopol);
        Button btnOK = dialogView.findViewById(R.id.btnOK_lanjut);

        txt_driver_name.setText(driver_name);
        // The photo URL is the session UPLOAD_PATH, then the driver image path string resource,
        // then the file name from the server.
        Glide.with(getApplicationContext()).load(_sessionManager.getValue(this, "UPLOAD_PATH")+getString(R.string.driver_image_path)+photo).into(img_driver);
        ratingBar.setRating(rating);
        txt_kendaraan.setText(kendaraan);
        txt_nopol.setText(nopol);

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                // Cancelling the auto-advance timer keeps its onFinish from starting ActiveOrder a
                // second time. The field is already assigned by the time this runs, because taps
                // reach the main thread only after this method has returned.
                countDownTimerGetDriver.cancel();
                myQuittingDialogBox.dismiss();

                if(order_id_!=null && driver_id_!=null){
                    Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id_);
                    intent.putExtra("TOMOBILE", driver_id_);
                    startActivity(intent);
                    finish();
                }
                else{
                    finish();
                }
            }
        });

        myQuittingDialogBox.setView(dialogView);
        // Not cancelable, so the dialog can only be left through OK or the timer, and both of them
        // leave the activity.
        myQuittingDialogBox.setCancelable(false);
        myQuittingDialogBox.show();

        // Counts 10000 ms in 1000 ms ticks. The label shows whole seconds left by integer
        // division, so 4500 ms left reads "OK (4)".
        countDownTimerGetDriver = new CountDownTimer(10000, 1000){
            @Override
            public void onTick(long l) {
                btnOK.setText("OK ("+(l/1000)+")");
            }

            @Override
            public void onFinish() {
                myQuittingDialogBox.dismiss();

                if(order_id_!=null && driver_id_!=null){
                    Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id_);
                    intent.putExtra("TOMOBILE", driver_id_);
                    startActivity(intent);
                    finish();
                }
                else{
                    finish();
                }
            }
        }.start();
    }

    /**
     * Sets up networking, window styling and every view and listener. setFind must run after the
     * address fields and buttons are looked up here, because its listeners use them and it is
     * where txt_item gets assigned.
     */
    private void init() {
        getPreGeocoder_ = false;

        // These 10-second connect and read timeouts apply to every AndroidNetworking request made
        // afterwards, including the quote, order, voucher and cancel calls.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        // Lays content out under the status bar, clears the translucent flag and makes the bar
        // transparent so the map shows behind it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT );

        // One shared progress dialog used by the geocoding tasks and the order, voucher, extra-fee
        // and cancel calls. Each of them sets its own text before showing it.
        pDialog = new _pDialog(this, "");
        showToCancelDialog = new AlertDialog.Builder(this).create();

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

        CardView typeContainer = findViewById(R.id.typeContainer);
        txtType = findViewById(R.id.txtType);
        // In the variant with a type picker, choosing an entry stores its label in vehicle_type
        // and calls autoZoom, which asks for a new quote when both ends are already set.
        if(_sessionManager.getValue(this, "IS_BENTOR").equals("1")){
            typeContainer.setVisibility(View.VISIBLE);
            tipe_kendaraan = new ArrayList<>();
            adapter = new SpinnerAdapter(this, tipe_kendaraan);
            adapter.clear();
            tipe_kendaraan.add("Random");
            tipe_kendaraan.add("Motor");
            tipe_kendaraan.add("Bentor");
            txtType.setAdapter(adapter);
            txtType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                    vehicle_type = tipe_kendaraan.get(i);
                    autoZoom();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        else{
            typeContainer.setVisibility(View.GONE);
        }

        btnCoin = findViewById(R.id.btnCoin);
        txtCoin = findViewById(R.id.txtCoin);

        txtMetodeBayar = findViewById(R.id.txtMetodeBayar);
        arrayMetodeBayar = new ArrayList<>();
        adapterMetodeBayar = new SpinnerAdapterMetodeBayar(this, arrayMetodeBayar);
        // Before any quote the payment list holds only Tunai and Saldo. check_driver_tersedia
        // swaps in the three-entry list when the server reports QRIS support.
        mp_default();
        txtMetodeBayar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                String method = arrayMetodeBayar.get(i);
                // Saldo can only be chosen when the session IS_PIN_ACTIVE flag is not "0".
                // Otherwise a toast explains why and the selection goes back to index 0, Tunai.
                if (session.get("IS_PIN_ACTIVE").equals("0") && method.equals("Saldo")) {
                    Toast.makeText(getApplicationContext(), "Saldo belum aktif, pembayaran menggunakan saldo miroto tidak dapat dilakukan", Toast.LENGTH_LONG).show();
                    txtMetodeBayar.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips is_coin between "0" and "1", then recomputes the shown fare with
                // option_coin and the struck-through original with option_strike.
                // check_driver_tersedia first sets is_coin to "0" for each quote.
                if(is_coin.equals("1")) is_coin="0";
                else is_coin="1";
                option_coin();
                option_strike();
            }
        });

        // Both address fields share one adapter whose suggestions are scoped by this screen's
        // category.
        _global_function.setAuutocompleteCategory(category);
        ArrayList<AutocompleteModel> autocompleteModels = new ArrayList<>();
        autocompleteAdapter = new AutocompleteAdapter(this, autocompleteModels);
        txtLokasiJemput.setLoadingIndicator(findViewById(R.id.txtLokasiJemputLoading));
        txtLokasiJemput.setClearButton(findViewById(R.id.txtLokasiJemputClear));
        txtLokasiJemput.setAdapter(autocompleteAdapter);
        txtLokasiJemput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item with an empty id is ignored. The id "history" reuses the stored
                // coordinates, name, address and region at once with no lookup. Any other id
                // forward-geocodes "name, address" in get_place_geocoder.
                if (autocompleteAdapter.getCount() > 0) {
                    if (!autocompleteAdapter.getItem(position).getId().equals("")) {
                        if (autocompleteAdapter.getItem(position).getId().equals("history")) {
                            double latitude = Double.parseDouble(autocompleteAdapter.getItem(position).getLatitude());
                            double longitude = Double.parseDouble(autocompleteAdapter.getItem(position).getLongitude());

                            latLngFrom = new LatLng(latitude, longitude);
                            kabupaten = autocompleteAdapter.getItem(position).getKabupaten();
                            alamatFrom = autocompleteAdapter.getItem(position).getNama();
                            alamatFromFull = autocompleteAdapter.getItem(position).getAlamat();

                            txtLokasiJemput.clearFocus();
                            setDestination("from", latLngFrom);
                            // After the shopping point is set, focus moves to the delivery field
                            // only if it is still empty, which switches the map into picking the
                            // delivery point.
                            if(latLngTo==null) txtLokasiTujuan.requestFocus();
                        } else {
                            String place_id = autocompleteAdapter.getItem(position).getId();
                            String nama = autocompleteAdapter.getItem(position).getNama();
                            String nama_full = autocompleteAdapter.getItem(position).getNama() + ", " + autocompleteAdapter.getItem(position).getAlamat();

                            get_place_geocoder get_place_geocoder = new get_place_geocoder("from", nama, nama_full);
                            get_place_geocoder.execute();
                        }
                    }
                }
            }
        });

        txtLokasiTujuan.setLoadingIndicator(findViewById(R.id.txtLokasiTujuanLoading));
        txtLokasiTujuan.setClearButton(findViewById(R.id.txtLokasiTujuanClear));
        txtLokasiTujuan.setAdapter(autocompleteAdapter);
        txtLokasiTujuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The delivery field has no history shortcut: every item with a non-empty id,
                // history entries included, is forward-geocoded from its "name, address" text.
                if (autocompleteAdapter.getCount() > 0) {
                    if (!autocompleteAdapter.getItem(position).getId().equals("")) {
                        String place_id = autocompleteAdapter.getItem(position).getId();

                        String nama = autocompleteAdapter.getItem(position).getNama();
                        String nama_full = autocompleteAdapter.getItem(position).getNama() + ", " + autocompleteAdapter.getItem(position).getAlamat();

                        get_place_geocoder get_place_geocoder = new get_place_geocoder("to", nama, nama_full);
                        get_place_geocoder.execute();
                    }
                }
            }
        });

        // txt_item is assigned only in setFind, so anything that reads it depends on that call
        // having run.
        setFind();
        // The token request and listener creation run on the executor thread; the posted
        // main-thread runnable has an empty body.
        executor.execute(new Runnable() {
            @Override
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

        // Asks _GpsUtils to get GPS enabled and records the reported state in isGPS.
        new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                isGPS = isGPSEnable;
            }
        });
    }

    /**
     * Spinner positions are 0 Tunai, 1 Saldo and, with mp_qris, 2 QRIS. option_bayar and the Saldo
     * check in init depend on these positions.
     */
    private void mp_default(){
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    private void mp_qris(){
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        arrayMetodeBayar.add("QRIS");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Sets up focus, touch and click handling. Focusing an address field switches the map's centre
     * pin to picking that end.
     */
    private void setFind() {
        txt_item = findViewById(R.id.txt_item);

        // The centre pin and btnTo stand for the delivery point being picked, so markerTo is
        // hidden while markerFrom stays visible for reference. autoZoom is cleared so camera idle
        // shows the pick buttons again, and the camera goes to the existing delivery point or,
        // failing that, to the customer's own position.
        txtLokasiTujuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(txtLokasiTujuan.getText().length() > 0){
                        findViewById(R.id.txtLokasiTujuanClear).setVisibility(View.VISIBLE);
                    }
                    if(markerFrom!=null) markerFrom.setVisible(true);
                    if(markerTo!=null) markerTo.setVisible(false);
                    autoZoom=false;

                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnFrom.setVisibility(View.GONE);
                    fromMarker.setVisibility(View.GONE);
                    btnTo.setVisibility(View.VISIBLE);
                    toMarker.setVisibility(View.VISIBLE);

                    if(latLngTo!=null) animateCameraTo();
                    else animateCamera();
                }
            }
        });

        // Same as the delivery field but for the shopping point: the centre pin and btnFrom take
        // over from markerFrom, and the camera goes to the existing shopping point or to the
        // customer's own position.
        txtLokasiJemput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(txtLokasiJemput.getText().length() > 0){
                        findViewById(R.id.txtLokasiJemputClear).setVisibility(View.VISIBLE);
                    }
                    if(markerFrom!=null) markerFrom.setVisible(false);
                    if(markerTo!=null) markerTo.setVisible(true);
                    autoZoom=false;

                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnFrom.setVisibility(View.VISIBLE);
                    fromMarker.setVisibility(View.VISIBLE);
                    btnTo.setVisibility(View.GONE);
                    toMarker.setVisibility(View.GONE);

                    if(latLngFrom==null) animateCamera();
                    else animateCameraFrom();
                }
            }
        });

        // On finger-up with empty text, the adapter is reattached and the dropdown opened without
        // any typing. Returning false lets the field still handle the touch normally, for focus
        // and cursor placement.
        txtLokasiJemput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                    if (txtLokasiJemput.getText().toString().equals("")) {
                        txtLokasiJemput.setAdapter(autocompleteAdapter);
                        txtLokasiJemput.showDropDown();
                    }
                return false;
            }
        });

        // Clears the field and asks for focus. The focus listener, with its camera move, only runs
        // if the field was not already focused.
        findViewById(R.id.txtLokasiJemputClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtLokasiJemput.setText("");
                txtLokasiJemput.requestFocus();
            }
        });

        findViewById(R.id.txtLokasiTujuanClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtLokasiTujuan.setText("");
                txtLokasiTujuan.requestFocus();
            }
        });

        // Reverse-geocodes location_picker, the map centre at the last camera idle, into the
        // shopping end. btnTo below does the same for the delivery end.
        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGeocoder getGeocoder = new getGeocoder("from");
                getGeocoder.execute();
            }
        });

        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGeocoder getGeocoder = new getGeocoder("to");
                getGeocoder.execute();
            }
        });

        btnVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_voucher_dialog(getCurrentFocus());
            }
        });

        btnCatatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tambah_catatan_dialog(getCurrentFocus(), catatan);
            }
        });

        findViewById(R.id.btnCobaLagi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoZoom();
            }
        });

        findViewById(R.id.btnOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps less than 1500 ms after the last accepted one are dropped. A second tap 900
                // ms later is ignored; one 1600 ms later goes through.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // A tap starts a new search, so retries and broadcast are reset. order_driver then
                // raises recall_order to 1 for this first attempt.
                recall_order=0;
                broadcast_order="0";
                // All three values come from the last successful quote. Before any quote they are
                // null, and order_driver shows an error toast instead of ordering.
                order_driver(order_origin_latitude, order_origin_longitude, order_distance);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * With on true the bits are OR-ed into the window flags; with false they are removed with
     * AND-NOT. For example, flags 0b1010 with bits 0b0010 and on false become 0b1000.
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
     * Removes the endpoint markers and route line from the map, hides the quote panel and clears
     * both address fields. The LatLng fields are not touched.
     */
    private void reset_view(){
        if(markerFrom!=null) markerFrom.remove();
        if(markerTo!=null) markerTo.remove();
        if(polyline!=null) polyline.remove();
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        txtLokasiTujuan.setText("");
        txtLokasiJemput.setText("");
    }

    /**
     * Extras are read again on every resume. The screen is reset only when neither end has been
     * chosen, so a partly or fully set route survives a return to this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        title = intent.getStringExtra("title");

        // Permission is requested again on each resume until onPermissionGranted has set the flag.
        if(latLngFrom==null && latLngTo==null) reset_view();
        if (!permissionGranted) requestAppPermission();
    }

    /**
     * Records the grant and asks for the map asynchronously. onMapReady then runs once the map is
     * ready.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    // GET LOCATION
    @SuppressLint("MissingPermission")
    private void fused_location_activator() {
        // High accuracy with a 1000 ms interval, updates at most every 500 ms and delivered within
        // 500 ms, waiting for an accurate first fix. The null looper sends callbacks to the
        // calling thread's looper, which is the main thread when called from onMapReady.
        @SuppressLint("RestrictedApi") FusedLocationProviderClient client = getFusedLocationProviderClient();
        @SuppressLint("RestrictedApi") LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();
        // Without fine or coarse location permission it returns without registering anything.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        client.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    @SuppressLint("MissingPermission")
    private void once_fused_location_activator() {
        @SuppressLint("RestrictedApi") FusedLocationProviderClient client = getFusedLocationProviderClient();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Looper looper = Looper.myLooper();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        client.requestLocationUpdates(locationRequest, locationCallback, looper);
    }

    /**
     * Creates the client once and reuses it, so the same instance registers and later removes
     * locationCallback.
     */
    private @NonNull
    FusedLocationProviderClient getFusedLocationProviderClient() {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationProviderClient;
    }

    /**
     * Fixes are ignored until the map exists. A fix whose accuracy value is above 2 is used and
     * stored in the session; otherwise the session's stored coordinates are parsed and used
     * instead.
     */
    private void setLocationUpdate(Location location) {
        if (mMap != null) {
            double latitude, longitude;
            if (location.getAccuracy() > 2) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                latLng = new LatLng(latitude, longitude);
                sessionManager.createLocation(String.valueOf(latitude), String.valueOf(longitude));
            } else {
                latitude = Double.parseDouble(session.get("LATITUDE"));
                longitude = Double.parseDouble(session.get("LONGITUDE"));
                latLng = new LatLng(latitude, longitude);
            }

            // The delivery end is auto-filled only once. If the delivery field already has text it
            // is marked done without a lookup. Otherwise it waits for a fix accurate to 50 m or
            // better: a fix at 80 m keeps waiting, one at 30 m starts getPreGeocoder.
            if(!getPreGeocoder_){
                if(!txtLokasiTujuan.getText().toString().equals("")) {
                    getPreGeocoder_=true;
                }
                else{
                    if(location.getAccuracy() <= 50){
                        getPreGeocoder memndapatkan_place_geocoder = new getPreGeocoder(latitude, longitude);
                        memndapatkan_place_geocoder.execute();
                        getPreGeocoder_=true;
                    }
                }
            }
        }
    }

    /**
     * With a known own position, zooms to 15.2 over 1000 ms. Without one, it asks _GpsUtils to
     * turn GPS on instead of moving the camera.
     */
    private void animateCamera() {
        if (latLng != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.2f), 1000, null);
        }
        else{
            new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener() {
                @Override
                public void gpsStatus(boolean isGPSEnable) {
                    isGPS = isGPSEnable;
                }
            });
        }
    }

    /**
     * Both helpers zoom to 15.2 over 500 ms and need their endpoint to be non-null. The focus
     * listeners check that before calling them.
     */
    private void animateCameraTo() {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngTo, 15.2f), 500, null);
    }

    private void animateCameraFrom() {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngFrom, 15.2f), 500, null);
    }

    /**
     * Hides the soft keyboard using the window token of the activity's content view, which
     * setDestination calls once both ends are known.
     */
    private void closeKeyboard(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Finishes the activity if neither location permission is held. Otherwise it sets map options,
     * centres on the last known location, starts fused updates and installs the camera, marker and
     * button listeners.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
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
        // Zoom is limited to the range 10.9 to 19.5.
        mMap.setMaxZoomPreference(19.5f);
        mMap.setMinZoomPreference(10.9f);

        // The best provider is chosen without requiring it to be enabled, and its last known fix,
        // if any, centres the camera at zoom 14 before fused fixes arrive.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            LatLng latlng = new LatLng(latitude, longitude);
            CameraUpdate center = CameraUpdateFactory.newLatLng(latlng);
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(14);
            mMap.moveCamera(center);
            mMap.animateCamera(zoom, 1, null);
        }
        fused_location_activator();

        if(mMap!=null){
            // Each idle stores the centre as location_picker, which getGeocoder reverse-geocodes.
            // The pin and buttons come back only outside route view.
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

            // While the camera moves in pick mode, the buttons are hidden and a loading indicator
            // shows; the idle listener swaps them back.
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

            // Returning true consumes marker taps, so tapping a driver or endpoint marker doesn't
            // trigger the map's default marker behaviour.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker arg0) {
                    return true;
                }
            });

            // A stored LATITUDE longer than one character counts as present. It seeds latLng and
            // loads driver markers around that stored position.
            if (session.get("LATITUDE").length() > 1) {
                String lat = session.get("LATITUDE");
                String lng = session.get("LONGITUDE");
                latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                driver_marker(session.get("ID"), lat, lng);
            }
        }

        // Toggles between normal and satellite maps and switches the title colour and back icon
        // between dark and light to match.
        findViewById(R.id.switchMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapTypeNormal) {
                    mapTypeNormal = false;
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    txtTitle.setTextColor(getResources().getColor(R.color.colorWhite));
                    imageBack.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_back_white, null));

                } else {
                    mapTypeNormal = true;
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    txtTitle.setTextColor(getResources().getColor(R.color.colorText));
                    imageBack.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_back_black, null));
                }
            }
        });

        findViewById(R.id.toMyLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateCamera();
            }
        });
    }

    // SET MARKER
    private void setDestination(String direction, LatLng ll) {
        // Replaces the marker for the given end. Nothing happens when the map isn't ready or the
        // point is null.
        if (mMap != null && ll!=null) {
            if(direction.equals("from")){
                if(markerFrom!=null) markerFrom.remove();
                markerFrom = mMap.addMarker(new MarkerOptions()
                        .position(ll)
                        .title("Belanja dari lokasi ini")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.goods_marker)));
            }
            else if(direction.equals("to")){
                if(markerTo!=null) markerTo.remove();
                markerTo = mMap.addMarker(new MarkerOptions()
                        .position(ll)
                        .title("Delivery ke lokasi ini")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.to_marker)));
            }

            // Reads the fields rather than ll, so the route is shown and the quote requested only
            // once both ends are known, whichever end was set last.
            if(latLngFrom!=null && latLngTo!=null){
                closeKeyboard(this);

                if(polyline!=null) polyline.remove();
                markerFrom.setVisible(true);
                markerTo.setVisible(true);

                Location from = new Location("");
                from.setLatitude(latLngFrom.latitude);
                from.setLongitude(latLngFrom.longitude);

                Location to = new Location("");
                to.setLatitude(latLngTo.latitude);
                to.setLongitude(latLngTo.longitude);

                double distance = from.distanceTo(to);
                autoZoom();
            }
        }
    }

    //AUTO ZOOM
    private void autoZoom() {
        // Does nothing until both ends are set. It then clears the driver markers, requests a
        // quote, puts the chosen addresses into the fields, shows the quote panel in its loading
        // state and frames both markers.
        if(latLngFrom!=null && latLngTo!=null){
            if(markerDriver !=null){
                for(int i = 0; i<markerDriver.size(); i++) {
                    markerDriver.get(i).remove();
                }
            }

            String customer_id = session.get("ID");
            check_driver_tersedia(customer_id, latLngFrom, latLngTo,
                    latLngFrom.latitude, latLngFrom.longitude);

            autoZoom = true;
            // Text is rewritten only when it differs, and focus is cleared so neither field stays
            // in pick mode.
            if (!txtLokasiJemput.getText().toString().equals(alamatFrom)){
                txtLokasiJemput.setText(alamatFrom);
                txtLokasiJemput.clearFocus();
            }
            if (!txtLokasiTujuan.getText().toString().equals(alamatTo)){
                txtLokasiTujuan.setText(alamatTo);
                txtLokasiTujuan.clearFocus();
            }

            // Everything but the loading shimmer is hidden here. check_driver_tersedia's callback
            // later reveals the fare section or, through order_failed, the failure panel.
            txt_item.setVisibility(View.GONE);
            findViewById(R.id.markerContainer).setVisibility(View.GONE);
            findViewById(R.id.btnContainer).setVisibility(View.GONE);
            findViewById(R.id.failedContainer).setVisibility(View.GONE);
            findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
            findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
            findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
            findViewById(R.id.btnOrder).setVisibility(View.GONE);
            findViewById(R.id.resultContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingShimmer).setVisibility(View.VISIBLE);

            // Both markers must already be on the map. setDestination places them before calling
            // this method.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(markerFrom.getPosition());
            builder.include(markerTo.getPosition());
            LatLngBounds bounds = builder.build();

            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // Frames a square of screen-width size with a quarter-width padding. On a 1080 px wide
            // screen the area is 1080×1080 with 270 px padding.
            int padding = (int) (screenWidth * 0.25);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenWidth, padding);
            mMap.animateCamera(cu);

            // Focuses the item field so the shopping list can be typed next.
            txt_item.requestFocus();
        }
    }

    /**
     * Removes the fused callback if the client was ever created, and the platform listener if
     * locationManager is set.
     */
    private void unregisterForLocationUpdates() {
        //disconnect fusedLocation
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }

        //disconnect locationManager
        if (locationManager != null)
            locationManager.removeUpdates(gpsLocationListener);
    }

    /**
     * Cancels both timers, stops location updates, detaches the Firebase order listener and stops
     * the executor, so no callback acts on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(countDownTimer!=null) countDownTimer.cancel();
        unregisterForLocationUpdates();
        if(reference_order!=null && valueEventListener!=null) {
            reference_order.removeEventListener(valueEventListener);
            reference_order=null;
        }
        executor.shutdown();
        if (countDownTimerGetDriver != null) countDownTimerGetDriver.cancel();
        super.onDestroy();
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    }

    /**
     * For request code 99, an OK result and a cancelled result both re-centre on the own position
     * when it is known.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (latLng != null) {
                        animateCamera();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    if (latLng != null) {
                        animateCamera();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // DECODE POLY
    public List<LatLng> decodeOverviewPolyLinePonts(String encodedPath) {
        // Decodes the Encoded Polyline Algorithm format. Null, empty or blank input gives an empty
        // list. Each character minus 63 gives 5 data bits plus the 0x20 continuation bit, and
        // values accumulate as deltas. A truncated pair makes charAt throw
        // StringIndexOutOfBoundsException.
        if (encodedPath == null || encodedPath.isEmpty() || encodedPath.trim().length() <= 0) {
            return new ArrayList<>();
        }
        int len = encodedPath.length();
        final List<LatLng> path = new ArrayList<>();
        int index = 0;
        int lat = 0,
                lng = 0;

        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;
            // Collects 5-bit groups, low bits first, until a group has no continuation bit. For
            // example, 'A' (65) gives b=2, which is below 0x20, so result=2 and the loop ends.
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit carries the sign: result 2 is even and gives +1, while '@' (64) gives
            // result 1, which is odd, so ~(0) = -1.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;

            result = 0;
            shift = 0;
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // Coordinates are stored scaled by 100000, so a running value of 1 becomes 0.00001
            // degrees.
            LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            path.add(p);
        }
        return path;
    }

    /**
     * Shows the message in the failure panel with a retry button and hides the fare, item and
     * order controls.
     */
    private void order_failed(String message){
        txtFailed.setText(message);
        txt_item.setVisibility(View.GONE);
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.failedContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.VISIBLE);
    }

    /**
     * Posts the pick position, vehicle type, category and the session region. Each entry of the
     * result array carries type, latitude and longitude and gets one marker, which is added to
     * markerDriver.
     */
    private void driver_marker(String client_id, String latitude, String longitude){
        AndroidNetworking.post(_global_function.API_URL.concat("zona/driver_marker/"))
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("latitude", latitude)
                .addBodyParameter("longitude", longitude)
                .addBodyParameter("category_desc", category_desc)
                .addBodyParameter("kabupaten", _sessionManager.getValue(this, "KABUPATEN"))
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
                                    // Declared outside the loop, so an entry with an unknown type
                                    // reuses the previous entry's icon, or null if it is the first
                                    // one.
                                    BitmapDescriptor bitmapDescriptor = null;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        String type = jo.getString("type");
                                        if (type.equals("motor"))
                                            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ojek_marker);
                                        else if (type.equals("bentor"))
                                            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.bentor_marker);
                                        else if (type.equals("mobil"))
                                            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.car_marker);

                                        double latitude = Double.parseDouble(jo.getString("latitude"));
                                        double longitude = Double.parseDouble(jo.getString("longitude"));
                                        latLngDriver = new LatLng(latitude, longitude);

                                        Random random = new Random();
                                        // nextFloat is in [0,1); scaling by Integer.MAX_VALUE and
                                        // taking the remainder mod 360 gives an angle in [0,360).
                                        float random_rotation = (random.nextFloat() * (Integer.MAX_VALUE)) % 360;
                                        Marker marker = mMap.addMarker(new MarkerOptions()
                                                .position(latLngDriver)
                                                .icon(bitmapDescriptor)
                                                .rotation(random_rotation)
                                                .anchor(0.5f, 0.5f));
                                        markerDriver.add(marker);
                                    }
                                }
                            }
                        }
                        catch (JSONException e) {
                            Log.e("Driver Marker", e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Driver Marker", error.toString());
                    }
                });
    }

    /**
     * Requests availability, fare, route and payment options for the chosen ends, then fills the
     * quote panel or shows order_failed. A null vehicle_type finishes the activity.
     */
    private void check_driver_tersedia(String client_id, LatLng origin_latlng, LatLng destination_latlng, Double latitude, Double longitude){
        if(vehicle_type==null){
            finish();
            return;
        }

        // A call made while an earlier request is still pending returns without sending anything.
        // Both callbacks clear the flag.
        if(checked){
            return;
        }
        checked=true;
        // The coordinates are joined as "lat,lng", so latitude 1.5 and longitude 2.25 give
        // "1.5,2.25". The same strings are later sent by order_driver.
        order_origin_latlng = origin_latlng.latitude+","+origin_latlng.longitude;
        order_destination_latlng = destination_latlng.latitude+","+destination_latlng.longitude;
        // The directions URL is built here but only sent to the server as a parameter; no request
        // to it is made from this class.
        String directions_url = "https://maps.googleapis.com/maps/api/directions/json?origin="+order_origin_latlng+"&destination="+order_destination_latlng;

        // The region is stored in the session, where driver_marker reads it later.
        _sessionManager.setValue(this, "KABUPATEN", kabupaten);
        // Each quote restarts the retry count, turns coin off and hides the struck-through fare,
        // so nothing from an earlier quote carries over.
        recall_order=0;
        broadcast_order="0";
        is_coin="0";
        txtTarifStrike.setVisibility(View.GONE);
        if(driver_exception==null) driver_exception="-";
        AndroidNetworking.post(_global_function.API_URL.concat("zona/check_driver_tersedia/"))
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("kabupaten", kabupaten)
                .addBodyParameter("directions_url", directions_url)
                .addBodyParameter("latitude", String.valueOf(latitude))
                .addBodyParameter("longitude", String.valueOf(longitude))
                .addBodyParameter("category_desc", category_desc)
                .addBodyParameter("driver_exception", driver_exception)
                .addBodyParameter("broadcast_order", "1")
                .addBodyParameter("miroto_qris", "1")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing, so any outcome, including a JSON error, allows a
                        // new quote. The order button is re-enabled as well.
                        checked=false;
                        findViewById(R.id.btnOrder).setEnabled(true);
                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {
                                tarif_tunai = response.getString("tarif_tunai");
                                tarif_saldo = response.getString("tarif_saldo");
                                coin = response.getString("coin");
                                // The backups keep the server's quote; the voucher, coin and
                                // strike calculations always start from them.
                                tarif_tunai_backup = tarif_tunai;
                                tarif_saldo_backup = tarif_saldo;

                                String pointsJson = response.getString("points");
                                String distance = response.getString("distance");
                                String duration = response.getString("duration");
                                // The server's vehicle_type replaces the local one and is what
                                // order_driver sends.
                                vehicle_type = response.getString("vehicle_type");

                                // A route line is drawn only when the encoded points string is
                                // longer than three characters, replacing any earlier line.
                                order_points = pointsJson;
                                order_distance = distance;
                                order_origin_latitude=origin_latlng.latitude;
                                order_origin_longitude=origin_latlng.longitude;

                                // MAP POLYLINE
                                if (order_points.length() > 3) {
                                    if(polyline!=null) polyline.remove();
                                    PolylineOptions polylineOptions = new PolylineOptions();
                                    List<LatLng> path = decodeOverviewPolyLinePonts(pointsJson);
                                    polylineOptions.addAll(path);
                                    polyline = mMap.addPolyline(polylineOptions
                                            .width(12)
                                            .color(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                                            .geodesic(true));
                                }

                                // SET INFORMATION
                                String jarak = "Jarak : " + distance + " Km";
                                // Distance is shown in km and duration in minutes, exactly as the
                                // server returns them.
                                String waktu = "Waktu : " + duration + " Menit";
                                txtJarakTempuh.setText(jarak);
                                txtWaktuTempuh.setText(waktu);

                                // Any voucher from an earlier quote is dropped; a voucher offered
                                // by the server is checked again below against the new fare.
                                btnVoucher.setText("Voucher");
                                kode_voucher=null;
                                diskon_voucher=null;

                                // The QRIS fee description goes to a global value. With
                                // qris_support "1" the spinner gets its third entry and
                                // last_payment is taken from the response; otherwise it is "-".
                                qris_support = response.getString("qris_support");
                                is_bo = response.getString("is_bo");
                                tambah_ongkir = response.getString("is_tambah_ongkir");
                                _global_function.setBIAYAQRIS(response.getString("qris_desc"));
                                if(qris_support.equals("1")){
                                    mp_qris();
                                    last_payment = response.getString("last_payment");
                                }
                                else{
                                    mp_default();
                                    last_payment="-";
                                }

                                // option_bayar shows the fare and picks a method, option_coin with
                                // is_coin "0" resets the fare to the backup, and option_strike
                                // then hides the strike.
                                option_bayar();
                                option_coin();
                                option_strike();

                                // A balance at or above the server's autocoin threshold turns coin
                                // on by simulating a tap. With coin 2300 and autocoin 1000, 2000
                                // coin is applied.
                                String autocoin = response.getString("autocoin");
                                if(Integer.parseInt(coin) >= Integer.parseInt(autocoin))
                                    btnCoin.performClick();

                                txt_item.setVisibility(View.VISIBLE);
                                findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
                                findViewById(R.id.failedContainer).setVisibility(View.GONE);
                                findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
                                findViewById(R.id.btnOrder).setVisibility(View.VISIBLE);
                                findViewById(R.id.pembayaranContainer).setVisibility(View.VISIBLE);
                                findViewById(R.id.geocodingContainer).setVisibility(View.VISIBLE);

                                // A server-suggested voucher longer than two characters is checked
                                // without the progress dialog. The local variable hides the field
                                // of the same name.
                                String kode_voucher = response.getString("kode_voucher");
                                if(kode_voucher.length() > 2) check_voucher(kode_voucher, false);
                            }
                            else {
                                String message = response.getString("message");
                                order_failed(message);
                            }
                        }
                        catch (JSONException e) {
                            order_failed(getString(R.string.system_problem));
                            Log.e("Error Message", e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Network failure clears the in-flight flag so the retry button can ask
                        // for a quote again.
                        checked=false;
                        order_failed(getString(R.string.server_problem));
                        Log.e("Query Exception", error.toString());
                        findViewById(R.id.btnOrder).setEnabled(true);
                    }
                });
    }

    /**
     * Reloads the session, shows the cash fare and coin balance, and selects the payment method.
     */
    private void option_bayar(){
        session = sessionManager.getSession();
        txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
        txtCoin.setText(_global_function.FormatUang(coin));
        // Every branch comes down to one rule: position 2 (QRIS) when last_payment is "QRIS" and
        // the spinner has more than two entries, otherwise position 0 (Tunai).
        if(last_payment.equals("QRIS")){
            if(txtMetodeBayar.getCount() > 2) txtMetodeBayar.setSelection(2);
            else{
                if(last_payment.equals("QRIS")){
                    if(txtMetodeBayar.getCount() > 2) txtMetodeBayar.setSelection(2);
                    else txtMetodeBayar.setSelection(0);
                }
                else txtMetodeBayar.setSelection(0);
            }
        }
        else{
            if(last_payment.equals("QRIS")){
                if(txtMetodeBayar.getCount() > 2) txtMetodeBayar.setSelection(2);
                else txtMetodeBayar.setSelection(0);
            }
            else txtMetodeBayar.setSelection(0);
        }
    }

    /**
     * Applies miroto coin to the cash fare when is_coin is "1". Usable coin is the balance rounded
     * down to a multiple of 500, and the minimum is 500. Examples: "1750" splits into "1" and
     * "750", giving "1500". "2300" gives "2000". "450" has three digits or fewer and is below 500,
     * so it gives 0 and is refused.
     */
    private void option_coin(){
        // Coin is taken off the current tarif_tunai, which may already include a voucher. Turning
        // coin off rebuilds the fare from the backup minus any voucher.
        coin_used="0";
        if(is_coin.equals("1")){
            String nominal_coin;
            if(this.coin.length() <= 3){
                if(Integer.parseInt(coin) >= 500){
                    nominal_coin="500";
                }
                else{
                    nominal_coin="0";
                }
            }
            else if(this.coin.length() > 3){
                String x = this.coin.substring(0,this.coin.length()-3);
                String y = this.coin.substring(this.coin.length()-3);
                if(Integer.parseInt(y) >= 500){
                    nominal_coin=x+"500";
                }
                else{
                    nominal_coin=x+"000";
                }
            }
            else{
                nominal_coin="0";
            }

            if(Integer.parseInt(nominal_coin) < 500){
                Toast.makeText(getApplicationContext(), "Nominal coin miroto belum dapat digunakan", Toast.LENGTH_SHORT).show();
                is_coin="0";
                btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
                return;
            }

            if(tarif_tunai.equals("0")){
                is_coin="0";
                btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
                return;
            }

            // The coin used never exceeds the fare: with fare 1000 and usable coin 1500, coin_used
            // is 1000 and the fare becomes 0.
            if((Integer.parseInt(tarif_tunai)-Integer.parseInt(nominal_coin))<0){
                coin_used=tarif_tunai;
            }
            else{
                coin_used=nominal_coin;
            }
            // With fare 13500 and coin 1500 applied, the fare shown becomes 12000.
            tarif_tunai=String.valueOf(Integer.parseInt(tarif_tunai)-Integer.parseInt(coin_used));

            txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
            btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border_active));
            Snackbar.make(findViewById(android.R.id.content), _global_function.FormatCoin(coin_used)+" miroto akan digunakan pada orderan ini.", Snackbar.LENGTH_SHORT).show();
        }
        else{
            // Off path: with backup 15000 and voucher 3000 the fare returns to 12000; with no
            // voucher it returns to 15000.
            coin_used="0";
            if(diskon_voucher==null) tarif_tunai = tarif_tunai_backup;
            else tarif_tunai = String.valueOf(Integer.parseInt(tarif_tunai_backup)-Integer.parseInt(diskon_voucher));
            txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
            btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
        }
    }

    private void option_strike(){
        // The original fare is shown struck through only when the current fare is lower, such as
        // 15000 against 12000. When the two are equal it is hidden.
        if(Integer.parseInt(tarif_tunai_backup) > Integer.parseInt(tarif_tunai)){
            txtTarifStrike.setVisibility(View.VISIBLE);
            txtTarifStrike.setText(_global_function.FormatRupiah(tarif_tunai_backup));
        }
        else{
            txtTarifStrike.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the order, sets the retry and broadcast values, records history, and posts the
     * order. On success the order goes to Firebase and the driver search begins; on failure it
     * shows the right message or retries.
     */
    private void order_driver(Double latitude, Double longitude, String distance) {
        // Disabled at once to block repeat orders. Each failure path enables it again; after a
        // successful write it stays disabled until a cancel or a final decline.
        findViewById(R.id.btnOrder).setEnabled(false);
        // Any missing required value, such as no quote yet, resets the screen, requests the token
        // again and shows a toast instead of ordering.
        if(session.get("ID") == null || vehicle_type==null
                || this.kabupaten==null || tarif_tunai_backup==null || distance==null
                || latitude==null || longitude==null || order_origin_latlng==null
                || order_destination_latlng==null || alamatFromFull==null
                || alamatToFull==null || driver_exception==null || alamatFrom==null
                || latLngFrom==null || category==null) {
            reset_view();
            getToken();
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }

        // The shopping list needs at least three characters: "abc" is accepted, "ab" is refused.
        if (txt_item.getText().toString().length() < 3) {
            Toast.makeText(getApplicationContext(), "Pastikan item belanja kamu sudah benar", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }

        // The search dialog from the previous attempt is closed before a new attempt starts.
        if(dialog_order!=null) dialog_order.dismiss();

        // With is_bo "1" the first attempt is already a broadcast. Otherwise attempts 1 and 2 send
        // broadcast "0" and attempt 3 onward sends "1".
        if(is_bo.equals("1")) {
            recall_order=3;
            broadcast_order="1";
        }
        else {
            recall_order += 1;

            if (recall_order >= 3) broadcast_order = "1";
            else broadcast_order = "0";
        }
        pDialog.setText("Sedang mencari driver.\nMohon Tunggu...");
        pDialog.setCancelable(false);
        pDialog.show();

        // Stops the previous attempt's timeout so it cannot fire during this one.
        if(countDownTimer!=null) countDownTimer.cancel();

        // The selected label, Tunai, Saldo or QRIS, is sent as metode_bayar.
        String metodeBayar = txtMetodeBayar.getSelectedItem().toString();

        // Missing optional values are sent as "-", and a missing discount as "0". A note saved
        // empty stays "" because only null is replaced.
        if(deviceToken==null) deviceToken="-";
        if(driver_exception==null) driver_exception="-";
        if(kode_voucher==null) kode_voucher="-";
        if(catatan==null) catatan="-";
        if(diskon_voucher==null) diskon_voucher="0";
        try {
            // The shopping point is saved to history only when a region was found, not "-". Any
            // error here is swallowed so the order still goes out.
            if (!kabupaten.equals("-"))
                sqliteHelper.insert_history("history", this.alamatFrom, this.alamatFromFull, "-",
                        String.valueOf(latLngFrom.latitude), String.valueOf(latLngFrom.longitude), this.kabupaten,
                        this.category);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The fare sent is the undiscounted backup; the voucher discount and the coin deduction
        // travel in their own parameters.
        AndroidNetworking.post(_global_function.API_URL.concat("zona/order_driver/"))
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("request_fs", "1")
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("kabupaten", this.kabupaten)
                .addBodyParameter("distance", distance)
                .addBodyParameter("tarif", this.tarif_tunai_backup)
                .addBodyParameter("kode_voucher", kode_voucher)
                .addBodyParameter("diskon_voucher", diskon_voucher)
                .addBodyParameter("latitude", String.valueOf(latitude))
                .addBodyParameter("longitude", String.valueOf(longitude))
                .addBodyParameter("from_latlng", order_origin_latlng)
                .addBodyParameter("to_latlng", order_destination_latlng)
                .addBodyParameter("from_address", alamatFromFull)
                .addBodyParameter("to_address", alamatToFull)
                .addBodyParameter("metode_bayar", metodeBayar)
                .addBodyParameter("category", category)
                .addBodyParameter("category_desc", category_desc)
                .addBodyParameter("catatan", catatan)
                .addBodyParameter("jasa_desc", txt_item.getText().toString())
                .addBodyParameter("jasa_harga", "-")
                .addBodyParameter("driver_exception", driver_exception)
                .addBodyParameter("customer_token", deviceToken)
                .addBodyParameter("kuliner_id", "-")
                .addBodyParameter("service_id", "-")
                .addBodyParameter("broadcast_order", broadcast_order)
                .addBodyParameter("order_points", order_points)
                .addBodyParameter("potongan_coin", coin_used)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {
                                JSONObject result = response.getJSONObject("result");
                                String vehicle_type = result.getString("vehicle_type");
                                String category = result.getString("category");
                                String result_order_id = result.getString("order_id");
                                String result_driver_id = result.getString("driver_id");
                                order_id = result_order_id;
                                driver_id = result_driver_id;
                                String customer_id = result.getString("client_id");
                                String client_profile_picture = result.getString("image_diri");
                                String order_time = result.getString("order_time");
                                String order_from_latlng = result.getString("from_latlng");
                                String order_to_latlng = result.getString("to_latlng");
                                String order_from_address = result.getString("from_address");
                                String order_to_address = result.getString("to_address");
                                String order_distance = result.getString("distance");
                                String order_metode_bayar = result.getString("metode_bayar");
                                String order_tarif = result.getString("tarif_final");
                                String order_premi_driver = result.getString("premi_driver");
                                String order_jasa_desc = result.getString("jasa_desc");
                                String order_jasa_harga = result.getString("jasa_harga");
                                String order_catatan = result.getString("catatan");
                                String driver_nama = result.getString("nama_driver");
                                String driver_telp = result.getString("telp_driver");
                                String driver_merk_kendaraan = result.getString("merk_kendaraan");
                                String driver_nomor_kendaraan = result.getString("nomor_kendaraan");
                                String driver_warna_kendaraan = result.getString("warna_kendaraan");
                                String driver_avg_rating = result.getString("avg_rating");
                                String driver_token = result.getString("driver_token");
                                String qris_enable = result.getString("qris_enable");
                                String customer_nama = result.getString("nama_customer");
                                String customer_telp = result.getString("telp_customer");
                                String customer_token = result.getString("customer_token");
                                String kode_voucher = result.getString("kode_voucher");
                                String diskon_voucher = result.getString("diskon_voucher");
                                String potongan_coin = result.getString("potongan_coin");
                                String is_bo = result.getString("is_bo");
                                // The search timeout in milliseconds; it drives setCountdown and
                                // is also written into the Firebase order.
                                countdown = Integer.parseInt(response.getString("countdown"));

                                // A server address shorter than three characters counts as
                                // missing, and the order is reported as a system problem.
                                String firebase_server = response.getString("firebase_server");
                                if (firebase_server.length() < 3) {
                                    pDialog.dismiss();
                                    findViewById(R.id.btnOrder).setEnabled(true);
                                    order_failed(getString(R.string.system_problem));
                                    return;
                                }

                                // Mirrors the server's order result into the Firebase node,
                                // starting with confirm_status "-" and confirm_jemput "0".
                                // listener_order reacts when confirm_status changes.
                                Map map = new HashMap();
                                map.put("vehicle_type", vehicle_type);
                                map.put("category", category);
                                map.put("confirm_status", "-");
                                map.put("confirm_jemput", "0");
                                map.put("order_time", order_time);
                                map.put("order_from_latlng", order_from_latlng);
                                map.put("order_to_latlng", order_to_latlng);
                                map.put("order_from_address", order_from_address);
                                map.put("order_to_address", order_to_address);
                                map.put("order_points", order_points);
                                map.put("order_distance", order_distance);
                                map.put("order_metode_bayar", order_metode_bayar);
                                map.put("order_metode_bayar_backup", order_metode_bayar);
                                map.put("order_tarif", order_tarif);
                                map.put("order_premi_driver", order_premi_driver);
                                map.put("order_jasa_desc", order_jasa_desc);
                                map.put("order_jasa_harga", order_jasa_harga);
                                map.put("order_catatan", order_catatan);
                                map.put("order_id", result_order_id);
                                map.put("driver_id", result_driver_id);
                                map.put("driver_image", client_profile_picture);
                                map.put("driver_nama", driver_nama);
                                map.put("driver_telp", driver_telp);
                                map.put("driver_merk_kendaraan", driver_merk_kendaraan);
                                map.put("driver_nomor_kendaraan", driver_nomor_kendaraan);
                                map.put("driver_warna_kendaraan", driver_warna_kendaraan);
                                map.put("driver_avg_rating", driver_avg_rating);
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

                                // The server address is stored in the session because cancel_order
                                // reads it from there.
                                sessionManager.createFirebaseServer(firebase_server);

                                // The old listener is detached before reference_order is replaced,
                                // so the previous order's node stops reporting here.
                                if(reference_order!=null && valueEventListener!=null) reference_order.removeEventListener(valueEventListener);
                                // The order node path is customer_request, then the session
                                // REAL_ID, then the order id.
                                reference_order = new Firebase(firebase_server).child("customer_request").child(session.get("REAL_ID")).child(result_order_id);
                                reference_order.setValue(map, new Firebase.CompletionListener() {
                                            @Override
                                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                                pDialog.dismiss();
                                                // A failed write cancels the order as a timeout and
                                                // passes the error text, or "empty" when the message
                                                // is blank.
                                                if (firebaseError != null) {
                                                    String firebase_error = firebaseError.getMessage();
                                                    if (firebase_error.equals("")) firebase_error = "empty";

                                                    cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", firebase_error);
                                                } else {
                                                    // The driver's node gets this customer and order id.
                                                    // After that come the listener, the timeout and a
                                                    // fresh search dialog, in that order.
                                                    reference_drivers = new Firebase(firebase_server).child("drivers").child(result_driver_id);
                                                    Map firebaseMap = new HashMap();
                                                    firebaseMap.put("customer_id", customer_id);
                                                    firebaseMap.put("order_id", result_order_id);
                                                    reference_drivers.setValue(firebaseMap);

                                                    listener_order();
                                                    setCountdown(countdown);
                                                    showToCancelDialog = new AlertDialog.Builder(BelanjaBarang.this).create();
                                                    show_dialog(showToCancelDialog, getCurrentFocus(), order_from_address, order_to_address, catatan, is_bo);
                                                }
                                            }
                                        }
                                );
                            } else {
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);

                                String message = response.getString("message");

                                // Failure messages are matched case-insensitively in this order.
                                // "saldo" only shows a toast. "telah dilayani" stops the search
                                // and shows the assigned driver. "driver" triggers one broadcast
                                // retry. Anything else goes to the failure panel, so a message
                                // with both "saldo" and "driver" only gets the toast.
                                if(message.toLowerCase().contains("saldo")) Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                else if(message.toLowerCase().contains("telah dilayani")){
                                    // Any exception while stopping the timer, dialog or listener
                                    // is ignored so the driver-found dialog still appears.
                                    try{
                                        driver_found=true;
                                        if(countDownTimer!=null) countDownTimer.cancel();
                                        showToCancelDialog.dismiss();
                                        if(reference_order!=null && valueEventListener!=null) reference_order.removeEventListener(valueEventListener);
                                    }
                                    catch (Exception e){}

                                    String order_id = response.getString("order_id");
                                    String driver_id = response.getString("driver_id");
                                    String driver_name = response.getString("nama");
                                    String driver_photo = response.getString("foto");
                                    String driver_rating = response.getString("rating");
                                    String type = response.getString("kendaraan");
                                    String nopol = response.getString("nopol");

                                    driver_found(getCurrentFocus(), driver_name, driver_photo, Float.parseFloat(driver_rating), type, nopol, order_id, driver_id);
                                }
                                else if(message.toLowerCase().contains("driver")){
                                    // Below three attempts, recall_order is set to 3 and the order
                                    // is sent again, which raises it to 4 and makes that attempt a
                                    // broadcast. A failure after that goes to the failure panel.
                                    if(recall_order >= 3) order_failed(message);
                                    else {
                                        recall_order = 3;
                                        order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                                    }
                                }
                                else order_failed(message);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON closes the progress dialog, re-enables ordering and
                            // shows the failure panel.
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            order_failed(getString(R.string.system_problem));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        order_failed(getString(R.string.server_problem));
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Log.e("E", error.toString());
                    }
                });
    }

    private void listener_order(){
        // Needs reference_order to have been set by order_driver. Any earlier listener is detached
        // first so only one watches the node.
        if(reference_order!=null && valueEventListener!=null) reference_order.removeEventListener(valueEventListener);
        valueEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only existing nodes with an order_id are handled. confirm_status "1" means
                // accepted and "0" means declined; other values, such as the starting "-", are
                // ignored.
                if(dataSnapshot.exists()){
                    Map map = (Map) dataSnapshot.getValue();
                    if(map.get("order_id")!=null){
                        // On acceptance the timeout and dialog are stopped, the listener is
                        // detached, any child started for request 99 is closed, and the driver
                        // dialog opens.
                        if (map.get("confirm_status").toString().equals("1")) {
                            driver_found=true;
                            if(countDownTimer!=null) countDownTimer.cancel();
                            showToCancelDialog.dismiss();

                            driver_id = map.get("driver_id").toString();
                            String driver_name = map.get("driver_nama").toString();
                            float driver_rating = Float.parseFloat(map.get("driver_avg_rating").toString());
                            String photo = map.get("driver_image").toString();
                            String kendaraan = map.get("driver_merk_kendaraan").toString()+" warna "+map.get("driver_warna_kendaraan").toString();
                            String nopol = map.get("driver_nomor_kendaraan").toString();

                            if(reference_order!=null && valueEventListener!=null) reference_order.removeEventListener(valueEventListener);
                            finishActivity(99);
                            driver_found(getCurrentFocus(), driver_name, photo, driver_rating, kendaraan, nopol, order_id, driver_id);
                        }
                        else if (map.get("confirm_status").toString().equals("0")) {
                            // The declining driver's id is kept in driver_exception for the retry.
                            // Deleting the node fires another change with no data, which the
                            // exists check above skips.
                            if(map.get("driver_id")!=null) driver_exception = map.get("driver_id").toString();
                            if(reference_order!=null) reference_order.removeValue();
                            showToCancelDialog.dismiss();
                            // From the third attempt on, the search stops with a toast and
                            // ordering is enabled again. Earlier attempts order again at once.
                            if(recall_order >= 3){
                                driver_found=false;
                                if(countDownTimer!=null) countDownTimer.cancel();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Mohon Maaf, driver sedang sibuk\nsilahkan order kembali untuk mendapatkan driver lainnya.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            order_driver(order_origin_latitude, order_origin_longitude, order_distance);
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
     * Fills and shows the search dialog with the addresses and note, and records it in
     * dialog_order. It returns at once; the search result arrives through the listener or the
     * timer.
     */
    private void show_dialog(AlertDialog myQuittingDialogBox, View v, String alamatFrom, String alamatTo, String catatan, String is_bo){
        dialog_order=myQuittingDialogBox;
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.driver_search, null);

        Button btnCancel = dialogView.findViewById(R.id.btn_batal);
        TextView title = dialogView.findViewById(R.id.jemput_title);
        title.setText("Belanja dari");
        TextView from_address= dialogView.findViewById(R.id.from_address);
        TextView to_address= dialogView.findViewById(R.id.to_address);
        TextView txtcatatan= dialogView.findViewById(R.id.catatan);
        from_address.setText(alamatFrom);
        to_address.setText(alamatTo);
        txtcatatan.setText(catatan);

        ProgressBar loading_tambahan_ongkir = dialogView.findViewById(R.id.loading_tambahan_ongkir);
        loading_tambahan_ongkir.setVisibility(View.GONE);

        Button btn_tambah_ongkir = dialogView.findViewById(R.id.btn_tambah_ongkir);
        TextView txt_tambahan_ongkir= dialogView.findViewById(R.id.txt_tambahan_ongkir);
        tambahan_ongkir = 0;
        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));

        LinearLayout tambahan_ongkir_container = dialogView.findViewById(R.id.tambahan_ongkir_container);
        LinearLayout btn_container = dialogView.findViewById(R.id.btn_container);
        // The extra-fee controls appear only when the is_bo argument from the order result and the
        // tambah_ongkir flag from the quote are both "1". The button row weight is 2 with them and
        // 1 without.
        if(is_bo.equals("1") && tambah_ongkir.equals("1")){
            tambahan_ongkir_container.setVisibility(View.VISIBLE);
            btn_tambah_ongkir.setVisibility(View.VISIBLE);
            btn_container.setWeightSum(2);
        }
        else{
            tambahan_ongkir_container.setVisibility(View.GONE);
            btn_tambah_ongkir.setVisibility(View.GONE);
            btn_container.setWeightSum(1);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                // A user cancel is sent with timeout "0" and error "-", which cancel_order reports
                // as "in request".
                showToCancelDialog.dismiss();
                cancel_order("Membatalkan order.\nMohon Tunggu...", "0", "-");
            }
        });

        btn_tambah_ongkir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any pending extra-fee request with the same tag is cancelled before a new tagged
                // one starts, so only the latest tap's request is in flight.
                AndroidNetworking.forceCancel("tambahongkir");
                btn_tambah_ongkir.setEnabled(false);
                loading_tambahan_ongkir.setVisibility(View.VISIBLE);

                AndroidNetworking.post(_global_function.API_URL.concat("active_order/set_tambah_ongkir/"))
                        .addBodyParameter("client_id", session.get("ID"))
                        .addBodyParameter("order_id", order_id)
                        .setTag("tambahongkir")
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                pDialog.dismiss();
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                try {
                                    String message = response.getString("message");
                                    String status = response.getString("status");
                                    if (status.equals("true")) {
                                        // The server returns the total extra fee, which replaces
                                        // the shown amount. Messages longer than three characters
                                        // are shown as a toast whatever the status.
                                        tambahan_ongkir = Integer.parseInt(response.getString("tambahan_ongkir"));
                                        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));
                                    }

                                    if (message.length() > 3) {
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {}
                            }

                            @Override
                            public void onError(ANError error) {
                                pDialog.dismiss();
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.server_problem), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        myQuittingDialogBox.setView(dialogView);
        myQuittingDialogBox.setCancelable(false);
        myQuittingDialogBox.show();
    }

    // VOUCHER
    private void check_voucher_dialog(View view) {
        // Asks for a voucher code in a cancelable dialog. An empty code keeps the dialog open;
        // otherwise it closes and check_voucher runs with the progress dialog shown.
        AlertDialog myQuittingDialogBox =new AlertDialog.Builder(this)
                .create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.template_check_voucher, null);

        ImageView btnBack = dialogView.findViewById(R.id.goback);
        Button btnCheck = dialogView.findViewById(R.id.btnCheck);
        TextView txt_voucher = dialogView.findViewById(R.id.txt_voucher);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myQuittingDialogBox.dismiss();

            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String kode_voucher = txt_voucher.getText().toString();
                if(kode_voucher.length() < 1){
                    txt_voucher.findFocus();
                    return;
                }

                myQuittingDialogBox.dismiss();
                check_voucher(kode_voucher, true);
            }
        });

        myQuittingDialogBox.setView(dialogView);
        myQuittingDialogBox.setCancelable(true);
        myQuittingDialogBox.show();
    }

    // CATATAN
    private void tambah_catatan_dialog(View view, String catatan_from_intent) {
        // Opens the note dialog filled with the current note. Saving non-empty text stores it with
        // a toast; saving empty text stores "", which order_driver then sends as is.
        AlertDialog myQuittingDialogBox =new AlertDialog.Builder(this)
                .create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.template_catatan_order, null);

        ImageView btnBack = dialogView.findViewById(R.id.goback);
        Button btnSimpan = dialogView.findViewById(R.id.btnSimpan);
        TextView txt_catatan = dialogView.findViewById(R.id.txt_catatan);

        if(catatan_from_intent!=null) txt_catatan.setText(catatan_from_intent);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myQuittingDialogBox.dismiss();

            }
        });

        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(txt_catatan.getText().toString().length() > 0){
                    catatan = txt_catatan.getText().toString();
                    Toast.makeText(getApplicationContext(), "Catatan berhasil ditambahkan", Toast.LENGTH_SHORT).show();
                }
                else{
                    catatan="";
                }
                myQuittingDialogBox.dismiss();
            }
        });

        myQuittingDialogBox.setView(dialogView);
        myQuittingDialogBox.setCancelable(true);
        myQuittingDialogBox.show();
    }

    private void check_voucher(String input_voucher, boolean showpDialog){
        // The progress dialog is shown only for checks started by the user; the automatic check
        // after a quote runs silently.
        if(showpDialog){
            pDialog.setText("Mohon tunggu...");
            pDialog.show();
        }
        // harga is the undiscounted backup fare, so a discount is always computed against the
        // quote and never stacks on an earlier voucher.
        AndroidNetworking.post(_global_function.API_URL.concat("voucher_diskon/check/"))
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kode_voucher", input_voucher)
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
                            // On success the cash and balance fares both become harga_baru. On
                            // rejection the voucher is cleared and both fares go back to the
                            // backups.
                            if (status.equals("true")) {
                                kode_voucher = response.getString("kode_voucher");
                                diskon_voucher = response.getString("diskon_voucher");
                                tarif_tunai = response.getString("harga_baru");
                                tarif_saldo = response.getString("harga_baru");
                                String diskon = "Disc : "+_global_function.FormatRupiah(diskon_voucher);
                                btnVoucher.setText(diskon);
                            } else {
                                btnVoucher.setText("Voucher");

                                kode_voucher = null;
                                diskon_voucher = null;
                                tarif_tunai = tarif_tunai_backup;
                                tarif_saldo = tarif_saldo_backup;
                            }

                            String message = response.getString("message");
                            if (message.length() > 3) Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                            // Payment, coin and strike are recomputed on the new fare. With coin
                            // on, harga_baru 12000 and usable coin 1500, the fare becomes 10500.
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
                    public void onError(ANError error) {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.server_problem), Toast.LENGTH_LONG).show();
                    }
                });
    }

    // BATALKAN ORDER
    private void cancel_order(String message, String timeout, String error){
        // Needs order_id from a successful order_driver. Timeout "0" marks a user cancel, "in
        // request"; any other value is sent as "timeout".
        pDialog.setText(message);
        pDialog.show();

        String ket_batal = "in request";
        if(timeout.equals("0")) ket_batal = "in request";
        else ket_batal = "timeout";

        AndroidNetworking.post(_global_function.API_URL.concat("driver/json_cancel_order/"))
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("status", "3")
                .addBodyParameter("ket_batal", ket_batal)
                .addBodyParameter("timeout", timeout)
                .addBodyParameter("firebase_error", error)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {
                                String driver_exception_ = response.getString("driver_exception");
                                // A new skip list replaces driver_exception only when it is longer
                                // than three characters.
                                if(driver_exception_.length() > 3) driver_exception = driver_exception_;

                                if(countDownTimer!=null) countDownTimer.cancel();
                                session = sessionManager.getSession();
                                // The Firebase address comes from the session, stored there by
                                // order_driver.
                                String url = session.get("FIREBASE_SERVER");
                                Firebase reference_;
                                reference_ = new Firebase(url).child("drivers");

                                // On a user cancel with reset_driver "1", the driver node's order
                                // and customer fields are set to "cancelled". On a timeout the
                                // node is removed. Either way the order node is removed.
                                if(timeout.equals("0")){
                                    String reset_driver = response.getString("reset_driver");
                                    if (reset_driver.equals("1")) {
                                        Map map = new HashMap();
                                        map.put("order_id", "cancelled");
                                        map.put("customer_id", "cancelled");
                                        reference_.child(driver_id).updateChildren(map);
                                    }
                                    if(reference_order!=null) reference_order.removeValue();
                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    String reset_driver = response.getString("reset_driver");
                                    if (reset_driver.equals("1")) {
                                        reference_.child(driver_id).removeValue();
                                    }
                                    if(reference_order!=null) reference_order.removeValue();
                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Timeout, tidak ada respon dari driver.\nsilahkan order kembali", Toast.LENGTH_SHORT).show();
                                }
                                findViewById(R.id.btnOrder).setEnabled(true);
                            } else {
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void setCountdown(int millis){
        // Uses the server countdown in milliseconds with a one-second tick; onTick does nothing.
        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onFinish() {
                showToCancelDialog.dismiss();
                // If no driver confirmed in time, the third or later attempt cancels the order as
                // a timeout, and earlier attempts order again.
                if(!driver_found){
                    if(recall_order >= 3) cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", "-");
                    else order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                }
            }

            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Forward-geocodes an autocomplete address on a background thread and sets the chosen end when
     * the result has a region; on the main thread it then places the marker or clears the field.
     */
    public class get_place_geocoder extends AsyncTask<Void, Void, Void> {
        private String alamat_short, alamat_long, kabupaten_, parameter;

        get_place_geocoder(String parameter, String alamat_short, String alamat_long) {
            this.parameter=parameter;
            this.alamat_short=alamat_short;
            this.alamat_long=alamat_long;
            kabupaten_=null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setText("Mohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();

            // Both fields lose their adapter during the lookup so no suggestions open while it
            // runs or while text is set; onPostExecute attaches it again.
            txtLokasiTujuan.setAdapter(null);
            txtLokasiJemput.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Locale locale = new Locale.Builder().setLanguage("id").build();
            Geocoder gcd = new Geocoder(BelanjaBarang.this, locale);
            List<Address> addresses;
            try {
                // Uses an Indonesian-language geocoder and takes at most one match for the full
                // "name, address" text.
                addresses = gcd.getFromLocationName(alamat_long, 1);
                if (addresses.size() > 0) {
                    kabupaten_ = addresses.get(0).getSubAdminArea();
                    double lat = addresses.get(0).getLatitude();
                    double lng = addresses.get(0).getLongitude();
                    LatLng latLng = new LatLng(lat, lng);

                    // Only a match with a sub-admin area is accepted, and that region goes into
                    // kabupaten for either end.
                    if(kabupaten_!=null){
                        if(parameter.equals("from")){
                            kabupaten=kabupaten_;
                            latLngFrom=latLng;
                            alamatFrom=alamat_short;
                            alamatFromFull=alamat_long;
                        }
                        if(parameter.equals("to")){
                            kabupaten=kabupaten_;
                            latLngTo=latLng;
                            alamatTo=alamat_short;
                            alamatToFull=alamat_long;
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When no region was found, the field for that end is cleared so the user has to
            // choose again.
            if(kabupaten_!=null){
                if(parameter.equals("from")){
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if (latLngTo == null) txtLokasiTujuan.requestFocus();
                }
                if(parameter.equals("to")){
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if (latLngFrom == null) txtLokasiJemput.requestFocus();
                }
            }
            else{
                if(parameter.equals("from")) txtLokasiJemput.setText("");
                else if(parameter.equals("to")) txtLokasiTujuan.setText("");
            }
            txtLokasiTujuan.setAdapter(autocompleteAdapter);
            txtLokasiJemput.setAdapter(autocompleteAdapter);
            pDialog.dismiss();
        }
    }

    /**
     * Reverse-geocodes the customer's own position once to pre-fill the delivery end, then places
     * its marker and moves focus to the shopping field if that is still empty.
     */
    public class getPreGeocoder extends AsyncTask<Void, Void, Void> {
        private double latitude, longitude;
        private String kabupaten_;

        getPreGeocoder(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            kabupaten_=null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the delivery field's adapter is detached, because only its text is set here.
            txtLokasiTujuan.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Locale locale = new Locale.Builder().setLanguage("id").build();
            Geocoder gcd = new Geocoder(BelanjaBarang.this, locale);
            List<Address> addresses;
            try {
                addresses = gcd.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    // The first address line is cleaned with ClearAddress, and the region comes
                    // from the sub-admin area.
                    String street= _global_function.ClearAddress(addresses.get(0).getAddressLine(0));
                    kabupaten_=addresses.get(0).getSubAdminArea();

                    if(kabupaten_!=null){
                        locationPickerStreetNameFull=street;
                        // The short name is the first comma segment plus "," plus the second
                        // segment if it is not blank. "Jalan A, Desa B, Kota C" gives "Jalan A,
                        // Desa B". An address with no comma leaves the delivery fields unchanged.
                        String[] from_streets = locationPickerStreetNameFull.split(",");
                        if(from_streets.length>1){
                            locationPickerStreetName="";
                            for (int i=0; i<from_streets.length; i++) {
                                if(i==0){
                                    locationPickerStreetName=locationPickerStreetName+from_streets[i];
                                    locationPickerStreetName=locationPickerStreetName+",";
                                }
                                else{
                                    if(from_streets[i].trim().length() > 0){
                                        locationPickerStreetName=locationPickerStreetName+from_streets[i];
                                    }
                                    break;
                                }
                            }

                            LatLng latLng = new LatLng(latitude, longitude);
                            kabupaten=kabupaten_;
                            latLngTo=latLng;
                            alamatTo=locationPickerStreetName;
                            alamatToFull=locationPickerStreetNameFull;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Fills the delivery field with the short name and places its marker; with the
            // shopping point also set, this starts the quote.
            if(kabupaten_!=null){
                txtLokasiTujuan.setText(locationPickerStreetName);

                txtLokasiTujuan.clearFocus();
                setDestination("to", latLngTo);
                if (latLngFrom == null) txtLokasiJemput.requestFocus();
            }
            txtLokasiTujuan.setAdapter(autocompleteAdapter);
        }
    }

    /**
     * Reverse-geocodes the map centre for the given end. Without a region, it still uses the point
     * under the label "Titik Lokasi".
     */
    public class getGeocoder extends AsyncTask<Void, Void, Void> {
        private String direction, kabupaten_;

        getGeocoder(String direction) {
            this.direction=direction;
            kabupaten_=null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setText("Mohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();

            // Both adapters are detached because either field may receive text; they come back at
            // the end of onPostExecute.
            txtLokasiTujuan.setAdapter(null);
            txtLokasiJemput.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Locale locale = new Locale.Builder().setLanguage("id").build();
            Geocoder gcd = new Geocoder(BelanjaBarang.this, locale);
            List<Address> addresses;
            try {
                // Looks up location_picker, the centre stored by the last camera idle.
                addresses = gcd.getFromLocation(location_picker.latitude, location_picker.longitude, 1);
                if (addresses.size() > 0) {
                    String street= _global_function.ClearAddress(addresses.get(0).getAddressLine(0));
                    kabupaten_=addresses.get(0).getSubAdminArea();

                    if(kabupaten_!=null){
                        locationPickerStreetNameFull=street;
                        String[] from_streets = locationPickerStreetNameFull.split(",");
                        if(from_streets.length>1){
                            locationPickerStreetName="";
                            for (int i=0; i<from_streets.length; i++) {
                                if(i==0){
                                    locationPickerStreetName=locationPickerStreetName+from_streets[i];
                                    locationPickerStreetName=locationPickerStreetName+",";
                                }
                                else{
                                    if(from_streets[i].trim().length() > 0){
                                        locationPickerStreetName=locationPickerStreetName+from_streets[i];
                                    }
                                    break;
                                }
                            }
                            // The same short-name rule as getPreGeocoder applies, and the result
                            // goes to the end named by direction.
                            if(direction.equals("to")){
                                kabupaten=kabupaten_;
                                latLngTo=location_picker;
                                alamatTo=locationPickerStreetName;
                                alamatToFull=locationPickerStreetNameFull;
                            }
                            else if(direction.equals("from")){
                                kabupaten=kabupaten_;
                                latLngFrom=location_picker;
                                alamatFrom=locationPickerStreetName;
                                alamatFromFull=locationPickerStreetNameFull;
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(kabupaten_!=null){
                if(direction.equals("to")){
                    txtLokasiTujuan.setText(locationPickerStreetName);
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if (latLngFrom == null) txtLokasiJemput.requestFocus();
                }
                else if(direction.equals("from")){
                    txtLokasiJemput.setText(locationPickerStreetName);
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if (latLngTo==null) txtLokasiTujuan.requestFocus();
                }
            }
            else{
                // With no region, kabupaten becomes "-" if still unset, which later stops
                // order_driver from saving history. The raw point becomes the chosen end anyway.
                if(kabupaten==null) kabupaten="-";
                if(direction.equals("to")){
                    latLngTo=location_picker;
                    alamatTo="Titik Lokasi";
                    alamatToFull="Titik Lokasi";
                    txtLokasiTujuan.setText(alamatToFull);
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if (latLngFrom == null) txtLokasiJemput.requestFocus();
                }
                else if(direction.equals("from")){
                    latLngFrom=location_picker;
                    alamatFrom="Titik Lokasi";
                    alamatFromFull="Titik Lokasi";
                    txtLokasiJemput.setText(alamatFromFull);
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if (latLngTo==null) txtLokasiTujuan.requestFocus();
                }
            }
            // Suggestions are reattached and the progress dialog closed on every path, success or
            // not.
            txtLokasiTujuan.setAdapter(autocompleteAdapter);
            txtLokasiJemput.setAdapter(autocompleteAdapter);
            pDialog.dismiss();
        }
    }

    /**
     * Asks whether the client already has an order in this category. Errors and malformed
     * responses are ignored, and the screen stays usable.
     */
    private void cek_transaksi(){
        AndroidNetworking.post(_global_function.API_URL.concat("user_client/transaksi_cek/"))
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("category", category)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("true")) {
                                // The response may arrive after the activity has started
                                // finishing, and building a dialog then is skipped.
                                if(!isFinishing() && !isDestroyed()){
                                    AlertDialog alertDialog = new AlertDialog.Builder(BelanjaBarang.this)
                                            .create();
                                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                                    View dialogView = inflater.inflate(R.layout.template_confirm, null);

                                    Button btnYa = dialogView.findViewById(R.id.btnYa);
                                    Button btnTidak = dialogView.findViewById(R.id.btnTidak);
                                    TextView txt_content = dialogView.findViewById(R.id.txt_content);
                                    txt_content.setText("Kamu telah melakukan order sebelumya. Silahkan pilih lihat order atau order lagi");
                                    btnYa.setText("Order Lagi");
                                    btnTidak.setText("Lihat order");

                                    // "Order Lagi" just closes the dialog and stays on this
                                    // screen.
                                    btnYa.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    });

                                    // "Lihat order" opens Dashboard with SHOW_ORDER "1" and
                                    // finishes this screen.
                                    btnTidak.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();

                                            Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                                            intent.putExtra("SHOW_ORDER", "1");
                                            startActivity(intent);
                                            finish();
                                        }
                                    });

                                    alertDialog.setView(dialogView);
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                    }
                });
    }
}
