/*
 * Lets a customer build a list of delivery destinations, choose a pickup point, payment and
 * options, then request a driver from the server and follow that request through Firebase until a
 * driver accepts. The destination rows shown in the RecyclerView are mirrored in a local SQLite
 * table: insert_db and insert_db_only write the rows to the table, and show_db rebuilds the list
 * from it. Local broadcasts on "trigger_command" drive row deletes, row saves and contact picking,
 * and a picked contact comes back through a "trigger_kontak" broadcast. The order button calls
 * order_driver, which posts to the server, writes the returned order under customer_request in
 * Firebase, then starts listener_order, a countdown and a search dialog. A confirm_status of "1"
 * opens driver_found and then ActiveOrder. A decline or a timeout either sends a new order or
 * cancels, depending on recall_order, while order_id, driver_id, driver_exception and
 * reference_order carry the state between these steps.
 */
package id.miroto.client.kirim_barang;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import id.miroto.client._readContactPermission;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.library.DraivsendMultiSqliteHelper;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permission prompting is inherited from _runtimePermission: onResume calls requestAppPermission
 * until onPermissionGranted flips permissionGranted and starts fused location updates.
 */
public class KirimBarangMulti extends _runtimePermission {

    // Declare
    private TextView txtTitle, txtTarif, txt_jemput, txtJumlahTujuan, txtFailed;
    /**
     * Vehicle-type spinner; it is made visible and filled only when the session value IS_BENTOR is
     * "1".
     */
    private Spinner txtType;
    /**
     * Payment spinner backed by arrayMetodeBayar; positions are 0 "Tunai", 1 "Saldo" and, when
     * mp_qris filled it, 2 "QRIS", and option_bayar and the selection listener rely on these
     * indexes.
     */
    private Spinner txtMetodeBayar;
    private _pDialog pDialog;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    /**
     * Search-progress dialog for the current order. It is replaced in order_driver's Firebase
     * callback and dismissed by listener_order, setCountdown and the cancel button. The dialogs
     * built in check_voucher_dialog, harga_dialog and tambah_catatan_dialog use a local variable
     * of the same name, so dismissing those never touches this field.
     */
    private AlertDialog showToCancelDialog;
    /**
     * Both adapter and model list are replaced with new instances by show_db and clear_table, so
     * any reference taken before one of those calls goes stale.
     */
    private KirimBarangMultiAdapter recyclerAdapter;
    private ArrayList<KirimBarangMultiModel> recyclerModels;
    /**
     * Filled with "Random", "Motor" and "Bentor"; the selected text is copied verbatim into
     * vehicle_type and posted as the order's "type".
     */
    private ArrayList<String> tipe_kendaraan;
    private ArrayList<String> arrayMetodeBayar;
    private SpinnerAdapter adapter;
    private SpinnerAdapterMetodeBayar adapterMetodeBayar;
    private Button btnCatatan;
    private Button btnVoucher;
    private ImageView imageBack;
    /**
     * Points at drivers/<driver_id> on the order's Firebase server; order_driver writes the
     * customer and order ids there once the order node is stored.
     */
    private Firebase reference_drivers;
    /**
     * Points at customer_request/<REAL_ID>/<order_id>; valueEventListener is attached here, and
     * each code path removes the old listener before the reference is replaced.
     */
    private Firebase reference_order;
    /**
     * Created lazily by getFusedLocationProviderClient; setLocationUpdate reads this field
     * directly to stop updates, which works because an activator has already created it before any
     * fix arrives.
     */
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    private boolean permissionGranted = false;
    /**
     * One background thread used once in init; onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last accepted order tap, from SystemClock.elapsedRealtime, used for the 1500 ms
     * debounce in setFind.
     */
    private long mLastClickTime = 0;
    /**
     * order_id and driver_id come from the last successful order response, and driver_id is
     * updated again when a driver confirms. driver_exception holds the driver to skip on the next
     * order. order_driver replaces null values in kode_voucher, diskon_voucher, catatan and
     * driver_exception with placeholders before posting.
     */
    private String category, category_desc, vehicle_type, catatan, kode_voucher, diskon_voucher, tarif_tunai, tarif_saldo, order_id, driver_id, driver_exception, title;
    private ValueEventListener valueEventListener;
    private String deviceToken;
    /**
     * Search timeout returned by the server; it is passed straight to CountDownTimer, so it is
     * read as milliseconds.
     */
    private int countdown;
    /**
     * Driver-search timeout started by setCountdown; it is cancelled on confirmation, on a new
     * order, on cancel and in onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * Ten-second auto-continue timer of the driver-found dialog.
     */
    private CountDownTimer countDownTimerGetDriver;
    /**
     * Set true when the driver confirms, so that setCountdown's onFinish neither reorders nor
     * cancels afterwards.
     */
    boolean driver_found;
    /**
     * Pickup coordinates; null until the first accurate fix in setLocationUpdate or a
     * LocationPicker result, and order_driver refuses to post while it is null.
     */
    private LatLng latLngFrom;
    protected LocationManager locationManager;
    private DraivsendMultiSqliteHelper draivsendMultiSqliteHelper;
    /**
     * One cursor field shared by show_db and item_kiriman; each of them assigns it and closes it
     * before returning.
     */
    protected Cursor cursor;
    private boolean isGPS;
    /**
     * Fused-location callback; only the newest fix of each batch is passed on to
     * setLocationUpdate.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location_temp = locationResult.getLastLocation();
            setLocationUpdate(location_temp);

        }
    };
    /**
     * Framework location listener built by install_listener; it forwards fixes to the same
     * setLocationUpdate as the fused callback.
     */
    private LocationListener gpsLocationListener;
    /**
     * One-shot flag: after the first fix with accuracy under 50 m has been geocoded and stored as
     * the pickup point, later fixes are ignored by the geocoding block.
     */
    boolean getPreGeocoder_ = false;
    //BroadcastReceiver
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pesan = intent.getStringExtra("command");
            if (pesan.equals("delete_draivsendmulti_item")) {
                // insert_db(false) drops fully blank rows and renumbers titles through show_db
                // without appending a new row.
                insert_db(false);
            } else if (pesan.equals("draivsendmulti_item_update")) {
                // Saves without rebuilding the list, so the rows on screen keep their positions
                // while only the table and the destination count change.
                insert_db_only();
                count_table();
            } else {
                // Any other command must be a decimal row index, for example "2" selects the third
                // row; the contact picked next is written into that row.
                pos = Integer.parseInt(pesan);
                get_contact();
            }
        }
    };
    /**
     * Last payment method; option_bayar preselects QRIS only when this is "QRIS".
     */
    private String last_payment = "-";
    private String qris_support = "0";
    /**
     * When "1", order_driver jumps straight to a broadcast order (recall_order 3), and show_dialog
     * can offer the extra-fare button.
     */
    private String is_bo = "0";
    /**
     * Must also be "1", together with is_bo, for show_dialog to show the extra-fare controls.
     */
    private String tambah_ongkir = "0";
    /**
     * Extra fare shown in the search dialog; reset to 0 each time show_dialog builds a new dialog
     * and overwritten by the set_tambah_ongkir response.
     */
    private int tambahan_ongkir = 0;
    /**
     * Attempt counter of the current order cycle: the order button resets it to 0 and order_driver
     * raises it, and once it reaches 3 the next order is a broadcast and a further decline or
     * timeout ends the cycle.
     */
    private int recall_order = 0;
    /**
     * Posted as "broadcast_order"; "1" from the third attempt on, or immediately when is_bo is
     * "1".
     */
    private String broadcast_order = "0";
    /**
     * Search dialog of the previous attempt, dismissed at the start of the next order_driver call
     * so retries do not stack dialogs.
     */
    AlertDialog dialog_order = null;
    /**
     * Row index taken from the last numeric trigger_command; the contact receiver writes the
     * picked name and number into recyclerModels at this index.
     */
    int pos = 0;
    /**
     * The single registered "trigger_kontak" receiver; get_contact swaps it and onDestroy
     * unregisters it.
     */
    private BroadcastReceiver contactReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kirim_barang_multi);
        // The Firebase client needs the Android context set before any Firebase reference is
        // created in order_driver or cancel_order.
        Firebase.setAndroidContext(this);
        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");

        // vehicle_type is taken from the intent only for IS_BENTOR "1", where the spinner in init
        // overwrites it on its first selection; otherwise it stays "motor".
        String is_bentor = _sessionManager.getValue(this, "IS_BENTOR");
        if (is_bentor.equals("1")) {
            vehicle_type = intent.getStringExtra("vehicle_type"); // Urutan pertama kali dapat vehicle_type
        } else {
            vehicle_type = "motor";
        }
        title = intent.getStringExtra("title");
        // This first adapter is replaced almost at once when init calls show_db.
        recyclerModels = new ArrayList<>();
        recyclerAdapter = new KirimBarangMultiAdapter(KirimBarangMulti.this, recyclerModels);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(KirimBarangMulti.this));
        recyclerView.setAdapter(recyclerAdapter); //increase
        findViewById(R.id.increase_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insert_db(true);
            }
        }); //RESET
        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear_prompt();
            }
        });

        // The session must be loaded before cek_transaksi, which posts session ID, and before
        // init, which reads LASTHARGAMULTISEND.
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        // Asynchronous: the pending-order check may open its dialog after the screen has been set
        // up by init.
        cek_transaksi();
        init();

    }

    /**
     * Only builds the listener object; it runs on the executor thread from init. onProviderEnabled
     * and onProviderDisabled track provider state in isGPS, and a disabled provider also removes
     * this listener's updates.
     */
    private void install_listener() {
        gpsLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                setLocationUpdate(location);
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                isGPS = true;
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                locationManager.removeUpdates(gpsLocationListener);
                isGPS = false;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
    }

    /**
     * Asynchronous: deviceToken stays null until the messaging token arrives, in which case
     * order_driver sends "-" instead, and the failing branch of order_driver asks for the token
     * again.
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
     * Shows the accepted driver's photo, name, rating and vehicle. The OK button and the end of
     * the 10 s timer take the same path: open ActiveOrder with ORDERID and TOMOBILE when both ids
     * are known, otherwise just finish.
     */
    private void driver_found(View view, String driver_name, String driver_image, float rating, String kendaraan, String nopol) {
        final AlertDialog dialogDriverCancel = new AlertDialog.Builder(this).create();
        LayoutInflater inflaterDriverCancel = LayoutInflater.from(this);
        View viewConfirmAlert = inflaterDriverCancel.inflate(R.layout.active_order_driver_found_alert, null);

        CircleImageView img_driver = viewConfirmAlert.findViewById(R.id.img_driver);
        TextView nama_driver = viewConfirmAlert.findViewById(R.id.nama_driver);
        RatingBar rating_bar = viewConfirmAlert.findViewById(R.id.rating);
        TextView txt_kendaraan = viewConfirmAlert.findViewById(R.id.txt_kendaraan);
        TextView txt_nopol = viewConfirmAlert.findViewById(R.id.txt_nopol);
        Button btnOK_lanjut = viewConfirmAlert.findViewById(R.id.btnOK_lanjut);

        nama_driver.setText(driver_name);
        // Photo URL = UPLOAD_PATH from the session + the driver_image_path string resource + the
        // file name from Firebase.
        Glide.with(getApplicationContext()).load(_sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.driver_image_path) + driver_image).into(img_driver);
        rating_bar.setRating(rating);
        txt_kendaraan.setText(kendaraan);
        txt_nopol.setText(nopol);
        btnOK_lanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener reads countDownTimerGetDriver at click time, after it has
                // been assigned below; cancelling it stops onFinish from opening ActiveOrder a
                // second time.
                countDownTimerGetDriver.cancel();
                dialogDriverCancel.dismiss();
                if (order_id != null && driver_id != null) {
                    Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id);
                    intent.putExtra("TOMOBILE", driver_id);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }

            }
        });

        dialogDriverCancel.setView(viewConfirmAlert);
        // Not cancelable, so the dialog only leaves through OK or the timer.
        dialogDriverCancel.setCancelable(false);
        dialogDriverCancel.show();

        // Ten seconds with one-second ticks; integer division truncates, so 9400 ms left shows "OK
        // (9)".
        countDownTimerGetDriver = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                long totalSeconds = millisUntilFinished / 1000;
                String text = "OK" + " (" + totalSeconds + ")";
                btnOK_lanjut.setText(text);
            }

            public void onFinish() {
                dialogDriverCancel.dismiss();
                if (order_id != null && driver_id != null) {
                    Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
                    intent.putExtra("ORDERID", order_id);
                    intent.putExtra("TOMOBILE", driver_id);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }

            }
        }.start();
    }


    private void init() {
        // AndroidNetworking is initialised with this client, so the order, voucher, cancel and
        // extra-fare requests made afterwards use 10 s connect and read timeouts.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);
        pDialog = new _pDialog(this, "");
        // Placeholder dialog, so dismiss calls in listener_order and setCountdown have an object
        // before the first order replaces it.
        showToCancelDialog = new AlertDialog.Builder(this).create();
        // Registered before show_db fills the list, so row commands are handled from the start;
        // onDestroy unregisters it.
        reg_service_broadcaster();

        //inisialisasi database
        draivsendMultiSqliteHelper = DraivsendMultiSqliteHelper.getInstance(this);
        // The table is created here, before show_db and count_table query it.
        draivsendMultiSqliteHelper.createTable(draivsendMultiSqliteHelper.getReadableDatabase());

        imageBack = findViewById(R.id.imageBack);
        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtTarif = findViewById(R.id.txtTarif);
        txtFailed = findViewById(R.id.txtFailed);

        txt_jemput = findViewById(R.id.txt_jemput);
        txtJumlahTujuan = findViewById(R.id.txtJumlahTujuan);

        // Shows the last stored multi-send price from the session; check_voucher and harga_dialog
        // change it later.
        txtTarif.setText(_global_function.FormatRupiah(session.get("LASTHARGAMULTISEND")));
        // Rebuilds the rows from the table; onDestroy saves the rows, so the destinations of a
        // previous visit come back.
        show_db(false);
        btnVoucher = findViewById(R.id.btnVoucher);
        btnCatatan = findViewById(R.id.btnCatatan);

        CardView typeContainer = findViewById(R.id.typeContainer);
        txtType = findViewById(R.id.txtType);
        String is_bentor = _sessionManager.getValue(this, "IS_BENTOR");

        if (is_bentor.equals("1")) {
            typeContainer.setVisibility(View.VISIBLE);
            tipe_kendaraan = new ArrayList<>();
            adapter = new SpinnerAdapter(this, tipe_kendaraan);
            // The adapter is cleared before the three fixed types are added to its backing list,
            // so reopening does not duplicate entries.
            adapter.clear();
            tipe_kendaraan.add("Random");
            tipe_kendaraan.add("Motor");
            tipe_kendaraan.add("Bentor");

            txtType.setAdapter(adapter);
            txtType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Values here are capitalised, unlike the "motor" default from onCreate, and
                    // are posted unchanged.
                    vehicle_type = tipe_kendaraan.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            typeContainer.setVisibility(View.GONE);
        }
        //PEMBAYARAN
        txtMetodeBayar = findViewById(R.id.txtMetodeBayar);
        // Payment list and adapter exist before mp_default, which needs both.
        arrayMetodeBayar = new ArrayList<>();
        adapterMetodeBayar = new SpinnerAdapterMetodeBayar(this, arrayMetodeBayar);
        // Starts with the two-item list, so option_bayar's QRIS index 2 applies only after
        // mp_qris.
        mp_default();
        txtMetodeBayar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String metode_bayar = arrayMetodeBayar.get(position);
                // With IS_PIN_ACTIVE "0", picking "Saldo" shows a toast and snaps the spinner back
                // to position 0.
                if (session.get("IS_PIN_ACTIVE").equals("0") && metode_bayar.equals("Saldo")) {
                    Toast.makeText(getApplicationContext(), "Saldo belum aktif, pembayaran menggunakan saldo miroto tidak dapat dilakukan", Toast.LENGTH_LONG).show();
                    txtMetodeBayar.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Token fetch and the GPS listener creation run once on the single background executor,
        // after the listener setup.
        setFind();
        // Runs getToken and install_listener once on the background executor thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                getToken();
                install_listener();
                handler.post(new Runnable() {
                           @Override
                           public void run() {
                           }
                       }
                );
            }
        });

        // Result of the GPS enable request is stored in isGPS.
        new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                // turn on GPS
                isGPS = isGPSEnable;

            }
        });

    }


    /**
     * Clears the table and writes back every row that has at least one non-blank field; rows whose
     * four fields are all blank after trim are skipped. The on-screen list is left as it is, so
     * for rows [filled, blank, filled] the table holds 2 rows while 3 stay visible.
     */
    public void insert_db_only() {
        draivsendMultiSqliteHelper.clearTable();
        int count = recyclerAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            String nomor = recyclerModels.get(i).getNo_hp();
            String penerima = recyclerModels.get(i).getNama();
            String alamat = recyclerModels.get(i).getAlamat();
            String deskripsi = recyclerModels.get(i).getDeskripsi_barang();
            if (nomor.trim().equals("") && penerima.trim().equals("") && alamat.trim().equals("") && deskripsi.trim().equals("")) {
                // skip empty rows
            } else {
                draivsendMultiSqliteHelper.insert_item(nomor, penerima, alamat, deskripsi);
            }
        }

    }

    /**
     * Same save as insert_db_only, then show_db rebuilds the list from the table. Example: rows
     * [filled, blank] with clicked true leave one stored row, shown as "Tujuan 1", plus a new
     * blank "Tujuan 2".
     */
    public void insert_db(boolean clicked) {
        draivsendMultiSqliteHelper.clearTable();
        int count = recyclerAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            String nomor = recyclerModels.get(i).getNo_hp();
            String penerima = recyclerModels.get(i).getNama();
            String alamat = recyclerModels.get(i).getAlamat();
            String deskripsi = recyclerModels.get(i).getDeskripsi_barang();
            if (nomor.trim().equals("") && penerima.trim().equals("") && alamat.trim().equals("") && deskripsi.trim().equals("")) {
                // skip empty rows
            } else {
                draivsendMultiSqliteHelper.insert_item(nomor, penerima, alamat, deskripsi);
            }
        }
        show_db(clicked);
    }


    /**
     * Replaces the model list and adapter with fresh ones and rebinds the RecyclerView, then loads
     * stored rows in id_increment order, titling them "Tujuan 1", "Tujuan 2" and so on by
     * position. An empty table yields a single blank "Tujuan 1".
     */
    public void show_db(boolean clicked) {
        recyclerModels = new ArrayList<>();
        recyclerAdapter = new KirimBarangMultiAdapter(KirimBarangMulti.this, recyclerModels);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(KirimBarangMulti.this));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerAdapter.clearItem();
        //IF DATA NOT 0 LOAD
        if (draivsendMultiSqliteHelper.getCount() > 0) {
            SQLiteDatabase db = draivsendMultiSqliteHelper.getReadableDatabase();
            String SQL = "SELECT * FROM draivsendmulti ORDER BY id_increment ASC";
            cursor = db.rawQuery(SQL, null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // Column 0 is skipped; columns 1 to 4 hold phone, recipient, address and
                // description, the same order item_kiriman sends.
                String nomor = cursor.getString(1);
                String penerima = cursor.getString(2);
                String alamat = cursor.getString(3);
                String deskripsi = cursor.getString(4);
                String title = "Tujuan " + (i + 1);
                recyclerModels.add(new KirimBarangMultiModel(title, nomor, penerima, alamat, deskripsi));
                recyclerAdapter.notifyDataSetChanged();

            }
            cursor.close();
        } else {
            String title = "Tujuan 1";
            recyclerModels.add(new KirimBarangMultiModel(title, "", "", "", ""));
            recyclerAdapter.notifyDataSetChanged();
        }

        // In the case the data empty, make the new one
        int count = recyclerAdapter.getItemCount();

        // With an empty table and clicked true, the list becomes blank "Tujuan 1" plus blank
        // "Tujuan 2"; with clicked false it stays one blank row.
        if (clicked || count < 1) {
            String title = "Tujuan " + (String.valueOf(count + 1));
            recyclerModels.add(new KirimBarangMultiModel(title, "", "", "", ""));
            recyclerAdapter.notifyDataSetChanged();
        }
        // The count reflects stored rows, not visible rows, so blank rows are not counted.
        count_table();
    }

    /**
     * The destination-count label is also sent as to_address by order_driver.
     */
    public void count_table() {
        String content = "Destinasi : " + String.valueOf(draivsendMultiSqliteHelper.getCount()) + " tujuan";
        txtJumlahTujuan.setText(content);
    }


    /**
     * Clears through the adapter, refills its backing list and reattaches it; mp_qris does the
     * same with a third "QRIS" item at index 2.
     */
    private void mp_default() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    private void mp_qris() {
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        arrayMetodeBayar.add("QRIS");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Called from init after btnVoucher and btnCatatan are looked up; wires the voucher, note,
     * order and back buttons.
     */
    private void setFind() {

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

        findViewById(R.id.btnOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps less than 1500 ms apart are dropped, for example a second tap 800 ms after
                // the first.
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Each manual order starts a new retry cycle; order_driver raises recall_order to
                // 1 on this first attempt.
                recall_order = 0;
                broadcast_order = "0"; // disable broadcast order
                // without a pickup point order_driver reports the error instead of crashing
                order_driver(latLngFrom == null ? null : latLngFrom.latitude, latLngFrom == null ? null : latLngFrom.longitude);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Sets or clears the given bits in the window's layout flags and leaves all other bits
     * unchanged, for example enabled false with flags 0b0110 clears only those two bits.
     */
    public static void setWindowFlag(Activity activity, final int flags, boolean enabled) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();

        if (enabled) {
            winParams.flags |= flags;
        } else {
            winParams.flags &= ~flags;
        }
        window.setAttributes(winParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Extras are re-read on every resume; vehicle_type is not re-read here and keeps the value
        // set in onCreate or by the spinner.
        category = intent.getStringExtra("category");
        category_desc = intent.getStringExtra("category_desc");
        title = intent.getStringExtra("title");
        // Requests permission on every resume until onPermissionGranted has run once.
        if (!permissionGranted) {
            requestAppPermission();
        }
    }


    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Any granted request code starts the continuous fused location updates.
        permissionGranted = true;
        fused_location_activator();

    }


    private void fused_location_activator() {
        FusedLocationProviderClient fusedLocationClient = getFusedLocationProviderClient();
        // High-accuracy updates every 1000 ms, allowed as fast as 500 ms, waiting for an accurate
        // first fix; setLocationUpdate stops them after the first fix under 50 m.
        final LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();

        // Stop when no location permission is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine or coarse location permission, nothing is requested and latLngFrom
            // stays null until the picker supplies it.
            return;
        }
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Same request with default intervals, delivered on the calling thread's Looper;
     * Looper.myLooper() is null on a thread without one.
     */
    private void once_fused_location_activator() {
        FusedLocationProviderClient fusedLocationClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Looper looper = Looper.myLooper();
        // Stop when no location permission is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, looper);
    }

    /**
     * Creates the client once and reuses it, so removeLocationUpdates acts on the same client that
     * received the request.
     */
    private FusedLocationProviderClient getFusedLocationProviderClient() {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationProviderClient;
    }


    /**
     * Location.getAccuracy is a radius in metres. A fix above 2 m is used and stored in the
     * session, while at 2 m or less the session's LATITUDE and LONGITUDE are parsed instead. The
     * first fix under 50 m is reverse-geocoded and becomes the pickup point, for example a 15 m
     * fix is stored and geocoded, and an 80 m fix is only stored.
     */
    private void setLocationUpdate(Location location) {

        double newLatTarget, newLonTarget;
        if (location.getAccuracy() > 2) {
            newLatTarget = location.getLatitude();
            newLonTarget = location.getLongitude();
            sessionManager.createLocation(String.valueOf(newLatTarget), String.valueOf(newLonTarget));
        } else {
            newLatTarget = Double.parseDouble(session.get("LATITUDE"));
            newLonTarget = Double.parseDouble(session.get("LONGITUDE"));
        }

        if (getPreGeocoder_ == false && location.getAccuracy() < 50) {
            // Indonesian locale, so the geocoder returns address lines in that language.
            Locale id = new Locale.Builder().setLanguage("ID").build();
            try {
                Geocoder geocoder = new Geocoder(this, id);
                // At most one result is asked for; an empty list leaves the generic pickup label.
                List<Address> addresses = geocoder.getFromLocation(newLatTarget, newLonTarget, 1);

                if (addresses.size() > 0) {
                    String alamat = _global_function.ClearAddress(addresses.get(0).getAddressLine(0));
                    String provinsi = addresses.get(0).getAdminArea();
                    String kabupaten = addresses.get(0).getSubAdminArea();
                    String kecamatan = addresses.get(0).getLocality();
                    String kelurahan = addresses.get(0).getSubLocality();

                    // The address and regency are saved to the session only when the sub-admin
                    // area is known; otherwise only the generic label is shown.
                    if (kabupaten != null) {
                        _sessionManager.setValue(this, "ALAMAT", alamat);
                        _sessionManager.setValue(this, "KABUPATEN", kabupaten);
                        txt_jemput.setText(alamat);
                    } else {
                        txt_jemput.setText("Titik lokasi customer");
                    }

                } else {
                    txt_jemput.setText("Titik lokasi customer");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The pickup point is fixed, updates stop and the flag is set, so callbacks already
            // queued do not overwrite it.
            latLngFrom = new LatLng(newLatTarget, newLonTarget);
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            getPreGeocoder_ = true;
        }
    }



    /**
     * Both keyboard helpers use the content view's window token and do nothing if that view is
     * absent.
     */
    private void closeKeyboard(Activity act) {
        View v = act.findViewById(android.R.id.content);
        if (v != null)
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    private void showKeyboard(Activity act) {
        View v = act.findViewById(android.R.id.content);
        if (v != null)
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInputFromInputMethod(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * Confirmation dialog; only the yes button wipes the destinations through clear_table.
     */
    private void clear_prompt() {

        final android.app.AlertDialog dialogBuilder = new android.app.AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.template_confirm, null);
        Button btnYa = dialogView.findViewById(R.id.btnYa);
        Button btnTidak = dialogView.findViewById(R.id.btnTidak);
        TextView txt_confirm = dialogView.findViewById(R.id.txt_content);
        txt_confirm.setText("Jika memilih ya maka semua item dan tujuan pengiriman akan terhapus. Lanjutkan reset item ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_table();
                dialogBuilder.dismiss();
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder.dismiss();
            }
        });
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        dialogBuilder.show();

    }

    /**
     * Empties the table and shows a single blank "Tujuan 1". listener_order also calls this when a
     * driver confirms, so the submitted destinations are not kept for the next visit.
     */
    private void clear_table() {
        draivsendMultiSqliteHelper.clearTable(); // hapus database
        recyclerModels = new ArrayList<>(); // reset array model recycler
        recyclerAdapter = new KirimBarangMultiAdapter(KirimBarangMulti.this, recyclerModels);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(KirimBarangMulti.this));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerAdapter.clearItem(); // set to default 0
        String title = "Tujuan 1";
        recyclerModels.add(new KirimBarangMultiModel(title, "", "", "", ""));
        recyclerAdapter.notifyDataSetChanged();
        count_table();
    }

    /**
     * Stops both location sources; each is touched only if it exists.
     */
    private void unregisterForLocationUpdates() {
        // Remove the location listeners from the providers
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(gpsLocationListener);
        }
    }


    //BroadcastReceiver
    private void reg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("trigger_command"));
    }

    private void unreg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        // The rows are saved before the helper is closed, since insert_db_only writes through it.
        insert_db_only();
        unreg_service_broadcaster();
        draivsendMultiSqliteHelper.close();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // After the timers, location updates, the Firebase listener and the contact receiver are
        // released, the executor is shut down.
        unregisterForLocationUpdates();
        if (reference_order != null && valueEventListener != null) {
            reference_order.removeEventListener(valueEventListener);
        }
        if (contactReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(contactReceiver);
        }
        executor.shutdown();
        if (countDownTimerGetDriver != null) countDownTimerGetDriver.cancel();
        super.onDestroy();
    }


    public void location_picker(View v) {
        // Request code 0 is handled in onActivityResult, which sets the pickup label and
        // latLngFrom.
        startActivityForResult(new Intent(getApplicationContext(), LocationPicker.class), 0);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, final Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // 1003 is the contact pick started by get_contact.
        if (reqCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // "display_name" and "data1" are the ContactsContract display-name and
                        // phone-number columns of the picked phone row.
                        String nama = cursor.getString(cursor.getColumnIndex("display_name"));
                        String kontak = cursor.getString(cursor.getColumnIndex("data1"));
                        // Normalises the number: "+62 811-2233-44" loses its dashes and spaces to
                        // become "+62811223344", then "+62" becomes "0", giving "0811223344".
                        kontak = kontak.replace("-", "");
                        kontak = kontak.replace(" ", "");
                        kontak = kontak.replace("+62", "0");
                        // Handed on as a "trigger_kontak" broadcast to the receiver registered in
                        // get_contact, which fills row pos.
                        send_command(nama, kontak);
                    }
                    cursor.close();
                }
            }
        } else if (reqCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String alamat = data.getStringExtra("alamat");
                String latlng = data.getStringExtra("latlng");
                txt_jemput.setText(alamat);
                // The picker returns "lat,lng", for example "1.5,2.5" gives latitude 1.5 and
                // longitude 2.5.
                String[] latlngArray = latlng.split(",");
                double latitude = Double.parseDouble(latlngArray[0]);
                double longitude = Double.parseDouble(latlngArray[1]);
                latLngFrom = new LatLng(latitude, longitude);

            }
        }
    }

    private void send_command(String nama, String kontak) {
        // Only the receiver registered in get_contact listens for this action.
        Intent new_intent = new Intent("trigger_kontak");
        new_intent.putExtra("nama_penerima", nama);
        new_intent.putExtra("kontak_penerima", kontak);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new_intent);
    }

    /**
     * Swaps the order form for the failure panel: payment, geocoding, loading and order views are
     * hidden, and the message with a retry button is shown.
     */
    private void order_failed(String label) {
        txtFailed.setText(label);
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.failedContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.VISIBLE);
    }


    /**
     * Reloads the session, shows tarif_tunai as the fare and picks the payment item. "QRIS" is
     * preselected only when it was the last payment and the spinner holds more than two items;
     * otherwise position 0 is chosen.
     */
    private void option_bayar() {
        session = sessionManager.getSession();
        txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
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
     * Posts an order for the stored destinations and, on success, writes the returned order to
     * Firebase and starts listening. The order button is disabled first; every failure path
     * enables it again, while the success path leaves the search dialog, timer or cancel to do so.
     * Requires session ID, both coordinates and category; otherwise a new token is requested and a
     * toast shown.
     */
    private void order_driver(Double newlatitude, Double newlongitude) {
        session = sessionManager.getSession();
        findViewById(R.id.btnOrder).setEnabled(false);
        if (session.get("ID") != null && newlatitude != null && newlongitude != null && category != null) {
            // Closes the search dialog of the previous attempt when this call is a retry.
            if (dialog_order != null) {
                dialog_order.dismiss();
            }

            // Retry example for is_bo "0": the button sets recall_order 0, so the first call makes
            // it 1 with broadcast "0", a retry makes it 2 with "0", and the third call makes it 3
            // with "1". After that, a decline or timeout ends the cycle.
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
            // The previous search timer is stopped so that only this attempt's timeout can fire.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }


            // The selected item's text, such as "Tunai", "Saldo" or "QRIS", is what the server
            // receives.
            String metode_bayar = txtMetodeBayar.getSelectedItem().toString();
            // from_latlng comes from latLngFrom, which every caller also uses for the coordinates
            // argument. to_latlng repeats the pickup point, while the destinations travel in
            // jasa_desc as JSON from item_kiriman.
            String from_latlng = latLngFrom.latitude + "," + latLngFrom.longitude;
            String to_latlng = from_latlng;
            // These placeholders overwrite the fields themselves, so later reads see them, for
            // example the note dialog then opens prefilled with "-".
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

            // The fare sent is the stored LASTHARGAMULTISEND, and the voucher goes separately as
            // kode_voucher and diskon_voucher. to_address is the destination-count label.
            AndroidNetworking.post(_global_function.API_URL + "zona/order_driver/")
                    .addBodyParameter("client_id", session.get("ID"))
                    .addBodyParameter("request_fs", "1")
                    .addBodyParameter("type", vehicle_type)
                    .addBodyParameter("kabupaten", "-")
                    .addBodyParameter("distance", "n/a")
                    .addBodyParameter("tarif", session.get("LASTHARGAMULTISEND"))
                    .addBodyParameter("kode_voucher", kode_voucher)
                    .addBodyParameter("diskon_voucher", diskon_voucher)
                    .addBodyParameter("latitude", String.valueOf(newlatitude))
                    .addBodyParameter("longitude", String.valueOf(newlongitude))
                    .addBodyParameter("from_latlng", from_latlng)
                    .addBodyParameter("to_latlng", to_latlng)
                    .addBodyParameter("from_address", txt_jemput.getText().toString())
                    .addBodyParameter("to_address", txtJumlahTujuan.getText().toString())
                    .addBodyParameter("metode_bayar", metode_bayar)
                    .addBodyParameter("category", category)
                    .addBodyParameter("category_desc", category_desc)
                    .addBodyParameter("catatan", catatan)
                    .addBodyParameter("jasa_desc", item_kiriman())
                    .addBodyParameter("jasa_harga", "-")
                    .addBodyParameter("driver_exception", driver_exception)
                    .addBodyParameter("customer_token", deviceToken)
                    .addBodyParameter("kuliner_id", "-")
                    .addBodyParameter("service_id", "-")
                    .addBodyParameter("broadcast_order", broadcast_order)
                    .addBodyParameter("order_points", "0")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String status = response.getString("status");
                                // Status is compared as the string "true", not as a JSON boolean.
                                if (status.equals("true")) {
                                    JSONObject order_res = response.getJSONObject("result");
                                    String vehicle_type = order_res.getString("vehicle_type");
                                    String category = order_res.getString("category");
                                    String order_id = order_res.getString("order_id");
                                    String driver_id = order_res.getString("driver_id");
                                    // Stored in fields before the Firebase write, so cancel_order,
                                    // the extra-fare request and driver_found can use them.
                                    KirimBarangMulti.this.order_id = order_id;
                                    KirimBarangMulti.this.driver_id = driver_id;
                                    String client_id = order_res.getString("client_id");
                                    String driver_image = order_res.getString("image_diri");
                                    String order_time = order_res.getString("order_time");
                                    String from_latlng = order_res.getString("from_latlng");
                                    String to_latlng = order_res.getString("to_latlng");
                                    String from_address = order_res.getString("from_address");
                                    String to_address = order_res.getString("to_address");
                                    String distance = order_res.getString("distance");
                                    String metode_bayar = order_res.getString("metode_bayar");
                                    String tarif_final = order_res.getString("tarif_final");
                                    String premi_driver = order_res.getString("premi_driver");
                                    String jasa_desc = order_res.getString("jasa_desc");
                                    String jasa_harga = order_res.getString("jasa_harga");
                                    String catatan = order_res.getString("catatan");
                                    String driver_nama = order_res.getString("nama_driver");
                                    String driver_telp = order_res.getString("telp_driver");
                                    String driver_merk_kendaraan = order_res.getString("merk_kendaraan");
                                    String driver_nomor_kendaraan = order_res.getString("nomor_kendaraan");
                                    String driver_warna_kendaraan = order_res.getString("warna_kendaraan");
                                    String driver_avg_rating = order_res.getString("avg_rating");
                                    String driver_token = order_res.getString("driver_token");
                                    String qris_enable = order_res.getString("qris_enable");
                                    String customer_nama = order_res.getString("nama_customer");
                                    String customer_telp = order_res.getString("telp_customer");
                                    String customer_token = order_res.getString("customer_token");
                                    String kode_voucher = order_res.getString("kode_voucher");
                                    String diskon_voucher = order_res.getString("diskon_voucher");
                                    String is_bo = order_res.getString("is_bo");
                                    //countdown
                                    countdown = Integer.parseInt(response.getString("countdown"));
                                    String firebase_server = response.getString("firebase_server");
                                    // A server address shorter than 3 characters is treated as
                                    // unusable and shows the failure panel instead of writing to
                                    // Firebase.
                                    if (firebase_server.length() < 3) {
                                        pDialog.dismiss();
                                        findViewById(R.id.btnOrder).setEnabled(true);
                                        order_failed(getString(R.string.system_problem));
                                    } else {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("vehicle_type", vehicle_type);
                                        map.put("category", category);
                                        map.put("confirm_status", "-");
                                        map.put("confirm_jemput", "0");
                                        map.put("order_time", order_time);
                                        map.put("order_from_latlng", from_latlng);
                                        map.put("order_to_latlng", to_latlng);
                                        map.put("order_from_address", from_address);
                                        map.put("order_to_address", to_address);
                                        map.put("order_points", "-");// tidak menggunakan points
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
                                        map.put("countdown", String.valueOf(countdown));

                                        //FIREBASE

                                        sessionManager.createFirebaseServer(firebase_server);

                                        // The listener on the previous order node is detached
                                        // before reference_order points at the new one.
                                        if (reference_order != null && valueEventListener != null) {
                                            reference_order.removeEventListener(valueEventListener);
                                        }
                                        reference_order = new Firebase(firebase_server).child("customer_request").child(session.get("REAL_ID")).child(order_id);
                                        // Completion runs once the write finishes. An error
                                        // cancels the order as a timeout, with the Firebase
                                        // message as reason ("empty" when the message is blank);
                                        // success links the driver node, starts listening and the
                                        // timer, and opens the search dialog.
                                        reference_order.setValue(map, new Firebase.CompletionListener() {
                                            @Override
                                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                                pDialog.dismiss();
                                                if (firebaseError != null) {
                                                    String err = firebaseError.getMessage();
                                                    if (err.equals("")) {
                                                        err = "empty";
                                                    }

                                                    cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", err);
                                                } else {
                                                    reference_drivers = new Firebase(firebase_server).child("drivers").child(driver_id);
                                                    // The driver node gets customer_id and order_id,
                                                    // replacing whatever it held.
                                                    Map map = new HashMap<>();
                                                    map.put("customer_id", client_id);
                                                    map.put("order_id", order_id);
                                                    reference_drivers.setValue(map);
                                                    listener_order();
                                                    setCountdown(countdown);
                                                    showToCancelDialog = new AlertDialog.Builder(KirimBarangMulti.this).create();
                                                    // Passes the activity's note field, which may be the
                                                    // "-" placeholder; the local catatan from the
                                                    // response is not used here.
                                                    show_dialog(showToCancelDialog, getCurrentFocus(), from_address, to_address, KirimBarangMulti.this.catatan, is_bo);
                                                }
                                            }
                                        });
                                    }

                                } else {
                                    // hide loading
                                    pDialog.dismiss();
                                    // show failed
                                    findViewById(R.id.btnOrder).setEnabled(true);
                                    String message = response.getString("message");
                                    // Matching is case-insensitive. A price message opens
                                    // harga_dialog to enter a new fare. A driver message triggers
                                    // one automatic retry: recall_order is forced to 3,
                                    // order_driver raises it to 4 and posts a broadcast, and a
                                    // second driver message then only shows the toast.
                                    if (message.toLowerCase().contains("harga")) {
                                        harga_dialog(getCurrentFocus());
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    } else if (message.toLowerCase().contains("driver")) {
                                        if (recall_order >= 3) {
                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                        } else {
                                            recall_order = 3;
                                            order_driver(latLngFrom.latitude, latLngFrom.longitude);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e) {
                                // hide loading
                                pDialog.dismiss();
                                // show failed
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void onError(ANError anError) {
                            // handle error
                            Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            // Network or parse errors from the library end the attempt with the
                            // button re-enabled; recall_order keeps its value until the next
                            // button tap.
                            Log.e("E", anError.toString() + "");
                        }
                    });
        } else {

            // refresh the device token
            getToken();
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
        }
    }


    /**
     * Must run after reference_order has been set, since the listener is added to it directly.
     * Snapshots without order_id are ignored, and only confirm_status "1" (accepted) or "0"
     * (declined) causes action; any other value, such as the initial "-", waits.
     */
    private void listener_order() {
        if (reference_order != null && valueEventListener != null) {
            reference_order.removeEventListener(valueEventListener);
        }
        valueEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // removeValue on the order node fires one more change with a missing snapshot,
                // which this check ignores.
                if (dataSnapshot.exists()) {
                    Map map = (Map) dataSnapshot.getValue();
                    if (map.get("order_id") == null) {
                        // do nothing
                    } else {
                        // Once order_id is present, confirm_status is expected as well, since
                        // toString is called on it directly.
                        if (map.get("confirm_status").toString().equals("1")) {
                            driver_found = true;
                            // clear db if status 1
                            clear_table();
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            showToCancelDialog.dismiss();

                            // Informasi driver
                            driver_id = map.get("driver_id").toString();
                            // The driver fields written by order_driver are read back from
                            // Firebase; the rating must parse as a float.
                            String driver_name = map.get("driver_nama").toString();
                            float driver_rate = Float.parseFloat(map.get("driver_avg_rating").toString());
                            String driver_image = map.get("driver_image").toString();
                            String driver_kendaraan = map.get("driver_merk_kendaraan").toString() + " warna " + map.get("driver_warna_kendaraan").toString();
                            String driver_nopol = map.get("driver_nomor_kendaraan").toString();

                            // The listener is detached before the dialog opens, so later writes to
                            // the node cannot open it again.
                            if (reference_order != null && valueEventListener != null) {
                                reference_order.removeEventListener(valueEventListener);
                            }
                            // Finishes any activity this one started for result with request code
                            // 99.
                            finishActivity(99);
                            driver_found(getCurrentFocus(), driver_name, driver_image, driver_rate, driver_kendaraan, driver_nopol);

                        } else if (map.get("confirm_status").toString().equals("0")) {
                            if (map.get("driver_id") != null) {
                                // The declining driver is remembered and sent as driver_exception
                                // on the next order.
                                driver_exception = map.get("driver_id").toString();
                            }

                            if (reference_order != null) {
                                reference_order.removeValue();
                            }
                            showToCancelDialog.dismiss();

                            // With recall_order below 3 a new order is sent at once, and
                            // order_driver cancels the old timer; at 3 or more the cycle ends with
                            // a toast and the button re-enabled.
                            if (recall_order >= 3) {
                                // handle driver not found
                                driver_found = false;
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Mohon Maaf, driver sedang sibuk\nsilahkan order kembali untuk mendapatkan driver lainnya.", Toast.LENGTH_LONG).show();
                            } else {
                                order_driver(latLngFrom.latitude, latLngFrom.longitude);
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
     * Builds the search dialog into the dialog passed in and remembers it in dialog_order. The
     * cancel button calls cancel_order as a user cancel ("0"). The extra-fare controls appear only
     * when both is_bo and tambah_ongkir are "1", and btn_container's weight sum is set to match
     * the buttons shown.
     */
    private void show_dialog(final AlertDialog showToCancelDialog, View root_inflate_alert_driver, String from_address, String to_address, String catatan, String is_bo) {
        dialog_order = showToCancelDialog;
        LayoutInflater inflater = LayoutInflater.from(this);
        View viewConfirmAlert = inflater.inflate(R.layout.driver_search, null);
        Button btnBatal = viewConfirmAlert.findViewById(R.id.btn_batal);

        TextView jemput_title = viewConfirmAlert.findViewById(R.id.jemput_title);

        jemput_title.setText("Jemput barang dari");


        TextView fromAddres = viewConfirmAlert.findViewById(R.id.from_address);
        TextView toAddress = viewConfirmAlert.findViewById(R.id.to_address);
        TextView txtCatatan = viewConfirmAlert.findViewById(R.id.catatan);
        fromAddres.setText(from_address);
        toAddress.setText(to_address);
        txtCatatan.setText(catatan);

        ProgressBar loading_tambahan_ongkir = viewConfirmAlert.findViewById(R.id.loading_tambahan_ongkir);
        loading_tambahan_ongkir.setVisibility(View.GONE);
        Button btn_tambah_ongkir = viewConfirmAlert.findViewById(R.id.btn_tambah_ongkir);
        TextView txt_tambahan_ongkir = viewConfirmAlert.findViewById(R.id.txt_tambahan_ongkir);
        // Each new search starts with no extra fare displayed.
        tambahan_ongkir = 0;
        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));

        LinearLayout tambahan_ongkir_container = viewConfirmAlert.findViewById(R.id.tambahan_ongkir_container);
        LinearLayout btn_container = viewConfirmAlert.findViewById(R.id.btn_container);

        if (is_bo.equals("1") && tambah_ongkir.equals("1")) {
            tambahan_ongkir_container.setVisibility(View.VISIBLE);
            btn_tambah_ongkir.setVisibility(View.VISIBLE);
            btn_container.setWeightSum(2);
        } else {
            tambahan_ongkir_container.setVisibility(View.GONE);
            btn_tambah_ongkir.setVisibility(View.GONE);
            btn_container.setWeightSum(1);
        }

        btnBatal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismisses the field, which at the call site in order_driver is the same dialog
                // passed in.
                KirimBarangMulti.this.showToCancelDialog.dismiss();
                cancel_order("Membatalkan order.\nMohon Tunggu...", "0", "-");
            }
        });

        btn_tambah_ongkir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending extra-fare request with the same tag is cancelled first, so only the
                // latest response updates the label.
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
                                    if (response.getString("status").equals("true")) {
                                        // The displayed extra fare is replaced by the server's
                                        // value, which must parse as an integer.
                                        tambahan_ongkir = Integer.parseInt(response.getString("tambahan_ongkir"));
                                        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));
                                    }

                                    // Server messages longer than 3 characters are shown as a
                                    // toast, on success or refusal.
                                    if (message.length() > 3) {
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {

                                }

                            }

                            @Override
                            public void onError(ANError anError) {
                                // handle error
                                pDialog.dismiss();
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.server_problem), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
        showToCancelDialog.setView(viewConfirmAlert);
        showToCancelDialog.setCancelable(false);
        showToCancelDialog.show();
    }


    /**
     * Opens the phone-number picker for row pos when contacts permission is granted, otherwise
     * offers the app settings page; both SDK branches reach the same outcome. It registers a fresh
     * receiver that writes the picked contact into the row.
     */
    private void get_contact() {
        boolean permissioned = false;
        boolean granted = _readContactPermission.permission(this);
        if (Build.VERSION.SDK_INT < 29) {
            if (!granted) {
                open_permission_settings();
            } else {
                permissioned = true;
            }
        } else {
            if (granted) {
                permissioned = true;
            } else {
                open_permission_settings();
            }
        }

        if (permissioned) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // Request code 1003 routes the result to the contact branch of onActivityResult.
                startActivityForResult(intent, 1003);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each call replaces the earlier receiver for trigger_kontak. The picked contact's data
            // reaches it through send_command after onActivityResult.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String nama_penerima = intent.getStringExtra("nama_penerima");
                    String kontak_penerima = intent.getStringExtra("kontak_penerima");
                    // Keeps the row's title, address and description, and replaces only phone and
                    // recipient; the constructor order is title, phone, name, address,
                    // description.
                    recyclerModels.set(pos, new KirimBarangMultiModel(recyclerModels.get(pos).getTitle(), kontak_penerima, nama_penerima, recyclerModels.get(pos).getAlamat(), recyclerModels.get(pos).getDeskripsi_barang()));
                    recyclerAdapter.notifyDataSetChanged();
                    // The picked contact is saved to the table at once and the count refreshed.
                    insert_db_only();
                    count_table();
                }
            };
            // Intent filter
            if (contactReceiver != null) {
                LocalBroadcastManager.getInstance(KirimBarangMulti.this).unregisterReceiver(contactReceiver);
            }
            contactReceiver = receiver;
            LocalBroadcastManager.getInstance(KirimBarangMulti.this).registerReceiver((receiver), new IntentFilter("trigger_kontak"));
        }

    }

    /**
     * The yes button opens this app's system details page, where the user can grant the contacts
     * permission; the flags keep that page out of history and recents.
     */
    private void open_permission_settings() {
        final android.app.AlertDialog dialogBuilder = new android.app.AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogView = inflater.inflate(R.layout.template_confirm, null);
        Button btnYa = dialogView.findViewById(R.id.btnYa);
        Button btnTidak = dialogView.findViewById(R.id.btnTidak);
        TextView txt_confirm = dialogView.findViewById(R.id.txt_content);
        txt_confirm.setText("Aplikasi membutuhkan akses kontak. Izinkan ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                startActivity(intent);
                dialogBuilder.dismiss();
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder.dismiss();
            }
        });
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        dialogBuilder.show();
    }


    /**
     * Asks for a voucher code; an empty code keeps the dialog open, and a non-empty one closes it
     * and runs check_voucher with the progress dialog.
     */
    private void check_voucher_dialog(View root_inflate_alert_driver) {
        final AlertDialog showToCancelDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View viewConfirmAlert = inflater.inflate(R.layout.template_check_voucher, null);
        ImageView imgGoBack = viewConfirmAlert.findViewById(R.id.goback);
        Button btnCheck = viewConfirmAlert.findViewById(R.id.btnCheck);
        TextView txt_voucher = viewConfirmAlert.findViewById(R.id.txt_voucher);

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToCancelDialog.dismiss();
            }
        });
        btnCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String voucher = txt_voucher.getText().toString();
                if (voucher.length() < 1) {
                    txt_voucher.findFocus();
                } else {
                    showToCancelDialog.dismiss();
                    check_voucher(voucher, true);
                }
            }
        });

        showToCancelDialog.setView(viewConfirmAlert);
        showToCancelDialog.setCancelable(true);
        showToCancelDialog.show();
    }

    /**
     * Lets the user enter a fare after the server rejected the price. Only digits are accepted:
     * TextUtils.isDigitsOnly returns true for "", so the length check is what rejects empty input.
     * Input such as "15.000" with a separator is rejected.
     */
    public void harga_dialog(View root_inflate_alert_driver) {
        final AlertDialog showToCancelDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View viewConfirmAlert = inflater.inflate(R.layout.template_check_harga, null);
        ImageView imgGoBack = viewConfirmAlert.findViewById(R.id.goback);
        Button btnOK = viewConfirmAlert.findViewById(R.id.btnOk);
        TextView txt_harga = viewConfirmAlert.findViewById(R.id.txt_harga);


        imgGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToCancelDialog.dismiss();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String input = txt_harga.getText().toString().trim();
                if (TextUtils.isDigitsOnly(input) && input.length() >= 1) {
                    txtTarif.setText(_global_function.FormatRupiah(txt_harga.getText().toString()));
                    // The fare is stored from the formatted label via getNumberCurrency;
                    // order_driver and check_voucher read it back as LASTHARGAMULTISEND.
                    sessionManager.createLastHargaMultisend(_global_function.getNumberCurrency(txtTarif.getText().toString()));
                    showToCancelDialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), "Harga tidak valid. Silahkan perbaiki inputan harga", Toast.LENGTH_LONG).show();
                }

            }
        });


        showToCancelDialog.setView(viewConfirmAlert);
        showToCancelDialog.setCancelable(true);
        showToCancelDialog.show();
    }

    /**
     * Edits the order note, prefilled with the current note when it is not null.
     */
    private void tambah_catatan_dialog(View root_inflate_alert_driver, String catatan_temp) {
        final AlertDialog showToCancelDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View viewConfirmAlert = inflater.inflate(R.layout.template_catatan_order, null);
        ImageView imgGoBack = viewConfirmAlert.findViewById(R.id.goback);
        Button btnSimpan = viewConfirmAlert.findViewById(R.id.btnSimpan);
        TextView txt_catatan = viewConfirmAlert.findViewById(R.id.txt_catatan);
        if (catatan_temp != null) {
            txt_catatan.setText(catatan_temp);
        }

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToCancelDialog.dismiss();
            }
        });
        btnSimpan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (txt_catatan.getText().toString().length() > 0) {
                    catatan = txt_catatan.getText().toString();
                    Toast.makeText(getApplicationContext(), "Catatan berhasil ditambahkan", Toast.LENGTH_SHORT).show();
                } else {
                    // An emptied note becomes "", not null, so order_driver sends "" rather than
                    // the "-" placeholder.
                    catatan = "";
                }
                showToCancelDialog.dismiss();
            }
        });
        showToCancelDialog.setView(viewConfirmAlert);
        showToCancelDialog.setCancelable(true);
        showToCancelDialog.show();
    }

    /**
     * Validates a voucher against the stored fare. On success, the code, discount and discounted
     * price (harga_baru, used for both tarif fields) are stored and shown on the button. On
     * refusal the voucher is cleared and both tarifs revert to the stored fare. Either way
     * option_bayar redraws the fare and payment selection.
     */
    private void check_voucher(String voucher, boolean addProgressBar) {
        if (addProgressBar) {
            pDialog.setText("Mohon tunggu...");
            pDialog.show();
        }

        // The fare typed in harga_dialog is stored after session was read.
        session = sessionManager.getSession();
        // The fare checked is the stored price, not a previously discounted one, so a second
        // voucher is validated against the undiscounted fare.
        String harga = session.get("LASTHARGAMULTISEND");
        AndroidNetworking.post(_global_function.API_URL + "voucher_diskon/check/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kode_voucher", voucher)
                .addBodyParameter("harga", harga)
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
                                kode_voucher = response.getString("kode_voucher");
                                diskon_voucher = response.getString("diskon_voucher");
                                tarif_tunai = response.getString("harga_baru");
                                tarif_saldo = response.getString("harga_baru");
                                String set_voucher = "Disc : " + _global_function.FormatRupiah(diskon_voucher);
                                btnVoucher.setText(set_voucher);
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                btnVoucher.setText("Voucher");
                                kode_voucher = null;
                                diskon_voucher = null;
                                tarif_tunai = session.get("LASTHARGAMULTISEND");
                                tarif_saldo = session.get("LASTHARGAMULTISEND");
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
     * Cancels the current order on the server. timeout "0" means a user cancel ("in request"), and
     * anything else means a timeout. On success, both paths remove the Firebase order node and
     * re-enable the order button.
     */
    private void cancel_order(String pesan, String timeout, String err) {
        pDialog.setText(pesan);
        pDialog.show();
        // The initial value is always overwritten by the branch below.
        String ket_batal = "in request";
        if (timeout.equals("0")) {
            ket_batal = "in request";
        } else {
            ket_batal = "timeout";
        }

        AndroidNetworking.post(_global_function.API_URL + "driver/json_cancel_order/")
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("status", "3")
                .addBodyParameter("ket_batal", ket_batal)
                .addBodyParameter("timeout", timeout)
                .addBodyParameter("firebase_error", err)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {
                                String driver_ex = response.getString("driver_exception");
                                // Only an id longer than 3 characters replaces driver_exception
                                // for the next order.
                                if (driver_ex.length() > 3) {
                                    driver_exception = driver_ex;
                                }

                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                session = sessionManager.getSession();
                                // The server address saved in the session by order_driver; this
                                // method keeps no reference of its own.
                                String firebase_server = session.get("FIREBASE_SERVER");
                                Firebase ref = new Firebase(firebase_server).child("drivers");
                                if (timeout.equals("0")) {
                                    // With reset_driver "1", a user cancel marks the driver node's
                                    // order_id and customer_id as "cancelled", while a timeout
                                    // removes the driver node entirely.
                                    if (response.getString("reset_driver").equals("1")) {
                                        Map<String, Object> item = new HashMap<>();
                                        item.put("order_id", "cancelled");
                                        item.put("customer_id", "cancelled");
                                        ref.child(driver_id).updateChildren(item);
                                    }
                                    if (reference_order != null) {
                                        reference_order.removeValue();
                                    }

                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                                } else {

                                    if (response.getString("reset_driver").equals("1")) {
                                        ref.child(driver_id).removeValue();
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
                        // handle error
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * time is in milliseconds and ticks do nothing. On finish the search dialog closes, and unless
     * a driver confirmed, the order is resent while recall_order is below 3 or cancelled as a
     * timeout from 3 on.
     */
    private void setCountdown(int time) {
        countDownTimer = new CountDownTimer(time, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                showToCancelDialog.dismiss();
                if (!driver_found) {
                    if (recall_order >= 3) {
                        cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", "-");
                    } else {
                        order_driver(latLngFrom.latitude, latLngFrom.longitude);
                    }
                }


            }
        }.start();
    }


    /**
     * Checks for an earlier order in this category. If the server reports one, a non-cancelable
     * dialog lets the user continue here or open Dashboard with SHOW_ORDER "1" and finish. Parse
     * and network errors are ignored, so the form stays usable.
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
                            if (response.getString("status").equals("true")) {
                                final AlertDialog dialogBuilder = new AlertDialog.Builder(KirimBarangMulti.this).create();
                                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                                View dialogView = inflater.inflate(R.layout.template_confirm, null);

                                Button btnYa = dialogView.findViewById(R.id.btnYa);
                                Button btnTidak = dialogView.findViewById(R.id.btnTidak);
                                TextView txt_confirm = dialogView.findViewById(R.id.txt_content);
                                txt_confirm.setText("Kamu telah melakukan order sebelumya. Silahkan pilih lihat order atau order lagi");
                                btnYa.setText("Order Lagi");
                                btnTidak.setText("Lihat order");
                                btnYa.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // order lagi
                                        dialogBuilder.dismiss();
                                    }
                                });
                                btnTidak.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // lihat order
                                        dialogBuilder.dismiss();
                                        Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                                        intent.putExtra("SHOW_ORDER", "1");
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                dialogBuilder.setView(dialogView);
                                dialogBuilder.setCancelable(false);
                                dialogBuilder.show();
                            }
                        } catch (JSONException e) {
                            // pass
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // pass
                    }
                });

    }


    /**
     * Serialises the stored table, not the on-screen list, as a JSON array of {no_hp,
     * nama_penerima, alamat, deskripsi} in id_increment order; an empty table gives "[]". Rows
     * appear only after insert_db, insert_db_only or the contact receiver has written them.
     */
    private String item_kiriman() {
        JSONArray arrItems = new JSONArray();
        SQLiteDatabase db = draivsendMultiSqliteHelper.getReadableDatabase();
        String SQL = "SELECT * FROM draivsendmulti ORDER BY id_increment ASC";
        cursor = db.rawQuery(SQL, null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String nomor = cursor.getString(1);
            String penerima = cursor.getString(2);
            String alamat = cursor.getString(3);
            String deskripsi = cursor.getString(4);

            JSONObject objAlamat = new JSONObject();
            try {
                objAlamat.put("no_hp", nomor);
                objAlamat.put("nama_penerima", penerima);
                objAlamat.put("alamat", alamat);
                objAlamat.put("deskripsi", deskripsi);
                // A row whose JSON put fails is logged and left out, and the remaining rows are
                // still sent.
                arrItems.put(objAlamat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return arrItems.toString();
    }
}
