/*
 * Runs checkout for a wash order, in which a driver carries laundry items between the customer and
 * a partner: it fixes the two route ends, asks the server for a fare quote, lets the customer
 * adjust payment method, voucher and coin discount, then places the order and waits on a Firebase
 * node for the driver's answer. In ORDER mode the start point comes from the first device fix
 * accurate to 50 m (after runtime permission) or from the location picker; in JEMPUT both ends
 * come from the intent, so the quote starts in init. check_driver_tersedia fills the fare fields
 * that option_bayar, option_coin and option_strike read, and the Order button only appears after a
 * successful quote. After placing, listener_order and setCountdown retry through order_driver,
 * give up through cancel_order, or hand off to driver_found, which opens ActiveOrder. Shared
 * fields such as recall_order, broadcast_order, driver_exception, driver_id and order_id carry
 * state between these callbacks.
 */
package id.miroto.client.mirotoWash;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.library.SpinnerAdapter;
import id.miroto.client.library.SpinnerAdapterMetodeBayar;
import id.miroto.client.library._pDialog;
import id.miroto.client.picker.LocationPicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen for a mirotoWash order. COMMAND "ORDER" picks up from the customer's location to
 * the partner. "JEMPUT" delivers from the partner back to the earlier pickup address. The flow is:
 * check driver availability and fare, apply voucher and coins, place the order, write the order
 * node to Firebase, and wait for the driver to accept, retrying or broadcasting as needed.
 */
public class MirotoWashCheckout extends _runtimePermission {
    /**
     * Search dialog last shown by show_dialog; order_driver dismisses it before the next attempt
     * so only one is on screen at a time.
     */
    private AlertDialog dialog_order;
    /**
     * Created once in init so the dismiss calls in the listener, timer and error branches have an
     * object even before any order; order_driver replaces it with a fresh dialog for each placed
     * attempt.
     */
    private AlertDialog showToCancelDialog;
    /**
     * Request state is kept as strings because it goes straight into form parameters. is_coin,
     * qris_support, is_bo and tambah_ongkir hold "0" or "1"; coin_used is the amount deducted from
     * the cash fare; last_payment keeps the server's last-used method only while QRIS is
     * supported, else "-"; driver_id and order_id come from the latest order_driver response and
     * are reused by cancel_order, the listener and the extra-fee request.
     */
    private String command, service_id, nama_mitra, alamat, location, kabupaten, jasa_desc, catatan, kode_voucher, diskon_voucher, vehicle_type, order_origin_latlng, order_destination_latlng, deviceToken, is_coin, coin, coin_used, last_payment = "-", driver_id, qris_support = "0", is_bo = "0", tambah_ongkir = "0", from_address, from_location, id_jemput, order_id;
    private HashMap < String, String > session;
    private TextView txtJarakTempuh, txtWaktuTempuh, txtTarif, txtTarifStrike, txtCoin, txtFailed, form_title, address_header, txt_service, txt_jemput, txt_service_alamat;
    private Spinner txtMetodeBayar;
    private Button btnVoucher, btnCatatan;
    private LinearLayout btnCoin;
    private _pDialog pDialog;
    private EditText txt_jasa_desc;
    private _sessionManager sessionManager;
    private ArrayList < String > tipe_kendaraan;
    private SpinnerAdapter adapter;
    /**
     * Origin coordinates and distance of the last successful quote. Every order_driver call,
     * including retries from the listener and the timer, reuses them, so ordering is refused while
     * they are still null.
     */
    private Double order_origin_latitude, order_origin_longitude;
    /**
     * Driver to leave out, sent with both quote and order requests, "-" when none has been set. It
     * is replaced by the id of a driver who rejected (in listener_order) or by the server's value
     * after a cancel.
     */
    private String order_distance, driver_exception;
    private ArrayList < String > arrayMetodeBayar;
    private Spinner txtType;
    private SpinnerAdapterMetodeBayar adapterMetodeBayar;
    /**
     * Quoted fares before any voucher or coin; option_coin restores from them and option_strike
     * compares against them. order_points is the route points string from the quote, passed on to
     * the order request and the Firebase node.
     */
    private String tarif_tunai_backup, tarif_saldo_backup, order_points;
    private CountDownTimer countDownTimer;
    private CountDownTimer countDownTimerGetDriver;
    /**
     * Answer window from the order response; setCountdown uses it directly as milliseconds and it
     * is also written into the Firebase node.
     */
    private int countdown;
    /**
     * Firebase node of the current attempt; each new attempt detaches valueEventListener before
     * replacing it.
     */
    private Firebase reference_order;
    private ValueEventListener valueEventListener;
    private Firebase reference_drivers;
    /**
     * Set once a driver accepts; the timer's onFinish checks it so a window that ends after
     * acceptance neither retries nor cancels.
     */
    boolean driver_found;
    /**
     * Stays false until the base class reports a grant; onPostResume keeps asking for permission
     * while it is false.
     */
    private boolean permissionGranted=false;
    FusedLocationProviderClient locationProviderClient;
    LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    /**
     * Elapsed-realtime stamp of the last accepted Order tap, used by the 1500 ms debounce in init.
     */
    private long mLastClickTime = 0;
    /**
     * One callback shared by both location request methods and by every removeLocationUpdates
     * call, so removing it stops whichever request registered it.
     */
    private final LocationCallback locationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            setLocationUpdate(location);
        }
    };
    /**
     * Becomes true after the first fix within 50 m has been geocoded and quoted; it blocks further
     * geocoding and gates re-quotes from the vehicle type spinner.
     */
    boolean getPreGeocoder_ = false;
    /**
     * True while a quote request is in flight; check_driver_tersedia ignores calls until the
     * response or error clears it.
     */
    private boolean checked = false;
    /**
     * Current fares after voucher and coin. tarif_tunai is the fare shown; tarif_saldo is compared
     * with the balance in option_bayar and is not changed by coins.
     */
    private String tarif_tunai, tarif_saldo;
    /**
     * tambahan_ongkir is the extra fee shown in the search dialog; recall_order counts attempts in
     * the current round, where 3 or more means broadcast and no further retry.
     */
    private int tambahan_ongkir = 0, recall_order = 0;
    private String broadcast_order = "0";
    /**
     * Route ends. In ORDER, From is the customer fix or picked point and To is the partner; in
     * JEMPUT, From is the earlier pickup address and To is the partner, and
     * check_driver_tersedia_trigger swaps them so the route starts at the partner.
     */
    private LatLng latLngFrom, latLngTo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draivwash_checkout);
        // The Firebase client needs the Android context before order_driver or cancel_order builds
        // any reference.
        Firebase.setAndroidContext(this);
        this.init();
    }

    /**
     * Rebuilds the payment list as Tunai, Saldo. The adapter was built over arrayMetodeBayar, so
     * positions 0 and 1 are these entries; option_bayar and the selection listener rely on that
     * order.
     */
    private void mp_default() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Same list plus QRIS at position 2, used when the quote reports QRIS support; option_bayar
     * tests getCount() > 2 to know this list is active.
     */
    private void mp_qris() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        arrayMetodeBayar.add("QRIS");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    private void init(){
        // Every AndroidNetworking request from this screen uses this client, so a request that
        // cannot connect or read within 10 s ends in its onError.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        // With IS_BENTOR the request asks for a random vehicle until the type spinner is used;
        // otherwise only motor is requested and the spinner stays hidden.
        if(_sessionManager.getValue(this,"IS_BENTOR").equals("1")){
            vehicle_type = "random";
        }else{
            vehicle_type = "motor";
        }

        pDialog = new _pDialog(this,"Mohon Tunggu...");
        showToCancelDialog = new AlertDialog.Builder(this).create();

        Intent intent = getIntent();

        // COMMAND is expected to be ORDER or JEMPUT; it is compared with equals in many places, so
        // a missing extra throws a NullPointerException in init.
        command = intent.getStringExtra("COMMAND");
        service_id = intent.getStringExtra("SERVICE_ID");
        nama_mitra = intent.getStringExtra("NAMA_MITRA");
        alamat = intent.getStringExtra("ALAMAT");
        // LOCATION is the partner point as "lat,lng"; JEMPUT splits it into latLngTo below, ORDER
        // does so in setLocationUpdate and onActivityResult.
        location = intent.getStringExtra("LOCATION");
        kabupaten = intent.getStringExtra("KABUPATEN");
        jasa_desc = intent.getStringExtra("JASA_DESC");

        txt_jasa_desc = findViewById(R.id.txt_jasa_desc);
        txt_service = findViewById(R.id.txt_service);
        txt_service_alamat = findViewById(R.id.txt_service_alamat);
        txt_jemput = findViewById(R.id.txt_jemput);
        form_title = findViewById(R.id.form_title);
        address_header = findViewById(R.id.address_header);

        if(command.equals("JEMPUT")){
            id_jemput = intent.getStringExtra("ORDER_ID");
            // The earlier pickup address gets an HTML note and is rendered with Html.fromHtml;
            // order_driver later reads the view's plain text, without markup, as to_address.
            from_address = intent.getStringExtra("FROM_ALAMAT") + " <font color='#00A65A'>(Alamat penjemputan cucian sebelumnya)</font>";
            from_location = intent.getStringExtra("FROM_LOCATION");

            from_location = intent.getStringExtra("FROM_LOCATION");

            txt_jemput.setText(Html.fromHtml(from_address));

            // FROM_LOCATION is "lat,lng", e.g. "1.5,2.25" gives latitude 1.5 and longitude 2.25; a
            // string without a comma throws ArrayIndexOutOfBoundsException.
            String[] loc_from = from_location.split(",");
            Double latfrom = Double.parseDouble(loc_from[0]);
            Double lonfrom = Double.parseDouble(loc_from[1]);
            latLngFrom = new LatLng(latfrom,lonfrom);

            String[] loc_to = location.split(",");
            Double latto = Double.parseDouble(loc_to[0]);
            Double lonto = Double.parseDouble(loc_to[1]);
            latLngTo = new LatLng(latto,lonto);
        }

        // Titles follow the direction: ORDER picks up from the customer, any other command
        // delivers to the customer.
        if(command.equals("ORDER")){
            form_title.setText("Checkout");
            address_header.setText("Jemput dari alamat :");
        }else{
            form_title.setText("Penjemputan");
            address_header.setText("Delivery ke alamat :");
        }

        txtJarakTempuh = findViewById(R.id.txtJarakTempuh);
        txtWaktuTempuh = findViewById(R.id.txtWaktuTempuh);
        txtTarif= findViewById(R.id.txtTarif);
        txtTarifStrike= findViewById(R.id.txtTarifStrike);
        txtFailed = findViewById(R.id.txtFailed);
        btnVoucher = findViewById(R.id.btnVoucher);
        btnCatatan = findViewById(R.id.btnCatatan);

        LinearLayout typeContainer = findViewById(R.id.typeContainer);
        txtType = findViewById(R.id.txtType);
        if(_sessionManager.getValue(this,"IS_BENTOR").equals("1")){
            typeContainer.setVisibility(View.VISIBLE);
            tipe_kendaraan = new ArrayList<>();
            adapter = new SpinnerAdapter (this, tipe_kendaraan);
            adapter.clear();
            tipe_kendaraan.add("Random");
            tipe_kendaraan.add("Motor");
            tipe_kendaraan.add("Bentor");
            txtType.setAdapter(adapter);

            txtType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the chosen text (Random, Motor or Bentor) for the next quote; the
                    // quote response then overwrites vehicle_type with the server's choice.
                    vehicle_type = tipe_kendaraan.get(position);
                    // No quote is requested before the first one has run, which also covers the
                    // spinner's initial selection event. In JEMPUT no location updates run, so
                    // getPreGeocoder_ stays false and changing the type does not re-quote there.
                    if(getPreGeocoder_) {
                        check_driver_tersedia_trigger();
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }else{
            typeContainer.setVisibility(View.GONE);
        }

        btnCoin = findViewById(R.id.btnCoin);
        txtCoin= findViewById(R.id.txtCoin);

        txtMetodeBayar= findViewById(R.id.txtMetodeBayar);
        arrayMetodeBayar = new ArrayList<>();
        adapterMetodeBayar = new SpinnerAdapterMetodeBayar(this, arrayMetodeBayar);
        mp_default();

        txtMetodeBayar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String metode_bayar = arrayMetodeBayar.get(position);
                // Saldo needs an active PIN; without it the choice is refused and the spinner
                // falls back to Tunai at position 0. session is reloaded on resume, so a PIN set
                // elsewhere is seen after returning.
                if(session.get("IS_PIN_ACTIVE").equals("0") && metode_bayar.equals("Saldo")){
                    Toast.makeText(getApplicationContext(), "Saldo belum aktif, pembayaran menggunakan saldo miroto tidak dapat dilakukan", Toast.LENGTH_LONG).show();
                    txtMetodeBayar.setSelection(0);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnCoin.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                // Toggles coin use, then option_coin recomputes the fare and option_strike shows
                // or hides the struck-through original. option_coin may switch is_coin back to "0"
                // when the balance cannot be used.
                if(is_coin.equals("1")){
                    is_coin = "0";
                }else{
                    is_coin = "1";
                }
                option_coin();
                option_strike();
            }
        });

        txt_jasa_desc.setText(jasa_desc);
        txt_service.setText(nama_mitra);
        txt_service_alamat.setText(alamat);

        // In JEMPUT the partner is the start of the trip, so the label names it as the pickup
        // place.
        if(command.equals("JEMPUT")){
            txt_service.setText("Jemput dari : " + nama_mitra);
        }

        btnVoucher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                check_voucher_dialog(getCurrentFocus());
            }
        });

        btnCatatan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tambah_catatan_dialog(getCurrentFocus(), catatan);
            }
        });

        findViewById(R.id.btnOrder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps within 1500 ms of the last accepted tap are ignored so a double tap cannot
                // place two orders. Example: accepted tap at 10000 ms, next at 11200 ms is
                // ignored, one at 11600 ms goes through.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // A tap starts a fresh round: with recall_order at 0, order_driver's increment
                // makes this attempt number 1 and broadcast "0" unless is_bo says otherwise.
                recall_order = 0;
                broadcast_order = "0";
                order_driver(order_origin_latitude, order_origin_longitude, order_distance);
            }
        });

        // JEMPUT has both ends of the route from the intent, so its quote starts here, once the
        // views it updates are found.
        if(command.equals("JEMPUT")){
            check_driver_tersedia_trigger();
            // Retry re-quotes with the same intent coordinates.
            findViewById(R.id.btnCobaLagi).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    check_driver_tersedia_trigger();
                }
            });
        }

        // The device token arrives asynchronously; order_driver sends "-" if it is still missing.
        getToken();
        // Runs alongside the quote and may send the customer to the Dashboard instead.
        cek_transaksi();
    }

    /**
     * Called by the base class after the runtime request succeeds. Only ORDER needs the device
     * position, because JEMPUT already has both route ends from the intent.
     */
    public void onPermissionGranted(int requestCode){
        super.onPermissionGranted(requestCode);
        permissionGranted = true;

        if(command.equals("ORDER")) {
            fused_location_activator();
        }
    }

    /**
     * Starts high-accuracy updates about every second, no faster than 500 ms, asking the provider
     * to wait for an accurate fix first. Updates continue until setLocationUpdate gets a fix
     * within 50 m or onDestroy removes the callback. Without either location permission it returns
     * and requests nothing.
     */
    private void fused_location_activator(){
        FusedLocationProviderClient fusedLocationProviderClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Variant with default interval settings that delivers results on the calling thread's looper;
     * it shares locationCallback, so setLocationUpdate handles its results the same way.
     */
    private void once_fused_location_activator(){
        FusedLocationProviderClient fusedLocationProviderClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Looper looper = Looper.myLooper();
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, looper);
    }

    /**
     * Creates the client once and caches it in the field, so setLocationUpdate and onDestroy
     * remove the callback from the same client that registered it; onDestroy checks the field for
     * null because no request may have been made.
     */
    private FusedLocationProviderClient getFusedLocationProviderClient(){
        if(fusedLocationProviderClient == null){
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationProviderClient;
    }
    /**
     * Turns a location fix into the ORDER route start: saves it, geocodes it once, builds both
     * route ends, asks for a quote and stops further updates.
     */
    private void setLocationUpdate(Location location){
        double latitude=0, longitude=0;

        // getAccuracy() is an error radius in metres. A fix reporting more than 2 m is used and
        // saved to the session; 2 m or less falls back to the stored session LATITUDE and
        // LONGITUDE. Example: 12 uses the fix, 1.5 uses the session position.
        if(location.getAccuracy() > 2){
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            sessionManager.createLocation(String.valueOf(latitude), String.valueOf(longitude));
        }else{
            latitude = Double.parseDouble(session.get("LATITUDE"));
            longitude = Double.parseDouble(session.get("LONGITUDE"));
        }

        // Only the first fix within 50 m goes further; worse fixes are dropped and updates keep
        // coming. Example: 80 m waits, 30 m proceeds.
        if(!getPreGeocoder_)  {
            if(location.getAccuracy() <= 50){
                Locale locale = new Locale.Builder().setLanguage("ID").build();
                Geocoder geocoder;
                List<Address> addresses = null;
                // getFromLocation blocks the callback's thread while it runs; an IOException only
                // skips the address text, and the route and quote below still proceed.
                geocoder = new Geocoder(this, locale);
                try {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if(addresses.size()>0) {
                        String alamat_clear = _global_function.ClearAddress(addresses.get(0).getAddressLine(0));
                        String state = addresses.get(0).getAdminArea();
                        String kabupaten = addresses.get(0).getSubAdminArea();
                        String kecamatan = addresses.get(0).getLocality();
                        String kelurahan = addresses.get(0).getSubLocality();

                        // Address and district go into the session only when the district is
                        // known; otherwise a generic label is shown. This kabupaten is a local
                        // that shadows the field, so the field keeps the intent value.
                        if(kabupaten != null) {
                            _sessionManager.setValue(this, "ALAMAT", alamat_clear);
                            _sessionManager.setValue(this, "KABUPATEN", kabupaten);
                            txt_jemput.setText(alamat_clear);
                        }else{
                            txt_jemput.setText("Titik lokasi customer");
                        }
                    }else {
                        txt_jemput.setText("Titik lokasi customer");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // this.location is the partner point from the intent, not the Location parameter.
                String[] loc_to = this.location.split(",");
                Double latto = Double.parseDouble(loc_to[0]);
                Double lonto = Double.parseDouble(loc_to[1]);
                latLngTo = new LatLng(latto,lonto);
                latLngFrom = new LatLng(latitude,longitude);
                check_driver_tersedia_trigger();

                // In ORDER the retry button is wired here, once a usable fix exists.
                findViewById(R.id.btnCobaLagi).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        check_driver_tersedia_trigger();
                    }
                });

                // Updates stop after the first usable fix, and the flag set next keeps any result
                // already queued from geocoding again.
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                getPreGeocoder_ = true;
            }
        }
    }

    /**
     * Reloads the session each time the screen returns so balance and PIN checks see current
     * values, and asks for permission again until it is granted; ORDER's location updates start
     * only from the grant callback.
     */
    protected void onPostResume() {
        super.onPostResume();
        session = sessionManager.getSession();

        if(!permissionGranted){
            requestAppPermission();
        }
    }

    /**
     * Stops the order timer, location updates and the order listener so none fires after the
     * screen is gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimerGetDriver != null) countDownTimerGetDriver.cancel();
        if(countDownTimer!=null) countDownTimer.cancel();
        if(fusedLocationProviderClient!=null) fusedLocationProviderClient.removeLocationUpdates(locationCallback);

        if(reference_order!=null && valueEventListener!=null) {
            reference_order.removeEventListener(valueEventListener);
            reference_order = null;
        }
    }

    public void back(View view){
        finish();
    }

    /**
     * Layout-bound handler; request code 0 is the one onActivityResult checks.
     */
    public void location_picker(View view) {
        Intent intent2 = new Intent(getApplicationContext(), LocationPicker.class);
        startActivityForResult(intent2, 0);
    }

    /**
     * Picker result: alamat becomes the pickup text and latlng, as "lat,lng", becomes latLngFrom
     * before a new quote. Another request code or a cancelled pick leaves the route unchanged, and
     * unlike a geocoded address the picked one is not saved to the session.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String alamat_baru = data.getStringExtra("alamat");
                String latlng_baru = data.getStringExtra("latlng");
                txt_jemput.setText(alamat_baru);

                String[] loc_to = location.split(",");
                Double latto = Double.parseDouble(loc_to[0]);
                Double lonto = Double.parseDouble(loc_to[1]);
                latLngTo = new LatLng(latto,lonto);

                String[] loc_from_baru = latlng_baru.split(",");
                Double latfrom = Double.parseDouble(loc_from_baru[0]);
                Double lonfrom = Double.parseDouble(loc_from_baru[1]);
                latLngFrom = new LatLng(latfrom,lonfrom);
                check_driver_tersedia_trigger();
            }
        }
    }

    /**
     * Orders the route ends by command: ORDER goes customer to partner, JEMPUT partner to earlier
     * pickup, and the origin's coordinates are also sent as the search position. Any other command
     * does nothing. latLngFrom must already be set, because its fields are read before
     * check_driver_tersedia tests for null.
     */
    private void check_driver_tersedia_trigger(){
        if(command.equals("ORDER")) {
            check_driver_tersedia(
                    session.get("ID"),
                    latLngFrom,
                    latLngTo,
                    latLngFrom.latitude,
                    latLngFrom.longitude
            );
        }else if(command.equals("JEMPUT")){
            check_driver_tersedia(
                    session.get("ID"),
                    latLngTo,
                    latLngFrom,
                    latLngTo.latitude,
                    latLngTo.longitude
            );
        }
    }

    /**
     * Requests driver availability and a fare for the route, then resets voucher, coin and payment
     * choice to the new quote. The server receives a Directions API URL built from the two
     * "lat,lng" strings rather than the raw points.
     */
    private void check_driver_tersedia( String client_id, LatLng origin_latlng, LatLng destination, Double latitude, Double longitude) {
        // Nothing happens when either end is missing or a quote is already in flight.
        if(origin_latlng!=null && destination!=null && !checked) {
            checked = true;
            // Shows loading and hides everything else, including the Order button, so no order can
            // be placed on a stale quote.
            findViewById(R.id.loadingShimmer).setVisibility(View.VISIBLE);
            findViewById(R.id.failedContainer).setVisibility(View.GONE);
            findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
            findViewById(R.id.btnOrder).setVisibility(View.GONE);
            findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
            findViewById(R.id.geocodingContainer).setVisibility(View.GONE);

            order_origin_latlng = origin_latlng.latitude + "," + origin_latlng.longitude;
            order_destination_latlng = destination.latitude + "," + destination.longitude;
            String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + order_origin_latlng + "&destination=" + order_destination_latlng;

           // The district sent with the quote is the kabupaten field from the intent, and it is
           // also written to the session.
           _sessionManager.setValue(this,"KABUPATEN",kabupaten);

           //reset order param
           recall_order = 0;
           broadcast_order = "0";
           is_coin = "0";
           txtTarifStrike.setVisibility(View.GONE);

           // driver_exception defaults to "-" when no driver has been set to leave out.
           if(driver_exception == null){
               driver_exception = "-";
           }

           AndroidNetworking.post(_global_function.API_URL + "zona/check_driver_tersedia/")
                    .addBodyParameter("client_id", client_id)
                    .addBodyParameter("type", vehicle_type)
                    .addBodyParameter("kabupaten", kabupaten)
                    .addBodyParameter("directions_url", url)
                    .addBodyParameter("latitude", String.valueOf(latitude))
                    .addBodyParameter("longitude", String.valueOf(longitude))
                    .addBodyParameter("category_desc", "is_draivwash")
                    .addBodyParameter("driver_exception", driver_exception)
                    .addBodyParameter("broadcast_order", "1")
                    .addBodyParameter("miroto_qris", "1")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Clears the in-flight flag before parsing so a retry is possible
                            // whatever the outcome.
                            checked = false;
                            findViewById(R.id.btnOrder).setEnabled(true);
                            try {
                                if (response.getString("status").equals("true")) {
                                    tarif_tunai = response.getString("tarif_tunai");
                                    tarif_saldo = response.getString("tarif_saldo");
                                    coin = response.getString("coin");
                                    // Backups keep the undiscounted fares for restoring when a
                                    // voucher is rejected or coin use is turned off.
                                    tarif_saldo_backup = tarif_saldo;
                                    tarif_tunai_backup = tarif_tunai;

                                    String points = response.getString("points");
                                    String distance = response.getString("distance");
                                    String duration = response.getString("duration");
                                    // The server's vehicle type replaces the requested one and is
                                    // what order_driver sends.
                                    vehicle_type = response.getString("vehicle_type");

                                    order_points = points;
                                    order_distance = distance;
                                    // The origin, not always the customer, becomes the order's
                                    // latitude and longitude; in JEMPUT it is the partner point.
                                    order_origin_latitude = origin_latlng.latitude;
                                    order_origin_longitude = origin_latlng.longitude;

                                    String textJarak = "Jarak : " + distance + " Km";
                                    String textWaktu = "Waktu : " + duration + " Menit";
                                    txtJarakTempuh.setText(textJarak);
                                    txtWaktuTempuh.setText(textWaktu);

                                    //default nilai voucher
                                    btnVoucher.setText("Voucher");
                                    // Any earlier voucher is dropped because its discount belonged
                                    // to the old fare.
                                    kode_voucher = null;
                                    diskon_voucher = null;
                                    qris_support = response.getString("qris_support");
                                    is_bo = response.getString("is_bo");
                                    tambah_ongkir = response.getString("is_tambah_ongkir");
                                    _global_function.setBIAYAQRIS(response.getString("qris_desc"));
                                    //aktifkan metode pembayaran qris
                                    if(qris_support.equals("1")){
                                        mp_qris();
                                        last_payment = response.getString("last_payment");
                                    }else{
                                        mp_default();
                                        last_payment = "-";
                                    }

                                    //default pilih metode pembayaran
                                    option_bayar();

                                    //default autocoin
                                    option_coin();

                                    //default strike
                                    option_strike();

                                    //set autocoin
                                    String is_autocoin = response.getString("autocoin");
                                    // autocoin is a threshold. option_coin above ran with is_coin
                                    // "0", and performClick flips it to "1" and reapplies.
                                    // Example: coin 1200 with autocoin 1000 turns coin use on;
                                    // coin 800 leaves it off.
                                    if(Integer.parseInt(coin) >= Integer.parseInt(is_autocoin)){
                                        btnCoin.performClick();
                                    }

                                    // The fare, payment area and Order button appear only after
                                    // all the fields above are set.
                                    findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
                                    findViewById(R.id.failedContainer).setVisibility(View.GONE);
                                    findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
                                    findViewById(R.id.btnOrder).setVisibility(View.VISIBLE);
                                    findViewById(R.id.pembayaranContainer).setVisibility(View.VISIBLE);
                                    findViewById(R.id.geocodingContainer).setVisibility(View.VISIBLE);

                                    String kode_voucher_check = response.getString("kode_voucher");
                                    // A server voucher code longer than two characters is checked
                                    // at once, with the progress dialog; shorter values are
                                    // ignored.
                                    if(kode_voucher_check.length() > 2){
                                        check_voucher(kode_voucher_check, true);
                                    }

                                }  else {
                                    String error_message = response.getString("message");
                                    // A false status shows the server's message with the retry
                                    // button.
                                    order_failed(error_message);
                                }
                            } catch (JSONException e) {
                                // A missing or malformed field lands here, and the screen shows
                                // the failure state instead of the fare.
                                order_failed(getString(R.string.system_problem));
                                Log.e("Error Message", e.toString());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            checked = false;
                            order_failed(getString(R.string.server_problem));
                            Log.e("Query Exception", anError.toString());
                            findViewById(R.id.btnOrder).setEnabled(true);
                        }
                    });
        }
    }

    /**
     * Shows the cash fare and coin balance, then preselects a method: Saldo (1) when the balance
     * covers tarif_saldo and the PIN is active; otherwise QRIS (2) if it was the last method and
     * the list has it; else Tunai (0). Example: balance 20000, fare 15000, PIN inactive, last QRIS
     * with three entries selects position 2.
     */
    private void option_bayar(){
        // Reloads the session so BALLANCE is the latest stored balance.
        session = sessionManager.getSession();
        txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
        txtCoin.setText(_global_function.FormatUang(coin));
        if(Integer.parseInt(session.get("BALLANCE")) >= Integer.parseInt(tarif_saldo)){
            if(session.get("IS_PIN_ACTIVE").equals("1")) {
                txtMetodeBayar.setSelection(1);
            }else{
                if(last_payment.equals("QRIS")) {
                    int count = txtMetodeBayar.getCount();
                    if(count > 2){
                        txtMetodeBayar.setSelection(2);
                    }else{
                        txtMetodeBayar.setSelection(0);
                    }
                }else{
                    txtMetodeBayar.setSelection(0);
                }
            }
        }else{
            if(last_payment.equals("QRIS")) {
                int count = txtMetodeBayar.getCount();
                if(count > 2){
                    txtMetodeBayar.setSelection(2);
                }else{
                    txtMetodeBayar.setSelection(0);
                }
            }else{
                txtMetodeBayar.setSelection(0);
            }
        }
    }

    /**
     * Applies or removes the coin deduction. Coins are used in blocks of 500: at most 500 when the
     * balance has up to three digits, otherwise the balance rounded down to a multiple of 500. The
     * deduction never exceeds the cash fare, and turning coins off restores the backup fare minus
     * any voucher discount.
     */
    private void option_coin(){
        String nilai;

        coin_used = "0";

        if(is_coin.equals("1")){
            int limit_coin = 500;

            // Examples: "600" gives 500 and "450" gives 0; "1750" keeps "1" and its last three
            // digits 750 are at least 500, giving "1500"; "1250" gives "1000".
            if(coin.length() <= 3){
                if(Integer.parseInt(coin) >= limit_coin){
                    nilai = String.valueOf(limit_coin);
                }else{
                    nilai = "0";
                }
            }else if(coin.length() > 3){
                //ambil nilai dari bawah 3 digit dibandingkan limit coin
                if(Integer.parseInt(coin.substring(coin.length() - 3)) >= limit_coin){
                    nilai = coin.substring(0, coin.length() - 3) + "500";
                }else{
                    nilai = coin.substring(0, coin.length() - 3) + "000";
                }
            }else{
                nilai = "0";
            }

            // Under 500 usable: coin use is switched back off and the fare is left unchanged.
            if(Integer.parseInt(nilai) < limit_coin){
                Toast.makeText(getApplicationContext(), "Nominal coin miroto belum dapat digunakan", Toast.LENGTH_SHORT).show();
                is_coin = "0";
                btnCoin.setBackground(ContextCompat.getDrawable(MirotoWashCheckout.this, R.drawable.button_white_border));
                return;
            }

            // A zero fare leaves nothing to deduct, so coin use is switched off.
            if(tarif_tunai.equals("0")){
                is_coin = "0";
                btnCoin.setBackground(ContextCompat.getDrawable(MirotoWashCheckout.this, R.drawable.button_white_border));
                return;
            }

            // Caps the deduction at the fare. Example: fare 1200 with 1500 usable deducts 1200 and
            // leaves 0; fare 12000 with 1500 usable leaves 10500.
            if(Integer.parseInt(tarif_tunai) - Integer.parseInt(nilai) < 0){
                coin_used = tarif_tunai;
            }else{
                coin_used = nilai;
            }

            // The deduction comes off the current tarif_tunai, which after check_voucher already
            // carries the voucher discount.
            tarif_tunai = String.valueOf(Integer.parseInt(tarif_tunai) - Integer.parseInt(coin_used));
            txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
            btnCoin.setBackground(ContextCompat.getDrawable(MirotoWashCheckout.this, R.drawable.button_white_border_active));
            Snackbar.make(findViewById(android.R.id.content), _global_function.FormatCoin(coin_used) + " miroto akan digunakan pada orderan ini.", Snackbar.LENGTH_SHORT).show();
        }else{
            coin_used = "0";
            // Rebuilds from the backup instead of adding coins back. Example: backup 12000 with a
            // 2000 voucher gives 10000.
            if(diskon_voucher == null){
                tarif_tunai = tarif_tunai_backup;
            }else{
                tarif_tunai = String.valueOf(Integer.parseInt(tarif_tunai_backup) - Integer.parseInt(diskon_voucher));
            }
            txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
            btnCoin.setBackground(ContextCompat.getDrawable(MirotoWashCheckout.this, R.drawable.button_white_border));
        }
    }

    /**
     * Shows the undiscounted fare struck through whenever the current cash fare is lower; backup
     * 12000 against 10500 shows 12000, equal fares hide it.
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
     * Decodes an encoded polyline into points. Each coordinate is a delta from the previous point,
     * written as 5-bit chunks offset by 63 that end at the first chunk below 0x20; the lowest bit
     * of the assembled value marks a negative delta, and running totals are divided by 1e5. Blank
     * input gives an empty list; a string ending mid-pair throws StringIndexOutOfBoundsException.
     */
    public List<LatLng> decodeOverviewPolyLinePonts(String encodedPolyine) {
        int index = 0, len = 0, latChange = 0, lngChange = 0, currentLat = 0, currentLng = 0;
        int temp = 0;
        List<LatLng> decodedDerivedPoints = new ArrayList<>();
        if (encodedPolyine == null || encodedPolyine.trim().isEmpty() || encodedPolyine.isEmpty() || encodedPolyine.trim().length() <= 0)
            return decodedDerivedPoints;
        len = encodedPolyine.length();
        while (index < len) {
            // Calculate next Latitude
            latChange = 0;
            int result = 0, shift = 0;
            do {
                // This gives us the 5 bit chunk
                temp  = encodedPolyine.charAt(index++) - 63;
                // get first 5 bits from temp and shift it to current 5 bit group
                result = result | ((temp & 0x1F ) << shift);
                shift = shift +5;
            } while (temp >= 0x20);
            // An odd value is negative. Example: 'A' is 65 - 63 = 2, even, so the delta is 1; 'B'
            // gives 3, odd, so the delta is ~1 = -2.
            if((result & 1)!= 0){
                latChange = ~(result>>1);
            }else{
                latChange = result >>1;
            }
            // Add the change to current lat
            currentLat += latChange;

            // Calculate next Longitude
            lngChange = 0;
            result = 0;
            shift = 0;

            do {
                // This gives us the 5 bit chunk
                temp = encodedPolyine.charAt(index++) - 63;
                // get first 5 bits from temp and shift it to current 5 bit group
                result = result | ((temp & 0x1F) << shift);
                shift = shift + 5;
            } while (temp >= 0x20);
            if((result & 1)!=0){
                lngChange = ~(result >> 1);
            }else{
                lngChange = result >> 1;
            }
            // Add the change to current lng
            currentLng += lngChange;
            //creating the LatLng
            LatLng derivedLatLng = new LatLng((((double) currentLat / 1E5)), (((double) currentLng / 1E5)));
            //Adding the decoded latlng object to the list
            decodedDerivedPoints.add(derivedLatLng);
        }
        return decodedDerivedPoints;
    }

    /**
     * Failure state for quote and order errors: hides fare, payment and the Order button and shows
     * the message with a retry button that re-quotes, so a new order needs a fresh quote first.
     */
    private void order_failed(String error_message) {
        txtFailed.setText(error_message);
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.failedContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.VISIBLE);
    }

    private void check_voucher_dialog(View v){
        AlertDialog voucherDialog = new AlertDialog.Builder(this).create();
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.template_check_voucher, null);

        ImageView goback = view.findViewById(R.id.goback);
        Button btnCheck = view.findViewById(R.id.btnCheck);
        TextView txt_voucher = view.findViewById(R.id.txt_voucher);

        goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                voucherDialog.dismiss();
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String kode_voucher = txt_voucher.getText().toString();
                // Empty input keeps the dialog open instead of sending a request.
                if (kode_voucher.length() < 1) {
                    txt_voucher.findFocus();
                    return;
                }
                voucherDialog.dismiss();
                check_voucher(kode_voucher, false);
            }
        });
        voucherDialog.setView(view);
        voucherDialog.setCancelable(true);
        voucherDialog.show();
    }

    /**
     * Edits the order note, prefilled with the current one. Saving empty text sets catatan to "",
     * which order_driver sends as is; only a null note becomes "-".
     */
    private void tambah_catatan_dialog(View v, String eksis_catatan){
        AlertDialog voucherDialog = new AlertDialog.Builder(this).create();
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.template_catatan_order, null);

        ImageView goback = view.findViewById(R.id.goback);
        Button btnSimpan = view.findViewById(R.id.btnSimpan);
        TextView txt_catatan = view.findViewById(R.id.txt_catatan);

        if(eksis_catatan != null){
            txt_catatan.setText(eksis_catatan);
        }

        goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                voucherDialog.dismiss();
            }
        });

        btnSimpan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(txt_catatan.getText().toString().length() > 0){
                    catatan = txt_catatan.getText().toString();
                    Toast.makeText(getApplicationContext(), "Catatan berhasil ditambahkan", Toast.LENGTH_SHORT).show();
                }else{
                   catatan = "";
                }

                voucherDialog.dismiss();
            }
        });
        voucherDialog.setView(view);
        voucherDialog.setCancelable(true);
        voucherDialog.show();
    }

    /**
     * Checks a voucher against the undiscounted cash fare. On success both current fares become
     * the server's harga_baru; on rejection fares and voucher fields go back to the backups.
     * Either way payment, coin and strike are recomputed, so an active coin deduction is applied
     * again on the new fare. Only automatic checks show the progress dialog, but every outcome
     * dismisses it.
     */
    private void check_voucher(String kode_voucher, boolean is_auto){
        if(is_auto){
            pDialog.setText("Mohon tunggu...");
            pDialog.show();
        }

        AndroidNetworking.post(_global_function.API_URL + "voucher_diskon/check/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kode_voucher", kode_voucher)
                .addBodyParameter("harga", tarif_tunai_backup)
                .addBodyParameter("category", "61")
                .addBodyParameter("category_desc", "is_draivwash")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getString("status").equals("true")){
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                // Qualified because the parameter of the same name shadows the
                                // field; the code as returned by the server is stored.
                                MirotoWashCheckout.this.kode_voucher = response.getString("kode_voucher");
                                diskon_voucher = response.getString("diskon_voucher");
                                tarif_tunai = response.getString("harga_baru");
                                tarif_saldo = response.getString("harga_baru");

                                String tombol_diskon = "Disc : " + _global_function.FormatRupiah(diskon_voucher);
                                btnVoucher.setText(tombol_diskon);
                            }else{
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                btnVoucher.setText("Voucher");
                                MirotoWashCheckout.this.kode_voucher = null;
                                diskon_voucher = null;
                                tarif_tunai = tarif_tunai_backup;
                                tarif_saldo = tarif_saldo_backup;
                            }
                            // Order matters: option_coin reads the new tarif_tunai and
                            // option_strike compares its result with the backup.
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
     * Failure has no handler, so deviceToken stays null and order_driver falls back to "-".
     */
    private void getToken(){
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener< String >() {
                    @Override
                    public void onSuccess(String token) {
                        deviceToken = token;
                    }
                });
    }

    /**
     * Places one order attempt with the quoted route and current choices: validates, sets the
     * attempt count and broadcast flag, posts the order, then writes the order to Firebase, links
     * the driver node, starts listening and starts the answer timer. Listener rejections, timer
     * expiry and some server errors call it again with the same stored origin and distance.
     */
    private void order_driver(Double latitude, Double longitude, String distance) {
        findViewById(R.id.btnOrder).setEnabled(false);

        // Any missing quote or intent value aborts with a generic message, and the token fetch is
        // retried; an attempt before a successful quote stops here because the origin and distance
        // are still null.
        if (service_id == null || session.get("ID") == null || kabupaten == null || tarif_tunai_backup == null || distance == null || latitude == null || longitude == null || order_origin_latlng == null || order_destination_latlng == null || alamat == null || txt_jemput.getText().toString() == null || driver_exception == null) {
            getToken();
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }

        //validation jasa desc
        if (txt_jasa_desc.getText().toString().length() < 3) {
            txt_jasa_desc.requestFocus();
            Toast.makeText(getApplicationContext(), "Deskripsi item cucian belum valid", Toast.LENGTH_LONG).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }

        // A search dialog left from the previous attempt is closed before the next one opens.
        if (dialog_order != null) {
            dialog_order.dismiss();
        }

        // is_bo "1" makes the first attempt a broadcast with the count set to 3. Otherwise the
        // count rises per attempt and broadcast begins at the third: tap gives 1 ("0"), a
        // rejection 2 ("0"), another 3 ("1"). From 3 on, a rejection or timeout ends the round
        // instead of retrying.
        if(is_bo.equals("1")){
            recall_order = 3;
            broadcast_order = "1";
        }else{
            recall_order++;

            if (recall_order >= 3) {
                broadcast_order = "1";
            } else {
                broadcast_order = "0";
            }
        }

        pDialog.setText("Sedang mencari driver.\nMohon Tunggu...");
        // The progress dialog cannot be dismissed while the request runs.
        pDialog.setCancelable(false);
        pDialog.show();
        // Stops the previous attempt's answer window so only the newest one can fire.
        if (countDownTimer != null) countDownTimer.cancel();

        // The selected entry's text, Tunai, Saldo or QRIS, is sent as the payment method.
        String metode_bayar = txtMetodeBayar.getSelectedItem().toString();
        // Absent optional values are sent as "-" or "0". The fields themselves are overwritten, so
        // later attempts and coin toggles see kode_voucher "-" and diskon_voucher "0" rather than
        // null.
        if(deviceToken == null) {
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

        String from_address= "-";
        String to_address = "-";
        String is_jemput = "0";

        // Addresses follow the direction: ORDER goes from the shown pickup text to the partner,
        // JEMPUT from the partner to the shown delivery text. id_jemput is blank for ORDER and the
        // earlier order id for JEMPUT.
        if(command.equals("ORDER")){
            from_address = txt_jemput.getText().toString();
            to_address = nama_mitra + ", " + alamat;
            id_jemput = "";
        }else if(command.equals("JEMPUT")){
            from_address = nama_mitra + ", " + alamat;
            to_address = txt_jemput.getText().toString();
            is_jemput = "1";
        }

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
                .addBodyParameter("from_address", from_address)
                .addBodyParameter("to_address", to_address)
                .addBodyParameter("metode_bayar", metode_bayar)
                .addBodyParameter("category", "61")
                .addBodyParameter("category_desc", "is_draivwash")
                .addBodyParameter("catatan", catatan)
                .addBodyParameter("jasa_desc", txt_jasa_desc.getText().toString())
                .addBodyParameter("jasa_harga", "-")
                .addBodyParameter("driver_exception", driver_exception)
                .addBodyParameter("customer_token", deviceToken)
                .addBodyParameter("kuliner_id", "-")
                .addBodyParameter("service_id", service_id)
                .addBodyParameter("is_draivwash_jemput", is_jemput)
                .addBodyParameter("draivwash_jemput_id", id_jemput)
                .addBodyParameter("broadcast_order", broadcast_order)
                .addBodyParameter("order_points", order_points)
                .addBodyParameter("potongan_coin", coin_used)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {
                                JSONObject data = response.getJSONObject("result");

                                // parameter order
                                String vehicle_type = data.getString("vehicle_type");
                                String category = data.getString("category");
                                String order_id = data.getString("order_id");
                                String driver_id = data.getString("driver_id");
                                MirotoWashCheckout.this.order_id = order_id;
                                MirotoWashCheckout.this.driver_id = driver_id;
                                String client_id = data.getString("client_id");
                                String image_diri = data.getString("image_diri");
                                String order_time = data.getString("order_time");
                                String from_latlng = data.getString("from_latlng");
                                String to_latlng = data.getString("to_latlng");
                                String from_address = data.getString("from_address");
                                String to_address = data.getString("to_address");
                                String distance = data.getString("distance");
                                String metode_bayar = data.getString("metode_bayar");
                                String tarif_final = data.getString("tarif_final");
                                String premi_driver = data.getString("premi_driver");
                                String jasa_desc = data.getString("jasa_desc");
                                String jasa_harga = data.getString("jasa_harga");
                                String catatan = data.getString("catatan");
                                String nama_driver = data.getString("nama_driver");
                                String telp_driver = data.getString("telp_driver");
                                String merk_kendaraan = data.getString("merk_kendaraan");
                                String nomor_kendaraan = data.getString("nomor_kendaraan");
                                String warna_kendaraan = data.getString("warna_kendaraan");
                                String avg_rating = data.getString("avg_rating");
                                String driver_token = data.getString("driver_token");
                                String qris_enable = data.getString("qris_enable");
                                String nama_customer = data.getString("nama_customer");
                                String telp_customer = data.getString("telp_customer");
                                String customer_token = data.getString("customer_token");
                                String kode_voucher = data.getString("kode_voucher");
                                String diskon_voucher = data.getString("diskon_voucher");
                                String potongan_coin = data.getString("potongan_coin");

                                String is_bo = data.getString("is_bo");
                                // countdown and firebase_server come from the top level of the
                                // response, not from result.
                                countdown = Integer.parseInt(response.getString("countdown"));
                                String firebase_server = response.getString("firebase_server");

                                // A firebase_server under 3 characters cannot be used, so the
                                // attempt ends in the failure state before anything is written.
                                if (firebase_server.length() < 3) {
                                    pDialog.dismiss();
                                    findViewById(R.id.btnOrder).setEnabled(true);
                                    order_failed(getString(R.string.system_problem));
                                    return;
                                }

                                // confirm_status starts as "-", which listener_order treats as no
                                // answer yet; it acts only on "1" or "0".
                                Map < String, String > dataMap = new HashMap < > ();
                                dataMap.put("vehicle_type", vehicle_type);
                                dataMap.put("category", category);
                                dataMap.put("confirm_status", "-");
                                dataMap.put("confirm_jemput", "0");
                                dataMap.put("order_time", order_time);
                                dataMap.put("order_from_latlng", from_latlng);
                                dataMap.put("order_to_latlng", to_latlng);
                                dataMap.put("order_from_address", from_address);
                                dataMap.put("order_to_address", to_address);
                                dataMap.put(("order_points"), order_points);
                                dataMap.put("order_distance", distance);
                                dataMap.put("order_metode_bayar", metode_bayar);
                                dataMap.put("order_metode_bayar_backup", metode_bayar);
                                dataMap.put("order_tarif", tarif_final);
                                dataMap.put("order_premi_driver", premi_driver);
                                dataMap.put("order_jasa_desc", jasa_desc);
                                dataMap.put("order_jasa_harga", jasa_harga);
                                dataMap.put("order_catatan", catatan);
                                dataMap.put("order_id", order_id);
                                dataMap.put("driver_id", driver_id);
                                dataMap.put("driver_image", image_diri);
                                dataMap.put("driver_nama", nama_driver);
                                dataMap.put("driver_telp", telp_driver);
                                dataMap.put("driver_merk_kendaraan", merk_kendaraan);
                                dataMap.put("driver_nomor_kendaraan", nomor_kendaraan);
                                dataMap.put("driver_warna_kendaraan", warna_kendaraan);
                                dataMap.put("driver_avg_rating", avg_rating);
                                dataMap.put("driver_token", driver_token);
                                dataMap.put("qris_enable", qris_enable);
                                dataMap.put("driver_alasan_batal", "-");

                                dataMap.put("customer_nama", nama_customer);
                                dataMap.put("customer_telp", telp_customer);
                                dataMap.put("customer_token", customer_token);
                                dataMap.put("kode_voucher", kode_voucher);
                                dataMap.put("diskon_voucher", diskon_voucher);
                                dataMap.put("potongan_coin", potongan_coin);
                                dataMap.put("countdown", String.valueOf(countdown));

                                // The server address is saved so cancel_order can rebuild the
                                // drivers reference from the session.
                                sessionManager.createFirebaseServer(firebase_server);
                                // Detaches the previous attempt's listener before the reference is
                                // replaced, so the old node's changes cannot start a second retry.
                                if(reference_order!=null && valueEventListener!=null) {
                                    reference_order.removeEventListener(valueEventListener);
                                }
                                // Path customer_request/REAL_ID/order_id; the session's REAL_ID is
                                // used here while server requests send ID.
                                reference_order = new Firebase(firebase_server).child("customer_request").child(session.get("REAL_ID")).child(order_id);
                                // Listener, timer and search dialog start only after the write
                                // succeeds.
                                reference_order.setValue(dataMap, new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                        pDialog.dismiss();

                                        // A failed write cancels the order on the server as a
                                        // timeout and passes the Firebase message along; an empty
                                        // message is sent as "empty".
                                        if (firebaseError != null) {
                                            String error_message = firebaseError.getMessage();
                                            if(error_message.equals("")){
                                                error_message = "empty";
                                            }
                                            cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", error_message);
                                            return;
                                        }

                                        // Links the assigned driver to this customer and order
                                        // under drivers/driver_id; cancel_order later marks or
                                        // removes this node depending on reset_driver.
                                        reference_drivers = new Firebase(firebase_server).child("drivers").child(driver_id);
                                        Map < String, Object > customerData = new HashMap < > ();
                                        customerData.put("customer_id", (Object) client_id);
                                        customerData.put("order_id", (Object) order_id);
                                        reference_drivers.setValue(customerData);

                                        listener_order();
                                        setCountdown(countdown);

                                        // A new dialog per attempt; show_dialog also stores it as
                                        // dialog_order, so the next attempt dismisses it.
                                        showToCancelDialog = new AlertDialog.Builder(MirotoWashCheckout.this).create();
                                        show_dialog(showToCancelDialog, getCurrentFocus(), from_address, to_address, MirotoWashCheckout.this.catatan, is_bo);
                                    }
                                });
                            }else{
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                String error_message = response.getString("message");
                                // Refusals are sorted by message text: a balance problem only
                                // informs, an already-served order goes to the driver dialog with
                                // the server's driver data, a driver-related message retries once
                                // as a broadcast, anything else shows the failure state.
                                if(error_message.toLowerCase().contains("saldo")){
                                    Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                                }else if(error_message.toLowerCase().contains("telah dilayani")){
                                    // Stops the wait for the current attempt; any exception from
                                    // this cleanup is ignored so the driver dialog still opens.
                                    try {
                                        driver_found = true;
                                        if (countDownTimer != null) countDownTimer.cancel();
                                        showToCancelDialog.dismiss();

                                        if(reference_order!=null && valueEventListener!=null) {
                                            reference_order.removeEventListener(valueEventListener);
                                        }
                                    }catch (Exception e) {
                                    }

                                    String order_id = response.getString("order_id");
                                    String driver_id = response.getString("driver_id");
                                    String nama = response.getString("nama");
                                    String foto = response.getString("foto");
                                    String rating = response.getString("rating");
                                    String kendaraan = response.getString("kendaraan");
                                    String nopol = response.getString("nopol");

                                    driver_found(getCurrentFocus(), nama, foto, Float.parseFloat(rating), kendaraan, nopol, order_id, driver_id);
                                }else if(error_message.toLowerCase().contains("driver")){
                                    // Example: on attempt 1 recall_order becomes 3 and
                                    // order_driver raises it to 4, sending broadcast "1"; if that
                                    // also fails with a driver message, 4 is at least 3 and the
                                    // failure state shows.
                                    if(recall_order >= 3) {
                                        order_failed(error_message);
                                    }else{
                                        recall_order = 3;
                                        order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                                    }
                                }else{
                                    order_failed(error_message);
                                }
                            }   } catch (JSONException e) {
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            order_failed(getString(R.string.system_problem));
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Network failure or the 10 s timeout ends the attempt in the failure
                        // state; no Firebase node exists yet.
                        order_failed(getString(R.string.server_problem));
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                    }
                });
    }

    /**
     * Watches the current order node for the answer. "1" opens the driver dialog; "0" leaves that
     * driver out, deletes the node and retries unless the round has reached three attempts. Other
     * values, the initial "-" included, do nothing.
     */
    private void listener_order(){
        if(reference_order!=null && valueEventListener!=null) {
            reference_order.removeEventListener(valueEventListener);
        }
        // Firebase calls the listener once with the current value on attach, which here is the
        // freshly written node with status "-".
        valueEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Map < String, Object > data = (Map < String, Object > ) snapshot.getValue();

                    // Nodes lacking order_id are skipped before confirm_status is read.
                    if (data.get("order_id") == null) {
                        return;
                    }

                    if (data.get("confirm_status").toString().equals("1")) //accept
                    {
                        driver_found = true;
                        if (countDownTimer != null) countDownTimer.cancel();
                        showToCancelDialog.dismiss();

                        // driver_id is updated from the node; order_id is the field set by
                        // order_driver.
                        driver_id = data.get("driver_id").toString();
                        String driver_nama = data.get("driver_nama").toString();
                        float rating = Float.parseFloat(data.get("driver_avg_rating").toString());
                        String image = data.get("driver_image").toString();
                        String label = data.get("driver_merk_kendaraan").toString() + " warna " + data.get("driver_warna_kendaraan").toString();
                        String nopol = data.get("driver_nomor_kendaraan").toString();

                        if(reference_order!=null && valueEventListener!=null) {
                            reference_order.removeEventListener(valueEventListener);
                        }

                        // Closes any activity this screen started for result with request code 99
                        // before the dialog opens.
                        finishActivity(99);

                        driver_found(getCurrentFocus(), driver_nama, image, rating, label, nopol, order_id, driver_id);

                    } else if (data.get("confirm_status").toString().equals("0")) //no-accept
                    {
                        if (data.get("driver_id") != null) {
                            // The rejecting driver becomes driver_exception, which the next
                            // attempt sends with the order.
                            driver_exception = data.get("driver_id").toString();
                        }

                        if (reference_order!= null) {
                            // Deleting the node calls this listener again with a missing snapshot,
                            // which exists() filters out.
                            reference_order.removeValue();
                        }

                        showToCancelDialog.dismiss();
                        // At three or more attempts the round ends and the Order button returns;
                        // otherwise the next attempt starts at once.
                        if(recall_order >= 3){
                            driver_found = false;
                            if (countDownTimer != null) countDownTimer.cancel();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Mohon Maaf, driver sedang sibuk\nsilahkan order kembali untuk mendapatkan driver lainnya.", Toast.LENGTH_LONG).show();
                        }else{
                            order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                        }
                    }
                }
            }
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    /**
     * Runs one answer window of initTime milliseconds, e.g. countdown 30000 gives 30 s. If no
     * driver accepted by the end, it retries, or at three or more attempts cancels the order as a
     * timeout.
     */
    private void setCountdown(int initTime) {
        countDownTimer = new CountDownTimer(initTime, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                showToCancelDialog.dismiss();
                if(!driver_found){
                    if(recall_order >= 3){
                        cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", "-");
                    }else{
                        order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                    }
                }
            }
        }.start();
    }

    /**
     * Cancels the current order on the server and cleans up the Firebase nodes. timeout "0" is a
     * customer cancel, sent with reason "in request"; any other value is a timeout. It uses the
     * order_id and driver_id fields from the last order_driver response.
     */
    private void cancel_order( String pDialogText, String timeout, String firebaseError) {
        pDialog.setText(pDialogText);
        pDialog.show();

        String ket_batal = "in request";
        if(!timeout.equals("0")) {
            ket_batal = "timeout";
        }

        AndroidNetworking.post(_global_function.API_URL + "driver/json_cancel_order/")
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("status", "3")
                .addBodyParameter("ket_batal", ket_batal)
                .addBodyParameter("timeout", timeout)
                .addBodyParameter("firebase_error", firebaseError)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getString("status").equals("true")){
                                // A replacement driver_exception from the server is taken only
                                // when longer than 3 characters.
                                String driver_exception_baru = response.getString("driver_exception");
                                if(driver_exception_baru.length() > 3){
                                    driver_exception = driver_exception_baru;
                                }

                                if (countDownTimer != null) countDownTimer.cancel();

                                // The drivers reference is rebuilt from the address order_driver
                                // saved in the session.
                                session = sessionManager.getSession();
                                String firebase_server = session.get("FIREBASE_SERVER");
                                Firebase firebase = new Firebase(firebase_server);
                                firebase = firebase.child("drivers");

                                // On customer cancel, reset_driver "1" marks the driver node
                                // cancelled; on timeout it deletes that node. The order node is
                                // deleted in both cases.
                                if(timeout.equals("0")){
                                    String reset_driver = response.getString("reset_driver");
                                    if(reset_driver.equals("1")){
                                        Map < String, Object > resetData = new HashMap <>();
                                        resetData.put("order_id", "cancelled");
                                        resetData.put("customer_id", "cancelled");
                                        firebase.child(driver_id).updateChildren(resetData);
                                    }

                                    if (reference_order!= null) {
                                        reference_order.removeValue();
                                    }

                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                                }else{
                                    String reset_driver = response.getString("reset_driver");
                                    if(reset_driver.equals("1")){
                                        firebase.child(driver_id).removeValue();
                                    }

                                    if (reference_order!= null) {
                                        reference_order.removeValue();
                                    }

                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Timeout, tidak ada respon dari driver.\nsilahkan order kembali", Toast.LENGTH_SHORT).show();
                                }
                                // The Order button returns for a new tap and the quote is kept.
                                findViewById(R.id.btnOrder).setEnabled(true);
                            }else{
                                // When the server refuses the cancel, the Firebase nodes stay as
                                // they are.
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
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                    }
                });
    }


    /**
     * Shows the assigned driver and moves on after the OK tap or 10 s, whichever comes first; both
     * paths finish this screen, opening ActiveOrder only when both ids are present.
     */
    private void driver_found(View view, String driver_nama, String image, float rating, String label, String nopol, String order_id_found, String driver_id_found) {
        findViewById(R.id.resultContainer).setVisibility(View.GONE);

        AlertDialog dialogDriverCancel = new AlertDialog.Builder(this).create();

        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.active_order_driver_found_alert, null);

        CircleImageView imgDriver = dialogView.findViewById(R.id.img_driver);
        TextView txtNama = dialogView.findViewById(R.id.nama_driver);
        RatingBar ratingBar = dialogView.findViewById(R.id.rating);
        TextView txtKendaraan = dialogView.findViewById(R.id.txt_kendaraan);
        TextView txtNopol = dialogView.findViewById(R.id.txt_nopol);
        Button btnOK_lanjut = dialogView.findViewById(R.id.btnOK_lanjut);

        txtNama.setText(driver_nama);
        // Image address is the session's UPLOAD_PATH, then the driver image path string, then the
        // file name.
        Glide.with(getApplicationContext())
                .load(_sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.driver_image_path) + image)
                .into(imgDriver);
        ratingBar.setRating(rating);
        txtKendaraan.setText(label);
        txtNopol.setText(nopol);

        btnOK_lanjut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops the auto-continue timer so ActiveOrder cannot be started twice.
                countDownTimerGetDriver.cancel();
                dialogDriverCancel.dismiss();

                if (order_id_found != null && driver_id_found != null) {
                    //finish all and move to active order
                    Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id_found);
                    intent.putExtra("TOMOBILE", driver_id_found);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });


        dialogDriverCancel.setView(dialogView);
        dialogDriverCancel.setCancelable(false);
        dialogDriverCancel.show();

        // The button shows whole seconds left, e.g. 4500 ms remaining shows "OK (4)".
        countDownTimerGetDriver = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                String nextText = "OK (" + millisUntilFinished / 1000 + ")";
                btnOK_lanjut.setText(nextText);
            }

            public void onFinish() {
                dialogDriverCancel.dismiss();

                if (order_id_found != null && driver_id_found != null) {
                    //finish all and move to active order
                    Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id_found);
                    intent.putExtra("TOMOBILE", driver_id_found);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        }.start();
    }

    /**
     * Search dialog for one attempt, with a cancel button and, for broadcast orders the quote
     * allowed it for, a button that asks the server to add to the fare. It is not cancelable, so
     * it closes only through these buttons or when the listener, timer or error branches dismiss
     * it.
     */
    private void show_dialog(AlertDialog dialog_order, View v, String from_address, String to_address, String catatan, String is_bo) {
        this.dialog_order = dialog_order;
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.driver_search, null);

        Button btnBatal = view.findViewById(R.id.btn_batal);
        TextView txtFromAddress = view.findViewById(R.id.from_address);
        TextView txtToAddress = view.findViewById(R.id.to_address);
        TextView txtCatatan = view.findViewById(R.id.catatan);
        txtFromAddress.setText(from_address);
        txtToAddress.setText(to_address);
        txtCatatan.setText(catatan);

        ProgressBar loading_tambahan_ongkir = view.findViewById(R.id.loading_tambahan_ongkir);
        loading_tambahan_ongkir.setVisibility(View.GONE);
        Button btn_tambah_ongkir = view.findViewById(R.id.btn_tambah_ongkir);
        TextView txt_tambahan_ongkir = view.findViewById(R.id.txt_tambahan_ongkir);
        // The extra fee shown restarts at 0 for each attempt.
        tambahan_ongkir = 0;
        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));
        LinearLayout tambahan_ongkir_container = view.findViewById(R.id.tambahan_ongkir_container);
        LinearLayout btn_container = view.findViewById(R.id.btn_container);

        // The extra-fee controls appear only when the order result's is_bo is "1" and the quote's
        // is_tambah_ongkir was "1"; the weight sum sizes the row for one or two buttons.
        if(is_bo.equals("1") && tambah_ongkir.equals("1")) {
            tambahan_ongkir_container.setVisibility(View.VISIBLE);
            btn_tambah_ongkir.setVisibility(View.VISIBLE);
            btn_container.setWeightSum(2);
        }else{
            tambahan_ongkir_container.setVisibility(View.GONE);
            btn_tambah_ongkir.setVisibility(View.GONE);
            btn_container.setWeightSum(1);
        }

        btnBatal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Customer cancel calls cancel_order with timeout "0"; the answer timer keeps
                // running until cancel_order succeeds and stops it.
                showToCancelDialog.dismiss();
                cancel_order("Membatalkan order.\nMohon Tunggu...", "0", "-");
            }
        });

        btn_tambah_ongkir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancels any earlier request with the same tag, so only the latest tap's response
                // updates the view.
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
                                    String pesan = response.getString("message");
                                    if (response.getString("status").equals("true")) {
                                       // The server's extra-fee total replaces the shown amount; a
                                       // message over 3 characters is shown whether or not the
                                       // request succeeded.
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

        dialog_order.setView(view);
        dialog_order.setCancelable(false);
        dialog_order.show();
    }

    /**
     * Layout-bound handler that focuses the item description and shows the soft keyboard.
     */
    public void edit_item(View v){
        txt_jasa_desc.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txt_jasa_desc, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * If the server reports an earlier mirotoWash transaction, the customer chooses between
     * ordering again and viewing it on the Dashboard. Errors are ignored, and the checkout stays
     * usable with no prompt.
     */
    private void cek_transaksi(){
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_cek/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("category", "61")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a true status prompts; "Order Lagi" just closes the prompt,
                            // while "Lihat order" opens the Dashboard with SHOW_ORDER "1" and
                            // closes this screen.
                            if (response.getString("status").equals("true")){
                                AlertDialog alertDialog = new AlertDialog.Builder(MirotoWashCheckout.this).create();
                                LayoutInflater li = LayoutInflater.from(getApplicationContext());
                                View dialogView = li.inflate(R.layout.template_confirm, null);
                                Button btnYa = (Button) dialogView.findViewById(R.id.btnYa);
                                Button btnTidak = (Button) dialogView.findViewById(R.id.btnTidak);
                                TextView txt_content = dialogView.findViewById(R.id.txt_content);
                                txt_content.setText("Kamu telah melakukan order mirotoWash sebelumya. Silahkan pilih lihat order atau order lagi");
                                btnYa.setText("Order Lagi");
                                btnTidak.setText("Lihat order");

                                btnYa.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                    }
                                });

                                btnTidak.setOnClickListener(new View.OnClickListener() {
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
                        } catch (JSONException e) {

                        }
                    }
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }
}
