/*
 * Runs the ambulance ordering screen: it takes the pickup point from the first location fix more
 * accurate than 50 m, or from the location picker, lets the user set payment method, voucher, note
 * and price, and posts the order to the server. A successful order is written to Firebase under
 * customer_request and drivers, and then listener_order, setCountdown and show_dialog work
 * together until the assigned driver confirms, declines or the timer runs out. Declines and
 * timeouts call order_driver again, counting attempts in recall_order, so the third attempt goes
 * out with broadcast_order "1" and later failures stop retrying. A confirmed driver is shown for
 * ten seconds before ActiveOrder opens with the order and driver ids; cancel_order rolls back the
 * server order and both Firebase nodes.
 */
package id.miroto.client.draivcare;

import static id.miroto.client._global_function.API_URL;
import static id.miroto.client._global_function.ClearAddress;
import static id.miroto.client._global_function.FormatRupiah;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client._GpsUtils;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permission handling comes from _runtimePermission, whose onPermissionGranted callback is where
 * fused location updates start. Work runs on the main thread except getToken and install_listener,
 * which are queued on the single executor.
 */
public class OrderAmbulance extends _runtimePermission {


    private _sessionManager sessionManager;
    /**
     * Snapshot map from sessionManager. order_driver, option_bayar and cancel_order reload it
     * before reading, while the spinner listener and setLocationUpdate read whichever copy was
     * loaded last.
     */
    private HashMap<String, String> session;
    private _pDialog pDialog;

    private ImageView imageBack;
    private TextView txtTitle, txtTarif, txtFailed, txt_jemput, txtJumlahTujuan;
    private Button btnVoucher, btnCatatan;
    /**
     * Timer for the driver-response window of the current order, created by setCountdown. It is
     * cancelled before each new order, on confirm, on the final decline, on a successful cancel
     * and in onDestroy, so its onFinish does not retry or cancel an order that is already settled.
     */
    private CountDownTimer countDownTimer;

    /**
     * Pickup point. It stays null until the first geocoded fix or a location picker result
     * arrives, and in that state the order button passes nulls so order_driver rejects the
     * request.
     */
    private LatLng latLngFrom;

    protected LocationManager locationManager;
    private LocationListener gpsLocationListener;
    /**
     * isGPS holds the state reported by _GpsUtils in init and by the provider callbacks of
     * gpsLocationListener; permissionGranted stops onResume from asking again once the base class
     * has granted access.
     */
    private boolean isGPS, permissionGranted;
    /**
     * Created lazily by getFusedLocationProviderClient so the fused request and its later removal
     * go through the same client instance.
     */
    private FusedLocationProviderClient fusedLocationProviderClient = null;

    /**
     * Ten-second timer of the driver-found dialog. The OK button cancels it so the ActiveOrder
     * screen is not opened a second time from onFinish.
     */
    private CountDownTimer countDownTimerGetDriver;
    /**
     * Driver-search dialog of the current order. It is recreated for each successful order and
     * dismissed on confirm, decline, cancel and timer expiry.
     */
    private AlertDialog showToCancelDialog;
    /**
     * reference_order points at customer_request/REAL_ID/order_id and carries valueEventListener;
     * reference_drivers points at drivers/driver_id of the assigned driver.
     */
    private Firebase reference_order, reference_drivers;
    private ValueEventListener valueEventListener;
    /**
     * One-shot flag: once a fix has been geocoded, later location callbacks no longer overwrite
     * latLngFrom or the pickup label.
     */
    boolean getPreGeocoder_ = false;

    /**
     * driver_exception holds the id of a driver who declined or was reported back by cancel_order,
     * and it is sent with the next order_driver request. driver_id is the driver of the current
     * order and is needed for the ActiveOrder extras and the drivers node.
     */
    private String driver_exception, driver_id;
    /**
     * kode_voucher and diskon_voucher stay null until a voucher check succeeds and go back to null
     * when one fails; order_driver then sends "-" and "0". tarif_tunai is the price that
     * option_bayar writes into txtTarif.
     */
    private String category, category_desc, title, vehicle_type, min_harga, catatan, deviceToken,kode_voucher,diskon_voucher,tarif_saldo,tarif_tunai;

    private Spinner txtType, txtMetodeBayar;
    /**
     * Items backing the payment spinner. Index 0 is always "Tunai", and option_bayar selects index
     * 2 only when a third item exists.
     */
    private ArrayList<String> arrayMetodeBayar;
    private SpinnerAdapterMetodeBayar adapterMetodeBayar;
    /**
     * Passes the last location of each fused batch to setLocationUpdate. Both fused request
     * methods use this one callback, so the geocode-once rule applies to either of them.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location currentLocation;
            currentLocation = locationResult.getLastLocation();
            setLocationUpdate(currentLocation);
        }
    };

    /**
     * With last_payment at its initial "-", option_bayar selects index 0. is_bo and tambah_ongkir
     * decide whether order_driver broadcasts at once and whether the extra-fare section is shown
     * in show_dialog.
     */
    private String last_payment = "-", qris_support = "0", is_bo = "0", tambah_ongkir = "0";
    /**
     * Extra fare granted by the server for the current search dialog; show_dialog resets it to 0
     * each time it builds a dialog.
     */
    private int tambahan_ongkir = 0;
    private ArrayList<String> tipe_kendaraan;
    private SpinnerAdapter adapter;
    private String order_id;
    /**
     * Response window returned by the server. It is passed to setCountdown, where CountDownTimer
     * reads it as milliseconds, and written to Firebase as text.
     */
    private int countdown;
    /**
     * Attempt counter. The order button resets it to 0 and each order_driver call adds one, so
     * clicks and retries give 1, 2, 3 with broadcast_order "0", "0", "1". When a retry is
     * triggered by a server "driver" message, it is forced to 3 and the next call sends 4 with
     * "1".
     */
    private int recall_order = 0;
    private String broadcast_order = "0";
    /**
     * Search dialog of the previous attempt. order_driver dismisses it before a retry so dialogs
     * do not stack.
     */
    AlertDialog dialog_order = null;

    /**
     * Reads the order parameters from the launching Intent before anything else, because
     * cek_transaksi sends category and init shows title and min_harga.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_ambulance);
        Firebase.setAndroidContext(this);
        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        vehicle_type = intent.getStringExtra("vehicle_type");
        title = intent.getStringExtra("title");
        min_harga = intent.getStringExtra("min_harga");
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        // The check for an earlier transaction is sent before the views are set up. Its reply
        // arrives asynchronously and may show a blocking choice dialog over the form.
        cek_transaksi();
        init();
    }

    /**
     * handler is bound to the main looper so that work queued from executor can post back to the
     * UI thread. executor is a single thread, so tasks on it run one at a time in the order they
     * were submitted.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Builds gpsLocationListener, which sends each fix to the same setLocationUpdate as the fused
     * callback. When the provider is disabled, it also unregisters itself.
     */
    private void install_listener() {
        gpsLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                setLocationUpdate(location);
            }

            public void onProviderEnabled(String provider) {
                isGPS = true;
            }

            public void onProviderDisabled(String provider) {
                // removeUpdates needs the same listener instance that was registered, which is why
                // gpsLocationListener is kept in a field.
                locationManager.removeUpdates(gpsLocationListener);
                isGPS = false;
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };
    }

    /**
     * The token arrives asynchronously, so deviceToken can still be null when an order is placed;
     * order_driver then sends "-". When an order fails validation, it calls this again.
     */
    private void getToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        deviceToken = token;
                    }
                });
    }

    /**
     * Shows the accepted driver's name, photo, rating, vehicle and plate in a non-cancelable
     * dialog. Both the OK button and the ten-second timer lead to the same exit: ActiveOrder with
     * ORDERID and TOMOBILE when both ids are known, otherwise just finishing this screen.
     */
    private void driver_found(View v,
                              String nama_driver,
                              String gambar_driver,
                              float rating_driver,
                              String vehicle_driver,
                              String nomor_kendaraan_driver) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.active_order_driver_found_alert, null);

        CircleImageView img_driver = dialogView.findViewById(R.id.img_driver);
        TextView t_nama_driver = dialogView.findViewById(R.id.nama_driver);
        RatingBar rating = dialogView.findViewById(R.id.rating);
        TextView txt_kendaraan = dialogView.findViewById(R.id.txt_kendaraan);
        TextView txt_nopol = dialogView.findViewById(R.id.txt_nopol);
        Button btnOK_lanjut = dialogView.findViewById(R.id.btnOK_lanjut);

        t_nama_driver.setText(nama_driver);
        // The photo URL is the stored UPLOAD_PATH, then the driver_image_path string resource,
        // then the file name from Firebase, joined with no separator added.
        Glide.with(getApplicationContext()).load(_sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.driver_image_path) + gambar_driver).into(img_driver);
        rating.setRating(rating_driver);
        txt_kendaraan.setText(vehicle_driver);
        txt_nopol.setText(nomor_kendaraan_driver);

        btnOK_lanjut.setOnClickListener(view -> {
            // The timer is cancelled first so that its onFinish does not start ActiveOrder a
            // second time after the user has already continued.
            countDownTimerGetDriver.cancel();
            dialog.dismiss();
            if (order_id != null && driver_id != null) {
                Intent intente = new Intent(getApplicationContext(), ActiveOrder.class);
                intente.putExtra("ORDERID", order_id);
                intente.putExtra("TOMOBILE", driver_id);
                startActivity(intente);
                finish();
            } else {
                finish();
            }
        });

        dialog.setView(dialogView);
        dialog.setCancelable(false);
        dialog.show();

        // Counts down 10000 ms in 1000 ms ticks. Integer division drives the label: with 7400 ms
        // left it shows "OK (7)".
        countDownTimerGetDriver = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                btnOK_lanjut.setText("OK (" + millisUntilFinished / 1000 + ")");
            }

            public void onFinish() {
                dialog.dismiss();
                if (order_id != null && driver_id != null) {
                    Intent intente = new Intent(getApplicationContext(), ActiveOrder.class);
                    intente.putExtra("ORDERID", order_id);
                    intente.putExtra("TOMOBILE", driver_id);
                    startActivity(intente);
                    finish();
                } else {
                    finish();
                }
            }
        }.start();

    }

    /**
     * Sets up networking, views and payment options, then click handlers, background setup and the
     * GPS prompt. Network calls made after this point use the OkHttp client built here.
     */
    private void init() {
        // Connect and read timeouts of 10 seconds each apply to every AndroidNetworking request
        // made after initialize.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        pDialog = new _pDialog(this, "");
        // A placeholder dialog so that showToCancelDialog.dismiss() has an object to act on before
        // the first order replaces it.
        showToCancelDialog = new AlertDialog.Builder(this).create();

        imageBack = findViewById(R.id.imageBack);
        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtTarif = findViewById(R.id.txtTarif);
        txtFailed = findViewById(R.id.txtFailed);
        txt_jemput = findViewById(R.id.txt_jemput);
        txtJumlahTujuan = findViewById(R.id.txtJumlahTujuan);
        // Shows the minimum price from the Intent until a voucher or the price dialog replaces it.
        // order_driver later reads the price back from this label with getNumberCurrency.
        txtTarif.setText(FormatRupiah(min_harga));
        btnVoucher = findViewById(R.id.btnVoucher);
        btnCatatan = findViewById(R.id.btnCatatan);

        CardView typeContainer = findViewById(R.id.typeContainer);
        txtType = findViewById(R.id.txtType);
        txtMetodeBayar = findViewById(R.id.txtMetodeBayar);
        arrayMetodeBayar = new ArrayList<>();
        adapterMetodeBayar = new SpinnerAdapterMetodeBayar(this, arrayMetodeBayar);
        // Starts with the two-item payment list "Tunai" and "Saldo".
        mp_default();

        txtMetodeBayar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String metode_bayar = arrayMetodeBayar.get(i);
                // Choosing "Saldo" while IS_PIN_ACTIVE is "0" shows a toast and moves the spinner
                // back to index 0, so such an order cannot be sent with "Saldo".
                if (session.get("IS_PIN_ACTIVE").equals("0") && metode_bayar.equals("Saldo")) {
                    Toast.makeText(getApplicationContext(), "Saldo belum aktif, pembayaran menggunakan saldo miroto tidak dapat dilakukan", Toast.LENGTH_LONG).show();
                    txtMetodeBayar.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Click handlers are set up here; the token request and the GPS listener on the single
        // background executor.
        setFind();
        // getToken only starts an asynchronous request, and install_listener only builds the
        // listener object, so both return quickly on the background thread.
        executor.execute(() -> {
            getToken();
            install_listener();
            handler.post(() -> {

            });
        });

        // Asks to turn GPS on; the result callback stores the state in isGPS.
        _GpsUtils gpsUtils = new _GpsUtils(this);
        gpsUtils.turnGPSOn(state -> isGPS = state);
    }

    /**
     * The adapter is cleared, the items are appended to arrayMetodeBayar, and the adapter is set
     * again so the spinner redraws from index 0.
     */
    private void mp_default() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Same as mp_default with "QRIS" added as the third item, which is the index 2 that
     * option_bayar selects when last_payment is "QRIS".
     */
    private void mp_qris() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        arrayMetodeBayar.add("QRIS");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Wires the voucher, note, order and back buttons; the note dialog is pre-filled with the
     * current catatan.
     */
    private void setFind() {
        btnVoucher.setOnClickListener(view -> check_voucher_dialog(getCurrentFocus()));
        btnCatatan.setOnClickListener(view -> tambah_catatan_dialog(getCurrentFocus(), catatan));
        this.findViewById(R.id.btnOrder).setOnClickListener(view -> {
            // Ignores taps that come within 1500 ms of the previous accepted tap, by elapsed
            // realtime. For example, taps at 10000 and 11200 ms count once, and one at 11600 ms
            // counts again.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            // A manual order starts a new attempt cycle, so the automatic retry count and the
            // broadcast flag begin from zero.
            recall_order = 0;
            broadcast_order = "0";
            // Without a pickup point yet, order_driver reports the error instead of crashing
            order_driver(latLngFrom != null ? latLngFrom.latitude : null, latLngFrom != null ? latLngFrom.longitude : null);
        });
        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Sets or clears the given bits in the window's layout flags and applies them. With flags
     * 0b0101 and bits 0b0100, on=true leaves 0b0101 and on=false gives 0b0001.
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
     * Re-reads category, category_desc and title in case the Intent changed, and asks for
     * permissions until the base class reports a grant.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        title = intent.getStringExtra("title");
        if (!permissionGranted) {
            requestAppPermission();
        }
    }

    /**
     * Fused location updates start only here, so no fix arrives until the permission has been
     * granted.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
        fused_location_activator();
    }

    /**
     * Requests high-accuracy fixes every 1000 ms, no faster than 500 ms apart and delivered within
     * 500 ms, waiting for an accurate first fix. The updates are removed again by
     * setLocationUpdate after the first fix better than 50 m.
     */
    private void fused_location_activator() {
        FusedLocationProviderClient mFusedLocationClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = new LocationRequest.Builder(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();
        // If neither fine nor coarse location is granted, it returns without registering, and the
        // pickup point then comes only from the picker.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Single high-accuracy request built with the older LocationRequest.create API and delivered
     * on the calling thread's Looper. It uses the shared locationCallback, so it ends the same way
     * after the first accurate fix.
     */
    private void once_fused_location_activator() {
        FusedLocationProviderClient mFusedLocationClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY);

        Looper looper = Looper.myLooper();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, looper);
    }

    /**
     * Caches the client so registration and removeLocationUpdates use the same instance.
     */
    private FusedLocationProviderClient getFusedLocationProviderClient() {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationProviderClient;
    }

    /**
     * Turns a fix into the pickup point. It stores usable coordinates in the session,
     * reverse-geocodes once, sets latLngFrom and stops fused updates.
     */
    private void setLocationUpdate(Location currentLocation) {
        double latitude;
        double longitude;
        // Fixes with an accuracy radius above 2 m are used and saved through createLocation.
        // Otherwise it falls back to the LATITUDE and LONGITUDE already in the session map, which
        // must exist and parse as doubles.
        if (currentLocation.getAccuracy() > 2) {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();

            sessionManager.createLocation(String.valueOf(latitude), String.valueOf(longitude));
        } else {
            latitude = Double.parseDouble(session.get("LATITUDE"));
            longitude = Double.parseDouble(session.get("LONGITUDE"));
        }

        // Geocodes only the first fix under 50 m. For example, a 10 m fix is both stored and
        // geocoded, an 80 m fix is stored but updates continue, and a 1.5 m fix is geocoded using
        // the session coordinates.
        if (!getPreGeocoder_ && currentLocation.getAccuracy() < 50) {
            // Addresses are requested with language "ID" so the stored ALAMAT and KABUPATEN and
            // the label use that locale.
            Locale locale = new Locale.Builder().setLanguage("ID").build();
            Geocoder geocoder = new Geocoder(this, locale);
            List<Address> addresses = null;
            try {
                // Synchronous lookup of at most one address on the thread that delivered the fix.
                // An IOException is only printed, and the point is still set below.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    String address_from = ClearAddress(addresses.get(0).getAddressLine(0));
                    String address_Adminis = addresses.get(0).getAdminArea();
                    String address_SubAdminis = addresses.get(0).getSubAdminArea();
                    String address_Locality = addresses.get(0).getLocality();
                    String address_SubLocality = addresses.get(0).getSubLocality();
                    // ALAMAT and KABUPATEN are saved only when a sub-admin area exists; otherwise
                    // the label shows "Titik lokasi customer" and the session values are left as
                    // they were.
                    if (address_SubAdminis != null) {
                        _sessionManager.setValue(OrderAmbulance.this, "ALAMAT", address_from);
                        _sessionManager.setValue(OrderAmbulance.this, "KABUPATEN", address_SubAdminis);
                        txt_jemput.setText(address_from);
                    } else {
                        txt_jemput.setText("Titik lokasi customer");
                    }
                } else {
                    txt_jemput.setText("Titik lokasi customer");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs even when geocoding failed, so the order can still be placed with the raw
            // coordinates.
            latLngFrom = new LatLng(latitude, longitude);
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            getPreGeocoder_ = true;
        }
    }

    /**
     * Hides the soft keyboard using the window token of the content root; it does nothing if that
     * view is absent.
     */
    private void closeKeyboard(Activity act) {
        final View viewRoot = act.findViewById(android.R.id.content);
        if (viewRoot != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewRoot.getWindowToken(), 0);
        }
    }

    /**
     * Asks the input method to show itself for the content root's window token; it does nothing if
     * that view is absent.
     */
    private void showKeyboard(Activity act) {
        final View viewRoot = act.findViewById(android.R.id.content);
        if (viewRoot != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInputFromInputMethod(viewRoot.getWindowToken(), 0);
        }
    }

    /**
     * Each source is removed only if it was created, since either the fused client or the
     * LocationManager may never have been set up.
     */
    private void unregisterForLocationUpdates() {
        if (fusedLocationProviderClient != null)
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        if (locationManager != null)
            locationManager.removeUpdates(gpsLocationListener);
    }

    /**
     * Stops everything that could call back into this finished activity: the response timer (whose
     * onFinish would reorder or cancel), the Firebase listener, location updates, the executor and
     * the driver-found timer.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (reference_order != null && valueEventListener != null) {
            reference_order.removeEventListener(valueEventListener);
        }
        unregisterForLocationUpdates();
        executor.shutdown();
        if (countDownTimerGetDriver != null) countDownTimerGetDriver.cancel();
        super.onDestroy();
    }

    /**
     * Opens LocationPicker with request code 0; onActivityResult reads its "alamat" and "latlng"
     * extras.
     */
    public void location_picker(View view) {
        Intent i = new Intent(getApplicationContext(), LocationPicker.class);
        startActivityForResult(i, 0);
    }


    /**
     * Handles two results. Request 1003 picks a contact and rebroadcasts it; request 0 returns a
     * picked pickup address and coordinates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                Uri contactUri = data.getData();
                Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Normalises the number by removing dashes and spaces and turning "+62"
                        // into "0". For example, "+62 812-34" becomes "+6281234" and then
                        // "081234".
                        String phoneNumber_fix = phoneNumber.replace("-", "").replace(" ", "").replace("+62", "0");
                        send_command(name, phoneNumber_fix);
                    }
                    cursor.close();
                }
            }
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            // getPreGeocoder_ is not changed here, so if no accurate fix has arrived yet, a later
            // one can still replace this point and the label.
            String hasil_alamat = data.getStringExtra("alamat");
            String hasil_latlng = data.getStringExtra("latlng");
            txt_jemput.setText(hasil_alamat);
            // Expects "lat,lon" text. For example, "-6.2,106.8" gives lat -6.2 and lon 106.8.
            String[] latLng_text_ = hasil_latlng.split(",");
            final double lat = Double.parseDouble(latLng_text_[0]);
            final double lon = Double.parseDouble(latLng_text_[1]);
            latLngFrom = new LatLng(lat, lon);
        }
    }

    /**
     * Sends the chosen contact as a local broadcast "trigger_kontak" with nama_penerima and
     * kontak_penerima, for receivers registered in this process.
     */
    private void send_command(String name, String phoneNumber_fix) {
        Intent mIntent = new Intent("trigger_kontak");
        mIntent.putExtra("nama_penerima", name);
        mIntent.putExtra("kontak_penerima", phoneNumber_fix);
        LocalBroadcastManager.getInstance(OrderAmbulance.this).sendBroadcast(mIntent);
    }

    /**
     * Switches the screen to its failure state: the given message is shown, payment, geocoding,
     * loading and order controls are hidden, and the retry button is shown.
     */
    private void order_failed(String getString) {
        txtFailed.setText(getString);
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.failedContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.VISIBLE);
    }

    /**
     * Puts tarif_tunai into the price label and restores the payment choice: index 2 when the last
     * payment was "QRIS" and the spinner holds at least three items, otherwise index 0.
     */
    private void option_bayar() {
        session = sessionManager.getSession();
        txtTarif.setText(FormatRupiah(tarif_tunai));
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

    /**
     * Time of the last accepted order tap, in SystemClock.elapsedRealtime milliseconds, used by
     * the 1500 ms guard in setFind.
     */
    private long mLastClickTime = 0;

    /**
     * Posts one order attempt and, on success, mirrors it to Firebase and starts the listener,
     * timer and search dialog. Retries from the listener, the timer and a "driver" server message
     * all come back here, so recall_order and broadcast_order are updated on every call.
     */
    private void order_driver(Double latitude, Double longitude) {
        session = sessionManager.getSession();
        // The button stays disabled while an attempt is in flight and is re-enabled on each
        // failure, cancel and final-decline path, but not when an order succeeds.
        findViewById(R.id.btnOrder).setEnabled(false);
        // A missing client ID, pickup point or category ends the attempt before any request is
        // sent, and the token is fetched again in case it was the missing piece.
        if (session.get("ID") == null || latitude == null || longitude == null || category == null) {
            getToken();
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }
        if (dialog_order != null) {
            dialog_order.dismiss();
        }
        // With is_bo "1", the attempt is broadcast at once and counts as the last one. Otherwise
        // the third call in a cycle is the first to send broadcast_order "1".
        if (is_bo.equals("1")) {
            recall_order = 3;
            broadcast_order = "1";
        } else {
            recall_order++;
            if (recall_order >= 3) {
                broadcast_order = "1";
            } else {
                broadcast_order = "0";
            }
        }
        pDialog.setText("Sedang mencari driver.\nMohon Tunggu...");
        pDialog.setCancelable(false);
        pDialog.show();
        // Stops the previous attempt's response timer so that its onFinish does not start another
        // attempt alongside this one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The spinner's current text is sent as metode_bayar, so a "Saldo" choice that was reset
        // by the listener goes out as "Tunai".
        String metode_bayar = txtMetodeBayar.getSelectedItem().toString();
        // Pickup and destination are both sent as the pickup point, and to_address carries the
        // txtJumlahTujuan label text.
        String from_to_latlng = latLngFrom.latitude + "," + latLngFrom.longitude;
        // Null defaults are written back into the fields, so later requests reuse "-" or "0" until
        // a token, voucher or note replaces them.
        if (deviceToken == null) deviceToken = "-";
        if (driver_exception == null) driver_exception = "-";
        if (kode_voucher == null) kode_voucher = "-";
        if (catatan == null) catatan = "-";
        if (diskon_voucher == null) diskon_voucher = "0";
        String order_points = "0";
        // The price is sent as the digits read back from the txtTarif label, so a voucher or a
        // manual price set earlier takes effect here.
        AndroidNetworking.post(API_URL + "zona/order_driver/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("request_fs", "1")
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("kabupaten", "-")
                .addBodyParameter("distance", "n/a")
                .addBodyParameter("tarif", _global_function.getNumberCurrency(txtTarif.getText().toString()))
                .addBodyParameter("kode_voucher", kode_voucher)
                .addBodyParameter("diskon_voucher", diskon_voucher)
                .addBodyParameter("latitude", String.valueOf(latitude))
                .addBodyParameter("longitude", String.valueOf(longitude))
                .addBodyParameter("from_latlng", from_to_latlng)
                .addBodyParameter("to_latlng", from_to_latlng)
                .addBodyParameter("from_address", txt_jemput.getText().toString())
                .addBodyParameter("to_address", txtJumlahTujuan.getText().toString())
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
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // On "true", every result field is read with getString, so a missing
                            // key throws JSONException and the catch block re-enables the order
                            // button.
                            if (response.getString("status").equals("true")) {
                                JSONObject result = response.getJSONObject("result");
                                String vehicle_type = result.getString("vehicle_type");
                                String category = result.getString("category");
                                String order_id = result.getString("order_id");
                                String driver_id = result.getString("driver_id");
                                OrderAmbulance.this.order_id = order_id;
                                OrderAmbulance.this.driver_id = driver_id;
                                String client_id = result.getString("client_id");
                                String image_diri = result.getString("image_diri");
                                String order_time = result.getString("order_time");
                                String from_latlng = result.getString("from_latlng");
                                String to_latlng = result.getString("to_latlng");
                                String from_address = result.getString("from_address");
                                String to_address = result.getString("to_address");
                                String distance = result.getString("distance");
                                String metode_bayar = result.getString("metode_bayar");
                                String tarif_final = result.getString("tarif_final");
                                String premi_driver = result.getString("premi_driver");
                                String jasa_desc = result.getString("jasa_desc");
                                String jasa_harga = result.getString("jasa_harga");
                                String catatan = result.getString("catatan");
                                String nama_driver = result.getString("nama_driver");
                                String telp_driver = result.getString("telp_driver");
                                String merk_kendaraan = result.getString("merk_kendaraan");
                                String nomor_kendaraan = result.getString("nomor_kendaraan");
                                String warna_kendaraan = result.getString("warna_kendaraan");
                                String avg_rating = result.getString("avg_rating");
                                String driver_token = result.getString("driver_token");
                                String qris_enable = result.getString("qris_enable");
                                String nama_customer = result.getString("nama_customer");
                                String telp_customer = result.getString("telp_customer");
                                String customer_token = result.getString("customer_token");
                                String kode_voucher = result.getString("kode_voucher");
                                String diskon_voucher = result.getString("diskon_voucher");
                                String is_bo = result.getString("is_bo");
                                // Store the ids and countdown in the fields because
                                // listener_order, setCountdown, cancel_order and driver_found use
                                // them after this callback returns.
                                OrderAmbulance.this.countdown = Integer.parseInt(response.getString("countdown"));
                                String server_firebase = response.getString("firebase_server");
                                // A firebase_server value shorter than 3 characters is treated as
                                // unusable, and the screen switches to the failed state without
                                // writing anything.
                                if (server_firebase.length() < 3) {
                                    pDialog.dismiss();
                                    findViewById(R.id.btnOrder).setEnabled(true);
                                    order_failed(getString(R.string.system_problem));
                                   return;
                                }
                                Map<String, Object> map = new HashMap<>();
                                map.put("vehicle_type", vehicle_type);
                                map.put("category", category);
                                // confirm_status starts as "-", which listener_order ignores; it
                                // acts only when the value becomes "1" or "0".
                                map.put("confirm_status", "-");
                                map.put("confirm_jemput", "0");
                                map.put("order_time", order_time);
                                map.put("order_from_latlng", from_latlng);
                                map.put("order_to_latlng", to_latlng);
                                map.put("order_from_address", from_address);
                                map.put("order_to_address", to_address);
                                map.put("order_points", "-");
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
                                map.put("driver_image", image_diri);
                                map.put("driver_nama", nama_driver);
                                map.put("driver_telp", telp_driver);
                                map.put("driver_merk_kendaraan", merk_kendaraan);
                                map.put("driver_nomor_kendaraan", nomor_kendaraan);
                                map.put("driver_warna_kendaraan", warna_kendaraan);
                                map.put("driver_avg_rating", avg_rating);
                                map.put("driver_token", driver_token);
                                map.put("qris_enable", qris_enable);
                                map.put("driver_alasan_batal", "-");
                                map.put("customer_nama", nama_customer);
                                map.put("customer_telp", telp_customer);
                                map.put("customer_token", customer_token);
                                map.put("kode_voucher", kode_voucher);
                                map.put("diskon_voucher", diskon_voucher);
                                map.put("countdown", String.valueOf(countdown));
                                // The server address is stored so cancel_order can later rebuild
                                // the drivers reference from FIREBASE_SERVER.
                                sessionManager.createFirebaseServer(server_firebase);
                                // Detaches the previous attempt's listener before the reference is
                                // replaced, so an old order node cannot trigger callbacks.
                                if (reference_order != null && valueEventListener != null) {
                                    reference_order.removeEventListener(valueEventListener);
                                }
                                // The node path uses the session's REAL_ID, while the HTTP
                                // requests send ID.
                                reference_order = new Firebase(server_firebase).child("customer_request").child(session.get("REAL_ID")).child(order_id);
                                reference_order.setValue(map, new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                        pDialog.dismiss();
                                        // If the order node cannot be written, the order is
                                        // cancelled as a timeout and the error text is passed to
                                        // the server, with "empty" used when the message is blank.
                                        if (firebaseError != null) {
                                            String firebase_error = firebaseError.getMessage();
                                            if (firebase_error.equals("")) firebase_error = "empty";
                                            cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", firebase_error);
                                        } else {
                                            // Only after the order node exists is the driver's
                                            // node pointed at this customer and order, and then
                                            // watching, the response timer and the search dialog
                                            // start together.
                                            reference_drivers = new Firebase(server_firebase).child("drivers").child(driver_id);
                                            Map<String, Object> map = new HashMap<>();
                                            map.put("customer_id", client_id);
                                            map.put("order_id", order_id);
                                            reference_drivers.setValue(map);
                                            OrderAmbulance.this.listener_order();
                                            OrderAmbulance.this.setCountdown(countdown);
                                            OrderAmbulance.this.showToCancelDialog = new AlertDialog.Builder(OrderAmbulance.this).create();
                                            // The note shown is the user's catatan field, not the
                                            // value the server echoed back.
                                            OrderAmbulance.this.show_dialog(showToCancelDialog, getCurrentFocus(), from_address, to_address, OrderAmbulance.this.catatan, is_bo);
                                        }
                                    }
                                });
                            } else {
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                String toast_msg = response.getString("message");
                                // Messages are matched case-insensitively: one containing "harga"
                                // opens the manual price dialog, and one containing "driver"
                                // triggers a single broadcast retry unless recall_order is already
                                // 3 or more.
                                if (toast_msg.toLowerCase().contains("harga")) {
                                    harga_dialog(getCurrentFocus());
                                    Toast.makeText(getApplicationContext(), toast_msg, Toast.LENGTH_LONG).show();
                                } else if (toast_msg.toLowerCase().contains("driver")) {
                                    if (recall_order >= 3) {
                                        Toast.makeText(getApplicationContext(), toast_msg, Toast.LENGTH_LONG).show();
                                    } else {
                                        // Forcing the counter to 3 means the retry increments it
                                        // to 4 and broadcasts, and a second "driver" message then
                                        // only shows the toast.
                                        recall_order = 3;
                                        OrderAmbulance.this.order_driver(latLngFrom.latitude, latLngFrom.longitude);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), toast_msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Network failures and timeouts show a generic problem message and re-enable
                    // ordering; no Firebase state exists yet at this point.
                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Log.e("E", anError.toString());
                    }
                });
    }

    /**
     * Set when a driver confirms; setCountdown's onFinish checks it so that no retry or cancel
     * follows an accepted order.
     */
    boolean driver_found;

    /**
     * Replaces any earlier listener with one on the current order node that reacts to the driver's
     * confirm_status. The removals of the order node in the decline and cancel paths fire this
     * with a missing snapshot, which the exists check ignores.
     */
    private void listener_order() {
        if (reference_order != null) {
            if (valueEventListener != null) {
                reference_order.removeEventListener(valueEventListener);
            }
        }
        valueEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Map<String, Object> map = (Map<String, Object>) snapshot.getValue();
                    if (map.get("order_id") != null) {
                        // "1" means accepted: the timer and search dialog are stopped and the
                        // listener removed before the driver-found dialog appears, so later
                        // changes to the node do not reopen it.
                        if (map.get("confirm_status").toString().equals("1")) {
                            OrderAmbulance.this.driver_found = true;
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            showToCancelDialog.dismiss();
                            driver_id = map.get("driver_id").toString();
                            String driver_nama = map.get("driver_nama").toString();
                            float driver_avg_rating = Float.parseFloat(map.get("driver_avg_rating").toString());
                            String driver_image = map.get("driver_image").toString();
                            String driver_kendaraan = map.get("driver_merk_kendaraan").toString() + " warna " + map.get("driver_warna_kendaraan").toString();
                            String driver_nopol = map.get("driver_nomor_kendaraan").toString();
                            if (reference_order != null && valueEventListener != null) {
                                reference_order.removeEventListener(valueEventListener);
                            }
                            // Closes any activity this screen started with request code 99 before
                            // the driver dialog appears.
                            finishActivity(99);
                            driver_found(getCurrentFocus(), driver_nama, driver_image, driver_avg_rating, driver_kendaraan, driver_nopol);
                        } else if (map.get("confirm_status").toString().equals("0")) {
                            if (map.get("driver_id") != null) {
                                driver_exception = map.get("driver_id").toString();
                            }
                            if (reference_order != null) {
                                OrderAmbulance.this.reference_order.removeValue();
                            }
                            showToCancelDialog.dismiss();
                            // After three or more attempts the decline ends the cycle: the timer
                            // stops, the order button is enabled again and a toast asks the user
                            // to order again.
                            if (recall_order >= 3) {
                                driver_found = false;
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Mohon Maaf, driver sedang sibuk\nsilahkan order kembali untuk mendapatkan driver lainnya.", Toast.LENGTH_LONG).show();
                            } else {
                                OrderAmbulance.this.order_driver(latLngFrom.latitude, latLngFrom.longitude);
                            }
                        }
                    }
                }
            }

            // Listener cancellation is ignored, so the response timer is then the only thing that
            // moves the order forward.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Builds the non-cancelable search dialog for the current order. The cancel button leads to
     * cancel_order, and the extra-fare button asks the server to raise the fare of order_id.
     */
    private void show_dialog(AlertDialog dialog, View view, String from_address, String to_address, String chatat, String is_bo) {
        // Kept so that the next order_driver call can dismiss this dialog before a retry.
        this.dialog_order = dialog;
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.driver_search, null);

        Button btn_batal = dialogView.findViewById(R.id.btn_batal);
        TextView txt_title_jemput = dialogView.findViewById(R.id.jemput_title);
        txt_title_jemput.setText("Jemput barang dari");

        TextView from_address_textview = dialogView.findViewById(R.id.from_address);
        TextView to_address_textview = dialogView.findViewById(R.id.to_address);
        TextView catatan_textview = dialogView.findViewById(R.id.catatan);

        from_address_textview.setText(from_address);
        to_address_textview.setText(to_address);
        catatan_textview.setText(chatat);

        ProgressBar loading_tambahan_ongkir = dialogView.findViewById(R.id.loading_tambahan_ongkir);
        loading_tambahan_ongkir.setVisibility(View.GONE);
        Button btn_tambah_ongkir = dialogView.findViewById(R.id.btn_tambah_ongkir);
        TextView txt_tambahan_ongkir = dialogView.findViewById(R.id.txt_tambahan_ongkir);
        tambahan_ongkir = 0;
        txt_tambahan_ongkir.setText(FormatRupiah(String.valueOf(0)));
        LinearLayout tambahan_ongkir_container = dialogView.findViewById(R.id.tambahan_ongkir_container);
        LinearLayout btn_container = dialogView.findViewById(R.id.btn_container);
        // The extra-fare row and button appear only when both is_bo and tambah_ongkir are "1"; the
        // weight sum follows the visible buttons, 2 versus 1.
        if (is_bo.equals("1") && tambah_ongkir.equals("1")) {
            tambahan_ongkir_container.setVisibility(View.VISIBLE);
            btn_tambah_ongkir.setVisibility(View.VISIBLE);
            btn_container.setWeightSum(2);
        } else {
            tambahan_ongkir_container.setVisibility(View.GONE);
            btn_tambah_ongkir.setVisibility(View.GONE);
            btn_container.setWeightSum(1);
        }

        btn_batal.setOnClickListener(view1 -> {
            showToCancelDialog.dismiss();
            // A user cancel sends timeout "0", which cancel_order reports as "in request".
            cancel_order("Membatalkan order.\nMohon Tunggu...", "0", "-");
        });

        btn_tambah_ongkir.setOnClickListener(v -> {
            // Any extra-fare request still in flight under the "tambahongkir" tag is cancelled
            // before the new one is sent, so only the latest reply updates the label.
            AndroidNetworking.forceCancel("tambahongkir");
            btn_tambah_ongkir.setEnabled(false);
            loading_tambahan_ongkir.setVisibility(View.VISIBLE);
            AndroidNetworking.post(API_URL + "active_order/set_tambah_ongkir/")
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
                                if (response.getString("status").equals("true")) {
                                    // The granted amount replaces the label value rather than
                                    // adding to it, and it must parse as an int.
                                    tambahan_ongkir = Integer.parseInt(response.getString("tambahan_ongkir"));
                                    txt_tambahan_ongkir.setText(FormatRupiah(String.valueOf(tambahan_ongkir)));
                                }
                                // Server messages of 3 characters or fewer are not shown.
                                if (message.length() > 3) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                // Do Nothing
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
        });

        dialog.setView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Collects a voucher code. A non-empty code closes the dialog and runs check_voucher with the
     * loading dialog; an empty one leaves the dialog open.
     */
    private void check_voucher_dialog(View view) {
        AlertDialog voucherDialog = (new AlertDialog.Builder(this)).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.template_check_voucher, null);
        ImageView goback = dialogView.findViewById(R.id.goback);
        Button btnCheck = dialogView.findViewById(R.id.btnCheck);
        TextView txt_voucher = dialogView.findViewById(R.id.txt_voucher);
        goback.setOnClickListener((clicked) -> {
            voucherDialog.dismiss();
        });
        btnCheck.setOnClickListener((clicked) -> {
            String kode = txt_voucher.getText().toString();
            if (kode.length() >= 1) {
                voucherDialog.dismiss();
                OrderAmbulance.this.check_voucher(kode, true);
            } else {
                txt_voucher.findFocus();
            }
        });
        voucherDialog.setView(dialogView);
        voucherDialog.setCancelable(true);
        voucherDialog.show();
    }

    /**
     * Lets the user type a price when the server rejects the current one. The accepted digits are
     * formatted into txtTarif, which the next order reads.
     */
    public void harga_dialog(View view) {
        AlertDialog hargaDialog = (new AlertDialog.Builder(this)).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.template_check_harga, null);
        ImageView goback = dialogView.findViewById(R.id.goback);
        Button btnOk = dialogView.findViewById(R.id.btnOk);
        TextView txt_harga = dialogView.findViewById(R.id.txt_harga);
        goback.setOnClickListener((clicked) -> {
            hargaDialog.dismiss();
        });
        btnOk.setOnClickListener((clicked) -> {
            String harga = txt_harga.getText().toString().trim();
            // isDigitsOnly accepts an empty string, so the length check is what rejects it.
            // "150000" passes, but "150.000" fails because of the dot.
            if (TextUtils.isDigitsOnly(harga) && harga.length() >= 1) {
                this.txtTarif.setText(_global_function.FormatRupiah(txt_harga.getText().toString()));
                hargaDialog.dismiss();
            } else {
                Toast.makeText(this.getApplicationContext(), "Harga tidak valid. Silahkan perbaiki inputan harga", Toast.LENGTH_LONG).show();
            }
        });
        hargaDialog.setView(dialogView);
        hargaDialog.setCancelable(true);
        hargaDialog.show();
    }

    /**
     * Edits the order note, pre-filled with the current value.
     */
    private void tambah_catatan_dialog(View view, String catatan_lama) {
        AlertDialog catatanDialog = (new AlertDialog.Builder(this)).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.template_catatan_order, null);
        ImageView goback = dialogView.findViewById(R.id.goback);
        Button btnSimpan = dialogView.findViewById(R.id.btnSimpan);
        TextView txt_catatan = dialogView.findViewById(R.id.txt_catatan);
        if (catatan_lama != null) {
            txt_catatan.setText(catatan_lama);
        }

        goback.setOnClickListener((clicked) -> {
            catatanDialog.dismiss();
        });
        btnSimpan.setOnClickListener((clicked) -> {
            if (txt_catatan.getText().toString().length() > 0) {
                this.catatan = txt_catatan.getText().toString();
                Toast.makeText(this.getApplicationContext(), "Catatan berhasil ditambahkan", Toast.LENGTH_SHORT).show();
            } else {
                // Saving empty text stores "" rather than null, so order_driver sends an empty
                // catatan instead of "-".
                this.catatan = "";
            }

            catatanDialog.dismiss();
        });
        catatanDialog.setView(dialogView);
        catatanDialog.setCancelable(true);
        catatanDialog.show();
    }

    /**
     * Checks a voucher against the price currently shown, then updates the voucher fields and the
     * button label, and calls option_bayar so the price label shows the result.
     */
    private void check_voucher(String kode, boolean showLoading) {
        if (showLoading) {
            pDialog.setText("Mohon tunggu...");
            pDialog.show();
        }
        AndroidNetworking.post(API_URL + "voucher_diskon/check/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kode_voucher", kode)
                .addBodyParameter("harga", _global_function.getNumberCurrency(txtTarif.getText().toString()))
                .addBodyParameter("category", category)
                .addBodyParameter("category_desc", category_desc)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                // On success both tariffs become harga_baru, so the label shows
                                // the discounted price and a second check is priced from it.
                                kode_voucher = response.getString("kode_voucher");
                                diskon_voucher = response.getString("diskon_voucher");
                                tarif_tunai = response.getString("harga_baru");
                                tarif_saldo = response.getString("harga_baru");
                                String disc = "Disc : " + FormatRupiah(diskon_voucher);
                                btnVoucher.setText(disc);
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                btnVoucher.setText("Voucher");
                                // On failure the voucher fields go back to null and both tariffs
                                // take the current label price, so option_bayar leaves the
                                // displayed amount unchanged.
                                kode_voucher = null;
                                diskon_voucher = null;
                                tarif_tunai = _global_function.getNumberCurrency(txtTarif.getText().toString());
                                tarif_saldo = _global_function.getNumberCurrency(txtTarif.getText().toString());
                            }
                            option_bayar();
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
     * Asks the server to cancel order_id with status "3", then cleans up the Firebase nodes.
     * Whether the driver node is marked or deleted depends on whether the user cancelled (timeout
     * "0") or the order timed out.
     */
    private void cancel_order(String message, String timeout, String firebase_error) {
        pDialog.setText(message);
        pDialog.show();

        // For example, timeout "0" sends ket_batal "in request", and "1" sends "timeout".
        String ket_batal = timeout.equals("0") ? "in request" : "timeout";

        AndroidNetworking.post(API_URL + "driver/json_cancel_order/")
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("status", "3")
                .addBodyParameter("ket_batal", ket_batal)
                .addBodyParameter("timeout", timeout)
                .addBodyParameter("firebase_error", firebase_error)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {
                                // Only values longer than 3 characters replace driver_exception,
                                // so a short placeholder reply keeps the previous exclusion.
                                String driver_exception_result = response.getString("driver_exception");
                                if (driver_exception_result.length() > 3) {
                                    driver_exception = driver_exception_result;
                                }
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                session = sessionManager.getSession();
                                String firebase_server = session.get("FIREBASE_SERVER");
                                // The drivers reference is rebuilt from the server address saved
                                // in the session, since reference_drivers is not reused here.
                                Firebase firebase_drivers = new Firebase(firebase_server).child("drivers");
                                if (timeout.equals("0")) {
                                    // On a user cancel the driver's node is kept but marked
                                    // "cancelled" when reset_driver is "1"; on a timeout it is
                                    // removed instead.
                                    if (response.getString("reset_driver").equals("1")) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("order_id", "cancelled");
                                        map.put("customer_id", "cancelled");
                                        firebase_drivers.child(driver_id).updateChildren(map);
                                    }
                                    if (reference_order != null) {
                                        reference_order.removeValue();
                                    }
                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (response.getString("reset_driver").equals("1")) {
                                        firebase_drivers.child(driver_id).removeValue();
                                    }
                                    if (reference_order != null) {
                                        reference_order.removeValue();
                                    }
                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Timeout, tidak ada respon dari driver.\nsilahkan order kembali", Toast.LENGTH_SHORT).show();
                                }
                                // Ordering is re-enabled whether the cancel succeeds or fails, so
                                // the user can always start again.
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
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                    }
                });
    }
    /**
     * Starts the driver-response timer. Ticks do nothing; on finish, if no driver has confirmed,
     * it retries while fewer than three attempts have run and otherwise cancels as a timeout.
     */
    private void setCountdown(int millis) {
        countDownTimer = (new CountDownTimer(millis, 1000L) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                OrderAmbulance.this.showToCancelDialog.dismiss();
                // A confirm sets driver_found and also cancels this timer, so the check only
                // matters if the finish callback was already queued.
                if (!OrderAmbulance.this.driver_found) {
                    if (OrderAmbulance.this.recall_order >= 3) {
                        OrderAmbulance.this.cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", "-");
                    } else {
                        OrderAmbulance.this.order_driver(latLngFrom.latitude, latLngFrom.longitude);
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the server whether this client already has a transaction in this category. If so, a
     * non-cancelable dialog offers to continue here or open Dashboard with SHOW_ORDER "1"; JSON
     * and network failures leave the screen unchanged.
     */
    private void cek_transaksi() {
        AndroidNetworking.post(API_URL + "user_client/transaksi_cek/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("category", category)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {
                                AlertDialog alertDialog = (new AlertDialog.Builder(OrderAmbulance.this)).create();
                                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                                final View dialogView = inflater.inflate(R.layout.template_confirm, null);
                                Button btnYa = dialogView.findViewById(R.id.btnYa);
                                Button btnTidak = dialogView.findViewById(R.id.btnTidak);
                                ((TextView) dialogView.findViewById(R.id.txt_content)).setText("Kamu telah melakukan order sebelumya. Silahkan pilih lihat order atau order lagi");
                                btnYa.setText("Order Lagi");
                                btnTidak.setText("Lihat order");
                                // "Order Lagi" only closes the dialog and keeps this screen.
                                btnYa.setOnClickListener((v) -> {
                                    alertDialog.dismiss();
                                });
                                // "Lihat order" opens Dashboard with SHOW_ORDER "1" and finishes
                                // this activity.
                                btnTidak.setOnClickListener((v) -> {
                                    alertDialog.dismiss();
                                    Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                                    intent.putExtra("SHOW_ORDER", "1");
                                    startActivity(intent);
                                    finish();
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
