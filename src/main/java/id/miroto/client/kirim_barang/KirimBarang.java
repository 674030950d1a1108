/*
 * Runs the map screen for booking a goods delivery. The user sets a pickup point and a destination
 * by dragging the map under a fixed pin, by address search or from history. setDestination places
 * markers and calls autoZoom, which asks check_driver_tersedia for route and price. Its reply
 * fills the tariff fields that option_bayar, option_coin and option_strike keep in step.
 * order_driver then posts the order and writes a request node to Firebase. listener_order,
 * setCountdown and cancel_order react to the driver's answer or to a timeout, retrying until
 * recall_order reaches 3. Most state is shared fields read later by main-thread callbacks, so call
 * order matters.
 */
package id.miroto.client.kirim_barang;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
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

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import id.miroto.client._readContactPermission;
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
 * Acts as both the map-ready callback and the maps-SDK-initialized callback. Permission handling
 * comes from _runtimePermission. onResume calls requestAppPermission, and the overridden
 * onPermissionGranted is where the map fragment is asked for its map, so onMapReady can only
 * follow a reported grant.
 */
public class KirimBarang extends _runtimePermission implements OnMapReadyCallback, OnMapsSdkInitializedCallback {
    /**
     * Records which map type the switch button last applied. True means normal tiles with dark
     * title text and a black back icon. False means satellite tiles with white title text and a
     * white back icon.
     */
    private boolean mapTypeNormal = true;
    private GoogleMap mMap;
    private ImageView imageBack, fromMarker, toMarker, barang;
    private TextView txtTitle, txtJarakTempuh, txtWaktuTempuh, txtTarif, txtTarifStrike, txtCoin, txtFailed, barang_text;
    private LinearLayout btnCoin, barang_kiriman;
    private Button btnFrom, btnTo, btnVoucher, btnCatatan;
    private DelayAutoCompleteTextView txtLokasiJemput, txtLokasiTujuan;
    private Marker markerFrom, markerTo;
    private Polyline polyline = null;
    private Spinner txtType, txtMetodeBayar;
    private ArrayList<String> tipe_kendaraan;
    private String category, category_desc, vehicle_type, title, alamatFrom, alamatFromFull, alamatTo, alamatToFull, kabupaten;
    /**
     * latLngFrom and latLngTo are the chosen pickup and destination; autoZoom does nothing until
     * both are set. latLng is the user's last accepted position. location_picker is the map
     * centre, refreshed each time the camera stops. latLngDriver is overwritten for every marker
     * that driver_marker adds.
     */
    private LatLng latLngFrom, latLngTo, latLng, latLngDriver, location_picker;
    /**
     * autoZoom is true while the camera frames the whole route; the camera move and idle listeners
     * then skip their pin and button toggles. Either address field gaining focus sets it back to
     * false, and picking mode resumes.
     */
    private boolean isGPS, autoZoom = false;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    private _pDialog pDialog;
    private AutocompleteAdapter autocompleteAdapter;
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    private boolean permissionGranted = false;
    /**
     * Markers of nearby drivers added by driver_marker. autoZoom removes each of them from the map
     * before asking for a new price.
     */
    private List<Marker> markerDriver = new ArrayList<Marker>();
    /**
     * Single background thread. init uses it to fetch the messaging token and to build the
     * platform location listener; onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<String> arrayMetodeBayar;
    private SpinnerAdapterMetodeBayar adapterMetodeBayar;
    private SpinnerAdapter adapter;
    /**
     * Uptime in milliseconds of the last accepted order tap; used to drop repeat taps that come
     * within 1500 ms.
     */
    private long mLastClickTime = 0;
    /**
     * reference_order points at the current order request node and carries valueEventListener.
     * reference_drivers is the chosen driver's node, written once the request node has been
     * stored.
     */
    private Firebase reference_order, reference_drivers;
    private ValueEventListener valueEventListener;
    /**
     * countDownTimer limits how long one order attempt waits for a driver answer.
     * countDownTimerGetDriver runs the 10 second auto-continue of the driver-found dialog.
     */
    private CountDownTimer countDownTimer, countDownTimerGetDriver;
    /**
     * Wait time taken from the order reply. It is passed straight to CountDownTimer as
     * millisInFuture, so it is read as milliseconds.
     */
    private int countdown;
    /**
     * Tariffs are decimal strings, parsed with Integer.parseInt wherever arithmetic is done. The
     * _backup copies hold the price from the last availability check; the order and voucher
     * requests send these. tarif_tunai and tarif_saldo are the current prices after voucher and
     * coin. coin_used is the coin amount applied, and is_coin is "1" while coin use is on.
     */
    private String deviceToken, tarif_tunai, tarif_saldo, order_id, locationPickerStreetName, locationPickerStreetNameFull, order_points, order_destination_latlng, tarif_tunai_backup, tarif_saldo_backup, coin, is_coin, coin_used;
    private Double order_origin_latitude, order_origin_longitude;
    /**
     * driver_exception is sent with availability and order requests. It takes the id of a driver
     * who rejected, or the value a cancel reply returns; "-" means none.
     */
    private String order_origin_latlng, order_distance, diskon_voucher, kode_voucher, catatan, driver_id, driver_exception;
    private AlertDialog showToCancelDialog;
    protected LocationManager locationManager;
    private LocationListener gpsLocationListener;
    private HistorySqliteHelper sqliteHelper;
    /**
     * Set true when a driver confirms, so a wait timer that finishes afterwards neither retries
     * nor cancels.
     */
    boolean driver_found;
    /**
     * last_payment is taken from the availability reply only when QRIS is supported; option_bayar
     * then preselects the QRIS entry. Otherwise it stays "-".
     */
    private String last_payment = "-";
    /**
     * Counts order attempts in the current booking. A value of 3 or more switches broadcast_order
     * to "1", and a timeout or rejection then ends the search instead of retrying.
     */
    private int recall_order = 0;
    private String broadcast_order = "0";
    /**
     * qris_support, is_bo and tambah_ongkir are "0"/"1" flags copied from the availability reply.
     * tambahan_ongkir is the extra fee shown in the search dialog.
     */
    private String qris_support = "0";
    private String is_bo = "0";
    private String tambah_ongkir = "0";
    private int tambahan_ongkir = 0;
    /**
     * The search dialog last shown by show_dialog. order_driver dismisses it before posting a new
     * attempt, so repeated attempts do not stack dialogs.
     */
    AlertDialog dialog_order = null;

    /**
     * Shipment details filled by the goods dialog. order_driver will not post until all five are
     * non-null, and item_kiriman serialises them into the request.
     */
    String nama_barang, nama_pengirim, kontak_pengirim, nama_penerima, kontak_penerima;

    /**
     * Reads the booking parameters from the intent, prepares history storage and the session,
     * checks for an earlier transaction, then builds the UI in init. The map itself loads later,
     * after permission is granted.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The renderer is requested before setContentView inflates the map fragment. Firebase gets
        // the Android context here, before any Firebase reference is built in the order flow.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        setContentView(R.layout.kirim_barang);
        Firebase.setAndroidContext(this);
        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        // The vehicle type is read from the intent only when the session flag IS_BENTOR is "1";
        // otherwise it is fixed to "motor". If the intent lacks the extra, vehicle_type stays null
        // and check_driver_tersedia finishes the activity.
        if (_sessionManager.getValue(this,"IS_BENTOR").equals("1")) {
            vehicle_type = intent.getStringExtra("vehicle_type");
        } else {
            vehicle_type = "motor";
        }
        title = intent.getStringExtra("title");
        // The history table is created up front, so order_driver can insert the destination and
        // the address search can offer it later.
        sqliteHelper = HistorySqliteHelper.getInstance(this);
        sqliteHelper.createTable(sqliteHelper.getReadableDatabase());
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        // session must be loaded before this call, because cek_transaksi sends the client ID from
        // it. The check runs in parallel with init, and its dialog shows only if the activity is
        // still alive when the reply arrives.
        cek_transaksi();
        init();
    }

    private void install_listener() {
        // Builds a platform location listener. It forwards each fix to setLocationUpdate, sets
        // isGPS when the provider turns on, and removes itself and clears isGPS when the provider
        // turns off.
        gpsLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLocationUpdate(location);
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle b) {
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
        };
    }

    private void getToken() {
        // The token arrives asynchronously. Until it does, deviceToken stays null and order_driver
        // sends "-" as customer_token.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                deviceToken = s;
            }
        });
    }

    private void driver_found(View v, String nama, String photo, float rating, String kendaraan, String nopol, String order_id_found, String driver_id_found) {
        // Hides the price panel and shows a non-cancelable dialog with the driver's photo, rating,
        // vehicle and plate. The OK button and the 10 second timer lead to the same exit. With
        // both ids present, ActiveOrder opens with the order id and driver id; otherwise the
        // activity just finishes.
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        final AlertDialog dialogDriverCancel = new AlertDialog.Builder(KirimBarang.this).create();
        LayoutInflater inflater = LayoutInflater.from(KirimBarang.this);
        View dialogView = inflater.inflate(R.layout.active_order_driver_found_alert, null);
        CircleImageView img_driver = (CircleImageView)dialogView.findViewById(R.id.img_driver);
        TextView nama_driver = (TextView)dialogView.findViewById(R.id.nama_driver);
        RatingBar ratingBar = dialogView.findViewById(R.id.rating);
        TextView txt_kendaraan = dialogView.findViewById(R.id.txt_kendaraan);
        TextView txt_nopol = dialogView.findViewById(R.id.txt_nopol);
        Button btnOK_lanjut = (Button)dialogView.findViewById(R.id.btnOK_lanjut);
        nama_driver.setText(nama);
        // The photo URL joins the session's UPLOAD_PATH, the driver_image_path string resource and
        // the file name from the server, with no separators added.
        Glide.with(getApplicationContext())
                .load(_sessionManager.getValue(this,"UPLOAD_PATH")+ getString(R.string.driver_image_path)+photo)
                .into(img_driver);
        ratingBar.setRating(rating);
        txt_kendaraan.setText(kendaraan);
        txt_nopol.setText(nopol);
        btnOK_lanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled first, so its onFinish cannot start ActiveOrder a second
                // time after this click.
                countDownTimerGetDriver.cancel();
                dialogDriverCancel.dismiss();
                if (order_id_found != null && driver_id_found != null) {
                    Intent i = new Intent(getApplicationContext(), ActiveOrder.class);
                    i.putExtra("ORDERID", order_id_found);
                    i.putExtra("TOMOBILE", driver_id_found);
                    startActivity(i);
                    finish();
                } else {
                    finish();
                }
            }
        });
        dialogDriverCancel.setView(dialogView);
        dialogDriverCancel.setCancelable(false);
        dialogDriverCancel.show();
        // Ticks every second and writes the remaining whole seconds on the button; integer
        // division floors the value. For example, 7400 ms left shows "OK (7)".
        countDownTimerGetDriver = new CountDownTimer(10000, 1000 ) {
            public void onTick(long millisUntilFinished) {
                String text = "OK (" + String.valueOf(millisUntilFinished / 1000) + ")";
                btnOK_lanjut.setText(text);
            }
            public void onFinish() {
                dialogDriverCancel.dismiss();
                if (order_id_found != null && driver_id_found != null) {
                    Intent i = new Intent(getApplicationContext(), ActiveOrder.class);
                    i.putExtra("ORDERID", order_id_found);
                    i.putExtra("TOMOBILE", driver_id_found);
                    startActivity(i);
                    finish();
                } else {
                    finish();
                }
            }
        }.start();
    }

    private void init() {
        // Every AndroidNetworking call in this activity goes through this client. Any request that
        // takes more than 10 seconds to connect or to read fails into its onError branch.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);
        // Lays the content out under a transparent status bar, so the map reaches the top edge of
        // the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        pDialog = new _pDialog(this, "");
        // Gives the dismiss calls in timers and listeners an object before the first order.
        // order_driver replaces it with a new dialog for each search.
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

        // With bentor support, the type spinner offers Random, Motor and Bentor. Each selection
        // replaces vehicle_type and reruns autoZoom, which prices the route again when both points
        // are set.
        if ( _sessionManager.getValue(this,"IS_BENTOR").equals("1") ) {
            typeContainer.setVisibility(View.VISIBLE);
            tipe_kendaraan = new ArrayList<String>();
            adapter = new SpinnerAdapter(this, tipe_kendaraan);
            // The spinner position indexes tipe_kendaraan, so the order of these three adds sets
            // what positions 0 to 2 mean.
            adapter.clear();
            tipe_kendaraan.add("Random");
            tipe_kendaraan.add("Motor");
            tipe_kendaraan.add("Bentor");
            txtType.setAdapter(adapter);
            txtType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @SuppressLint("LongLogTag")
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                    // vehicle_type takes the label text itself, for example "Bentor", and that
                    // text is what the requests send as type.
                    vehicle_type = tipe_kendaraan.get(position);
                    autoZoom();
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } else {
            typeContainer.setVisibility(View.GONE);
        }

        btnCoin = findViewById(R.id.btnCoin);
        txtCoin = findViewById(R.id.txtCoin);
        txtMetodeBayar = findViewById(R.id.txtMetodeBayar);

        // arrayMetodeBayar backs the payment spinner. Position 0 is Tunai, 1 is Saldo and 2 is
        // QRIS when present; option_bayar and this listener select and read by these positions.
        arrayMetodeBayar = new ArrayList<String>();
        adapterMetodeBayar = new SpinnerAdapterMetodeBayar(this, arrayMetodeBayar);
        mp_default();

        txtMetodeBayar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                String metode_bayar = arrayMetodeBayar.get(position);
                // Balance payment is refused while IS_PIN_ACTIVE is "0". A toast appears and the
                // spinner is pushed back to position 0.
                if ( session.get("IS_PIN_ACTIVE").equals("0") && metode_bayar.equals("Saldo") ) {
                    Toast.makeText(getApplicationContext(), "Saldo belum aktif, pembayaran menggunakan saldo miroto tidak dapat dilakukan", Toast.LENGTH_LONG).show();
                    txtMetodeBayar.setSelection(0);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        btnCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles coin use. option_coin then recomputes the price and may switch coin use
                // back off, and option_strike shows or hides the old price. check_driver_tersedia
                // also reaches this handler through performClick when the coin balance meets the
                // autocoin threshold.
                if ( is_coin.equals("1") ) {
                    is_coin = "0";
                } else {
                    is_coin = "1";
                }
                option_coin();
                option_strike();
            }
        });

        // Tells the shared autocomplete source which category is being booked before the adapter
        // is built. Both address fields use this one adapter.
        _global_function.setAuutocompleteCategory(category);
        ArrayList<AutocompleteModel> data = new ArrayList<>();
        autocompleteAdapter = new AutocompleteAdapter(this, data);

        txtLokasiJemput.setLoadingIndicator( (ProgressBar) findViewById(R.id.txtLokasiJemputLoading ));
        txtLokasiJemput.setClearButton((ImageView) findViewById(R.id.txtLokasiJemputClear));
        txtLokasiJemput.setAdapter( autocompleteAdapter );
        txtLokasiJemput.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                    // Items with an empty id are skipped. The place is resolved by
                    // get_place_geocoder with "name, address" as the query, and the name alone
                    // becomes the short label.
                    if ( autocompleteAdapter.getCount() > 0 && !"".equals(autocompleteAdapter.getItem(position).getId())) {
                        autocompleteAdapter.getItem(position).getId();
                        String alamatFrom = autocompleteAdapter.getItem(position).getNama();
                        String alamatFromFull = autocompleteAdapter.getItem(position).getNama() + ", " + autocompleteAdapter.getItem(position).getAlamat();
                        // Geocoding runs as an AsyncTask; the marker and focus changes happen in
                        // its onPostExecute.
                        new get_place_geocoder( "from", alamatFrom, alamatFromFull).execute();
                    }
                }
            }
        );

        txtLokasiTujuan.setLoadingIndicator( (ProgressBar) findViewById(R.id.txtLokasiTujuanLoading ));
        txtLokasiTujuan.setClearButton((ImageView) findViewById(R.id.txtLokasiTujuanClear));
        txtLokasiTujuan.setAdapter( autocompleteAdapter );
        txtLokasiTujuan.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                    if ( autocompleteAdapter.getCount() > 0) {
                        // History items already carry coordinates and a kabupaten, so they are
                        // applied at once without geocoding. Their stored latitude and longitude
                        // strings must parse as doubles.
                        if ( autocompleteAdapter.getItem(position).getId().equals("history")){
                            Double latitude = Double.parseDouble(autocompleteAdapter.getItem(position).getLatitude());
                            Double longitude = Double.parseDouble(autocompleteAdapter.getItem(position).getLongitude());
                            latLngTo = new LatLng(latitude, longitude);
                            kabupaten = autocompleteAdapter.getItem(position).getKabupaten();
                            alamatTo = autocompleteAdapter.getItem(position).getNama();
                            alamatToFull = autocompleteAdapter.getItem(position).getAlamat();
                            txtLokasiTujuan.clearFocus();
                            setDestination("to", latLngTo);
                            // While the pickup is still empty, focus moves to it, so the user is
                            // led on to set the second point.
                            if ( latLngFrom == null ) {
                                txtLokasiJemput.requestFocus();
                            }
                        } else {
                            autocompleteAdapter.getItem(position).getId();
                            String alamatTo = autocompleteAdapter.getItem(position).getNama();
                            String alamatToFull = autocompleteAdapter.getItem(position).getNama() + ", " + autocompleteAdapter.getItem(position).getAlamat();
                            new get_place_geocoder( "to", alamatTo, alamatToFull).execute();
                        }
                    }
                }
            }
        );

        setFind();
        // Token fetch and listener creation run off the main thread. The runnable posted back to
        // the main looper has no body.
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

        // Asks the system to turn on location services; the answer only updates isGPS.
        new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                isGPS = isGPSEnable;
            }
        });
    }

    /**
     * Resets the payment choices to Tunai and Saldo. Used at startup and when the availability
     * reply says QRIS is not supported.
     */
    private void mp_default() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Same as mp_default, with QRIS added at position 2; option_bayar picks that position when
     * last_payment is QRIS.
     */
    private void mp_qris() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        arrayMetodeBayar.add("QRIS");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Sets or clears window flag bits in place and writes the attributes back. Example: flags
     * 0b1100 with bits 0b0100 and on false gives 0b1000; with on true the flags stay 0b1100.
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

    private void setFind() {
        // All three views of the goods row open the same shipment details dialog, passing the view
        // that currently has focus.
        barang_kiriman = findViewById(R.id.barang_kiriman);
        barang = findViewById(R.id.barang);
        barang_text = findViewById(R.id.barang_text);
        barang_kiriman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_barang(getCurrentFocus());
            }
        });
        barang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_barang(getCurrentFocus());
            }
        });
        barang_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_barang(getCurrentFocus());
            }
        });
        // Focusing the destination field switches to destination picking. The destination pin and
        // its confirm button show, the pickup controls and result panel hide, and autoZoom is
        // cleared so the camera listeners toggle controls again. The camera goes to the chosen
        // destination if there is one, otherwise to the user's position.
        txtLokasiTujuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (txtLokasiTujuan.getText().length() > 0) {
                        findViewById(R.id.txtLokasiTujuanClear).setVisibility(View.VISIBLE);
                    }
                    // While the destination is being picked, its own marker hides so it does not
                    // sit under the fixed centre pin. The pickup marker stays visible for
                    // reference.
                    if (markerFrom != null) {
                        markerFrom.setVisible(true);
                    }
                    if (markerTo != null) {
                        markerTo.setVisible(false);
                    }
                    autoZoom = false;
                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnFrom.setVisibility(View.GONE);
                    fromMarker.setVisibility(View.GONE);
                    btnTo.setVisibility(View.VISIBLE);
                    toMarker.setVisibility(View.VISIBLE);
                    if (latLngTo != null) {
                        animateCameraTo();
                    } else {
                        animateCamera();
                    }
                }
            }
        });
        // Mirrors the destination focus handler for the pickup field, with the roles of the two
        // markers and the two pins swapped.
        txtLokasiJemput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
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
                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnFrom.setVisibility(View.VISIBLE);
                    fromMarker.setVisibility(View.VISIBLE);
                    btnTo.setVisibility(View.GONE);
                    toMarker.setVisibility(View.GONE);
                    if ( latLngFrom == null ) {
                        animateCamera();
                    } else {
                        animateCameraFrom();
                    }
                }
            }
        });
        findViewById(R.id.txtLokasiJemputClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the text view when "Clear" button is clicked
                txtLokasiJemput.setText("");
                txtLokasiJemput.requestFocus();
            }
        });
        findViewById(R.id.txtLokasiTujuanClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the text view when "Clear" button is clicked
                txtLokasiTujuan.setText("");
                txtLokasiTujuan.requestFocus();
            }
        });
        // The confirm buttons reverse-geocode the current map centre, location_picker, into the
        // chosen end of the route.
        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new getGeocoder("from").execute();
            }
        });
        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new getGeocoder("to").execute();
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
        // Retry after a failed price check reruns autoZoom, which clears driver markers and asks
        // for the price again.
        findViewById(R.id.btnCobaLagi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoZoom();
            }
        });
        findViewById(R.id.btnOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: a tap within 1500 ms of the last accepted tap is ignored. Example:
                // taps at 10.0 s and 11.2 s send one order; a later tap at 11.6 s sends another.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // A manual order starts a new attempt series. The retry counter and broadcast flag
                // are reset before order_driver increments and derives them.
                recall_order = 0;
                broadcast_order = "0";
                // Uses the origin coordinates and distance saved by the last successful price
                // check.
                order_driver(order_origin_latitude, order_origin_longitude, order_distance);
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping an empty destination field opens the suggestion list without typing. Returning
        // false lets the field still handle the touch as usual.
        txtLokasiTujuan.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if ( txtLokasiTujuan.getText().toString().equals("") ) {
                        txtLokasiTujuan.setAdapter(autocompleteAdapter);
                        txtLokasiTujuan.showDropDown();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clears markers, the route line, the result panel and both address texts. latLngFrom and
     * latLngTo keep their values.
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
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        txtLokasiTujuan.setText("");
        txtLokasiJemput.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        title = intent.getStringExtra("title");
        // The screen is reset on resume only when no point has been chosen, so returning from the
        // contact picker or settings keeps a booking in progress.
        if ( latLngFrom == null && latLngTo == null ) {
            reset_view();
        }
        // Permission is requested on every resume until it is granted; the grant callback is what
        // loads the map.
        if (!permissionGranted) {
            requestAppPermission();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
        // getMapAsync later calls onMapReady, with this activity as the callback.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(KirimBarang.this);
    }

    private void fused_location_activator() {
        // Continuous high-accuracy updates: a nominal 1 s interval, no more than one every 500 ms,
        // batch delay capped at 500 ms, and waiting for an accurate first fix. Fixes go to
        // locationCallback.
        FusedLocationProviderClient fusedLocationProviderClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();
        // The request stops only when both fine and coarse permission are missing; either one lets
        // it through.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void once_fused_location_activator() {
        // A high-accuracy request with default intervals, delivered on the calling thread's looper
        // to the same locationCallback.
        FusedLocationProviderClient fusedLocationProviderClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Looper looper = Looper.myLooper();
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, looper);
    }

    private FusedLocationProviderClient getFusedLocationProviderClient() {
        // Created lazily, once. unregisterForLocationUpdates relies on this same instance to
        // remove the callback.
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationProviderClient;
    }

    /**
     * Only the latest fix in each result batch is passed on.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location lastLocation = locationResult.getLastLocation();
            setLocationUpdate(lastLocation);
        }
    };

    private void setLocationUpdate(Location location) {
        // Fixes are ignored until the map exists. A fix with an accuracy radius above 2 m is taken
        // and saved to the session. A radius of 2 m or less falls back to the session's stored
        // coordinates. Example: accuracy 12.0 stores the new point; accuracy 1.5 reuses LATITUDE
        // and LONGITUDE from the session map.
        if ( mMap != null ) {
            if ( location.getAccuracy() > 2 ) { /* cuma bisa diatas 2 meter */
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                latLng = new LatLng(latitude, longitude);
                sessionManager.createLocation(String.valueOf(latitude), String.valueOf(longitude));
            } else {
                double latitude = Double.parseDouble(session.get("LATITUDE"));
                double longitude = Double.parseDouble(session.get("LONGITUDE"));
                latLng = new LatLng(latitude, longitude);
            }
        }
    }

    private void animateCamera() {
        // With no known position the camera does not move; the user is asked to enable location
        // instead.
        if ( latLng != null ) {
            mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( latLng, 15.2f ), 1000, null);
        } else {
            new _GpsUtils( this ).turnGPSOn(new _GpsUtils.onGpsListener() {
                @Override
                public void gpsStatus(boolean isGPSEnable) {
                    isGPS = isGPSEnable;
                }
            });
        }
    }

    private void animateCameraTo() {
        // animateCameraTo and animateCameraFrom assume the point and the map both exist. The focus
        // handlers check the point before calling them.
        mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( latLngTo, 15.2f ), 500, null);
    }

    private void animateCameraFrom() {
        mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( latLngFrom, 15.2f ), 500, null);
    }

    /**
     * Hides the soft keyboard, using the window token of the content root; without that root
     * nothing happens.
     */
    private void closeKeyboard(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        if(view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Without location permission the activity closes, because the my-location layer enabled
        // below needs it.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            finish();
        } else {
            // The built-in blue position dot shows, but its button is hidden; the toMyLocation
            // view calls animateCamera instead.
            mMap.setMyLocationEnabled(true);
            mMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            // Zoom is bounded between 10.9 and 19.5. The fixed levels 15.2 and 14 used in this
            // class fall inside that range.
            mMap.setMaxZoomPreference(19.5f);
            mMap.setMinZoomPreference(10.9f);

            // The platform's last known fix, when there is one, gives a starting view before fused
            // updates arrive.
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String provider = manager.getBestProvider(new Criteria(), false);
            Location location = manager.getLastKnownLocation(provider);

            if ( location != null ) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng( latitude, longitude ));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(14);
                mMap.moveCamera(center);
                mMap.animateCamera(zoom, 1, null);
            }

            // Continuous fused updates start only now, since setLocationUpdate ignores fixes while
            // the map is null.
            fused_location_activator();

            if ( mMap != null ) {
                mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // location_picker is refreshed after every camera stop, so the confirm
                        // buttons always geocode the point under the centre pin.
                        location_picker = mMap.getCameraPosition().target;
                        if ( !autoZoom ) {
                            findViewById(R.id.markerContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.loadingContainer).setVisibility(View.GONE);
                        }
                    }
                });

                // While the user drags the map, the confirm buttons hide and a loading indicator
                // shows until the camera stops.
                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if ( !autoZoom ) {
                            findViewById(R.id.btnContainer).setVisibility(View.GONE);
                            findViewById(R.id.markerContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Returning true consumes marker taps. The map then shows no info window and does
                // not move the camera to the tapped marker.
                mMap.setOnMarkerClickListener(
                    new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker arg0) {
                            return true;
                        }
                    }
                );

                // If the session already holds a saved position, that position becomes latLng and
                // nearby drivers are fetched around it.
                if ( session.get("LATITUDE").length() > 1 ) {
                    String latitude = session.get("LATITUDE");
                    String longitude = session.get("LONGITUDE");
                    latLng = new LatLng( Double.parseDouble(latitude), Double.parseDouble(longitude) );
                    driver_marker(session.get("ID"), latitude, longitude);
                }
            }

            // Switches between satellite and normal tiles, and changes the title colour and back
            // icon so both stay readable on each.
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

            findViewById(R.id.toMyLocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateCamera();
                }
            });
        }
    }

    private void setDestination(String mode, LatLng latLng) {
        // Does nothing until the map is ready or when the point is null. Each end keeps at most
        // one marker: the old one is removed before the new one is added.
        if ( mMap != null && latLng != null ) {
            if (mode.equals("from")) {
                if (markerFrom != null) {
                    markerFrom.remove();
                }
                markerFrom = mMap.addMarker(new MarkerOptions().position( latLng )
                    .title("Belanja dari lokasi ini").icon(BitmapDescriptorFactory.fromResource(R.drawable.goods_marker)));
            } else if (mode.equals("to")) {
                if (markerTo != null) {
                    markerTo.remove();
                }
                markerTo = mMap.addMarker(new MarkerOptions().position( latLng )
                    .title("Delivery ke lokasi ini").icon(BitmapDescriptorFactory.fromResource(R.drawable.to_marker)));
            }
            // Once both ends exist, the keyboard closes, the old route line goes, both markers are
            // made visible and autoZoom starts pricing.
            if ( latLngFrom != null && latLngTo != null ) {
                closeKeyboard(this);
                if (polyline != null) {
                    polyline.remove();
                }
                markerFrom.setVisible(true);
                markerTo.setVisible(true);
                Location locatFrom = new Location("");
                locatFrom.setLatitude( latLngFrom.latitude );
                locatFrom.setLongitude( latLngFrom.longitude );
                Location locatTo = new Location("");
                locatTo.setLatitude( latLngTo.latitude );
                locatTo.setLongitude( latLngTo.longitude );
                locatFrom.distanceTo(locatTo);
                autoZoom();
            }
        }
    }

    private void autoZoom() {
        // Needs both points. Clears driver markers and requests price and route. autoZoom is set
        // before the field texts change, so the focus and camera handlers see it. Writes the short
        // labels into the fields, hides every panel except the result panel with its loading
        // shimmer, then frames both markers.
        if ( latLngFrom == null || latLngTo == null ) {
            return;
        }
        if ( markerDriver != null ) {
            for ( int i=0; i<markerDriver.size(); i++ ) {
                markerDriver.get(i).remove();
            }
        }
        // The request runs asynchronously; its reply or its failure later replaces the shimmer.
        check_driver_tersedia(session.get("ID"), latLngFrom, latLngTo, latLngFrom.latitude, latLngFrom.longitude);
        autoZoom = true;
        // Text is rewritten only when it differs, which avoids needless changes to the
        // autocomplete fields.
        if (!txtLokasiJemput.getText().toString().equals( alamatFrom )) {
            txtLokasiJemput.setText( alamatFrom );
            txtLokasiJemput.clearFocus();
        }
        if (!txtLokasiTujuan.getText().toString().equals( alamatTo )) {
            txtLokasiTujuan.setText( alamatTo );
            txtLokasiTujuan.clearFocus();
        }
        barang_kiriman.setVisibility(View.GONE);
        findViewById(R.id.markerContainer).setVisibility(View.GONE);
        findViewById(R.id.btnContainer).setVisibility(View.GONE);
        findViewById(R.id.failedContainer).setVisibility(View.GONE);
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.resultContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingShimmer).setVisibility(View.VISIBLE);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Positions are read from the marker objects, so setDestination must have placed both
        // markers before this runs.
        builder.include(markerFrom.getPosition());
        builder.include(markerTo.getPosition());
        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        // The bounds are fitted into a square the width of the screen, with 20% of that width as
        // padding. Example: 1080 px wide gives a 1080 by 1080 area with 216 px padding.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, width, (int) (width * 0.2));
        mMap.animateCamera(cu);
    }

    /**
     * Removes fused updates and the platform listener, each only when its owner exists.
     */
    private void unregisterForLocationUpdates() {
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(gpsLocationListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Timers, location updates, the order listener and the executor are stopped, so their
        // callbacks stop reaching this activity once it is destroyed.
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

    @SuppressLint({"Range", "LongLogTag"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 99 recentres the camera whether the result is OK or cancelled, provided a
        // position is known.
        if (requestCode == 99) {
            switch (resultCode) {
                case RESULT_OK:
                    if ( latLng != null ) {
                        animateCamera();
                    }
                    return;
                case RESULT_CANCELED:
                    if ( latLng != null ) {
                        animateCamera();
                    }
                    return;
            }
        } else if (requestCode == 1003) {
            // Request 1003 is the sender contact pick. The first row's name and number are read.
            // The number loses dashes and spaces, and +62 is replaced by 0; for example "+62
            // 811-22" becomes "081122".
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String phone = phoneNumber.replace("-", "").replace(" ", "").replace("+62", "0");
                        // Sender data goes out with empty recipient fields. The dialog's receiver
                        // uses the non-empty sender contact to decide which pair of fields to
                        // fill.
                        send_command( contactName, phone, "", "" );
                    }
                    cursor.close();
                }
            }
        } else if (requestCode == 1004) {
            // Request 1004 handles the recipient pick the same way and fills the recipient half of
            // the broadcast.
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String phone = phoneNumber.replace("-", "").replace(" ", "").replace("+62", "0");
                        send_command( "", "", contactName, phone );
                    }
                    cursor.close();
                }
            }
        }
    }

    private void send_command( String nama_pengirim, String kontak_pengirim, String nama_penerima, String kontak_penerima ) {
        // Sends the picked contact as a local broadcast on "trigger_kontak". The receiver
        // registered by an open goods dialog turns it into field text.
        Intent intent = new Intent("trigger_kontak");
        intent.putExtra("nama_pengirim", nama_pengirim);
        intent.putExtra("kontak_pengirim", kontak_pengirim);
        intent.putExtra("nama_penerima", nama_penerima);
        intent.putExtra("kontak_penerima", kontak_penerima);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

    // Decodes an encoded polyline string into a list of coordinates
    public List<LatLng> decodeOverviewPolyLinePonts(String encodedPath) {
        List<LatLng> points = new ArrayList<>();
        // Null or empty input gives an empty list.
        if (encodedPath == null || encodedPath.isEmpty()) {
            return points;
        }
        if ( encodedPath.trim().length() > 0 ) {
            int len = encodedPath.length();
            int index = 0;
            int lat = 0;
            int lng = 0;

            // Each point is two variable-length values, latitude then longitude. Each value is a
            // delta from the previous point.
            while (index < len) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    // Each character minus 63 gives 5 data bits and a continuation bit (0x20).
                    // Chunks are ORed in from low bits to high. Example: 'A' is 65, so b is 2,
                    // there is no continuation, and result is 2.
                    b = encodedPath.charAt(index++) - 63;
                    result |= (b & 0x1F) << shift;
                    shift += 5;
                } while (b >= 0x20);

                // The low bit carries the sign. Result 2 gives +1, result 1 gives ~0, which is -1,
                // and result 0 gives 0.
                int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                lat += dlat;

                result = 0;
                shift = 0;
                do {
                    b = encodedPath.charAt(index++) - 63;
                    result |= (b & 0x1F) << shift;
                    shift += 5;
                } while (b >= 0x20);

                int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                lng += dlng;

                // Running totals are in units of 1e-5 degrees, so a total of 1 becomes 0.00001.
                double latitude = lat / 1E5;
                double longitude = lng / 1E5;
                LatLng position = new LatLng( latitude, longitude );
                points.add(position);
            }
        }
        return points;
    }

    /**
     * Puts the message in the failure panel with the retry button. The goods row, payment, address
     * and order controls are hidden.
     */
    private void order_failed(String message) {
        txtFailed.setText(message);
        barang_kiriman.setVisibility(View.GONE);
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.failedContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.VISIBLE);
    }

    /**
     * Posts the user's position, the requested vehicle type, category_desc and the session's
     * kabupaten. Adds one marker per driver in the reply, each kept in markerDriver.
     */
    private void driver_marker(final String client_id, final String latitude, final String longitude) {
        AndroidNetworking.post(_global_function.API_URL + "zona/driver_marker/")
            .addBodyParameter("client_id",client_id)
            .addBodyParameter("type", vehicle_type)
            .addBodyParameter("latitude", latitude)
            .addBodyParameter("longitude", longitude )
            .addBodyParameter("category_desc", category_desc )
            .addBodyParameter("kabupaten", _sessionManager.getValue(this,"KABUPATEN") )
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if ( response.getString("status").equals("true") ) {
                            JSONArray result = response.getJSONArray("result");
                            if ( result.length() > 0 ) {
                                BitmapDescriptor icon = null;
                                for ( int i = 0; i < result.length(); i++ ) {
                                    JSONObject driver = result.getJSONObject(i);
                                    String type = driver.getString("type");
                                    // The icon is chosen by driver type. A type that matches none
                                    // of the three keeps the icon from the previous iteration, or
                                    // null on the first.
                                    if (type.equals("motor")) {
                                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ojek_marker);
                                    } else if (type.equals("bentor")) {
                                        icon = BitmapDescriptorFactory.fromResource(R.drawable.bentor_marker);
                                    } else if (type.equals("mobil")) {
                                        icon = BitmapDescriptorFactory.fromResource(R.drawable.car_marker);
                                    }
                                    Double latitude = Double.parseDouble(driver.getString("latitude"));
                                    Double longitude = Double.parseDouble(driver.getString("longitude"));
                                    latLngDriver = new LatLng(latitude, longitude);
                                    // Gives each marker a random heading. A float in [0,1) is
                                    // scaled up and reduced modulo 360, giving a rotation from 0
                                    // up to 360 degrees.
                                    float bearing = (float) (new Random().nextFloat() * Integer.MAX_VALUE % 360);
                                    Marker driver_marker = mMap.addMarker(new MarkerOptions()
                                        .position(latLngDriver)
                                        .icon(icon)
                                        .rotation(bearing)
                                        .anchor(0.5f, 0.5f));
                                    markerDriver.add(driver_marker);
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        Log.e("Driver Marker", ex.toString());
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onError(ANError error) {
                    Log.e("Driver Marker", error.toString());
                }
            });
    }

    /**
     * Keeps check_driver_tersedia from running twice at once. It is set before the request and
     * cleared in both reply paths.
     */
    private boolean checked = false;

    private void check_driver_tersedia(final String client_id, LatLng locatFrom, LatLng locatTo, final Double latitude, final Double longitude) {
        // A null vehicle type ends the activity instead of sending a request.
        if ( vehicle_type == null ) {
            finish();
            return;
        }
        if ( checked ) {
            return;
        }
        checked = true;
        order_origin_latlng = locatFrom.latitude + "," + locatFrom.longitude;
        order_destination_latlng = locatTo.latitude + "," + locatTo.longitude;
        // Origin and destination go as "lat,lng" pairs in a Google Directions API query. The
        // server receives the whole query in directions_url.
        String directions_url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + order_origin_latlng + "&destination=" + order_destination_latlng;
        // The current kabupaten is saved to the session, so driver_marker later sends the same
        // area.
        _sessionManager.setValue(this, "KABUPATEN", kabupaten );
        recall_order = 0;
        broadcast_order = "0";
        // Coin use is switched off before each price check, so the autocoin performClick below
        // turns it on from a known state.
        is_coin = "0";
        txtTarifStrike.setVisibility(View.GONE);
        if ( driver_exception == null ) {
            // "-" is the placeholder for no excluded driver, so this parameter is never null.
            driver_exception = "-";
        }
        AndroidNetworking.post(_global_function.API_URL + "zona/check_driver_tersedia/")
            .addBodyParameter("client_id",client_id)
            .addBodyParameter("type", vehicle_type)
            .addBodyParameter("kabupaten", kabupaten )
            .addBodyParameter("directions_url", directions_url )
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
                    checked = false;
                    // Both reply paths re-enable the order button and clear the guard, so the next
                    // price check can run.
                    findViewById(R.id.btnOrder).setEnabled(true);
                    try {
                        if ( response.getString("status").equals("true") ) {
                            tarif_tunai = response.getString("tarif_tunai");
                            tarif_saldo = response.getString("tarif_saldo");
                            coin = response.getString("coin");
                            // Backups keep the undiscounted prices. Voucher and coin changes
                            // always start again from them.
                            tarif_tunai_backup = tarif_tunai;
                            tarif_saldo_backup = tarif_saldo;
                            String points = response.getString("points");
                            String distance = response.getString("distance");
                            String duration = response.getString("duration");
                            // The reply may change vehicle_type, for example when "Random" was
                            // chosen. Later order posts send the returned value.
                            vehicle_type = response.getString("vehicle_type");
                            order_points = points;
                            order_distance = distance;
                            order_origin_latitude = locatFrom.latitude;
                            order_origin_longitude = locatFrom.longitude;
                            if (polyline != null) {
                                polyline.remove();
                            }
                            // A points string of 3 characters or fewer counts as no route, and no
                            // line is drawn.
                            if ( order_points.length() > 3 ) {
                                List<LatLng> latLngList = decodeOverviewPolyLinePonts(points);
                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.addAll(latLngList);
                                polyline = mMap.addPolyline(polylineOptions
                                    .width(12)
                                    .color(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary))
                                    .geodesic(true));
                            }
                            String jarak = "Jarak : " + distance + " Km";
                            String waktu = "Waktu : " + duration + " Menit";
                            txtJarakTempuh.setText(jarak);
                            txtWaktuTempuh.setText(waktu);
                            btnVoucher.setText("Voucher");
                            // A new price drops any voucher applied earlier; the button text
                            // returns to its default.
                            kode_voucher = null;
                            diskon_voucher = null;
                            qris_support = response.getString("qris_support");
                            is_bo = response.getString("is_bo");
                            tambah_ongkir = response.getString("is_tambah_ongkir");
                            _global_function.setBIAYAQRIS( response.getString("qris_desc") );
                            // With QRIS support the payment list is rebuilt with three entries and
                            // takes the last used method. Otherwise it has two entries and
                            // last_payment is reset to "-".
                            if ( qris_support.equals("1") ) {
                                mp_qris();
                                last_payment = response.getString("last_payment");
                            } else {
                                mp_default();
                                last_payment = "-";
                            }
                            // These run in order: payment choice, then the coin adjustment of
                            // tarif_tunai, then the strike-through comparison against the backup.
                            option_bayar();
                            option_coin();
                            option_strike();

                            String autocoin = response.getString("autocoin");
                            // Example: coin "2300" and autocoin "1000" trigger performClick, which
                            // flips is_coin from "0" to "1" and applies the coin. Coin "800"
                            // leaves coin use off.
                            if ( Integer.parseInt(coin) >= Integer.parseInt(autocoin) ) {
                                btnCoin.performClick();
                            }

                            barang_kiriman.setVisibility(View.VISIBLE);
                            findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
                            findViewById(R.id.failedContainer).setVisibility(View.GONE);
                            findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
                            findViewById(R.id.btnOrder).setVisibility(View.VISIBLE);
                            findViewById(R.id.pembayaranContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.geocodingContainer).setVisibility(View.VISIBLE);
                            // The goods dialog opens automatically after every successful price
                            // check.
                            dialog_barang(getCurrentFocus());
                            String kode_voucher = response.getString("kode_voucher");
                            // A voucher code longer than 2 characters in the reply is validated
                            // quietly, without the progress dialog.
                            if ( kode_voucher.length() > 2 ) {
                                check_voucher(kode_voucher, false);
                            }
                        } else {
                            String message = response.getString("message");
                            order_failed(message);
                        }
                    } catch (JSONException ex) {
                        order_failed(getString(R.string.system_problem));
                        Log.e("Error Message",ex.toString());
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onError(ANError error) {
                    // A network failure puts the server-problem text in the failure panel;
                    // btnCobaLagi lets the user try again.
                    checked = false;
                    order_failed(getString(R.string.server_problem));
                    Log.e("Query Exception", error.toString());
                    findViewById(R.id.btnOrder).setEnabled(true);
                }
            });
    }

    /**
     * Reloads the session to read the current BALLANCE, then shows the cash price and coin balance
     * and preselects a method. Balance at or above tarif_saldo with PIN active selects Saldo.
     * Otherwise QRIS is selected if last used and listed, else Tunai. Example: BALLANCE 20000,
     * tarif_saldo 15000, PIN "0", last_payment "QRIS", three entries selects position 2.
     */
    private void option_bayar() {
        session = sessionManager.getSession();
        txtTarif.setText(_global_function.FormatRupiah( tarif_tunai ));
        txtCoin.setText(_global_function.FormatUang( coin ));
        if ( Integer.parseInt(session.get("BALLANCE")) >= Integer.parseInt(tarif_saldo)  ) {
            if ( session.get("IS_PIN_ACTIVE").equals("1") ) {
                txtMetodeBayar.setSelection(1);
            } else {
                if ( last_payment.equals("QRIS") ) {
                    if ( txtMetodeBayar.getCount() > 2 ) {
                        txtMetodeBayar.setSelection(2);
                    } else {
                        txtMetodeBayar.setSelection(0);
                    }
                } else {
                    txtMetodeBayar.setSelection(0);
                }
            }
        } else {
            if ( last_payment.equals("QRIS") ) {
                if ( txtMetodeBayar.getCount() > 2 ) {
                    txtMetodeBayar.setSelection(2);
                } else {
                    txtMetodeBayar.setSelection(0);
                }
            } else {
                txtMetodeBayar.setSelection(0);
            }
        }
    }

    /**
     * Recomputes tarif_tunai and coin_used from is_coin. When coin use is on, the coin is rounded
     * down to a multiple of 500, capped at the price and subtracted. Amounts under 500, or a zero
     * price, turn coin use back off. When off, the price is restored from the backup minus any
     * voucher discount.
     */
    private void option_coin() {
        coin_used = "0";
        if (is_coin.equals("1")) {
            String coin_nominal;
            // Up to three digits: 0 to 499 rounds to 0, and 500 to 999 rounds to 500.
            if (this.coin.length() <= 3) {
                if (Integer.parseInt(this.coin) < 500) {
                    coin_nominal = "0";
                } else {
                    coin_nominal = "500";
                }
            } else if (this.coin.length() > 3) {
                // Longer values keep the thousands part and round the last three digits. Example:
                // "1750" splits into "1" and "750", giving "1500"; "2300" gives "2000".
                String ribuan = this.coin.substring(0,coin.length() - 3);
                String belakang = this.coin.substring(coin.length() - 3);
                if (Integer.parseInt(belakang) < 500) {
                    belakang = "000";
                } else {
                    belakang = "500";
                }
                coin_nominal = ribuan + belakang;
            } else {
                coin_nominal = "0";
            }
            if (Integer.parseInt(coin_nominal) < 500) {
                Toast.makeText(getApplicationContext(), "Nominal coin miroto belum dapat digunakan", Toast.LENGTH_SHORT).show();
                is_coin = "0";
                btnCoin.setBackground(ContextCompat.getDrawable( this, R.drawable.button_white_border));
                return;
            } else {
                if ( tarif_tunai.equals("0") ) {
                    is_coin = "0";
                    btnCoin.setBackground(ContextCompat.getDrawable( this, R.drawable.button_white_border));
                    return;
                }
                // The coin used cannot exceed the price. Example: price 1000 with coin 1500 uses
                // 1000 and leaves 0; price 12000 with coin 1500 leaves 10500.
                if ( Integer.parseInt( tarif_tunai ) - Integer.parseInt( coin_nominal ) < 0 ) {
                    coin_used = tarif_tunai;
                } else {
                    coin_used = coin_nominal;
                }
                tarif_tunai = String.valueOf( Integer.parseInt( tarif_tunai ) - Integer.parseInt( coin_used ) );
                txtTarif.setText( _global_function.FormatRupiah( tarif_tunai ) );
                btnCoin.setBackground(ContextCompat.getDrawable( this, R.drawable.button_white_border_active));
                Snackbar.make(findViewById(android.R.id.content), _global_function.FormatCoin(coin_used) + " miroto akan digunakan pada orderan ini.", Snackbar.LENGTH_SHORT).show();
            }
        } else {
            coin_used = "0";
            if ( diskon_voucher == null ) {
                // Example: a backup of 15000 with diskon_voucher 3000 restores 12000.
                tarif_tunai = tarif_tunai_backup;
            } else {
                tarif_tunai = String.valueOf( Integer.parseInt( tarif_tunai_backup ) - Integer.parseInt( diskon_voucher ));
            }
            txtTarif.setText( _global_function.FormatRupiah( tarif_tunai ) );
            btnCoin.setBackground(ContextCompat.getDrawable( this, R.drawable.button_white_border));
        }
    }

    /**
     * The backup is shown struck through only when the current cash price is lower, for example
     * 15000 shown above 12000.
     */
    private void option_strike() {
        if ( Integer.parseInt(tarif_tunai_backup) > Integer.parseInt(tarif_tunai ) ) {
            txtTarifStrike.setVisibility(View.VISIBLE);
            txtTarifStrike.setText(_global_function.FormatRupiah( tarif_tunai_backup ));
        } else {
            txtTarifStrike.setVisibility(View.GONE);
        }
    }

    /**
     * Places the order. It checks state, picks the broadcast mode and posts the order. On success
     * it stores the request in Firebase and starts waiting for a driver. Timer retries and
     * rejections call it again with the same saved origin and distance.
     */
    private void order_driver(Double latitude, Double longitude, String distance) {
        // The button stays disabled until a reply, a failure or a failed check re-enables it.
        findViewById(R.id.btnOrder).setEnabled(false);
        // Any missing piece of booking state resets the view and fetches the token again, instead
        // of sending an incomplete order.
        if (session.get("ID") == null || vehicle_type == null
            || kabupaten == null || tarif_tunai_backup == null || distance == null
            || latitude == null || longitude == null || order_origin_latlng == null || order_destination_latlng == null
            || alamatFromFull == null || alamatToFull == null || driver_exception == null || alamatTo == null || latLngTo == null || category == null ) {
            reset_view();
            getToken();
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }
        // Missing shipment details reopen the goods dialog, and the order is not sent.
        if ( nama_barang == null || nama_pengirim == null || kontak_pengirim == null || nama_penerima == null || kontak_penerima == null ) {
            dialog_barang(getCurrentFocus());
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }
        if ( dialog_order != null ) {
            dialog_order.dismiss();
        }
        // Example without is_bo: a manual order set recall_order to 0, here it becomes 1 and
        // broadcast is "0". A timer retry makes it 2, still "0". The next makes it 3 and broadcast
        // "1". With is_bo "1" the first attempt is already 3, broadcast "1".
        if ( is_bo.equals("1") ) {
            recall_order = 3;
            broadcast_order = "1";
        } else {
            recall_order += 1;
            if ( recall_order >= 3 ) {
                broadcast_order = "1";
            } else {
                broadcast_order = "0";
            }
        }
        // The blocking progress dialog stays up until the order reply arrives; each branch of the
        // reply dismisses it.
        pDialog.setText("Sedang mencari driver.\nMohon Tunggu...");
        pDialog.setCancelable(false);
        pDialog.show();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The label of the selected spinner entry is sent as the payment method.
        String metode_bayar = txtMetodeBayar.getSelectedItem().toString();
        // Null optional values are replaced before posting, with "-" in general and "0" for the
        // discount; these are the placeholders the server receives for none.
        if (deviceToken == null) {
            deviceToken = "-";
        }
        if (driver_exception == null) {
            driver_exception = "-";
        }
        if (kode_voucher == null) {
            kode_voucher = "-";
        }
        if ( catatan == null ) {
            catatan = "-";
        }
        if ( diskon_voucher == null ) {
            diskon_voucher = "0";
        }
        try {
            // A destination whose kabupaten is "-" is left out of history; geocoding sets that
            // when it finds no area. Insert failures are only logged.
            if ( !kabupaten.equals("-") ) {
                sqliteHelper.insert_history("history", alamatTo, alamatToFull, "-", String.valueOf(latLngTo.latitude), String.valueOf(latLngTo.longitude), kabupaten, category );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The undiscounted backup price goes as tarif, with the voucher code and discount sent
        // separately. potongan_coin carries the coin applied, and jasa_desc carries the shipment
        // JSON.
        AndroidNetworking.post(_global_function.API_URL + "zona/order_driver/")
            .addBodyParameter("client_id", session.get("ID"))
            .addBodyParameter("request_fs", "1")
            .addBodyParameter("type", vehicle_type)
            .addBodyParameter("kabupaten", kabupaten)
            .addBodyParameter("distance", distance)
            .addBodyParameter("tarif", tarif_tunai_backup)
            .addBodyParameter("kode_voucher", kode_voucher)
            .addBodyParameter("diskon_voucher", diskon_voucher)
            .addBodyParameter("latitude", String.valueOf(latitude))
            .addBodyParameter("longitude", String.valueOf(longitude))
            .addBodyParameter("from_latlng", order_origin_latlng)
            .addBodyParameter("to_latlng", order_destination_latlng)
            .addBodyParameter("from_address", alamatFromFull)
            .addBodyParameter("to_address", alamatToFull)
            .addBodyParameter("metode_bayar", metode_bayar)
            .addBodyParameter("category", category)
            .addBodyParameter("category_desc", category_desc)
            .addBodyParameter("catatan", catatan)
            .addBodyParameter("jasa_desc", item_kiriman() )
            .addBodyParameter("jasa_harga", "-" )
            .addBodyParameter("driver_exception", driver_exception)
            .addBodyParameter("customer_token", deviceToken)
            .addBodyParameter("kuliner_id", "-")
            .addBodyParameter("service_id", "-")
            .addBodyParameter("broadcast_order", broadcast_order )
            .addBodyParameter("order_points", order_points)
            .addBodyParameter("potongan_coin", coin_used)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("status").equals("true")) {
                            JSONObject result = response.getJSONObject("result");
                            String vehicle_type_ = result.getString("vehicle_type");
                            String category_ = result.getString("category");
                            order_id = result.getString("order_id");
                            driver_id = result.getString("driver_id");
                            String client_id = result.getString("client_id");
                            String driver_image = result.getString("image_diri");
                            String order_time = result.getString("order_time");
                            String from_latlng = result.getString("from_latlng");
                            String to_latlng = result.getString("to_latlng");
                            String from_address = result.getString("from_address");
                            final String to_address = result.getString("to_address");
                            String distance = result.getString("distance");
                            String metode_bayar = result.getString("metode_bayar");
                            String tarif_final = result.getString("tarif_final");
                            String premi_driver = result.getString("premi_driver");
                            String jasa_desc = result.getString("jasa_desc");
                            String jasa_harga = result.getString("jasa_harga");
                            String catatan = result.getString("catatan");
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
                            // countdown is a top-level field of the reply, not part of result.
                            countdown = Integer.parseInt(response.getString("countdown"));
                            String firebase_server = response.getString("firebase_server");
                            // A firebase_server value shorter than 3 characters is treated as
                            // unusable, and the order ends as failed.
                            if ( firebase_server.length() < 3 ) {
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                order_failed(getString(R.string.system_problem));
                            } else {
                                // Request record built from the server's order result.
                                // confirm_status starts as "-" and listener_order watches it
                                // change.
                                final Map<String, String> map = new HashMap<>();
                                map.put("vehicle_type", vehicle_type_);
                                map.put("category", category_);
                                map.put("confirm_status", "-");
                                map.put("confirm_jemput", "0");
                                map.put("order_time", order_time);
                                map.put("order_from_latlng", from_latlng);
                                map.put("order_to_latlng", to_latlng);
                                map.put("order_from_address", from_address);
                                map.put("order_to_address", to_address);
                                map.put("order_points", order_points);
                                map.put("order_distance", distance);
                                map.put("order_metode_bayar", metode_bayar);
                                map.put("order_metode_bayar_backup", metode_bayar);
                                map.put("order_tarif", tarif_final);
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
                                sessionManager.createFirebaseServer(firebase_server);
                                Firebase reference = new Firebase(firebase_server);
                                // Detaches the listener from any previous request node before
                                // reference_order moves to the new one.
                                if (reference_order != null && valueEventListener != null) {
                                    reference_order.removeEventListener(valueEventListener);
                                }
                                // The node path is customer_request, then the session's REAL_ID,
                                // then order_id.
                                reference_order = reference.child("customer_request").child(session.get("REAL_ID")).child(order_id);
                                reference_order.setValue(map, new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                        pDialog.dismiss();
                                        // If the write fails, the order is cancelled as a timeout
                                        // (flag "1") with the error text, or "empty" when the text
                                        // is blank.
                                        if (firebaseError != null) {
                                            String message = firebaseError.getMessage();
                                            if ( message.equals("") ) {
                                                message = "empty";
                                            }
                                            cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", message);
                                            return;
                                        }
                                        // After the request node is stored, the driver's node gets
                                        // the customer and order ids. Then the listener, the
                                        // countdown and the search dialog start, in that order.
                                        Firebase reference_driver = new Firebase(firebase_server);
                                        reference_drivers = reference_driver.child("drivers").child(driver_id);
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("customer_id", client_id);
                                        map.put("order_id", order_id);
                                        reference_drivers.setValue(map);
                                        listener_order();
                                        /* interval pencarian driver */
                                        setCountdown(countdown);
                                        showToCancelDialog = new AlertDialog.Builder(KirimBarang.this).create();
                                        // A new search dialog is made for each attempt and kept in
                                        // showToCancelDialog, which timers and listeners dismiss.
                                        // The note shown is the activity field, not the server's
                                        // copy.
                                        show_dialog(showToCancelDialog, getCurrentFocus(), from_address, to_address, KirimBarang.this.catatan, is_bo );
                                    }
                                });
                            }
                        } else {
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            String message = response.getString("message");
                            // Failure messages are routed by content. Balance problems only toast.
                            // An already-served order shows the driver dialog. A driver-related
                            // message retries in broadcast mode. Anything else goes to the failure
                            // panel.
                            if (message.toLowerCase().contains("saldo")) {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            } else if ( message.toLowerCase().contains("telah dilayani") ) {
                                // Stops waiting for this search before showing the driver.
                                // Exceptions here are swallowed, so the dialog still appears.
                                try {
                                    driver_found = true;
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                    }
                                    showToCancelDialog.dismiss();
                                    if (reference_order != null && valueEventListener != null) {
                                        reference_order.removeEventListener(valueEventListener);
                                    }
                                } catch (Exception ex) {
                                }
                                String order_id_found = response.getString("order_id");
                                String driver_id_found = response.getString("driver_id");
                                String nama = response.getString("nama");
                                String foto = response.getString("foto");
                                String rating = response.getString("rating");
                                String kendaraan = response.getString("kendaraan");
                                String nopol = response.getString("nopol");
                                driver_found(getCurrentFocus(), nama, foto, Float.parseFloat(rating), kendaraan, nopol, order_id_found, driver_id_found);
                            } else if ( message.toLowerCase().contains("driver") ) {
                                // Setting recall_order to 3 makes the next call raise it to 4 and
                                // broadcast; a second driver message then ends in failure.
                                if (recall_order >= 3) {
                                    order_failed(message);
                                } else {
                                    recall_order = 3;
                                    order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                                }
                            } else {
                                order_failed(message);
                            }
                        }
                    } catch (JSONException ex) {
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

    /**
     * Watches the request node. confirm_status "1" means a driver accepted: timers stop, the
     * listener detaches, activity 99 is finished and the driver dialog opens. "0" means rejection:
     * the driver id goes to driver_exception, the node is deleted and order_driver retries. When
     * recall_order is already 3 or more, the search ends with a toast instead.
     */
    private void listener_order() {
        if (reference_order != null && valueEventListener != null) {
            reference_order.removeEventListener(valueEventListener);
        }
        valueEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Snapshots without data or without order_id are ignored.
                if (dataSnapshot.exists()) {
                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                    if (map.get("order_id") != null) {
                        if ( map.get("confirm_status").toString().equals("1")) {
                            driver_found = true;
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            showToCancelDialog.dismiss();
                            driver_id = map.get("driver_id").toString();
                            String nama = map.get("driver_nama").toString();
                            float rating = Float.parseFloat( map.get("driver_avg_rating").toString() );
                            String foto = map.get("driver_image").toString();
                            String kendaraan = map.get("driver_merk_kendaraan").toString() + " warna " + map.get("driver_warna_kendaraan").toString();
                            String nopol = map.get("driver_nomor_kendaraan").toString();
                            if (reference_order != null && valueEventListener != null) {
                                reference_order.removeEventListener(valueEventListener);
                            }
                            finishActivity(99);
                            driver_found( getCurrentFocus(), nama, foto, rating, kendaraan, nopol, order_id, driver_id );
                        } else
                        if ( map.get("confirm_status").toString().equals("0") ) {
                            if (map.get("driver_id") != null) {
                                driver_exception = map.get("driver_id").toString();
                            }
                            // Deleting the node makes this listener fire again with no data, which
                            // the exists check above skips.
                            if (reference_order != null) {
                                reference_order.removeValue();
                            }
                            showToCancelDialog.dismiss();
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
     * Shows the non-cancelable searching dialog with both addresses, the note and the optional
     * extra-fee control. Only its cancel button or the timers and listeners dismiss it.
     */
    @SuppressLint("LongLogTag")
    private void show_dialog(AlertDialog dialog, View v, final String from_address, final String to_address, final String catatan, final String is_bo) {
        dialog_order = dialog;
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.driver_search, null);
        Button btn_batal = dialogView.findViewById(R.id.btn_batal);
        TextView jemput_title = dialogView.findViewById(R.id.jemput_title);
        jemput_title.setText("Jemput barang dari");
        TextView from_alamat = (TextView) dialogView.findViewById(R.id.from_address);
        TextView to_alamat = (TextView) dialogView.findViewById(R.id.to_address);
        TextView catatan_text = (TextView) dialogView.findViewById(R.id.catatan);
        from_alamat.setText(from_address);
        to_alamat.setText(to_address);
        catatan_text.setText(catatan);
        final ProgressBar loading_tambahan_ongkir = dialogView.findViewById(R.id.loading_tambahan_ongkir);
        loading_tambahan_ongkir.setVisibility(View.GONE);
        final Button btn_tambah_ongkir = dialogView.findViewById(R.id.btn_tambah_ongkir);
        final TextView txt_tambahan_ongkir = dialogView.findViewById(R.id.txt_tambahan_ongkir);
        // The extra fee starts again at 0 for every search dialog.
        tambahan_ongkir = 0;
        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));

        LinearLayout tambahan_ongkir_container = (LinearLayout) dialogView.findViewById(R.id.tambahan_ongkir_container);
        LinearLayout btn_container = (LinearLayout) dialogView.findViewById(R.id.btn_container);

        // The extra-fee row shows only when is_bo and tambah_ongkir are both "1". The button row
        // weight becomes 2 to fit the extra button, else 1.
        if ( is_bo.equals("1") && tambah_ongkir.equals("1") ) {
            tambahan_ongkir_container.setVisibility(View.VISIBLE);
            btn_tambah_ongkir.setVisibility(View.VISIBLE);
            btn_container.setWeightSum(2);
        } else {
            tambahan_ongkir_container.setVisibility(View.GONE);
            btn_tambah_ongkir.setVisibility(View.GONE);
            btn_container.setWeightSum(1);
        }
        btn_batal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search dialog closes before the cancel request, so the progress dialog of
                // cancel_order is the one left showing.
                showToCancelDialog.dismiss();
                cancel_order("Membatalkan order.\nMohon Tunggu...", "0", "-");
            }
        });
        btn_tambah_ongkir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pending request with the same tag is cancelled first, so rapid taps leave only
                // the latest request alive.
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
                            pDialog.dismiss();
                            loading_tambahan_ongkir.setVisibility(View.GONE);
                            btn_tambah_ongkir.setEnabled(true);
                            try {
                                String message = response.getString("message");
                                if ( response.getString("status").equals("true") ) {
                                    // The shown fee is replaced by the server's total, not added
                                    // to locally.
                                    tambahan_ongkir = Integer.parseInt(response.getString("tambahan_ongkir"));
                                    txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));
                                }
                                if ( message.length() > 3 ) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException ex) {
                            }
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

        dialog.setView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Opens the shipment form, filled with the current values. The contact icons start the system
     * contact picker for the sender or the recipient; results come back through onActivityResult
     * and a local broadcast into this dialog's fields. Selesai saves only when all five fields are
     * non-empty.
     */
    private void dialog_barang(View v) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.template_kirim_barang, null);
        ImageView btnGoback = (ImageView) dialogView.findViewById(R.id.goback);
        final TextView nama_barang_ = dialogView.findViewById(R.id.nama_barang);
        final TextView nama_pengirim_ = dialogView.findViewById(R.id.nama_pengirim);
        final TextView kontak_pengirim_ = dialogView.findViewById(R.id.kontak_pengirim);
        final TextView nama_penerima_ = dialogView.findViewById(R.id.nama_penerima);
        final TextView kontak_penerima_ = dialogView.findViewById(R.id.kontak_penerima);
        ImageView kontakPengirimImg = dialogView.findViewById(R.id.kontakPengirimImg);
        ImageView kontakPenerimaImg = dialogView.findViewById(R.id.kontakPenerimaImg);

        kontakPengirimImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On both sides of the SDK 29 check, the picker starts when contact permission is
                // available and the settings offer shows otherwise.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (_readContactPermission.permission(KirimBarang.this)) {
                        try {
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                            startActivityForResult(contactPickerIntent, 1003);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        open_permission_settings();
                    }
                } else {
                    if ( !_readContactPermission.permission(KirimBarang.this)) {
                        open_permission_settings();
                    } else {
                        try {
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                            startActivityForResult(contactPickerIntent, 1003);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        kontakPenerimaImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 29) {
                    if ( _readContactPermission.permission(KirimBarang.this)) {
                        try {
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                            startActivityForResult(contactPickerIntent, 1004);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        open_permission_settings();
                    }
                } else {
                    if ( !_readContactPermission.permission(KirimBarang.this)) {
                        open_permission_settings();
                    } else {
                        try {
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                            startActivityForResult(contactPickerIntent, 1004);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        // The receiver captures this dialog's text fields, so a contact pick fills the goods
        // dialog that registered it.
        BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @SuppressLint("CutPasteId")
            @Override
            public void onReceive(Context context, Intent intent) {
                String nama_pengirim = intent.getStringExtra("nama_pengirim");
                String kontak_pengirim = intent.getStringExtra("kontak_pengirim");
                String nama_penerima = intent.getStringExtra("nama_penerima");
                String kontak_penerima = intent.getStringExtra("kontak_penerima");
                // A non-empty sender contact marks a sender pick; any other broadcast fills the
                // recipient fields. send_command passes the sender contact as a string built by
                // replace calls, or as "".
                if ( !kontak_pengirim.equals("") ) {
                    nama_pengirim_.setText(nama_pengirim);
                    kontak_pengirim_.setText(kontak_pengirim);
                } else {
                    nama_penerima_.setText(nama_penerima);
                    kontak_penerima_.setText(kontak_penerima);
                }

            }
        };

        // A receiver is registered per dialog. The back button, a complete Selesai and cancelling
        // the dialog unregister it.
        LocalBroadcastManager.getInstance(this).
            registerReceiver(mMessageReceiver, new IntentFilter("trigger_kontak"));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                LocalBroadcastManager.getInstance(KirimBarang.this).
                    unregisterReceiver(mMessageReceiver);
            }
        });

        btnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(v.getContext()).
                    unregisterReceiver(mMessageReceiver);
                dialog.dismiss();
            }
        });

        // Prefills the fields with the stored values; null fields show as empty.
        nama_barang_.setText(nama_barang);
        nama_pengirim_.setText(nama_pengirim);
        kontak_pengirim_.setText(kontak_pengirim);
        nama_penerima_.setText(nama_penerima);
        kontak_penerima_.setText(kontak_penerima);

        Button btnSelesai = dialogView.findViewById(R.id.btnSelesai);
        btnSelesai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any empty field blocks saving with a toast. The values are copied to the
                // activity only when all five are filled, and the goods row label then shows the
                // item name.
                if (nama_barang_.getText().length() < 1 || nama_pengirim_.getText().length() < 1
                    || kontak_pengirim_.getText().length() < 1 || nama_penerima_.getText().length() < 1
                    || kontak_penerima_.getText().length() < 1) {
                    Toast.makeText(getApplicationContext(), "Mohon dilengkapi", Toast.LENGTH_SHORT).show();
                } else {
                    nama_barang = nama_barang_.getText().toString();
                    nama_pengirim = nama_pengirim_.getText().toString();
                    kontak_pengirim = kontak_pengirim_.getText().toString();
                    nama_penerima = nama_penerima_.getText().toString();
                    kontak_penerima = kontak_penerima_.getText().toString();
                    barang_text.setText(nama_barang);
                    LocalBroadcastManager.getInstance(v.getContext()).
                        unregisterReceiver(mMessageReceiver);
                    dialog.dismiss();
                }
            }
        });
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Confirm dialog that opens this app's details page in system settings, where the user can
     * grant contact access.
     */
    private void open_permission_settings() {
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogView = inflater.inflate(R.layout.template_confirm, null);
        Button btnYa = (Button) dialogView.findViewById(R.id.btnYa);
        Button btnTidak = dialogView.findViewById(R.id.btnTidak);
        TextView txt_content = dialogView.findViewById(R.id.txt_content);
        txt_content.setText("Aplikasi membutuhkan akses kontak. Izinkan ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Reverse-geocodes the map centre into the pickup or the destination. The lookup runs in the
     * background, and the result is applied on the main thread in onPostExecute. Meanwhile both
     * fields lose their adapter, so text changes made here do not fetch suggestions.
     */
    public class getGeocoder extends AsyncTask<Void, Void, Void> {
        private String direction, kabupaten;

        getGeocoder(String _direction) {
            this.direction = _direction;
            // The task's own kabupaten stays null when the lookup fails or has no area, and
            // onPostExecute then takes the fallback branch.
            kabupaten = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setText( "Mohon Tunggu..." );
            pDialog.setCancelable(false);
            pDialog.show();
            txtLokasiTujuan.setAdapter(null);
            txtLokasiJemput.setAdapter(null);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Address text is asked for in Indonesian, language tag id, and only one match is
            // requested.
            Locale id = new Locale.Builder().setLanguage("id").build();
            Geocoder coder = new Geocoder( KirimBarang.this, id );
            List<Address> addresses;
            try {
                addresses = coder.getFromLocation( location_picker.latitude, location_picker.longitude, 1 );
                if (addresses.size() > 0 ) {
                    String alamat = _global_function.ClearAddress( addresses.get(0).getAddressLine(0) );
                    kabupaten = addresses.get(0).getSubAdminArea();
                    if ( kabupaten != null ) {
                        locationPickerStreetNameFull = alamat;
                        // The short label is the first comma part plus the second part when it is
                        // not blank. Example: "A, B, C" gives "A, B"; "A, , C" gives "A,"; text
                        // without commas is used whole.
                        String[] splited = locationPickerStreetNameFull.split(",");
                        if ( splited.length > 1 ) {
                            locationPickerStreetName = "";
                            for ( int i=0; i<splited.length; i++ ) {
                                if ( i == 0 ) {
                                    locationPickerStreetName += splited[i];
                                    locationPickerStreetName += ",";
                                } else {
                                    if ( splited[i].trim().length() > 0 ) {
                                        locationPickerStreetName += splited[i];
                                    }
                                    break;
                                }
                            }
                        } else {
                            locationPickerStreetName = locationPickerStreetNameFull;
                        }
                        // Pickup and destination share one kabupaten field, so the last end
                        // geocoded sets the area used for pricing and history.
                        if ( direction.equals("to") ) {
                            KirimBarang.this.kabupaten = kabupaten;
                            latLngTo = location_picker;
                            alamatTo = locationPickerStreetName;
                            alamatToFull = locationPickerStreetNameFull;
                        } else if ( direction.equals("from") ) {
                            KirimBarang.this.kabupaten = kabupaten;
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

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if ( kabupaten != null ) {
                if ( direction.equals("to") ) {
                    txtLokasiTujuan.setText( locationPickerStreetName );
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if ( latLngFrom == null ) {
                        txtLokasiJemput.requestFocus();
                    }
                } else if ( direction.equals("from") ) {
                    txtLokasiJemput.setText( locationPickerStreetName );
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if ( latLngTo == null ) {
                        txtLokasiTujuan.requestFocus();
                    }
                }
            } else {
                // Without a geocoded area the point is still accepted, with the fixed label "Titik
                // Lokasi". kabupaten becomes "-" if it was unset, which keeps this destination out
                // of history.
                if ( KirimBarang.this.kabupaten == null ) {
                    KirimBarang.this.kabupaten = "-";
                }
                if ( direction.equals("to") ) {
                    latLngTo = location_picker;
                    alamatTo = "Titik Lokasi";
                    alamatToFull = "Titik Lokasi";
                    txtLokasiTujuan.setText( alamatToFull );
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if ( latLngFrom == null ) {
                        txtLokasiJemput.requestFocus();
                    }
                } else if ( direction.equals("from") ) {
                    latLngFrom = location_picker;
                    alamatFrom = "Titik Lokasi";
                    alamatFromFull = "Titik Lokasi";
                    txtLokasiJemput.setText( alamatFromFull );
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if ( latLngTo == null ) {
                        txtLokasiTujuan.requestFocus();
                    }
                }
            }
            // Adapters come back only after the text is set, so the text set here does not open
            // suggestions.
            txtLokasiTujuan.setAdapter( autocompleteAdapter );
            txtLokasiJemput.setAdapter( autocompleteAdapter );
            pDialog.dismiss();
        }
    }

    /**
     * Cancels the current order on the server. Flag "0" is a user cancel and flag "1" a timeout,
     * and errorMessage passes any Firebase error text. On success the wait timer stops and the
     * request node is deleted. If reset_driver is "1", the driver's node is marked cancelled for a
     * user cancel, or removed for a timeout.
     */
    private void cancel_order(String message, final String flag, final String errorMessage) {
        pDialog.setText(message);
        pDialog.show();
        // Flag "0" maps to ket_batal "in request"; any other flag maps to "timeout".
        String ket_batal = flag.equals("0") ? "in request" : "timeout";
        AndroidNetworking.post(_global_function.API_URL + "driver/json_cancel_order/")
            .addBodyParameter("order_id", order_id)
            .addBodyParameter("status", "3")
            .addBodyParameter("ket_batal", ket_batal)
            .addBodyParameter("timeout", flag)
            .addBodyParameter("firebase_error", errorMessage)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("status").equals("true")) {
                            String driver_exception_ = response.getString("driver_exception");
                            // A driver_exception longer than 3 characters in the reply replaces
                            // the current one for the next attempt.
                            if ( driver_exception_.length() > 3 ) {
                                driver_exception = driver_exception_;
                            }
                            if ( countDownTimer != null ) {
                                countDownTimer.cancel();
                            }
                            session = sessionManager.getSession();
                            // The server URL is read back from the session, where order_driver
                            // stored it with createFirebaseServer.
                            String FIREBASE_SERVER = session.get("FIREBASE_SERVER");
                            Firebase r = new Firebase(FIREBASE_SERVER);
                            Firebase reference = r.child("drivers");
                            if (flag.equals("0")) {
                                String reset_driver = response.getString("reset_driver");
                                if (reset_driver.equals("1")) {
                                    Map<String, Object> map = new HashMap<>();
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
                            // The order button is re-enabled on every branch, so the user can
                            // order again.
                            findViewById(R.id.btnOrder).setEnabled(true);
                        } else {
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException ex) {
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

    /**
     * Starts the wait for a driver's answer; ticks do nothing. On finish the search dialog closes.
     * If no driver confirmed, the order is retried while recall_order is below 3, and cancelled as
     * a timeout from 3 on.
     */
    private void setCountdown(int countdown) {
        countDownTimer = new CountDownTimer(countdown, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                showToCancelDialog.dismiss();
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
     * Asks whether this client already has a transaction in the category. If so, a dialog offers
     * staying to order again or opening the dashboard's order view. Parse and network errors are
     * ignored.
     */
    private void cek_transaksi() {
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_cek/")
            .addBodyParameter("client_id", session.get("ID"))
            .addBodyParameter("category", category)
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The dialog is skipped when the activity is finishing or destroyed, since
                        // the reply can arrive late.
                        if ( response.getString("status").equals("true") && !isFinishing() && !isDestroyed()) {
                            final AlertDialog dialog = new AlertDialog.Builder(KirimBarang.this).create();
                            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                            View dialogView = inflater.inflate(R.layout.template_confirm, null);
                            Button btnOrderLagi = (Button) dialogView.findViewById(R.id.btnYa);
                            Button btnLihatOrder = dialogView.findViewById(R.id.btnTidak);
                            TextView txt_content = dialogView.findViewById(R.id.txt_content);
                            txt_content.setText("Kamu telah melakukan order sebelumya. Silahkan pilih lihat order atau order lagi");
                            btnOrderLagi.setText("Order Lagi");
                            btnLihatOrder.setText("Lihat order");
                            btnOrderLagi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            btnLihatOrder.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                                    intent.putExtra("SHOW_ORDER", "1");
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            dialog.setView(dialogView);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    } catch (JSONException ex) {
                    }
                }
                @Override
                public void onError(ANError error) {
                }
            });
    }

    /**
     * Edits the order note. Saving an empty text stores "", which order_driver sends as is; a null
     * note is sent as "-".
     */
    private void tambah_catatan_dialog( View v, String catatan_awal ) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.template_catatan_order, null);
        ImageView btnGoback = (ImageView) dialogView.findViewById(R.id.goback);
        Button btnSimpan = (Button) dialogView.findViewById(R.id.btnSimpan);
        final TextView txt_catatan = (TextView) dialogView.findViewById(R.id.txt_catatan);
        if ( catatan_awal != null ) {
            txt_catatan.setText(catatan_awal);
        }
        btnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_catatan.getText().toString().length() > 0) {
                    catatan = txt_catatan.getText().toString();
                    Toast.makeText(getApplicationContext(), "Catatan berhasil ditambahkan", Toast.LENGTH_SHORT).show();
                } else {
                    catatan = "";
                }
                dialog.dismiss();
            }
        });
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Collects a voucher code. An empty entry keeps the dialog open; otherwise the dialog closes
     * and check_voucher runs with the progress dialog shown.
     */
    @SuppressLint("LongLogTag")
    private void check_voucher_dialog( View v ) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.template_check_voucher, null);
        ImageView btnGoback = (ImageView) dialogView.findViewById(R.id.goback);
        Button btnCheck = (Button) dialogView.findViewById(R.id.btnCheck);
        final TextView txt_voucher = (TextView) dialogView.findViewById(R.id.txt_voucher);
        btnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String kode_voucher = txt_voucher.getText().toString();
                if ( kode_voucher.length() < 1 ) {
                    txt_voucher.findFocus();
                    return;
                }
                dialog.dismiss();
                check_voucher(kode_voucher, true);
            }
        });
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Checks a code against the undiscounted price. If accepted, both prices become harga_baru and
     * the button shows the discount. If rejected, voucher state is cleared and both prices return
     * to the backups. Either way, payment choice, coin and strike-through are then recomputed.
     */
    private void check_voucher(String kode_voucher, boolean refresh) {
        if ( refresh ) {
            pDialog.setText("Mohon tunggu...");
            pDialog.show();
        }
        AndroidNetworking.post(_global_function.API_URL + "voucher_diskon/check/")
            .addBodyParameter("client_id", session.get("ID"))
            .addBodyParameter("kode_voucher", kode_voucher)
            .addBodyParameter("harga", tarif_tunai_backup)
            .addBodyParameter("category", category)
            .addBodyParameter("category_desc", category_desc )
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("status").equals("true")) {
                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            KirimBarang.this.kode_voucher = response.getString("kode_voucher");
                            diskon_voucher = response.getString("diskon_voucher");
                            tarif_tunai = response.getString("harga_baru");
                            tarif_saldo = response.getString("harga_baru");
                            String text = "Disc : " + _global_function.FormatRupiah(diskon_voucher);
                            btnVoucher.setText(text);
                        } else {
                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            btnVoucher.setText("Voucher");
                            KirimBarang.this.kode_voucher = null;
                            diskon_voucher = null;
                            tarif_tunai = tarif_tunai_backup;
                            tarif_saldo = tarif_saldo_backup;
                        }
                        option_bayar();
                        option_coin();
                        option_strike();
                        pDialog.dismiss();
                    } catch (JSONException ex) {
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

    /**
     * Packs the five shipment fields into a one-element JSON array string, for example
     * [{"nama_barang":..., ...}]. order_driver sends it as jasa_desc.
     */
    private String item_kiriman() {
        JSONArray result = new JSONArray();
        JSONObject barang = new JSONObject();
        try {
            barang.put("nama_barang", nama_barang);
            barang.put("nama_pengirim", nama_pengirim);
            barang.put("kontak_pengirim", kontak_pengirim);
            barang.put("nama_penerima", nama_penerima);
            barang.put("kontak_penerima", kontak_penerima);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        result.put(barang);
        return result.toString();
    }

    /**
     * The reported renderer is not used.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }

    /**
     * Forward-geocodes an autocomplete pick, using the long text as the query. When the match has
     * an area, its coordinates and both labels are stored for that end, and onPostExecute places
     * the marker. With no match, or no area, the field is emptied.
     */
    public class get_place_geocoder extends AsyncTask<Void, Void, Void> {
        private String parameter, alamat_short, alamat_long, _kabupaten;

        get_place_geocoder(String _parameter, String _alamat_short, String _alamat_long) {
            this.parameter = _parameter;
            this.alamat_short = _alamat_short;
            this.alamat_long = _alamat_long;
            _kabupaten = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setText( "Mohon Tunggu..." );
            pDialog.setCancelable(false);
            pDialog.show();
            txtLokasiTujuan.setAdapter(null);
            txtLokasiJemput.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Locale id = new Locale.Builder().setLanguage("id").build();
            Geocoder coder = new Geocoder( KirimBarang.this, id );
            List<Address> addresses;
            try {
                // Only the first match is used, and its area decides whether the pick is accepted.
                addresses = coder.getFromLocationName( alamat_long, 1 );
                if (addresses.size() > 0 ) {
                    _kabupaten = addresses.get(0).getSubAdminArea();
                    Double lat = addresses.get(0).getLatitude();
                    Double lng = addresses.get(0).getLongitude();
                    LatLng latLng = new LatLng(lat, lng);
                    if ( _kabupaten != null ) {
                        if ( parameter.equals("from") ) {
                            KirimBarang.this.kabupaten = _kabupaten;
                            latLngFrom = latLng;
                            alamatFrom = alamat_short;
                            alamatFromFull = alamat_long;
                        } else if ( parameter.equals("to") ) {
                            KirimBarang.this.kabupaten = _kabupaten;
                            latLngTo = latLng;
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if ( _kabupaten != null ) {
                if ( parameter.equals("from") ) {
                    txtLokasiJemput.clearFocus();
                    setDestination("from", latLngFrom);
                    if ( latLngTo == null ) {
                        txtLokasiTujuan.requestFocus();
                    }
                } else if ( parameter.equals("to") ) {
                    txtLokasiTujuan.clearFocus();
                    setDestination("to", latLngTo);
                    if ( latLngFrom == null ) {
                        txtLokasiJemput.requestFocus();
                    }
                }
            } else {
                if ( parameter.equals("from") ) {
                    txtLokasiJemput.setText("");
                } else if ( parameter.equals("to") ) {
                    txtLokasiTujuan.setText("");
                }
            }
            // Adapters come back after the result is applied, undoing their removal in
            // onPreExecute.
            txtLokasiTujuan.setAdapter( autocompleteAdapter );
            txtLokasiJemput.setAdapter( autocompleteAdapter );
            pDialog.dismiss();
        }
    }
}
