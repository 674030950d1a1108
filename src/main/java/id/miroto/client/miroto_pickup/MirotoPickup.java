/*
 * Lets a user choose a goods pickup point and a delivery point on a Google map, fetch a route,
 * fare and payment options from a backend, and place an order that a driver confirms through
 * Firebase. Points come from reverse-geocoding the map centre, from forward-geocoding an
 * autocomplete entry, or from a stored history row. setDestination draws the markers and, once
 * both points exist, autoZoom calls check_driver_tersedia. The order button runs order_driver,
 * which posts the order, writes it to Firebase and listens for confirm_status while a countdown
 * drives retries or cancel_order. Map work starts only after the permission callback and
 * onMapReady, because most methods use mMap.
 */
package id.miroto.client.miroto_pickup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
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
 * Map loading starts from onPermissionGranted, which the _runtimePermission base class calls after
 * requestAppPermission succeeds. OnMapReadyCallback receives the map; onMapsSdkInitialized
 * receives the renderer chosen in onCreate.
 */
public class MirotoPickup extends _runtimePermission implements OnMapReadyCallback, OnMapsSdkInitializedCallback {

    /**
     * Stays null until onMapReady runs. setLocationUpdate and setDestination check for null, but
     * the camera helpers and autoZoom dereference it directly, so they need the map to be ready
     * first.
     */
    private GoogleMap mMap;
    private _pDialog pDialog;

    /**
     * The driver-search dialog passed into show_dialog. order_driver dismisses it before each new
     * attempt so that retries do not stack dialogs.
     */
    AlertDialog dialog_order = null;
    /**
     * Timeout for one driver-search attempt, created in setCountdown. It is cancelled when a
     * driver confirms, when an order is cancelled, before every new attempt, and in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Created in init so that dismiss() calls made before any order exists do not hit null. After
     * a successful Firebase write it is replaced by a fresh dialog that show_dialog fills.
     */
    private AlertDialog showToCancelDialog;
    /**
     * Search timeout in milliseconds, parsed from the order response and passed directly to
     * CountDownTimer as the total duration.
     */
    private int countdown;
    /**
     * Firebase node customer_request/<REAL_ID>/<order_id> for the current order. listener_order
     * watches it, and the confirm, decline and cancel paths remove it.
     */
    private Firebase reference_order;
    /**
     * Firebase node drivers/<driver_id> that links the assigned driver to this customer and order.
     */
    private Firebase reference_drivers;
    /**
     * Handle returned by addValueEventListener, kept so the listener can be detached before
     * re-listening, once a driver confirms, and in onDestroy.
     */
    private ValueEventListener valueEventListener;
    /**
     * Filled from the order response. cancel_order and the tambah ongkir request read these
     * fields, and driver_found receives them when a driver confirms.
     */
    private String order_id;
    private String driver_id;

    /**
     * Tracks which map type switchMap will switch to next. true means the normal map is showing.
     */
    private boolean mapTypeNormal = true;
    /**
     * While true, the camera move and idle listeners leave the picker pin and buttons hidden.
     * autoZoom sets it when both points are fixed, and a focus change on either address field
     * clears it to return to picking.
     */
    private boolean autoZoom = false;

    /**
     * Singleton helper for the local history table. Its rows feed the autocomplete entries whose
     * id is "history", and order_driver writes the pickup point to it.
     */
    private HistorySqliteHelper sqliteHelper;

    private _sessionManager sessionManager;

    /**
     * One adapter is shared by both address fields. The geocoder tasks detach it from both fields
     * while they run and attach it again when they finish.
     */
    private AutocompleteAdapter autocompleteAdapter;

    /**
     * Pickup field. Focusing it switches the map into pickup-picking mode through the focus
     * listener set in setFind.
     */
    private DelayAutoCompleteTextView txtLokasiJemput;
    private DelayAutoCompleteTextView txtLokasiTujuan;
    /**
     * Item description. check_driver_tersedia shows it after a successful check, and order_driver
     * requires at least 3 characters.
     */
    private EditText txt_item;
    private TextView txtJarakTempuh;
    private TextView txtWaktuTempuh;
    private TextView txtTarif;
    private TextView txtTarifStrike;
    private TextView txtFailed;
    private ImageView imageBack;
    private ImageView fromMarker;
    private ImageView toMarker;
    private Button btnFrom;
    private Button btnTo;
    private Button btnVoucher;
    private Button btnCatatan;
    private TextView txtTitle;
    private TextView txtCoin;
    private LinearLayout btnCoin;
    /**
     * Payment method spinner. Index 0 is always "Tunai". Index 1 is "Saldo", and index 2 is "QRIS"
     * only after mp_qris.
     */
    private Spinner txtMetodeBayar;
    /**
     * Backing list for adapterMetodeBayar. mp_default and mp_qris refill it, and the selection
     * listener reads it by position.
     */
    private ArrayList<String> arrayMetodeBayar;
    private SpinnerAdapterMetodeBayar adapterMetodeBayar;

    private String category;
    private String category_desc;
    private String vehicle_type;
    private String title;

    /**
     * Platform location listener built by install_listener. Every fix it receives goes to
     * setLocationUpdate, the same path used by the fused callback.
     */
    private LocationListener gpsLocationListener;
    /**
     * Map centre at the last camera idle. getGeocoder reverse-geocodes this point when btnFrom or
     * btnTo is pressed.
     */
    private LatLng location_picker;
    /**
     * Full address line from the last reverse geocode. locationPickerStreetName holds the short
     * form built from its first two comma-separated parts.
     */
    private String locationPickerStreetNameFull;
    private String locationPickerStreetName;
    /**
     * Short addresses are shown in the fields and sent as from_address data. The ...Full variants
     * hold the longer text that order_driver sends and validates.
     */
    private String alamatFrom ;
    private String alamatFromFull;
    private String alamatTo;
    private String alamatToFull;
    private Marker markerFrom;
    private Marker markerTo;
    /**
     * Chosen pickup and delivery coordinates. When both are non-null, setDestination triggers
     * autoZoom and the availability check. reset_view does not clear them.
     */
    private LatLng latLngFrom;
    private LatLng latLngTo;
    /**
     * Latest device position from setLocationUpdate or from the session. animateCamera centres the
     * map on it.
     */
    private LatLng latLng;
    /**
     * Area name from the last geocode. It is "-" when the getGeocoder fallback runs without a
     * known value, and order_driver then skips the history insert.
     */
    private String kabupaten;
    /**
     * Position of the last driver marker placed by driver_marker. It is reassigned for each item
     * in the result array.
     */
    private LatLng latLngDriver;
    /**
     * Route line from the last successful check. It is removed before a new one is drawn and in
     * reset_view.
     */
    private Polyline polyline = null;
    /**
     * Single background thread used once in init. onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // Handler koneksi ke main thread
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last accepted order tap, in elapsedRealtime milliseconds, used to ignore taps
     * that come within 1.5 s.
     */
    private long mLastClickTime = 0;

    /**
     * Created lazily by getFusedLocationProviderClient and cached, so the same client that
     * registered locationCallback can remove it again.
     */
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    /**
     * Becomes true in onPermissionGranted. Until then every onResume asks for permission again.
     */
    private boolean permissionGranted = false;

    /**
     * The order of these steps matters. The Maps SDK is initialised before the layout holding the
     * map fragment is inflated, Firebase gets its context before any reference is built, and the
     * session is loaded before cek_transaksi and init read session.get("ID").
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests the latest map renderer. The callback, onMapsSdkInitialized, is empty, so the
        // result is not used.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        setContentView(R.layout.miroto_pickup);

        // Firebase needs an Android context before any Firebase reference is created; order_driver
        // and cancel_order create those references later.
        Firebase.setAndroidContext(this);
        // vehicle_type is read only here. onResume rereads the other extras but not this one, and
        // check_driver_tersedia finishes the activity when it is null.
        Intent intent = this.getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        vehicle_type = intent.getStringExtra("vehicle_type");
        title = intent.getStringExtra("title");



        // Opens the history database and makes sure its table exists before the autocomplete or
        // order_driver use it.
        sqliteHelper = HistorySqliteHelper.getInstance(this);
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        sqliteHelper.createTable(db);

        // session is a map of stored user values such as ID, REAL_ID, LATITUDE and IS_PIN_ACTIVE.
        // option_bayar and cancel_order reload it.
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        // Asynchronous check for an earlier order in this category. It may show a dialog at any
        // time after init.
        cek_transaksi();
        init();
    }

    /**
     * Driver markers added by driver_marker. autoZoom removes these markers from the map before
     * each availability check.
     */
    private List<Marker> markerDriver = new ArrayList<>();
    /**
     * Updated by the location listener and by the _GpsUtils callbacks.
     */
    private boolean isGPS;
    protected LocationManager locationManager;
    /**
     * Only builds the listener object. Each fix goes to setLocationUpdate. When the provider is
     * disabled, the listener unregisters itself from locationManager.
     */
    private void install_listener() {
        gpsLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLocationUpdate(location);
            }

            @Override
            public void onProviderEnabled(String provider) {
                isGPS = true;
            }

            @Override
            public void onProviderDisabled(String provider) {
                locationManager.removeUpdates(gpsLocationListener);
                isGPS = false;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };
    }

    private String deviceToken;
    /**
     * Fetches the messaging token asynchronously. deviceToken stays null until the success
     * callback runs, so order_driver sends "-" if the order is placed before then.
     */
    private void getToken() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                deviceToken = token;
            }
        });
    }

    /**
     * Shows a non-cancelable dialog with the confirmed driver's name, photo, rating and vehicle.
     * Both the OK button and a 10-second timer lead to ActiveOrder when order_id and driver_id are
     * present, and otherwise just finish this screen. The order_id and driver_id parameters shadow
     * the fields of the same names.
     */
    private void driver_found(View view, String nama, String image, float rating, String merk, String nomor, String order_id, String driver_id){
        // Hides the fare panel so it does not show behind the dialog.
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        AlertDialog dialogDriverCancel = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.active_order_driver_found_alert, null);
        CircleImageView img_driver = (CircleImageView) dialogView.findViewById(R.id.img_driver);
        TextView nama_driver = dialogView.findViewById(R.id.nama_driver);
        RatingBar rating_driver = (RatingBar) dialogView.findViewById(R.id.rating);
        TextView txt_kendaraan = dialogView.findViewById(R.id.txt_kendaraan);
        TextView txt_nopol = dialogView.findViewById(R.id.txt_nopol);
        final Button btnOK_lanjut = dialogView.findViewById(R.id.btnOK_lanjut);

        nama_driver.setText(nama);


        // The photo URL is built from the UPLOAD_PATH session value, then the driver_image_path
        // string resource, then the file name returned with the driver.
        Glide.with(getApplicationContext())
                .load(_sessionManager.getValue(MirotoPickup.this, "UPLOAD_PATH") + getString(R.string.driver_image_path) + image)
                .into(img_driver);

        rating_driver.setRating(rating);
        txt_kendaraan.setText(merk);
        txt_nopol.setText(nomor);

        // Cancelling countDownTimerGetDriver here stops onFinish from opening ActiveOrder a second
        // time. The field is assigned further down in this same main-thread call, so it is already
        // set before any click can run.
        btnOK_lanjut.setOnClickListener(view1 -> {
            countDownTimerGetDriver .cancel();
            dialogDriverCancel.dismiss();
            if(order_id != null && driver_id != null){
                Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
                intent.putExtra("ORDERID", order_id);
                intent.putExtra("TOMOBILE", driver_id);
                startActivity(intent);
                finish();
            }else{
                finish();
            }
        });

        dialogDriverCancel.setView(dialogView);
        dialogDriverCancel.setCancelable(false);
        dialogDriverCancel.show();

        // Runs for 10000 ms with a tick every 1000 ms. For example, with 7400 ms left the button
        // reads "OK (7)", because whole seconds are taken by integer division.
        countDownTimerGetDriver = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                String countdown = "OK (" + millisUntilFinished / 1000 + ")";
                btnOK_lanjut.setText(countdown);
            }

            // Same exit as the OK button, so the user ends up in ActiveOrder even without tapping.
            public void onFinish() {
                dialogDriverCancel.dismiss();
                if(order_id != null && driver_id != null){
                    Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id);
                    intent.putExtra("TOMOBILE", driver_id);
                    startActivity(intent);
                    finish();
                }else{
                    finish();
                }
            }
        }.start();

    }

    private HashMap<String, String> session;
    /**
     * One-time setup. It builds the shared HTTP client, configures the window, binds the views,
     * sets up the payment spinner, the coin toggle and both autocomplete fields, then runs
     * setFind, fetches the token off the main thread and asks for GPS to be turned on.
     */
    private void init() {
        // Every AndroidNetworking request in this activity uses this client, so a connect or read
        // that takes more than 10 s ends in the request's onError path.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        // Enable Fullscreen mode
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The layout flags let content draw under the status bar. Clearing FLAG_TRANSLUCENT_STATUS
        // lets the transparent colour set on the next line take effect.
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Set Data ----
        pDialog = new _pDialog(this, "");
        // Created early so that dismiss() calls in listener_order and setCountdown always have a
        // dialog, even before show_dialog replaces it.
        showToCancelDialog  = new AlertDialog.Builder(this).create();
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
        arrayMetodeBayar = new ArrayList<>();
        adapterMetodeBayar = new SpinnerAdapterMetodeBayar(this, arrayMetodeBayar);
        // Starts with the two-entry list. check_driver_tersedia switches to the three-entry list
        // when the server reports QRIS support.
        mp_default();
        // If IS_PIN_ACTIVE is "0", choosing "Saldo" shows a warning and resets the spinner to
        // index 0 ("Tunai"). That reset fires this listener again, and the check passes on the
        // second call.
        txtMetodeBayar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                String metode = arrayMetodeBayar.get(position);
                if(session.get("IS_PIN_ACTIVE").equals("0") && metode.equals("Saldo")){
                    Toast.makeText(getApplicationContext(), "Saldo belum aktif, pembayaran menggunakan saldo jalanku tidak dapat dilakukan", Toast.LENGTH_LONG).show();
                    txtMetodeBayar.setSelection(0);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Flips is_coin between "0" and "1", then recomputes the fare. option_coin may set is_coin
        // back to "0" when the balance is too small or the fare is 0. is_coin is first given a
        // value in check_driver_tersedia.
        btnCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(is_coin.equals("1")){
                    is_coin="0";
                }else{
                    is_coin="1";
                }
                option_coin();
                option_strike();
            }
        });
        
        // Filling some data
        _global_function.setAuutocompleteCategory(category);
        // Both fields start with an empty suggestion list backed by the same adapter.
        ArrayList<AutocompleteModel> item = new ArrayList<>();
        autocompleteAdapter = new AutocompleteAdapter(this, item);
        txtLokasiJemput.setLoadingIndicator((ProgressBar)findViewById(R.id.txtLokasiJemputLoading));
        txtLokasiJemput.setClearButton((ImageView)findViewById(R.id.txtLokasiJemputClear));
        txtLokasiJemput.setAdapter(autocompleteAdapter);
        // Entries whose id is empty are ignored. A "history" entry already holds coordinates, area
        // and both address strings, so it is applied directly without geocoding. Any other entry
        // is forward-geocoded from "nama, alamat" by get_place_geocoder.
        txtLokasiJemput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id22) {
                if(autocompleteAdapter.getCount() > 0 && !autocompleteAdapter.getItem(position).getId().equals("")){
                    if(autocompleteAdapter.getItem(position).getId().equals("history")){
                        // The stored coordinates are strings, so a non-numeric value makes
                        // parseDouble throw a NumberFormatException.
                        double latitude = Double.parseDouble(autocompleteAdapter.getItem(position).getLatitude());
                        double longitude = Double.parseDouble(autocompleteAdapter.getItem(position).getLongitude());
                        latLngFrom = new LatLng(latitude, longitude);
                        kabupaten = autocompleteAdapter.getItem(position).getKabupaten();
                        alamatFrom = autocompleteAdapter.getItem(position).getNama();
                        alamatFromFull = autocompleteAdapter.getItem(position).getAlamat();
                        txtLokasiJemput.clearFocus();
                        setDestination("from", latLngFrom);
                        // Once pickup is set and no destination exists yet, focus moves to the
                        // destination field, which switches the map to destination picking.
                        if(latLngTo == null){
                            txtLokasiTujuan.requestFocus();
                        }
                    }else{
                        String place_id = autocompleteAdapter.getItem(position).getId();
                        String alamat_short = autocompleteAdapter.getItem(position).getNama();
                        String alamat_long = autocompleteAdapter.getItem(position).getNama() +  ", " + autocompleteAdapter.getItem(position).getAlamat();
                        new get_place_geocoder("from",  alamat_short, alamat_long).execute();
                    }
                }
            }
        });

        // The destination field uses the same adapter, loading indicator pattern and clear button
        // as the pickup field.
        txtLokasiTujuan.setLoadingIndicator((ProgressBar)findViewById(R.id.txtLokasiTujuanLoading));
        txtLokasiTujuan.setClearButton((ImageView) findViewById(R.id.txtLokasiTujuanClear));
        txtLokasiTujuan.setAdapter(autocompleteAdapter);
        // Unlike the pickup field, this field has no history branch. Every non-empty entry is
        // forward-geocoded.
        txtLokasiTujuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(autocompleteAdapter.getCount() > 0 && !autocompleteAdapter.getItem(position).getId().equals("")){

                    String place_id = autocompleteAdapter.getItem(position).getId();
                    String alamat_short = autocompleteAdapter.getItem(position).getNama();
                    String alamat_long = autocompleteAdapter.getItem(position).getNama() +  ", " + autocompleteAdapter.getItem(position).getAlamat();

                    new get_place_geocoder("to",  alamat_short, alamat_long).execute();
                }
            }
        });

        // Wires the focus, touch, clear, pick, voucher, note, retry, order and back handlers.
        setFind();
        // getToken only registers a success listener and install_listener only builds an object,
        // so running them on the executor does no UI work. The runnable posted back to the main
        // thread is empty.
        executor.execute(() -> {
            //Background work here
            getToken();
            install_listener();
            handler.post(() -> {
                //UI Thread work here
            });
        });

        // The callback stores the reported GPS state in isGPS.
        new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                isGPS = isGPSEnable;
            }
        });
    }

    /**
     * Sets the spinner to index 0 "Tunai" and index 1 "Saldo". option_bayar and the selection
     * listener rely on "Tunai" being at index 0.
     */
    private void mp_default(){
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Adds "QRIS" at index 2. option_bayar selects index 2 when last_payment is "QRIS" and the
     * spinner has more than two items.
     */
    private void mp_qris(){
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        arrayMetodeBayar.add("QRIS");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Registers the handlers that move between picking mode and result mode, and the action
     * buttons.
     */
    private void setFind(){

        txt_item = findViewById(R.id.txt_item);

        // When the destination field gains focus, picking mode is for the destination. The pickup
        // marker stays visible, the destination marker is hidden so the centre pin toMarker stands
        // in for it, the result panel closes, and autoZoom is cleared so camera moves show the
        // pick button again.
        txtLokasiTujuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    if(txtLokasiTujuan.getText().length() > 0){
                        findViewById(R.id.txtLokasiTujuanClear).setVisibility(View.VISIBLE);
                    }

                    if(markerFrom != null){
                        markerFrom.setVisible(true);
                    }

                    if(markerTo != null){
                        markerTo.setVisible(false);
                    }

                    autoZoom = false;
                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnFrom.setVisibility(View.GONE);
                    fromMarker.setVisibility(View.GONE);

                    btnTo.setVisibility(View.VISIBLE);
                    toMarker.setVisibility(View.VISIBLE);

                    // Centres the map on the existing destination when there is one, and otherwise
                    // on the device position.
                    if(latLngTo != null){
                        animateCameraTo();
                    }else{
                        animateCamera();
                    }
                }
            }
        });

        // Mirror of the destination handler. The destination marker stays visible, the pickup
        // marker is hidden, and btnFrom with the fromMarker pin is shown.
        txtLokasiJemput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    if(txtLokasiJemput.getText().length() > 0){
                        findViewById(R.id.txtLokasiJemputClear).setVisibility(View.VISIBLE);
                    }

                    if(markerFrom != null){
                        markerFrom.setVisible(false);
                    }

                    if(markerTo != null){
                        markerTo.setVisible(true);
                    }

                    autoZoom = false;
                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnFrom.setVisibility(View.VISIBLE);
                    fromMarker.setVisibility(View.VISIBLE);

                    btnTo.setVisibility(View.GONE);
                    toMarker.setVisibility(View.GONE);

                    if(latLngFrom == null){
                        animateCamera();
                    }else{
                        animateCameraFrom();
                    }
                }
            }
        });

        // On finger up in an empty pickup field, the adapter is attached again and the dropdown is
        // opened so the suggestions appear without typing. Returning false lets normal touch
        // handling continue.
        txtLokasiJemput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    if(txtLokasiJemput.getText().toString().equals("")){
                        txtLokasiJemput.setAdapter(autocompleteAdapter);
                        txtLokasiJemput.showDropDown();
                    }
                }
                return false;
            }
        });

        // Clear Text
        findViewById(R.id.txtLokasiJemputClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text and requesting focus puts the field back into picking mode
                // through its focus listener.
                txtLokasiJemput.setText("");
                txtLokasiJemput.requestFocus();
            }
        });

        // Same clear behaviour for the destination field.
        findViewById(R.id.txtLokasiTujuanClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtLokasiTujuan.setText("");
                txtLokasiTujuan.requestFocus();
            }
        });

        // Uses the current map centre, location_picker, as the pickup point. getGeocoder turns it
        // into an address.
        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new getGeocoder("from").execute();
            }
        });

        // Uses the current map centre as the destination point.
        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new getGeocoder("to").execute();
            }
        });

        // Opens the voucher entry dialog. The view argument is not read by the dialog builder.
        btnVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check_voucher_dialog(getCurrentFocus());
            }
        });

        // Opens the note dialog, pre-filled with the current catatan.
        btnCatatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tambah_catatan_dialog(getCurrentFocus(), catatan);
            }
        });

        // Driver Order picker

        findViewById(R.id.btnCobaLagi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry after a failed check. autoZoom repeats the availability request only when
                // both points are set.
                autoZoom();
            }
        });

        // Places an order from the values stored by the last successful check_driver_tersedia.
        findViewById(R.id.btnOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Debounce. For example, a second tap 1200 ms after an accepted tap is ignored,
                // while one at 1600 ms is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // A manual order starts a new retry cycle, so the attempt counter and broadcast
                // flag go back to their initial values before order_driver increments them.
                recall_order = 0;
                broadcast_order = "0";
                order_driver(order_origin_latitude, order_origin_longitude, order_distance);
            }
        });

        // Button Back
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen. onDestroy then stops timers, location updates and the
                // Firebase listener.
                finish();
            }
        });
    }

    /**
     * The voucher fields hold the applied code and discount, or null when none is applied. catatan
     * holds the order note; order_driver turns null into "-".
     */
    private String kode_voucher, diskon_voucher, catatan;

    /**
     * Sets or clears flag bits on the window. For example, with flags 0b1100 and bits 0b0100,
     * on=false gives 0b1000 and on=true leaves 0b1100 unchanged.
     */
    public static void setWindowFlag(final Activity activity, final int bits, boolean on) {
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams winParams = window.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }

    /**
     * Removes both markers and the route, closes the result panel and empties both fields. The
     * coordinates and address fields keep their values.
     */
    private void reset_view() {
        if(markerFrom != null){
            markerFrom.remove();
        }

        if(markerTo != null){
            markerTo.remove();
        }

        if(polyline != null){
            polyline.remove();
        }
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        txtLokasiTujuan.setText("");
        txtLokasiJemput.setText("");
    }

    /**
     * Rereads category, category_desc and title from the intent, but not vehicle_type.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        title = intent.getStringExtra("title");

        // The view is cleared only when no point has been picked, so returning to the screen
        // mid-selection keeps the markers and route.
        if(latLngFrom == null && latLngTo == null){
            reset_view();
        }

        // Keeps asking until the base class reports success through onPermissionGranted.
        if(!permissionGranted){
            requestAppPermission();
        }
    }

    /**
     * Set when a driver has accepted the order. setCountdown reads it so that it does not retry or
     * cancel after a driver is found.
     */
    boolean driver_found;

    /**
     * Runs after the location permission is granted and starts loading the map asynchronously.
     * onMapReady follows, and everything map-related begins there.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);
    }

    /**
     * The renderer actually chosen is not used.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }

    // Fast location Activator
    private void fused_location_activator() {
        FusedLocationProviderClient fusedLocationProviderClient = getFusedLocationProviderClient();
        // Requests high-accuracy fixes about every 1000 ms, at most every 500 ms, delivered within
        // 500 ms and held back until an accurate fix is available.
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();

        // Returns without registering when neither fine nor coarse location is granted.
        if (ActivityCompat.checkSelfPermission(MirotoPickup.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MirotoPickup.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Alternative registration that uses a default request at high-accuracy priority, delivered on
     * the looper of the calling thread.
     */
    private void once_fused_location_activator() {
        FusedLocationProviderClient fusedLocationProviderClient = getFusedLocationProviderClient();

        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Looper myLooper = Looper.myLooper();
        if (ActivityCompat.checkSelfPermission(MirotoPickup.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MirotoPickup.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, myLooper);
    }

    // FusedLocationApi get
    private FusedLocationProviderClient getFusedLocationProviderClient() {
        // Lazily creates the client and caches it in the field, so unregisterForLocationUpdates
        // removes the callback from the same client.
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationProviderClient;
    }

    // FusedLocation Listener
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the newest location in the batch is used.
            Location location = locationResult.getLastLocation();
            setLocationUpdate(location);
        }
    };

    /**
     * Does nothing until the map is ready. A fix with an accuracy radius above 2 m becomes latLng
     * and is saved to the session. Otherwise latLng falls back to the LATITUDE and LONGITUDE
     * values in the session map.
     */
    private void setLocationUpdate(Location location) {
        if (mMap != null) {
            if (location.getAccuracy() > 2) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                latLng = new LatLng(latitude, longitude);
                sessionManager.createLocation(String.valueOf(latitude), String.valueOf(longitude));
            } else {
                // parseDouble throws if the session holds a non-numeric value here.
                double latitude = Double.parseDouble(session.get("LATITUDE"));
                double longitude = Double.parseDouble(session.get("LONGITUDE"));
                latLng = new LatLng(latitude, longitude);
            }
        }
    }

    /**
     * Flies to the device position at zoom 15.2 over 1000 ms. With no position yet, it asks to
     * turn GPS on instead.
     */
    private void animateCamera(){
        if (latLng != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.2f), 1000, null);
        }else{
            new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener() {
                @Override
                public void gpsStatus(boolean isGPSEnable) {
                    isGPS = isGPSEnable;
                }
            });
        }
    }

    /**
     * Callers check that latLngTo is non-null before calling this.
     */
    private void animateCameraTo(){
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngTo, 15.2f), 500, null);
    }

    /**
     * Callers check that latLngFrom is non-null before calling this.
     */
    private void animateCameraFrom(){
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngFrom, 15.2f), 500, null);
    }

    // Close Keyboard
    private void closeKeyboard(Activity activity) {
        // Hides the soft keyboard using the window token of the activity's content view. It does
        // nothing if that view is missing.
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Runs once the map is loaded. It closes the screen if location permission is gone, configures
     * the map, centres on the last known location, starts fused updates, installs the camera and
     * marker listeners, shows nearby drivers, and wires the map type and my-location buttons.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        mMap = map;

        if (ActivityCompat.checkSelfPermission(MirotoPickup.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MirotoPickup.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            finish();
        } else {
            // Tampilkan Tombol Lokasi Ketika Lokasi belum difokuskan
            mMap.setMyLocationEnabled(true);
            // Map View Default
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Rotation and the built-in location and toolbar buttons are off. Custom buttons,
            // toMyLocation and switchMap, take their place.
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            // Zoom is limited to the range 10.9 to 19.5, so the 14 and 15.2 zoom levels used
            // elsewhere fall inside it.
            mMap.setMaxZoomPreference(19.5f);
            mMap.setMinZoomPreference(10.9f);
            LocationManager locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Asks for the best provider among all providers, not only enabled ones. Its cached
            // fix may be stale or null.
            Location location = locationService.getLastKnownLocation(locationService.getBestProvider(criteria, false));
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
                CameraUpdate za;
                // moveCamera centres the map immediately, then a 1 ms animation applies zoom 14.
                za = CameraUpdateFactory.zoomTo(14);
                mMap.moveCamera(center);
                mMap.animateCamera(za, 1, null);
            }

            // Live location updates begin only now, because setLocationUpdate ignores fixes while
            // mMap is null.
            fused_location_activator();

            if (mMap != null) {
                // Records the map centre for the picker each time the camera stops. In picking
                // mode (autoZoom false) it shows the pin and pick buttons and hides the loading
                // indicator.
                mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        location_picker = mMap.getCameraPosition().target;
                        if(!autoZoom) {
                            findViewById(R.id.markerContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.loadingContainer).setVisibility(View.GONE);
                        }
                    }
                });

                // While the camera moves in picking mode, the pick buttons are hidden and the
                // loading indicator is shown, so a point is only picked after the camera settles.
                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    public void onCameraMove() {
                        if(!autoZoom) {
                            findViewById(R.id.btnContainer).setVisibility(View.GONE);
                            findViewById(R.id.markerContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Returning true consumes marker taps, so no info window opens and the camera does
                // not move.
                mMap.setOnMarkerClickListener(marker -> {
                    return true;
                });

                // A stored LATITUDE longer than one character counts as a real position. It seeds
                // latLng and loads nearby driver markers around it.
                if(session.get("LATITUDE").length() > 1){
                    String latitudeDriver = session.get("LATITUDE");
                    String longitudeDriver = session.get("LONGITUDE");
                    latLng = new LatLng(Double.parseDouble(latitudeDriver), Double.parseDouble(longitudeDriver));
                    driver_marker(session.get("ID"), latitudeDriver, longitudeDriver);
                }

            }

            // Toggles between normal and satellite maps. On satellite, the title text and back
            // button switch to their white versions so they stay readable.
            findViewById(R.id.switchMap).setOnClickListener(view -> {
                if(mapTypeNormal) {
                    mapTypeNormal = false;
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    txtTitle.setTextColor(getResources().getColor(R.color.colorWhite));
                    imageBack.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_back_white, null));
                }else{
                    mapTypeNormal = true;
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    txtTitle.setTextColor(getResources().getColor(R.color.colorText));
                    imageBack.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_back_black, null));
                }
            });

            // Flies back to the device position, or asks to turn GPS on if there is none yet.
            findViewById(R.id.toMyLocation).setOnClickListener(view -> {
                animateCamera();
            });
        }
    }

    /**
     * Places or replaces the marker for one side ("from" or "to"). When both coordinate fields are
     * set, it hides the keyboard, removes the old route, shows both markers and calls autoZoom.
     * The latLng parameter shadows the field of the same name.
     */
    private void setDestination(String type, LatLng latLng){
        if(mMap != null && latLng != null){
            if(type.equals("from")){
                if(markerFrom != null){
                    markerFrom.remove();
                }

                markerFrom = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Jemput barang dari lokasi ini")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.goods_marker)));

            }else if(type.equals("to")){
                if(markerTo != null){
                    markerTo.remove();
                }

                markerTo = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Delivery ke lokasi ini")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.to_marker)));
            }

            // This branch dereferences markerFrom and markerTo, so both sides must have gone
            // through setDestination before the second coordinate is set.
            if(latLngFrom != null && latLngTo != null){
                closeKeyboard(this);
                if(polyline != null){
                    polyline.remove();
                }

                markerFrom.setVisible(true);
                markerTo.setVisible(true);

                Location locationFrom = new Location("");
                locationFrom.setLatitude(latLngFrom.latitude);
                locationFrom.setLongitude(latLngFrom.longitude);

                Location locationTo = new Location("");
                locationTo.setLatitude(latLngTo.latitude);
                locationTo.setLongitude(latLngTo.longitude);

                locationFrom.distanceTo(locationTo);
                autoZoom();
            }
        }
    }
    /**
     * Switches to result mode and starts the availability check. It does nothing unless both
     * points are set.
     */
    private void autoZoom(){
        if(latLngFrom != null && latLngTo != null) {
            // Removes the nearby-driver markers from the map so only the route and the two points
            // stay visible.
            if (markerDriver != null) {
                for (int i = 0; i < markerDriver.size(); i++) {
                    markerDriver.get(i).remove();
                }
            }

            // check_driver_tersedia returns early while a request is already running, so repeated
            // autoZoom calls send only one request at a time.
            String client_id = session.get("ID");
            check_driver_tersedia(client_id, latLngFrom, latLngTo, latLngFrom.latitude, latLngFrom.longitude);
            // Keeps the camera listeners from showing the picker UI while the bounds animation
            // runs.
            autoZoom = true;
            // Writes the short addresses into the fields only when they differ, so their focus
            // listeners are not triggered needlessly.
            if (!txtLokasiJemput.getText().toString().equals(alamatFrom)) {
                txtLokasiJemput.setText(alamatFrom);
                txtLokasiJemput.clearFocus();
            }

            if (!txtLokasiTujuan.getText().toString().equals(alamatTo)) {
                txtLokasiTujuan.setText(alamatTo);
                txtLokasiTujuan.clearFocus();
            }

            // Hides everything except the result panel and its loading shimmer until the check
            // responds.
            txt_item.setVisibility(View.GONE);

            findViewById(R.id.markerContainer).setVisibility(View.GONE);
            findViewById(R.id.btnContainer).setVisibility(View.GONE);
            findViewById(R.id.failedContainer).setVisibility(View.GONE);
            findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
            findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
            findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
            findViewById(R.id.btnOrder).setVisibility(View.GONE);
            findViewById(R.id.keteranganContainer).setVisibility(View.GONE);
            findViewById(R.id.resultContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingShimmer).setVisibility(View.VISIBLE);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(markerFrom.getPosition());
            builder.include(markerTo.getPosition());

            LatLngBounds bounds = builder.build();
            // The variable named padding holds the screen width. It is passed as both the width
            // and the height of the bounds view, and layoutHeight is passed as the padding. For
            // example, a 1080 px wide screen gives a 1080×1080 area with 270 px of padding.
            int padding = getResources().getDisplayMetrics().widthPixels;

            int layoutHeight = (int) (padding * 0.25);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, layoutHeight);
            mMap.animateCamera(cu);

            txt_item.requestFocus();
        }
    }

    /**
     * Removes the fused callback and the platform listener when each is present.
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
     * Stops both timers so their onFinish cannot start orders or activities after the screen is
     * gone. It then stops the executor, the location updates and the order listener before calling
     * the base class.
     */
    @Override
    protected void onDestroy() {
        if(countDownTimer != null){
            countDownTimer.cancel();
        }

        if(countDownTimerGetDriver != null){
            countDownTimerGetDriver.cancel();
        }

        executor.shutdown();

        unregisterForLocationUpdates();

        // The listener is removed only when both the reference and the listener exist.
        if(reference_order != null){
            if(valueEventListener != null){
                reference_order.removeEventListener(valueEventListener);
                reference_order = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Request code 99 is handled here. Both OK and cancel re-centre the camera when a position is
     * known.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    if(latLng != null){
                        animateCamera();
                    }
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    if(latLng != null){
                        animateCamera();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Reverse-geocodes location_picker into the pickup ("from") or destination ("to") fields. A
     * blocking dialog is shown while it runs. If no area name is found, the point is still used,
     * labelled "Titik Lokasi".
     */
    public class getGeocoder extends AsyncTask<Void, Void, Void> {

        /**
         * Either "from" or "to"; any other value updates nothing.
         */
        private String direction;
        /**
         * Area name found by this run. onPostExecute checks it to choose between the success path
         * and the fallback path.
         */
        private String _kabupaten;
        getGeocoder(String direction){
            this.direction = direction;
            _kabupaten = null;
        }

        /**
         * Shows a non-cancelable wait dialog and detaches the adapters, so the setText calls in
         * onPostExecute do not start an autocomplete lookup.
         */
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
        protected Void doInBackground(Void... voids) {
            // Requests results in the Indonesian language.
            Locale locale = new Locale.Builder().setLanguage("id").build();
            try {
                Geocoder geocoder = new Geocoder(MirotoPickup.this, locale);
                // Blocking network lookup, which is why it runs in doInBackground. It expects the
                // camera-idle listener to have set location_picker.
                List<Address> addresses = geocoder.getFromLocation(location_picker.latitude, location_picker.longitude, 1);

                // An IOException or an empty result leaves _kabupaten null, so onPostExecute takes
                // the "Titik Lokasi" fallback.
                if(addresses.size() > 0) {
                    String street = _global_function.ClearAddress(addresses.get(0).getAddressLine(0));
                    _kabupaten = addresses.get(0).getSubAdminArea();
                    if(_kabupaten != null){
                        locationPickerStreetNameFull = street;
                        // Builds the short name from the first two comma-separated parts. For
                        // example, "A, B, C" becomes "A, B". If the second part is blank, the
                        // result is "A," with the comma kept.
                        String split_address[] = locationPickerStreetNameFull.split(",");

                        locationPickerStreetName = locationPickerStreetNameFull;
                        if(split_address.length > 1){
                            // short street name from the first two parts
                            locationPickerStreetName = "";
                            for(int i = 0; i < split_address.length; i++){
                                if(i == 0){
                                    locationPickerStreetName += split_address[i];
                                    locationPickerStreetName +=",";
                                }else{
                                    if(split_address[i].trim().length() > 0){
                                        locationPickerStreetName = locationPickerStreetName + split_address[i];
                                    }
                                    break;
                                }
                            }
                        }

                        // These shared fields are written on the background thread. onPostExecute,
                        // which runs on the main thread after this method returns, is where they
                        // are read.
                        if(direction.equals("to")){
                            kabupaten = _kabupaten;
                            latLngTo = location_picker;
                            alamatTo = locationPickerStreetName;
                            alamatToFull = locationPickerStreetNameFull;
                        }else if(direction.equals("from")) {
                            kabupaten = _kabupaten;
                            latLngFrom = location_picker;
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

        /**
         * Puts the address in the field, moves focus to whichever side is still empty, and calls
         * setDestination. It always re-attaches the adapters and closes the wait dialog at the
         * end.
         */
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if(_kabupaten != null){
                if(direction.equals("to")){
                    txtLokasiTujuan.setText(locationPickerStreetName);
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if(latLngFrom == null) {
                        txtLokasiJemput.requestFocus();
                    }
                }else if(direction.equals("from")) {
                    txtLokasiJemput.setText(locationPickerStreetName);
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if(latLngTo == null) {
                        txtLokasiTujuan.requestFocus();
                    }
                }
            }else{
                // With no area name known at all, kabupaten becomes "-". order_driver then skips
                // the history insert, but the order can still be placed.
                if(kabupaten == null){
                    kabupaten = "-";
                }
                if(direction.equals("to")){
                    latLngTo = location_picker;
                    alamatTo = "Titik Lokasi";
                    alamatToFull = "Titik Lokasi";
                    txtLokasiTujuan.setText(alamatToFull);
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if(latLngFrom == null) {
                        txtLokasiJemput.requestFocus();
                    }
                }else if(direction.equals("from")) {
                    latLngFrom = location_picker;
                    alamatFrom = "Titik Lokasi";
                    alamatFromFull = "Titik Lokasi";
                    txtLokasiJemput.setText(alamatFromFull);
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if(latLngTo == null) {
                        txtLokasiTujuan.requestFocus();
                    }
                }
            }

            // The adapters go back on only after the setText calls above, so those updates never
            // open suggestions.
            txtLokasiTujuan.setAdapter(autocompleteAdapter);
            txtLokasiJemput.setAdapter(autocompleteAdapter);
            pDialog.dismiss();
        }
    }

    /**
     * Forward-geocodes an autocomplete entry's text into coordinates for the pickup or destination
     * side. When the lookup fails or finds no area name, the field is cleared.
     */
    public class get_place_geocoder extends AsyncTask<Void, Void, Void> {

        /**
         * alamat_short is stored as the short address. alamat_long ("nama, alamat") is both the
         * geocoder query and the full address.
         */
        private String alamat_short;
        private String alamat_long;
        /**
         * Either "from" or "to".
         */
        private String parameter;
        /**
         * Stays null on an IOException, on an empty result, or when the address has no sub-admin
         * area.
         */
        private String _kabupaten;

        /**
         * The task starts with no area found yet.
         */
        get_place_geocoder(String parameter, String alamat_short, String alamat_long){
            this.parameter = parameter;
            this.alamat_short = alamat_short;
            this.alamat_long = alamat_long;
            _kabupaten = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setText("Mohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();

            // Detaching the adapters stops the geocoding from being interrupted by new suggestion
            // lookups; they are re-attached in onPostExecute.
            txtLokasiTujuan.setAdapter(null);
            txtLokasiJemput.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Initialize the Geocoder
            Locale locale = new Locale.Builder().setLanguage("id").build();

            try {
                Geocoder geocoder = new Geocoder(MirotoPickup.this, locale);
                // Get the location information
                List<Address> addresses = geocoder.getFromLocationName(alamat_long, 1);

                if(addresses.size() > 0) {
                    _kabupaten = addresses.get(0).getSubAdminArea();
                    double latitude = addresses.get(0).getLatitude();
                    double longitude = addresses.get(0).getLongitude();
                    LatLng location = new LatLng(latitude, longitude);
                    // Coordinates are accepted only when an area name came with them, so the area
                    // used in later requests always matches the point.
                    if(_kabupaten != null){
                        if(parameter.equals("from")){
                            kabupaten = _kabupaten;
                            latLngFrom = location;
                            alamatFrom = alamat_short;
                            alamatFromFull = alamat_long;
                        }else if(parameter.equals("to")){
                            kabupaten = _kabupaten;
                            latLngTo = location;
                            alamatTo = alamat_short;
                            alamatToFull = alamat_long;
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
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // On success, focus moves to the side that is still empty and the marker is placed. On
            // failure, the field text is cleared so no address shows without coordinates.
            if(_kabupaten != null){
                if(parameter.equals("from")){
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if(latLngTo == null){
                        txtLokasiTujuan.requestFocus();
                    }
                }else if(parameter.equals("to")){
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if(latLngFrom == null) {
                        txtLokasiJemput.requestFocus();
                    }
                }
            }else{
                if(parameter.equals("from")){
                    txtLokasiJemput.setText("");
                }else if(parameter.equals("to")){
                    txtLokasiTujuan.setText("");
                }
            }

            txtLokasiTujuan.setAdapter(autocompleteAdapter);
            txtLokasiJemput.setAdapter(autocompleteAdapter);
            pDialog.dismiss();
        }
    }

    /**
     * Decodes an encoded polyline string into LatLng points. Each value is a run of 5-bit chunks,
     * each stored as a character code minus 63. Bit 0x20 means "more chunks follow". The low bit
     * of the assembled number gives the sign. Values are deltas, summed and divided by 1e5. For
     * example, "AB" gives 'A'→2→+1 and 'B'→3→-2, that is the point (0.00001, -0.00002).
     */
    public List<LatLng> decodeOverviewPolyLinePonts(String encodedPath) {
        List<LatLng> poly = new ArrayList<LatLng>();
        // Null, empty or blank input returns an empty list, so addAll at the caller adds nothing.
        if (encodedPath == null || encodedPath.isEmpty() || encodedPath.trim().length() <= 0) {
            return poly;
        }
        int len = encodedPath.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each loop pass reads one latitude delta, then one longitude delta. A string that ends
        // partway through a value makes charAt throw.
        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // For example, '_' (code 95) gives 32, a chunk of 0 with the continuation bit set,
                // while '?' (63) gives 0, which is a final zero chunk.
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Sign step. For example, 4 gives +2, and 5 gives ~2, which is -3.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;
            // Values are stored as integers scaled by 1e5, so an accumulated 3850000 becomes 38.5
            // degrees.
            LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(position);
        }
        return poly;
    }

    /**
     * Values captured by the last successful check and reused by order_driver, including its
     * automatic retries. order_points is also stored in the Firebase order map.
     */
    private String order_points;
    private Double order_origin_latitude;
    private Double order_origin_longitude;
    private String order_destination_latlng;
    private String order_origin_latlng;

    /**
     * Shows the failure panel with msg and the retry button, and hides the item field, payment,
     * address and order sections.
     */
    private void order_failed(String msg){
        txtFailed.setText(msg);

        txt_item.setVisibility(View.GONE);

        // Hide
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);

        // Show
        findViewById(R.id.failedContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.VISIBLE);
        findViewById(R.id.keteranganContainer).setVisibility(View.GONE);

    }

    /**
     * Loads nearby driver markers for the stored position. It sends vehicle type, category_desc
     * and the KABUPATEN value saved in preferences by check_driver_tersedia. Failures are only
     * logged.
     */
    private void driver_marker(String client_id, String latitude, String longitude){
        AndroidNetworking.post(_global_function.API_URL + "zona/driver_marker/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("latitude", latitude)
                .addBodyParameter("longitude", longitude)
                .addBodyParameter("category_desc", category_desc)
                .addBodyParameter("kabupaten",   _sessionManager.getValue(MirotoPickup.this, "KABUPATEN"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{

                            String status = response.getString("status");
                            // A status other than "true", or an empty result array, leaves the map
                            // unchanged.
                            if(status.equals("true")){
                                JSONArray array = response.getJSONArray("result");
                                if(array.length() > 0){
                                    // An unrecognised type keeps the icon chosen for the previous
                                    // item, or null for the first item.
                                    BitmapDescriptor driver_maker = null;
                                    for(int i = 0; i < array.length(); i++){
                                        JSONObject item = array.getJSONObject(i);
                                        String type = item.getString("type");
                                        if(type.equals("motor")){
                                            driver_maker = BitmapDescriptorFactory.fromResource(R.drawable.ojek_marker);
                                        } else if(type.equals("bentor")){
                                            driver_maker = BitmapDescriptorFactory.fromResource(R.drawable.bentor_marker);
                                        }else if(type.equals("mobil")) {
                                            driver_maker = BitmapDescriptorFactory.fromResource(R.drawable.car_marker);
                                        }else if(type.equals("pickup")) {
                                            driver_maker = BitmapDescriptorFactory.fromResource(R.drawable.pickup_marker);
                                        }
                                        String latitude = item.getString("latitude");
                                        String longitude = item.getString("longitude");
                                        latLngDriver = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                                        // Random heading in [0, 360). For example, nextFloat 0.5
                                        // times Integer.MAX_VALUE as a float gives 1073741824, and
                                        // 1073741824 % 360 is 64 degrees.
                                        Random r = new Random();
                                        float rotation = r.nextFloat() * Integer.MAX_VALUE % 360;
                                        // Anchoring at the icon's centre makes the random rotation
                                        // turn it in place.
                                        Marker marker = mMap.addMarker(new MarkerOptions().position(latLngDriver).icon(driver_maker).rotation(rotation).anchor((float) 0.5, (float)0.5));
                                        markerDriver.add(marker);
                                    }
                                }
                            }
                        }catch (JSONException e){
                            Log.e("Driver Marker", e.toString());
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
     * Set while an availability request is in flight. Both callbacks clear it, so a failed request
     * does not block later checks.
     */
    private boolean checked = false;
    /**
     * The _backup fares are the server's undiscounted values. Coin and voucher changes are always
     * recomputed from them, and order_driver sends tarif_tunai_backup as the fare.
     * driver_exception lists drivers to skip and is "-" when there are none.
     */
    private String tarif_tunai, tarif_saldo, tarif_tunai_backup, tarif_saldo_backup, driver_exception;
    /**
     * Payment method reported by the server for the last order. "QRIS" preselects index 2 in
     * option_bayar.
     */
    private String last_payment = "-";
    /**
     * coin is the balance as a digit string. is_coin is "1" when the balance is applied. coin_used
     * is the amount deducted, sent as potongan_coin.
     */
    private String coin, is_coin, coin_used;
    /**
     * "1" when the server reports that QRIS can be used for this route.
     */
    private String qris_support= "0";
    /**
     * "1" makes order_driver broadcast on the first attempt and lets show_dialog offer the tambah
     * ongkir button.
     */
    private String is_bo="0";
    /**
     * Server flag that, together with is_bo, controls whether the tambah ongkir option appears in
     * the search dialog.
     */
    private String tambah_ongkir="0";
    /**
     * Extra fee shown in the search dialog. It starts at 0 for each dialog and is updated from the
     * set_tambah_ongkir response.
     */
    private int tambahan_ongkir = 0;
    /**
     * Route distance from the last check, sent with the order.
     */
    private String order_distance;
    /**
     * Counts order attempts in the current cycle. From 3 on, orders are broadcast, and a further
     * timeout or decline ends the cycle instead of retrying.
     */
    private int recall_order = 0;
    /**
     * "0" or "1", sent with each order. It is "1" once recall_order reaches 3 or immediately when
     * is_bo is "1".
     */
    private String broadcast_order = "0";
    /**
     * Asks the backend for route, fare, coin balance, payment options and driver availability
     * between the two points. On success it draws the route, fills the fare panel and payment
     * spinner, may apply coin and an automatic voucher, and shows the order button. Otherwise it
     * shows the failure panel.
     */
    private void check_driver_tersedia(String client_id, LatLng origin_latlng, LatLng destination_latlng, Double origin_latitude, Double origin_longitude){
        // The activity cannot price an order without a vehicle type, so it closes.
        if(vehicle_type == null){
            finish();
            return;
        }

        // Drops the call while an earlier check is still waiting for its response.
        if(checked){
            return;
        }

        checked = true;

        // Coordinates are joined as "lat,lng" using the default double text, for example
        // "-6.2,106.8".
        order_origin_latlng = origin_latlng.latitude + "," + origin_latlng.longitude;
        order_destination_latlng = destination_latlng.latitude + "," + destination_latlng.longitude;
        // The Directions URL is only sent to the backend as a parameter. The app does not request
        // it.
        String directions_url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + order_origin_latlng + "&destination=" + order_destination_latlng;
        // Stored so that driver_marker can send the same area later.
        _sessionManager.setValue(this, "KABUPATEN", kabupaten);

        // A new check starts a new retry cycle and turns coin off. The coin may then be switched
        // back on automatically below.
        recall_order = 0;
        broadcast_order = "0";
        is_coin = "0";
        txtTarifStrike.setVisibility(View.GONE);
        // The server must receive a value, so a missing exception list is sent as "-".
        if(driver_exception == null){
            driver_exception = "-";
        }
        // Always sends broadcast_order "1" and miroto_qris "1" with the check.
        AndroidNetworking.post(_global_function.API_URL + "zona/check_driver_tersedia/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("kabupaten", kabupaten)
                .addBodyParameter("directions_url", directions_url)
                .addBodyParameter("latitude", String.valueOf(origin_latitude))
                .addBodyParameter("longitude", String.valueOf(origin_longitude))
                .addBodyParameter("category_desc", category_desc)
                .addBodyParameter("driver_exception", driver_exception)
                .addBodyParameter("broadcast_order", "1")
                .addBodyParameter("miroto_qris", "1")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Clears the in-flight flag and re-enables ordering before parsing, so
                        // both branches below start from a usable state.
                        checked = false;
                        findViewById(R.id.btnOrder).setEnabled(true);
                        try{
                            if(response.getString("status").equals("true")){
                                // A missing key throws JSONException and leads to the
                                // system_problem failure panel.
                                tarif_tunai = response.getString("tarif_tunai");
                                tarif_saldo = response.getString("tarif_saldo");
                                coin = response.getString("coin");
                                // Snapshots the fares before any coin or voucher changes are
                                // applied to them.
                                tarif_saldo_backup = tarif_saldo;
                                tarif_tunai_backup = tarif_tunai;

                                String points = response.getString("points");
                                String distance = response.getString("distance");
                                String duration = response.getString("duration");
                                // The server's vehicle type replaces the one from the intent and
                                // is used for later orders.
                                vehicle_type = response.getString("vehicle_type");

                                // Stores the route, distance and pickup coordinates that
                                // order_driver and its retries use.
                                order_points = points;
                                order_distance = distance;
                                order_origin_latitude = origin_latlng.latitude;
                                order_origin_longitude = origin_latlng.longitude;

                                // Strings of 3 characters or fewer are treated as having no route,
                                // and the old polyline stays.
                                if(order_points.length()>3){
                                    if(polyline != null) polyline.remove();
                                    PolylineOptions polylineOptions = new PolylineOptions();
                                    polylineOptions.addAll(decodeOverviewPolyLinePonts(points));
                                    // A 12 px geodesic line in the primary colour. The previous
                                    // route was removed just above, so only one route is ever
                                    // drawn.
                                    polyline = mMap.addPolyline(polylineOptions.width(12).color(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)).geodesic(true));
                                }

                                // Labels are built for display only; order_distance keeps the raw
                                // value.
                                distance = "Jarak : " + distance + " Km";
                                duration = "Waktu : " + duration + " Menit";

                                txtJarakTempuh.setText(distance);
                                txtWaktuTempuh.setText(duration);

                                // Voucher
                                btnVoucher.setText("Voucher");
                                // A new check drops any earlier voucher. The fare returns to the
                                // undiscounted value until a voucher is checked again.
                                kode_voucher = null;
                                diskon_voucher = null;

                                qris_support  = response.getString("qris_support");
                                is_bo  = response.getString("is_bo");
                                tambah_ongkir = response.getString("is_tambah_ongkir");
                                // The payment list is rebuilt according to qris_support before
                                // option_bayar picks the default entry.
                                _global_function.setBIAYAQRIS(response.getString("qris_desc"));

                                // Metode bayar
                                if(qris_support.equals("1")){
                                    mp_qris();
                                    last_payment = response.getString("last_payment");
                                }else{
                                    mp_default();
                                    last_payment = "-";
                                }
                                // Order matters: option_bayar shows the base fare, option_coin
                                // applies or removes coin, and option_strike then shows the
                                // struck-out original price if the fare went down.
                                option_bayar();

                                option_coin();
                                option_strike();

                                // The coin is applied automatically when the balance reaches the
                                // autocoin threshold. For example, with coin "1500" and autocoin
                                // "1000", the click flips is_coin from "0" to "1". Both values
                                // must be numeric or parseInt throws.
                                String auto_coin = response.getString("autocoin");
                                if(Integer.parseInt(coin) >= Integer.parseInt(auto_coin)){
                                    btnCoin.performClick();
                                }

                                // Visible
                                txt_item.setVisibility(View.VISIBLE);
                                // Swaps the loading shimmer for the full result panel.
                                findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
                                findViewById(R.id.failedContainer).setVisibility(View.GONE);
                                findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
                                findViewById(R.id.btnOrder).setVisibility(View.VISIBLE);
                                findViewById(R.id.pembayaranContainer).setVisibility(View.VISIBLE);
                                findViewById(R.id.keteranganContainer).setVisibility(View.VISIBLE);
                                findViewById(R.id.geocodingContainer).setVisibility(View.VISIBLE);

                                // Voucher
                                String auto_voucher = response.getString("kode_voucher");
                                // A server-suggested code longer than 2 characters is checked
                                // silently, without the wait dialog.
                                if(auto_voucher.length() > 2){
                                    check_voucher(auto_voucher,false);
                                }
                            }else{
                                // The server's message is shown in the failure panel together with
                                // the retry button.
                                String message = response.getString("message");
                                order_failed(message);
                            }
                        }catch (JSONException e){
                            // A malformed response also ends in the failure panel, with the
                            // generic system message.
                            order_failed(getString(R.string.system_problem));
                            Log.e("Error Message", e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A network failure or timeout clears the in-flight flag and shows the
                        // server-problem panel.
                        checked = false;
                        order_failed(getString(R.string.server_problem));
                        Log.e("Query Exception", anError.toString());
                        findViewById(R.id.btnOrder).setEnabled(true);
                    }
                });
    }

    /**
     * Reloads the session and shows the current cash fare and coin balance. It then selects the
     * default payment entry: index 2 if the last payment was QRIS and QRIS is offered, otherwise
     * index 0.
     */
    private void option_bayar(){
        // Refreshes the session snapshot so that later checks such as IS_PIN_ACTIVE see stored
        // changes.
        session = sessionManager.getSession();
        txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
        txtCoin.setText(_global_function.FormatUang(coin));

        if(last_payment.equals("QRIS")){
            if(txtMetodeBayar.getCount() > 2){
                txtMetodeBayar.setSelection(2);
            }else{
                txtMetodeBayar.setSelection(0);
            }
        }else{
            txtMetodeBayar.setSelection(0);
        }
    }

    /**
     * Recomputes tarif_tunai for the coin toggle. When on, the balance is rounded down to a
     * multiple of 500 and deducted, never taking the fare below zero. When off, the fare is
     * restored from the backup minus any voucher discount.
     */
    private void option_coin(){
        coin_used = "0";
        // Minimum usable coin amount and the step the balance is rounded to.
        String default_min_topup = "500";

        // Deducts from the current tarif_tunai, which may already include a voucher discount.
        if(is_coin.equals("1")){
            String coin_temp = "0";
            // Up to 3 digits, the balance counts as 500 if it is at least 500, else 0. For
            // example, "800" becomes 500 and "300" becomes 0.
            if(coin.length() <= 3){
                if(Integer.parseInt(coin) >= Integer.parseInt(default_min_topup)){
                    coin_temp = default_min_topup;
                }
            }else if(coin.length() > 3){
                // Keeps the thousands and rounds the rest down to 500 or 000. For example, "1750"
                // becomes "1" + "500" = 1500, and "1250" becomes 1000.
                coin_temp = coin.substring(0, (coin.length() - 3));
                coin_temp += (Integer.parseInt(coin.substring(coin.length() - 3)) >= Integer.parseInt(default_min_topup)) ? default_min_topup : "000";
            }

            // Below 500, the toggle is turned off again and a toast tells the user.
            if(Integer.parseInt(coin_temp) < Integer.parseInt(default_min_topup)){
                Toast.makeText(getApplicationContext(), "Nominal coin jalanku belum dapat digunakan", Toast.LENGTH_SHORT).show();
                is_coin = "0";
                btnCoin.setBackground(ContextCompat.getDrawable(MirotoPickup.this, R.drawable.button_white_border));
            }else{
                // A zero fare has nothing to deduct from, so the toggle turns off.
                if(tarif_tunai.equals("0")){
                    is_coin = "0";
                    btnCoin.setBackground(ContextCompat.getDrawable(MirotoPickup.this, R.drawable.button_white_border));
                }else{
                    // Uses at most the fare. For example, fare 1200 with 1500 coin uses 1200 and
                    // leaves 0; fare 12000 with 1500 coin leaves 10500.
                    if(Integer.parseInt(tarif_tunai) - Integer.parseInt(coin_temp) < 0){
                        coin_used = tarif_tunai;
                    }else{
                        coin_used = coin_temp;
                    }
                    tarif_tunai = String.valueOf((Integer.parseInt(tarif_tunai) - Integer.parseInt(coin_used)));
                    txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
                    btnCoin.setBackground(ContextCompat.getDrawable(MirotoPickup.this, R.drawable.button_white_border_active));
                    Snackbar.make(findViewById(android.R.id.content), _global_function.FormatCoin(coin_used) + " jalanku akan digunakan pada orderan ini.", Snackbar.LENGTH_SHORT).show();
                 }
            }
        }else{
            // Turning coin off recomputes from the backup, so repeated toggles never deduct twice.
            coin_used = "0";
            // With a voucher, the fare is the backup minus the discount. For example, 15000 minus
            // 3000 gives 12000.
            if(diskon_voucher == null){
                tarif_tunai = tarif_tunai_backup;
            }else{
                tarif_tunai = String.valueOf((Integer.parseInt(tarif_tunai_backup) - Integer.parseInt(diskon_voucher)));
            }
            txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
            btnCoin.setBackground(ContextCompat.getDrawable(MirotoPickup.this, R.drawable.button_white_border));
        }
    }
    
    /**
     * Shows the undiscounted fare struck out whenever the current cash fare is lower. For example,
     * 15000 against 12000 shows it; equal values hide it.
     */
    private void option_strike(){
        if(Integer.parseInt(tarif_tunai_backup) > Integer.parseInt(tarif_tunai)){
            txtTarifStrike.setVisibility(View.VISIBLE);
            txtTarifStrike.setText(_global_function.FormatRupiah(tarif_tunai_backup));
        }else{
            txtTarifStrike.setVisibility(View.GONE);
        }
    }

    /**
     * Places one order attempt and manages the retry cycle. It validates state, updates the
     * attempt counter, saves the pickup to history, posts the order, writes it to Firebase and
     * starts listening. Error messages from the server are handled by matching text.
     */
    private void order_driver(Double origin_latitude, Double origin_longitude, String distance){
        // Disabled right away to block duplicate orders. Every exit path below re-enables it,
        // except a successful Firebase write, where cancel_order and the timeout path handle it.
        findViewById(R.id.btnOrder).setEnabled(false);

        // Any missing value from the picking or check steps aborts: the view is reset, the token
        // is fetched again and a toast is shown.
        if((session.get("ID") == null)
            || (vehicle_type == null)
            || (kabupaten == null)
            || (tarif_tunai_backup == null)
            || (distance == null)
            || (origin_latitude == null)
            || (origin_longitude == null)
            || (order_origin_latlng == null)
            || (order_destination_latlng == null)
            || (alamatFromFull == null)
            || (alamatToFull == null)
            || (driver_exception == null)
            || (alamatFrom == null)
            || (latLngFrom == null)
            || (category == null)
        ){
            // This also hides the result panel, so the user has to pick the points again.
            reset_view();
            getToken();
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }

        // The item description must have at least 3 characters.
        if(txt_item.getText().toString().length() < 3){
            Toast.makeText(getApplicationContext(), "Pastikan item barang kamu sudah benar", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }

        // Closes the previous attempt's search dialog before a retry opens a new one.
        if(dialog_order != null){
            dialog_order.dismiss();
        }

        // With is_bo "1", the first attempt already counts as the third and is broadcast.
        // Otherwise attempts go 1 and 2 with "0", then 3 with "1". A call made with recall_order
        // already at 3 goes to 4 and stays broadcast.
        if(is_bo.equals("1")){
            recall_order = 3;
            broadcast_order = "1";
        }else{
            recall_order += 1;
            if(recall_order >= 3){
                broadcast_order = "1";
            }else{
                broadcast_order = "0";
            }
        }

        // Wait dialog while the order request runs. The Firebase completion callback or the
        // failure paths dismiss it.
        pDialog.setText("Sedang mencari driver.\nMohon Tunggu...");
        pDialog.setCancelable(false);
        pDialog.show();
        // Stops the previous attempt's timer so its onFinish cannot start a parallel retry.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }

        // Sends the visible label of the selected method, such as "Tunai", "Saldo" or "QRIS".
        String metode_bayar  = txtMetodeBayar.getSelectedItem().toString();


        // Null fields are replaced with "-" (or "0" for the discount) because the request sends
        // every parameter as text.
        if(deviceToken == null){
            deviceToken = "-";
        }

        if(driver_exception == null){
            driver_exception = "-";
        }

        if(kode_voucher == null){
            kode_voucher = "-";
        }

        if(catatan == null){
            catatan = "-";
        }

        if(diskon_voucher == null){
            diskon_voucher = "0";
        }

        // A failure while storing history is caught, so it never stops the order.
        try{
            // Points without a known area ("-") are not saved as history.
            if(!kabupaten.equals("-")){
                sqliteHelper.insert_history("history",   alamatFrom, alamatFromFull, "-", String.valueOf(latLngFrom.latitude), String.valueOf(latLngFrom.longitude), kabupaten, category);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Sends the undiscounted fare together with the separate voucher code, discount and coin
        // deduction (potongan_coin).
        AndroidNetworking.post(_global_function.API_URL + "zona/order_driver/")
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
                .addBodyParameter("metode_bayar",  metode_bayar)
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
                        try{
                            // Success returns the created order and the proposed driver in result,
                            // plus countdown and firebase_server at the top level.
                            if (response.getString("status").equals("true")) {

                                JSONObject result = response.getJSONObject("result");
                                String vehicle_type = result.getString("vehicle_type");
                                String category = result.getString("category");
                                String order_id = result.getString("order_id");
                                String driver_id = result.getString("driver_id");
                                // Saved on the activity so that cancel_order, tambah ongkir and
                                // listener_order can use this order and driver.
                                MirotoPickup.this.order_id = order_id;
                                MirotoPickup.this.driver_id = driver_id;
                                String client_id = result.getString("client_id");
                                String driver_image = result.getString("image_diri");
                                String order_time = result.getString("order_time");
                                String from_latlng = result.getString("from_latlng");
                                String to_latlng = result.getString("to_latlng");
                                String from_address = result.getString("from_address");
                                String to_address = result.getString("to_address");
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
                                String qris_enable  = result.getString("qris_enable");
                                String customer_nama = result.getString("nama_customer");
                                String customer_telp = result.getString("telp_customer");
                                String customer_token = result.getString("customer_token");
                                String kode_voucher = result.getString("kode_voucher");
                                String diskon_voucher = result.getString("diskon_voucher");
                                String potongan_coin = result.getString("potongan_coin");
                                String _is_bo = result.getString("is_bo");
                                // Search timeout in milliseconds. A non-numeric value throws
                                // NumberFormatException, which is not caught here.
                                countdown = Integer.parseInt(response.getString("countdown"));
                                String firebase_server = response.getString("firebase_server");

                                // A firebase_server value shorter than 3 characters counts as
                                // missing, so the order cannot be tracked and the failure panel is
                                // shown.
                                if(firebase_server.length() < 3){
                                    pDialog.dismiss();
                                    findViewById(R.id.btnOrder).setEnabled(true);
                                    order_failed(getString(R.string.system_problem));
                                    return;
                                }

                                // Order data mirrored into Firebase for the driver side.
                                // confirm_status starts at "-", and listener_order waits for "1"
                                // (accepted) or "0" (declined).
                                Map<String, String> order = new HashMap<>();
                                order.put("vehicle_type", vehicle_type);
                                order.put("category", category);
                                order.put("confirm_status", "-");
                                order.put("confirm_jemput", "0");
                                order.put("order_time", order_time);
                                order.put("order_from_latlng", from_latlng);
                                order.put("order_to_latlng", to_latlng);
                                order.put("order_from_address", from_address);
                                order.put("order_to_address", to_address);
                                order.put("order_points", order_points);
                                order.put("order_distance", order_distance);
                                order.put("order_metode_bayar", order_metode_bayar);
                                order.put("order_metode_bayar_backup", order_metode_bayar);
                                order.put("order_tarif", order_tarif);
                                order.put("order_premi_driver", order_premi_driver);
                                order.put("order_jasa_desc", order_jasa_desc);
                                order.put("order_jasa_harga", order_jasa_harga);
                                order.put("order_catatan", order_catatan);
                                order.put("order_id", order_id);
                                order.put("driver_id", driver_id);
                                order.put("driver_image", driver_image);
                                order.put("driver_nama", driver_nama);
                                order.put("driver_telp", driver_telp);
                                order.put("driver_merk_kendaraan", driver_merk_kendaraan);
                                order.put("driver_nomor_kendaraan", driver_nomor_kendaraan);
                                order.put("driver_warna_kendaraan", driver_warna_kendaraan);
                                order.put("driver_avg_rating", driver_avg_rating);
                                order.put("driver_token", driver_token);
                                order.put("qris_enable", qris_enable);
                                order.put("driver_alasan_batal", "-");
                                order.put("customer_nama", customer_nama);
                                order.put("customer_telp", customer_telp);
                                order.put("customer_token", customer_token);
                                order.put("kode_voucher", kode_voucher);
                                order.put("diskon_voucher", diskon_voucher);
                                order.put("potongan_coin", potongan_coin);
                                order.put("countdown", String.valueOf(countdown));

                                // Stored in the session; cancel_order reads it later as
                                // FIREBASE_SERVER.
                                sessionManager.createFirebaseServer(firebase_server);
                                // Detaches the previous attempt's listener before pointing
                                // reference_order at the new order.
                                if(reference_order != null && valueEventListener != null){
                                    reference_order.removeEventListener(valueEventListener);
                                }
                                // Path customer_request/<REAL_ID>/<order_id>.
                                reference_order = new Firebase(firebase_server).child("customer_request").child(session.get("REAL_ID")).child(order_id);
                                // Waits for the write to finish. On failure, the order is
                                // cancelled as a timeout. On success, the driver's node is
                                // written, the listener is attached, the timer starts and the
                                // search dialog opens, in that order.
                                reference_order.setValue(order, new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                        pDialog.dismiss();
                                        if(firebaseError != null){
                                            String msg = firebaseError.getMessage();
                                            if(msg.equals("")){
                                                msg = "empty";
                                            }
                                            // An empty Firebase error message is sent as "empty"
                                            // so the backend always receives some text.
                                            cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", msg);
                                        }else{
                                            // Writes drivers/<driver_id> with this customer and
                                            // order, which links the proposed driver to the
                                            // request.
                                            reference_drivers = new Firebase(firebase_server).child("drivers").child(driver_id);
                                            Map<String, String> driver = new HashMap<>();
                                            driver.put("customer_id", client_id);
                                            driver.put("order_id", order_id);
                                            reference_drivers.setValue(driver);
                                            // The listener must be in place before the timer
                                            // starts, so a quick confirmation is not missed.
                                            listener_order();
                                            setCountdown(countdown);
                                            // A fresh dialog for each attempt; order_driver closes
                                            // the previous one through dialog_order.
                                            showToCancelDialog = new AlertDialog.Builder(MirotoPickup.this).create();
                                            show_dialog(showToCancelDialog, getCurrentFocus(), from_address,  to_address, catatan, _is_bo);
                                        }
                                    }
                                });


                            }else{
                                // A failed order always closes the wait dialog and re-enables
                                // ordering before the message is handled.
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                String message = response.getString("message");
                                // Messages are checked in order on lower-case text. A "saldo"
                                // message only shows a toast, and the check panel stays as it is.
                                if(message.toLowerCase().contains("saldo")){
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }else if(message.toLowerCase().contains("telah dilayani")){
                                    // "telah dilayani": the server reports the order already has a
                                    // driver. Tracking stops and the driver dialog opens with the
                                    // data from this response. Exceptions during cleanup are
                                    // ignored.
                                    try{
                                        driver_found = true;
                                        if(countDownTimer != null){
                                            countDownTimer.cancel();
                                        }
                                        showToCancelDialog.dismiss();
                                        if(reference_order != null){
                                            if(valueEventListener != null){
                                                reference_order.removeEventListener(valueEventListener);
                                            }
                                        }
                                    }catch (Exception e){
                                    }
                                    String order_id = response.getString("order_id");
                                    String driver_id = response.getString("driver_id");
                                    String nama = response.getString("nama");
                                    String foto = response.getString("foto");
                                    String rating = response.getString("rating");
                                    String kendaraan = response.getString("kendaraan");
                                    String nopol = response.getString("nopol");

                                    // The rating must be numeric, otherwise parseFloat throws
                                    // NumberFormatException, which the JSONException handler does
                                    // not catch.
                                    driver_found(getCurrentFocus(), nama,  foto,  Float.parseFloat(rating), kendaraan,  nopol, order_id, driver_id);

                                }
                                else if(message.toLowerCase().contains("driver")){

                                    // A message about drivers retries once as a broadcast. Setting
                                    // recall_order to 3 makes the next attempt count 4 with
                                    // broadcast_order "1". At 3 or more, the failure panel is
                                    // shown instead.
                                    if(recall_order >= 3){
                                        order_failed(message);
                                    }else{
                                        recall_order = 3;
                                        order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                                    }

                                }else{
                                    // Any other message goes to the failure panel.
                                    order_failed(message);
                                }
                            }

                        }catch (JSONException e){
                            // A malformed response re-enables ordering and shows the
                            // system-problem panel.
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            order_failed(getString(R.string.system_problem));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A network error or timeout closes the wait dialog and shows the
                        // server-problem panel.
                        order_failed(getString(R.string.server_problem));
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Log.e("E", anError.toString());
                    }
                });
    }


    /**
     * Watches the current order node. confirm_status "1" means a driver accepted: the timer and
     * dialog stop, and the driver dialog opens. "0" means the driver declined: that driver is
     * added as an exception, the node is removed, and the next attempt starts, or the cycle ends
     * at 3.
     */
    private void listener_order(){
        // Removes any earlier listener so only one is attached. reference_order itself must be
        // non-null, because it is dereferenced below.
        if(reference_order != null){
            if(valueEventListener != null){
                reference_order.removeEventListener(valueEventListener);
            }
        }

        valueEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing the node fires this listener again with a snapshot that does not exist,
                // and this check ignores it.
                if (dataSnapshot.exists()) {
                    Map value = (Map) dataSnapshot.getValue();
                    // Nodes without an order_id are ignored. A missing confirm_status after that
                    // makes toString throw.
                    if (value.get("order_id") != null) {
                        if (value.get("confirm_status").toString().equals("1")) {

                            // this value is used to cancel order if driver not exist
                            driver_found = true;
                            // Stops the timer, so the search attempt cannot time out after a
                            // driver has accepted.
                            if(countDownTimer != null){
                                countDownTimer.cancel();
                            }
                            showToCancelDialog.dismiss();

                            // Updates the driver field from Firebase. order_id keeps the value
                            // from the order response.
                            driver_id = value.get("driver_id").toString();
                            String nama = value.get("driver_nama").toString();
                            float rating = Float.parseFloat(value.get("driver_avg_rating").toString());
                            String foto = value.get("driver_image").toString();
                            // For example, merk "X" and warna "Y" are shown as "X warna Y".
                            String kendaraan = value.get("driver_merk_kendaraan").toString() + " warna "+ value.get("driver_warna_kendaraan").toString();
                            String nopol = value.get("driver_nomor_kendaraan").toString();

                            // Detaches the listener so later changes to this node do not trigger
                            // the flow again.
                            if(reference_order != null){
                                if(valueEventListener != null){
                                    reference_order.removeEventListener(valueEventListener);
                                }
                            }

                            // Closes any activity this one started with request code 99 before the
                            // driver dialog opens.
                            finishActivity(99);
                            driver_found(getCurrentFocus(), nama,  foto,  rating, kendaraan,  nopol, order_id, driver_id);

                        } else if (value.get("confirm_status").toString().equals("0")) {

                            // The declining driver becomes driver_exception, which the next
                            // order_driver sends so the server can skip them.
                            if(value.get("driver_id") != null){
                                driver_exception = value.get("driver_id").toString();
                            }

                            // Deletes the declined order from Firebase. The exists() check above
                            // filters out the callback this triggers.
                            if(reference_order != null){
                                reference_order.removeValue();
                            }

                            showToCancelDialog.dismiss();

                            // Once attempt 3 or later is declined, the cycle ends with a toast and
                            // re-enabled ordering. Earlier declines retry at once.
                            if(recall_order >= 3){
                                driver_found = false;
                                if(countDownTimer != null){
                                    countDownTimer.cancel();
                                }
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Mohon Maaf, driver sedang sibuk\nsilahkan order kembali untuk mendapatkan driver lainnya.", Toast.LENGTH_LONG).show();
                            }else{
                                order_driver(order_origin_latitude, order_origin_longitude , order_distance);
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
     * Fills the search dialog with the addresses and note, optionally offers the tambah ongkir
     * button, and wires cancel. The dialog is stored in dialog_order so that the next order
     * attempt can dismiss it.
     */
    private void show_dialog(AlertDialog dialog_order, View view, final String from_address, final String to_address, final  String catatan, final String is_bo){
        // The parameter shadows the field; this assignment copies it into the field.
        this.dialog_order = dialog_order;
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.driver_search, null);
        final Button btnBatal = (Button) dialogView.findViewById(R.id.btn_batal);

        TextView jemput_title  =  (TextView) dialogView.findViewById(R.id.jemput_title);
        // Fixed label for the pickup section of the search dialog.
        jemput_title.setText("Jemput barang dari");

        TextView txt_from = (TextView) dialogView.findViewById(R.id.from_address);
        TextView txt_to = (TextView) dialogView.findViewById(R.id.to_address);
        TextView txtCatatan = (TextView) dialogView.findViewById(R.id.catatan);

        txt_from.setText(from_address);
        txt_to.setText(to_address);
        txtCatatan.setText(catatan);

        // Tambah ongkir
        final ProgressBar loading_tambahan_ongkir  = (ProgressBar) dialogView.findViewById(R.id.loading_tambahan_ongkir);
        loading_tambahan_ongkir.setVisibility(View.GONE);
        final Button btn_tambah_ongkir  = (Button) dialogView.findViewById(R.id.btn_tambah_ongkir);
        final TextView txt_tambahan_ongkir  = (TextView) dialogView.findViewById(R.id.txt_tambahan_ongkir);
        // Each dialog starts with no extra fee shown.
        tambahan_ongkir = 0;
        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));
        LinearLayout tambahan_ongkir_container  = (LinearLayout) dialogView.findViewById(R.id.tambahan_ongkir_container);
        LinearLayout btn_container  = (LinearLayout) dialogView.findViewById(R.id.btn_container);

        // Tambah ongkir is offered only when both is_bo and the server's tambah_ongkir flag are
        // "1". The button row weightSum is 2 when it is shown and 1 when only the cancel button
        // remains.
        if(is_bo.equals("1") && tambah_ongkir.equals("1")){
            tambahan_ongkir_container.setVisibility(View.VISIBLE);
            btn_tambah_ongkir.setVisibility(View.VISIBLE);
            btn_container.setWeightSum(2);
        }else{
            tambahan_ongkir_container.setVisibility(View.GONE);
            btn_tambah_ongkir.setVisibility(View.GONE);
            btn_container.setWeightSum(1);
        }

        // User cancel. The dialog closes and cancel_order runs with timeout "0", which the backend
        // receives as "in request".
        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToCancelDialog.dismiss();
                cancel_order("Membatalkan order.\nMohon Tunggu...", "0", "-");
            }
        });

        // Asks the server to raise the extra fee for the current order and shows the total it
        // returns. The button stays disabled while the request runs.
        btn_tambah_ongkir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels any earlier request with the same tag, so only the latest tap's response
                // updates the dialog.
                AndroidNetworking.forceCancel("tambahongkir");
                btn_tambah_ongkir.setEnabled(false);
                loading_tambahan_ongkir.setVisibility(View.VISIBLE);
                AndroidNetworking.post(_global_function.API_URL + "active_order/set_tambah_ongkir/")
                        .addBodyParameter("client_id", session.get("ID"))
                        .addBodyParameter("order_id", order_id)
                        .setTag("tambahongkir")
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Both outcomes restore the button and spinner before the response
                                // is handled.
                                pDialog.dismiss();
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                try{
                                    String message = response.getString("message");
                                    if (response.getString("status").equals("true")) {
                                        // The server's value replaces the shown amount. A
                                        // non-numeric value throws NumberFormatException, which is
                                        // not caught here.
                                        tambahan_ongkir = Integer.parseInt(response.getString("tambahan_ongkir"));
                                        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));
                                    }

                                    // Only messages longer than 3 characters are shown, whatever
                                    // the status.
                                    if(message.length() > 3){
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    }

                                }catch (JSONException e){

                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                // A network failure shows the server-problem toast and leaves the
                                // shown amount unchanged.
                                pDialog.dismiss();
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.server_problem), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        dialog_order.setView(dialogView);
        dialog_order.setCancelable(false);
        dialog_order.show();
    }

    /**
     * Prompts for a voucher code. Empty input keeps the dialog open. Otherwise the dialog closes
     * and check_voucher runs with its wait dialog.
     */
    private void check_voucher_dialog(View view){
        final AlertDialog dialog_voucher = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.template_check_voucher, null);
        final ImageView goback = dialogView.findViewById(R.id.goback);
        Button btnCheck = dialogView.findViewById(R.id.btnCheck);
        TextView txt_voucher = dialogView.findViewById(R.id.txt_voucher);

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_voucher.dismiss();
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String voucher = txt_voucher.getText().toString();
                // An empty code is not sent.
                if(voucher.length() < 1){
                    txt_voucher.findFocus();
                } else{
                    // The dialog closes before the request, and check_voucher shows its own wait
                    // dialog.
                    dialog_voucher.dismiss();
                    check_voucher(voucher, true);
                }
            }
        });

        dialog_voucher.setView(dialogView);
        dialog_voucher.setCancelable(true);
        dialog_voucher.show();
    }

    /**
     * Edits the order note. The catatan parameter is only used to pre-fill the text; saving writes
     * the activity's field.
     */
    private void tambah_catatan_dialog(View view, String catatan){
        final AlertDialog dialog_voucher = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.template_catatan_order, null);
        final ImageView goback = dialogView.findViewById(R.id.goback);
        Button btnSimpan = dialogView.findViewById(R.id.btnSimpan);
        TextView txt_catatan = dialogView.findViewById(R.id.txt_catatan);

        // Pre-fills the earlier note. A null note leaves the field empty.
        if(catatan != null){
            txt_catatan.setText(catatan);
        }

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_voucher.dismiss();
            }
        });

        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving empty text stores "" rather than null, so order_driver sends an empty
                // note instead of "-".
                if(txt_catatan.getText().toString().length() > 0){
                    MirotoPickup.this.catatan = txt_catatan.getText().toString();
                    Toast.makeText(getApplicationContext(), "Catatan berhasil ditambahkan", Toast.LENGTH_SHORT).show();
                }else{
                    // An empty save clears any earlier note and shows no toast.
                    MirotoPickup.this.catatan = "";
                }
                dialog_voucher.dismiss();
            }
        });

        dialog_voucher.setView(dialogView);
        dialog_voucher.setCancelable(true);
        dialog_voucher.show();
    }

    /**
     * Validates a voucher against the undiscounted fare. On success the discounted price replaces
     * both fares. On failure the voucher is cleared and both fares come from their backups. The
     * payment, coin and strike display is then recomputed. When visible is false, no wait dialog
     * is shown.
     */
    private void check_voucher(String kode_voucher, boolean visible){
        // Only a user-entered code shows the wait dialog; the automatic check runs without it.
        if(visible){
            pDialog.setText("Mohon tunggu...");
            pDialog.show();
        }

        // harga is always tarif_tunai_backup, so checking a voucher twice does not discount twice.
        AndroidNetworking.post(_global_function.API_URL + "voucher_diskon/check/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kode_voucher", kode_voucher)
                .addBodyParameter("harga", tarif_tunai_backup)
                .addBodyParameter("category", category)
                .addBodyParameter("category_desc", category_desc)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            // On success the server supplies the code, the discount and
                            // harga_baru.
                            if (response.getString("status").equals("true")) {
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                // The field is written through the activity reference because the
                                // parameter kode_voucher shadows it.
                                MirotoPickup.this.kode_voucher = response.getString("kode_voucher");
                                diskon_voucher = response.getString("diskon_voucher");
                                // The cash and balance fares both become the new price.
                                tarif_tunai = response.getString("harga_baru");
                                tarif_saldo = response.getString("harga_baru");
                                String voucher = "Disc : " + _global_function.FormatRupiah(diskon_voucher);
                                btnVoucher.setText(voucher);
                            }else{
                                // A rejected code clears the voucher, shows the server's message
                                // and restores both fares from the backups.
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                btnVoucher.setText("Voucher");
                                MirotoPickup.this.kode_voucher = null;
                                diskon_voucher = null;
                                tarif_tunai = tarif_tunai_backup;
                                tarif_saldo = tarif_saldo_backup;
                            }
                            // option_coin deducts coin again from the new fare when the toggle is
                            // on. For example, harga_baru 12000 with 1000 coin shows 11000, with
                            // 15000 struck out.
                            option_bayar();
                            option_coin();
                            option_strike();
                            pDialog.dismiss();
                        }catch (JSONException e){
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
     * Timer for the driver-found dialog. driver_found creates it, and the OK button and onDestroy
     * cancel it.
     */
    private CountDownTimer countDownTimerGetDriver;
    /**
     * Cancels the current order on the backend. timeout "0" means the user cancelled; "1" means a
     * timeout or a Firebase write failure. On success, the driver's Firebase node is reset or
     * removed as the server instructs, the order node is deleted and ordering is re-enabled.
     */
    private void cancel_order(String msg, String timeout, String firebase_error){
        pDialog.setText(msg);
        pDialog.show();
        // "0" is sent as ket_batal "in request", and any other value as "timeout".
        String firebase_timeout = timeout.equals("0") ?  "in request" : "timeout";
        // status "3" is sent on every cancel, together with the raw timeout flag and the Firebase
        // error text.
        AndroidNetworking.post(_global_function.API_URL + "driver/json_cancel_order/")
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("status", "3")
                .addBodyParameter("ket_batal", firebase_timeout)
                .addBodyParameter("timeout", timeout)
                .addBodyParameter("firebase_error", firebase_error)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{

                            if (response.getString("status").equals("true")) {
                                String driver_block = response.getString("driver_exception");
                                // A returned driver list longer than 3 characters replaces
                                // driver_exception, so the next order skips those drivers.
                                if(driver_block.length() > 3){
                                    MirotoPickup.this.driver_exception = driver_block;
                                }
                                // Stops the search timer so it cannot retry an order that has been
                                // cancelled.
                                if(countDownTimer != null){
                                    countDownTimer.cancel();
                                }

                                // Reads the server address saved by createFirebaseServer in
                                // order_driver from a fresh session snapshot.
                                session = sessionManager.getSession();
                                String firebase_server = session.get("FIREBASE_SERVER");
                                final Firebase referenceDrivers = new Firebase(firebase_server).child("drivers");
                                // On a user cancel with reset_driver "1", the driver's node is
                                // overwritten with "cancelled" markers. On a timeout, it is
                                // deleted instead.
                                if(timeout.equals("0")){

                                    if(response.getString("reset_driver").equals("1")){
                                        Map<String, Object> driver = new HashMap<>();
                                        driver.put("order_id", "cancelled");
                                        driver.put("customer_id", "cancelled");
                                        referenceDrivers.child(driver_id).updateChildren(driver);
                                    }

                                    if(reference_order != null){
                                        reference_order.removeValue();
                                    }

                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                                }else{

                                    if(response.getString("reset_driver").equals("1")){
                                        referenceDrivers.child(driver_id).removeValue();
                                    }

                                    // The order node is removed in both cases once the backend
                                    // confirms.
                                    if(reference_order != null){
                                        reference_order.removeValue();
                                    }

                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Timeout, tidak ada respon dari driver.\nsilahkan order kembali", Toast.LENGTH_SHORT).show();
                                }
                                // Ordering is re-enabled only after a confirmed cancel.
                                findViewById(R.id.btnOrder).setEnabled(true);

                            }else{
                                // A refused, malformed or failed cancel closes the dialog,
                                // re-enables ordering and shows "Batalkan order gagal".
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Starts the search timeout for one attempt. Its ticks do nothing. When it finishes, it closes
     * the search dialog and, unless a driver was found, starts another attempt or, at 3 or more,
     * cancels the order as a timeout.
     */
    private void setCountdown(int countdown){
        // The duration is in milliseconds, so a countdown of 60000 waits one minute.
        countDownTimer = new CountDownTimer(countdown, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // Runs after the full duration unless cancelled, which happens when a driver accepts,
            // when the order is cancelled, or when the next attempt starts.
            public void onFinish() {
                showToCancelDialog.dismiss();

                // Example cycle: attempts 1 and 2 time out and retry, attempt 3 broadcasts, and
                // its timeout calls cancel_order with timeout "1".
                if(!MirotoPickup.this.driver_found){
                    if(recall_order >= 3){
                        cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", "-");
                    }else{
                        order_driver(order_origin_latitude, order_origin_longitude , order_distance);
                    }
                }
            }
        }.start();
    }

    /**
     * Asks whether the user already has an order in this category. If so, and the screen is still
     * alive, it offers to keep ordering or to view that order. Failures and malformed responses
     * are ignored.
     */
    private void cek_transaksi(){
        // Runs from onCreate, in parallel with init and the map setup.
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_cek/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("category", category)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            String status = response.getString("status");
                            // Only a "true" status shows the dialog.
                            if (status.equals("true")) {

                                // The response can arrive after the user has left, so no dialog is
                                // shown on a finishing or destroyed activity.
                                if (!isFinishing() && !isDestroyed()) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(MirotoPickup.this).create();
                                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                                    View dialogView = inflater.inflate(R.layout.template_confirm, null);
                                    Button btnConfirm = (Button) dialogView.findViewById(R.id.btnYa);
                                    Button btnCancel = (Button) dialogView.findViewById(R.id.btnTidak);
                                    TextView txt_content = (TextView) dialogView.findViewById(R.id.txt_content);

                                    txt_content.setText("Kamu telah melakukan order sebelumya. Silahkan pilih lihat order atau order lagi");
                                    btnConfirm.setText("Order Lagi");
                                    btnCancel.setText("Lihat order");

                                    // "Order Lagi" only closes the dialog and stays on this
                                    // screen.
                                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();
                                        }
                                    });

                                    // "Lihat order" opens Dashboard with SHOW_ORDER "1" and closes
                                    // this screen.
                                    btnCancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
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
                        }catch (JSONException e){

                        }
                    }
                    // Network errors are ignored, and the user can order as usual.
                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

}
