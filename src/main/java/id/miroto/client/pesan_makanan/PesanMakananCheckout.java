/*
 * Drives one food order from cart to driver. onCreate loads the kuliner row and cart from SQLite,
 * then asks zona/check_driver_tersedia for a delivery quote. The quote fills the fare fields, and
 * every voucher, coin or payment change recomputes them through option_bayar, option_coin and
 * option_strike, which ends in set_total. order_driver posts the order and writes its node in
 * Firebase. listener_order and the setCountdown timer then decide between driver found, retry with
 * the next attempt, or cancel_order. Nearly all state lives in fields shared by the network
 * callbacks, so the order of those callbacks matters.
 */
package id.miroto.client.pesan_makanan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.library.SpinnerAdapter;
import id.miroto.client.library.SpinnerAdapterMetodeBayar;
import id.miroto.client.library.SqliteHelper;
import id.miroto.client.library._pDialog;
import id.miroto.client.pesan_makanan.dashboard.CheckoutAdapter;
import id.miroto.client.pesan_makanan.dashboard.CheckoutModel;
import id.miroto.client.picker.LocationPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout of the food cart (SqliteHelper, one kuliner at a time). Shows the cart rows and the
 * fare, takes the delivery address (session location, or one picked in LocationPicker), voucher,
 * coin, note and payment method, then places the order through zona/order_driver with category
 * "2" and the kuliner id, and waits on customer_request/<REAL_ID>/<order_id> for a driver. When a
 * driver accepts, the cart is cleared and ActiveOrder opens with ORDERID and TOMOBILE.
 */
public class PesanMakananCheckout extends AppCompatActivity {

    /**
     * CATEGORY is sent with the order, the voucher check and the open-order check. CATEGORY_DESC
     * goes with the quote, the order and the voucher check. Changing either value changes every
     * one of those requests together.
     */
    private static final String CATEGORY = "2";
    private static final String CATEGORY_DESC = "is_pesan_makanan";

    private SqliteHelper sqliteHelper;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    private _pDialog pDialog;
    /**
     * Replaced by a new dialog for each order attempt in the Firebase completion callback. The
     * timers, the Firebase listener and the cancel button all dismiss whichever instance is
     * current at that moment.
     */
    private AlertDialog showToCancelDialog;
    /**
     * The search dialog that show_dialog opened last. order_driver dismisses it before a retry, so
     * only one search dialog is visible at a time.
     */
    AlertDialog dialog_order = null;

    /**
     * The list the adapter renders. load_cart refills it in place, so the adapter keeps holding
     * the same list object.
     */
    private ArrayList<CheckoutModel> checkoutModels;
    private CheckoutAdapter checkoutAdapter;

    private TextView txtAlamatSekarang, txtJarakTempuh, txtWaktuTempuh, txtTarif, txtTarifStrike, txtCoin, txtFailed,
            txt_harga_makanan, txt_total_harga;
    private Spinner txtType, txtMetodeBayar;
    private Button btnVoucher, btnCatatan;
    private LinearLayout btnCoin;
    private SpinnerAdapter adapter;
    private SpinnerAdapterMetodeBayar adapterMetodeBayar;
    /**
     * tipe_kendaraan is filled only for bentor accounts. arrayMetodeBayar is rebuilt by mp_default
     * or mp_qris, and its positions are read by index in option_bayar and in the payment listener.
     */
    private ArrayList<String> tipe_kendaraan, arrayMetodeBayar;

    // kuliner (pick-up point) from the kuliner_lapak row
    private String kuliner_id, nama_kuliner, alamat_kuliner, kabupaten;
    /**
     * latLngFrom is the kuliner location set by load_lapak. latLngTo is the delivery point taken
     * from the session or the picker; it stays null until one is known, and
     * check_driver_tersedia_trigger opens the picker while it is null.
     */
    private LatLng latLngFrom, latLngTo;
    private String alamatTo;

    /**
     * Fares are numeric strings from the server. tarif_tunai and tarif_saldo hold the current
     * prices after the voucher, and tarif_tunai also after coin. The _backup pair keeps the quoted
     * fare so both discounts can be undone. is_coin is "1" or "0"; coin is the coin balance and
     * coin_used the part applied to this order.
     */
    private String vehicle_type, driver_exception, is_coin = "0", coin = "0", coin_used = "0", kode_voucher, diskon_voucher,
            tarif_tunai, tarif_saldo, tarif_tunai_backup, tarif_saldo_backup, harga_makanan = "0",
            order_points, order_distance, order_origin_latlng, order_destination_latlng, catatan,
            order_id, driver_id, deviceToken, last_payment = "-", qris_support = "0", is_bo = "0", tambah_ongkir = "0";
    /**
     * Set only when a quote succeeds. They stay null before that, so the null check in
     * order_driver refuses an order made without a quote.
     */
    private Double order_origin_latitude, order_origin_longitude;
    /**
     * "1" marks the broadcast attempt. order_driver recomputes it from recall_order on every call.
     */
    private String broadcast_order = "0";
    /**
     * countdown is the per-attempt timeout from the order reply. tambahan_ongkir is the extra fee
     * shown in the search dialog. recall_order counts attempts since the last manual order; at 3
     * or more no automatic retry is made.
     */
    private int countdown, tambahan_ongkir = 0, recall_order = 0;
    /**
     * checked is true while a quote request is in flight and blocks a second one. quoted turns
     * true at the first quote, and from then on a vehicle change asks for a new quote.
     */
    private boolean checked = false, quoted = false;
    /**
     * Set true when a driver accepts, so that a timeout still pending in setCountdown does nothing
     * when it finishes.
     */
    boolean driver_found;
    /**
     * elapsedRealtime of the last accepted order press, used by the 1500 ms debounce.
     */
    private long mLastClickTime = 0;

    /**
     * reference_order is the current order's node and reference_drivers the node of its assigned
     * driver. valueEventListener is kept so the same listener can be removed before a new one is
     * attached or when the screen closes.
     */
    private Firebase reference_order, reference_drivers;
    private ValueEventListener valueEventListener;
    /**
     * countDownTimer times out one search attempt. countDownTimerGetDriver runs the 10 second
     * auto-continue in the driver-found dialog.
     */
    private CountDownTimer countDownTimer, countDownTimerGetDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesan_makanan_checkout);
        // The legacy Firebase client needs the Android context before any reference is made.
        Firebase.setAndroidContext(this);

        sessionManager = new _sessionManager(this);
        // A snapshot of the session map. onPostResume, option_bayar and cancel_order read it again
        // to pick up changed values.
        session = sessionManager.getSession();
        pDialog = new _pDialog(this, "Mohon Tunggu...");
        // Placeholder, so dismiss calls made before an order was placed have a dialog to act on.
        showToCancelDialog = new AlertDialog.Builder(this).create();

        // createTable is called before any read of the kuliner tables below.
        sqliteHelper = SqliteHelper.getInstance(this);
        sqliteHelper.createTable(sqliteHelper.getReadableDatabase());

        // The cart holds the menu rows of one kuliner; its details are the kuliner_lapak row that
        // DetailKuliner stored.
        kuliner_id = sqliteHelper.getKulinerId();
        // This check runs before init, so with an empty cart no views, receiver or requests are
        // set up. onDestroy relies on that through its checkoutAdapter check.
        if (kuliner_id == null || !load_lapak(kuliner_id)) {
            Toast.makeText(getApplicationContext(), "Keranjang belanja kosong", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Accounts with bentor enabled pick the vehicle type; everyone else orders "motor".
        if (_sessionManager.getValue(this, "IS_BENTOR").equals("1")) vehicle_type = "random";
        else vehicle_type = "motor";

        // init binds the views that load_cart and sum_cart write to. The cart receiver is
        // registered only after the first load.
        init();
        load_cart();
        reg_service_broadcaster();

        // The token arrives asynchronously. order_driver sends "-" if it has not arrived yet.
        getToken();
        cek_transaksi();

        // The delivery address starts as the user's current location from the session.
        if (session.get("LATITUDE") != null && session.get("LATITUDE").length() > 1
                && session.get("LONGITUDE") != null && session.get("LONGITUDE").length() > 1) {
            try {
                latLngTo = new LatLng(Double.parseDouble(session.get("LATITUDE")), Double.parseDouble(session.get("LONGITUDE")));
                String alamat = session.get("ALAMAT");
                alamatTo = (alamat == null || alamat.length() < 1) ? "Titik lokasi customer" : alamat;
            } catch (NumberFormatException e) {
                latLngTo = null;
            }
        }

        // With a delivery point the first quote starts at once. Without one, the failure panel
        // shows, and its retry button goes through check_driver_tersedia_trigger, which opens the
        // picker.
        if (latLngTo != null) {
            txtAlamatSekarang.setText(alamatTo);
            check_driver_tersedia_trigger();
        } else {
            txtAlamatSekarang.setText("Pilih alamat pengantaran");
            order_failed("Silahkan pilih alamat pengantaran terlebih dahulu");
        }
    }

    /**
     * Reads the kuliner row: name, address, kabupaten and location "lat,lng". Returns false when
     * the row is missing or its location cannot be read.
     */
    private boolean load_lapak(String id) {
        // The finally block closes the cursor on every path, including the early return on an
        // empty result.
        Cursor cursor = sqliteHelper.getCursor_lapak(id);
        try {
            if (cursor.getCount() <= 0) return false;
            cursor.moveToFirst();
            nama_kuliner = cursor.getString(cursor.getColumnIndexOrThrow("nama_kuliner"));
            alamat_kuliner = cursor.getString(cursor.getColumnIndexOrThrow("alamat"));
            kabupaten = cursor.getString(cursor.getColumnIndexOrThrow("kabupaten"));
            String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));

            // "1.5, 2.5" splits into 1.5 and 2.5 after trim. A value without a comma throws on
            // loc[1], and a null location throws on split; both are caught and return false, so
            // onCreate closes the screen.
            String[] loc = location.split(",");
            latLngFrom = new LatLng(Double.parseDouble(loc[0].trim()), Double.parseDouble(loc[1].trim()));
        } catch (Exception e) {
            Log.e("Checkout", e.toString());
            return false;
        } finally {
            cursor.close();
        }
        // Empty strings keep "null" out of the header views and out of from_address in
        // order_driver.
        if (nama_kuliner == null) nama_kuliner = "";
        if (alamat_kuliner == null) alamat_kuliner = "";
        // The kuliner's district is the pick-up district; the session's is the fallback.
        if (kabupaten == null || kabupaten.length() < 1) kabupaten = _sessionManager.getValue(this, "KABUPATEN");
        if (kabupaten == null || kabupaten.length() < 1) kabupaten = "-";
        return true;
    }

    /**
     * Has to run before load_cart, which fills the adapter created here and writes the subtotal
     * view bound here.
     */
    private void init() {
        ((TextView) findViewById(R.id.txt_kuliner)).setText(nama_kuliner);
        ((TextView) findViewById(R.id.txt_kuliner_alamat)).setText(alamat_kuliner);

        txtAlamatSekarang = findViewById(R.id.txtAlamatSekarang);
        txtJarakTempuh = findViewById(R.id.txtJarakTempuh);
        txtWaktuTempuh = findViewById(R.id.txtWaktuTempuh);
        txtTarif = findViewById(R.id.txtTarif);
        txtTarifStrike = findViewById(R.id.txtTarifStrike);
        txtFailed = findViewById(R.id.txtFailed);
        txt_harga_makanan = findViewById(R.id.txt_harga_makanan);
        txt_total_harga = findViewById(R.id.txt_total_harga);
        btnVoucher = findViewById(R.id.btnVoucher);
        btnCatatan = findViewById(R.id.btnCatatan);

        checkoutModels = new ArrayList<>();
        checkoutAdapter = new CheckoutAdapter(this, checkoutModels);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(checkoutAdapter);

        LinearLayout typeContainer = findViewById(R.id.typeContainer);
        txtType = findViewById(R.id.txtType);
        if (_sessionManager.getValue(this, "IS_BENTOR").equals("1")) {
            typeContainer.setVisibility(View.VISIBLE);
            tipe_kendaraan = new ArrayList<>();
            adapter = new SpinnerAdapter(this, tipe_kendaraan);
            adapter.clear();
            // Indices: 0 Random, 1 Motor, 2 Bentor.
            tipe_kendaraan.add("Random");
            tipe_kendaraan.add("Motor");
            tipe_kendaraan.add("Bentor");
            txtType.setAdapter(adapter);
            txtType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                    // The label is sent as the quote's type as it stands ("Random", "Motor" or
                    // "Bentor"). The quote reply compares it with vehicle_type ignoring case.
                    vehicle_type = tipe_kendaraan.get(i);
                    // A new type needs a new quote, once the first one was asked for.
                    if (quoted) check_driver_tersedia_trigger();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // Non-bentor accounts keep the "motor" type set in onCreate and never show the
            // selector.
            typeContainer.setVisibility(View.GONE);
        }

        btnCoin = findViewById(R.id.btnCoin);
        txtCoin = findViewById(R.id.txtCoin);

        txtMetodeBayar = findViewById(R.id.txtMetodeBayar);
        arrayMetodeBayar = new ArrayList<>();
        adapterMetodeBayar = new SpinnerAdapterMetodeBayar(this, arrayMetodeBayar);
        // The entries are filled before the listener is attached, so the listener always indexes a
        // populated list.
        mp_default();
        txtMetodeBayar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // i is a position in arrayMetodeBayar, so the list must match the rows the adapter
                // shows.
                String method = arrayMetodeBayar.get(i);
                // Saldo cannot be chosen while the PIN is inactive; the selection falls back to
                // Tunai.
                if ("0".equals(session.get("IS_PIN_ACTIVE")) && method.equals("Saldo")) {
                    Toast.makeText(getApplicationContext(), "Saldo belum aktif, pembayaran menggunakan saldo miroto tidak dapat dilakukan", Toast.LENGTH_LONG).show();
                    // Position 0 is Tunai in both mp_default and mp_qris, so the fallback is the
                    // same with or without QRIS.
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
                // Coin works on a loaded quote only.
                if (tarif_tunai_backup == null) return;
                // option_coin then either applies coin or rebuilds the fare from the backup, and
                // option_strike refreshes the struck fare and the total.
                if (is_coin.equals("1")) is_coin = "0";
                else is_coin = "1";
                option_coin();
                option_strike();
            }
        });

        btnVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check_voucher needs tarif_tunai_backup as the price to discount, so nothing
                // happens before a quote.
                if (tarif_tunai_backup == null) return;
                check_voucher_dialog();
            }
        });

        btnCatatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current note is passed so the dialog can show it again for editing.
                tambah_catatan_dialog(catatan);
            }
        });

        findViewById(R.id.choose_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                location_picker(v);
            }
        });

        findViewById(R.id.btnCobaLagi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry uses the current delivery point and vehicle type. While a quote is
                // still loading, check_driver_tersedia returns without sending anything.
                check_driver_tersedia_trigger();
            }
        });

        findViewById(R.id.btnOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1500 ms debounce, so one press cannot send two orders.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // A manual order starts a fresh retry budget.
                recall_order = 0;
                broadcast_order = "0";
                // These values come from the last successful quote. order_driver refuses the order
                // while any of them is null.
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

    private void getToken() {
        // Only success is handled, so after a failure deviceToken stays null and order_driver
        // sends "-".
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                deviceToken = token;
            }
        });
    }

    private void mp_default() {
        // Rebuilds the list after clearing the adapter: Tunai at 0, Saldo at 1. option_bayar and
        // the Saldo guard in init select these by position. Setting the adapter again makes the
        // spinner show the rebuilt list.
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    /**
     * Index 2 must stay QRIS, because option_bayar selects it by position.
     */
    private void mp_qris() {
        // Used instead of mp_default when the quote reports qris_support "1".
        adapterMetodeBayar.clear();
        arrayMetodeBayar.add("Tunai");
        arrayMetodeBayar.add("Saldo");
        arrayMetodeBayar.add("QRIS");
        txtMetodeBayar.setAdapter(adapterMetodeBayar);
    }

    // KERANJANG
    /**
     * Reads every cart row into the adapter and refreshes the food subtotal.
     */
    private void load_cart() {
        // The adapter is emptied first and the whole kuliner table read again, so repeated calls
        // give one row per cart entry.
        checkoutAdapter.clearItem();
        Cursor cursor = sqliteHelper.getReadableDatabase().rawQuery("SELECT * FROM kuliner", null);
        try {
            while (cursor.moveToNext()) {
                // The ten columns are passed in the order CheckoutModel takes them. image and
                // catatan become "" when null.
                checkoutModels.add(new CheckoutModel(
                        cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("kuliner_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("nama")),
                        cursor.getString(cursor.getColumnIndexOrThrow("qty")),
                        cursor.getString(cursor.getColumnIndexOrThrow("harga")),
                        cursor.getString(cursor.getColumnIndexOrThrow("harga_promo")),
                        cursor.getString(cursor.getColumnIndexOrThrow("timestamp_tgl_sekarang")),
                        cursor.getString(cursor.getColumnIndexOrThrow("timestamp_promo_berakhir")),
                        emptyIfNull(cursor.getString(cursor.getColumnIndexOrThrow("image"))),
                        emptyIfNull(cursor.getString(cursor.getColumnIndexOrThrow("catatan")))));
            }
        } finally {
            cursor.close();
        }
        // The adapter is notified once after all rows are read, then sum_cart refreshes the
        // subtotal and total.
        checkoutAdapter.notifyDataSetChanged();
        sum_cart();
    }

    /**
     * Food subtotal from SqliteHelper.sum() (promo prices while the promo runs). Returns false
     * when the cart is empty.
     */
    private boolean sum_cart() {
        String[] result = sqliteHelper.sum();
        // A null in either slot counts as an empty cart. Callers react to false: the receiver
        // closes the screen, and order_driver refuses the order.
        if (result[0] == null || result[1] == null) {
            harga_makanan = "0";
            return false;
        }
        // Only the second slot is used, as the food subtotal that order_driver later sends as
        // jasa_harga.
        harga_makanan = result[1];
        txt_harga_makanan.setText(_global_function.FormatRupiah(harga_makanan));
        set_total();
        return true;
    }

    /**
     * The cart as the food detail screens read it back: a JSON array of
     * {id, nama, qty, harga, harga_promo ("0" when no promo applies), image, catatan}.
     */
    private String jasa_desc() {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = sqliteHelper.getReadableDatabase().rawQuery("SELECT * FROM kuliner", null);
        try {
            while (cursor.moveToNext()) {
                // Numeric columns are read with getLong and sent as plain digit strings. For
                // example, qty 2, harga 15000 and harga_promo 12000 with the promo end still ahead
                // gives harga_promo "12000"; once the end has passed it gives "0".
                long qty = cursor.getLong(cursor.getColumnIndexOrThrow("qty"));
                long harga = cursor.getLong(cursor.getColumnIndexOrThrow("harga"));
                long harga_promo = cursor.getLong(cursor.getColumnIndexOrThrow("harga_promo"));
                long timestamp_tgl_sekarang = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_tgl_sekarang"));
                long timestamp_promo_berakhir = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_promo_berakhir"));
                // Same rule as SqliteHelper.sum(): the promo counts while not past its end and above 0.
                if (!(timestamp_tgl_sekarang <= timestamp_promo_berakhir && harga_promo > 0)) harga_promo = 0;

                JSONObject object = new JSONObject();
                object.put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")));
                object.put("nama", cursor.getString(cursor.getColumnIndexOrThrow("nama")));
                object.put("qty", String.valueOf(qty));
                object.put("harga", String.valueOf(harga));
                object.put("harga_promo", String.valueOf(harga_promo));
                object.put("image", emptyIfNull(cursor.getString(cursor.getColumnIndexOrThrow("image"))));
                object.put("catatan", emptyIfNull(cursor.getString(cursor.getColumnIndexOrThrow("catatan"))));
                jsonArray.put(object);
            }
        } catch (JSONException e) {
            Log.e("Checkout", e.toString());
        } finally {
            cursor.close();
        }
        // On a JSONException the rows built so far are returned. With no rows the result is "[]".
        return jsonArray.toString();
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Registered in reg_service_broadcaster and removed in driver_found and onDestroy. It reacts
     * to every "trigger_command" broadcast, whatever its command extra.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CheckoutAdapter names every cart change (updateQty, updateCatatan, deleteById); the
            // subtotal and total follow the database.
            if (!sum_cart()) {
                // The isFinishing check keeps finish from being called again when several cart
                // changes arrive in a row.
                if (!isFinishing()) finish();
            }
        }
    };

    private void reg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("trigger_command"));
    }

    private void unreg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    private void send_command(String command) {
        // The command travels in the "command" extra to receivers of "trigger_command" in this
        // process. This screen's own receiver is already unregistered before driver_found makes
        // the only call.
        Intent intent = new Intent("trigger_command");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ALAMAT PENGANTARAN
    public void location_picker(View view) {
        // Request code 0 is the one onActivityResult handles and the one finishActivity(0) in
        // listener_order closes. The view argument is unused, so callers may pass null.
        Intent intent = new Intent(getApplicationContext(), LocationPicker.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Request code 0 comes from location_picker: "alamat" and "latlng" ("lat,lng") become the
     * delivery point and a new quote is asked for.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            String alamat_baru = data.getStringExtra("alamat");
            String latlng_baru = data.getStringExtra("latlng");
            // Without "latlng" the current delivery point and quote stay as they are.
            if (latlng_baru == null) return;
            try {
                String[] loc = latlng_baru.split(",");
                // Unlike load_lapak, the parts are not trimmed. A value that does not parse is
                // logged and the previous point is kept.
                latLngTo = new LatLng(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
            } catch (Exception e) {
                Log.e("Checkout", e.toString());
                return;
            }
            alamatTo = (alamat_baru == null || alamat_baru.length() < 1) ? "Titik lokasi customer" : alamat_baru;
            txtAlamatSekarang.setText(alamatTo);
            // A new point needs a new quote. The quote reply also clears any applied voucher.
            check_driver_tersedia_trigger();
        }
    }

    // TARIF
    /**
     * The route runs from the kuliner (pick-up) to the delivery address. Without a delivery point
     * the picker opens instead.
     */
    private void check_driver_tersedia_trigger() {
        if (latLngTo == null) {
            location_picker(null);
            return;
        }
        // The kuliner coordinates also go out as latitude and longitude, so the quote is taken at
        // the pick-up point and not at the user.
        check_driver_tersedia(session.get("ID"), latLngFrom, latLngTo, latLngFrom.latitude, latLngFrom.longitude);
    }

    private void check_driver_tersedia(String client_id, LatLng origin_latlng, LatLng destination_latlng, Double latitude, Double longitude) {
        // checked is reset in both onResponse and onError, so only one quote request is in flight
        // at a time.
        if (checked) return;
        checked = true;
        quoted = true;
        // Captured so the reply can tell whether the spinner changed while the request was
        // loading.
        final String requested_type = vehicle_type;

        // Only the shimmer stays visible while loading. Order, payment and route views stay hidden
        // until a reply arrives.
        findViewById(R.id.loadingShimmer).setVisibility(View.VISIBLE);
        findViewById(R.id.failedContainer).setVisibility(View.GONE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);

        // Both points become "lat,lng" strings, which order_driver later sends as from_latlng and
        // to_latlng. The Directions API URL goes to the server as a parameter; this screen makes
        // no request to it.
        order_origin_latlng = origin_latlng.latitude + "," + origin_latlng.longitude;
        order_destination_latlng = destination_latlng.latitude + "," + destination_latlng.longitude;
        String directions_url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + order_origin_latlng + "&destination=" + order_destination_latlng;

        // The kuliner district replaces the session's KABUPATEN, which load_lapak uses as its
        // fallback district.
        _sessionManager.setValue(this, "KABUPATEN", kabupaten);
        // Every new quote starts a fresh attempt count and the non-broadcast mode.
        recall_order = 0;
        broadcast_order = "0";
        // Each quote starts with coin off; the server's autocoin rule may turn it on below.
        is_coin = "0";
        txtTarifStrike.setVisibility(View.GONE);
        // "-" means no excluded driver. listener_order and cancel_order replace it with a driver
        // id.
        if (driver_exception == null) driver_exception = "-";

        AndroidNetworking.post(_global_function.API_URL.concat("zona/check_driver_tersedia/"))
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("type", vehicle_type)
                .addBodyParameter("kabupaten", kabupaten)
                .addBodyParameter("directions_url", directions_url)
                .addBodyParameter("latitude", String.valueOf(latitude))
                .addBodyParameter("longitude", String.valueOf(longitude))
                .addBodyParameter("category_desc", CATEGORY_DESC)
                .addBodyParameter("driver_exception", driver_exception)
                .addBodyParameter("broadcast_order", "1")
                .addBodyParameter("miroto_qris", "1")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        checked = false;
                        // Re-enables the order button that order_driver disables, whatever the
                        // outcome of the quote.
                        findViewById(R.id.btnOrder).setEnabled(true);
                        // The type was changed while this quote was loading: quote the new type.
                        if (requested_type != null && !requested_type.equalsIgnoreCase(vehicle_type)) {
                            check_driver_tersedia_trigger();
                            return;
                        }
                        try {
                            // Keys are read one by one. A missing key throws JSONException and
                            // shows the system-problem panel, even if some fields were already
                            // updated.
                            if (response.getString("status").equals("true")) {
                                tarif_tunai = response.getString("tarif_tunai");
                                tarif_saldo = response.getString("tarif_saldo");
                                coin = response.getString("coin");
                                // The backups hold the quoted delivery fare before coin and voucher.
                                tarif_tunai_backup = tarif_tunai;
                                tarif_saldo_backup = tarif_saldo;

                                String distance = response.getString("distance");
                                String duration = response.getString("duration");
                                // The server's vehicle type is the one order_driver sends.
                                vehicle_type = response.getString("vehicle_type");

                                order_points = response.getString("points");
                                order_distance = distance;
                                order_origin_latitude = origin_latlng.latitude;
                                order_origin_longitude = origin_latlng.longitude;

                                txtJarakTempuh.setText("Jarak : " + distance + " Km");
                                txtWaktuTempuh.setText("Waktu : " + duration + " Menit");

                                // A voucher from an earlier quote was computed on the old fare.
                                btnVoucher.setText("Voucher");
                                kode_voucher = null;
                                diskon_voucher = null;

                                // With qris_support "1" the list gains QRIS and last_payment is
                                // read from the reply. Otherwise last_payment returns to "-".
                                qris_support = response.getString("qris_support");
                                is_bo = response.getString("is_bo");
                                tambah_ongkir = response.getString("is_tambah_ongkir");
                                _global_function.setBIAYAQRIS(response.getString("qris_desc"));
                                if (qris_support.equals("1")) {
                                    mp_qris();
                                    last_payment = response.getString("last_payment");
                                } else {
                                    mp_default();
                                    last_payment = "-";
                                }

                                // The order matters. option_bayar shows the fare and picks a
                                // payment method. option_coin, with is_coin still "0", rebuilds
                                // tarif_tunai from the backup, which equals the quote since the
                                // voucher was just cleared. option_strike then hides the strike
                                // and updates the total.
                                option_bayar();
                                option_coin();
                                option_strike();

                                String autocoin = response.getString("autocoin");
                                // Reaching the threshold turns coin on through the button.
                                if (Integer.parseInt(coin) >= Integer.parseInt(autocoin)) btnCoin.performClick();

                                findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
                                findViewById(R.id.failedContainer).setVisibility(View.GONE);
                                findViewById(R.id.btnCobaLagi).setVisibility(View.GONE);
                                findViewById(R.id.btnOrder).setVisibility(View.VISIBLE);
                                findViewById(R.id.pembayaranContainer).setVisibility(View.VISIBLE);
                                findViewById(R.id.geocodingContainer).setVisibility(View.VISIBLE);

                                String kode_voucher_server = response.getString("kode_voucher");
                                // A code from the server longer than 2 characters is applied quietly.
                                if (kode_voucher_server.length() > 2) check_voucher(kode_voucher_server, false);
                            } else {
                                // The server's own reason is shown on the failure panel, with the
                                // retry button.
                                order_failed(response.getString("message"));
                            }
                        } catch (JSONException | NumberFormatException e) {
                            order_failed(getString(R.string.system_problem));
                            Log.e("Error Message", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // A network failure looks the same as a refused quote: the failure panel
                        // with a retry button.
                        checked = false;
                        order_failed(getString(R.string.server_problem));
                        Log.e("Query Exception", error.toString());
                        findViewById(R.id.btnOrder).setEnabled(true);
                    }
                });
    }

    /**
     * Shows the failure message and the retry button.
     */
    private void order_failed(String message) {
        // Hides the price and order controls, so no order can be placed from a failed or missing
        // quote. The retry button is the only way back.
        txtFailed.setText(message);
        findViewById(R.id.pembayaranContainer).setVisibility(View.GONE);
        findViewById(R.id.geocodingContainer).setVisibility(View.GONE);
        findViewById(R.id.loadingShimmer).setVisibility(View.GONE);
        findViewById(R.id.btnOrder).setVisibility(View.GONE);
        findViewById(R.id.failedContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnCobaLagi).setVisibility(View.VISIBLE);
    }

    /**
     * A null or non-numeric value gives 0, since Integer.parseInt throws NumberFormatException for
     * both. For example, "12.5" counts as 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Saldo (index 1) is preselected when the balance covers the delivery fare plus the food and
     * the PIN is active; else QRIS (index 2) when it was the last payment and is offered; else
     * Tunai (index 0).
     */
    private void option_bayar() {
        // The session is read again so BALLANCE and IS_PIN_ACTIVE reflect changes made on other
        // screens.
        session = sessionManager.getSession();
        // Shows tarif_tunai as it stands at this point. option_coin, which runs after it, may
        // lower it and set the text again.
        txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
        txtCoin.setText(_global_function.FormatUang(coin));

        // With BALLANCE 50000, tarif_saldo 10000 and harga_makanan 35000, 45000 <= 50000, so Saldo
        // is chosen if the PIN is "1". With a balance of 40000 the QRIS test runs next.
        if (toInt(session.get("BALLANCE")) >= toInt(tarif_saldo) + toInt(harga_makanan)
                && "1".equals(session.get("IS_PIN_ACTIVE"))) {
            txtMetodeBayar.setSelection(1);
        } else if (last_payment.equals("QRIS") && txtMetodeBayar.getCount() > 2) {
            txtMetodeBayar.setSelection(2);
        } else {
            txtMetodeBayar.setSelection(0);
        }
    }

    /**
     * Applies miroto coin to the delivery fare when is_coin is "1": the balance rounded down to a
     * multiple of 500 (at least 500), capped at the fare.
     */
    private void option_coin() {
        // coin_used starts at 0 on every call, so every return path below leaves nothing applied
        // unless coin is actually used.
        coin_used = "0";
        if (is_coin.equals("1")) {
            String nominal_coin;
            // Rounding works on the decimal string, and the last three digits pick 500 or 000:
            // "800" gives "500", "300" gives "0", "1750" gives "1" + "500" = "1500", and "1250"
            // gives "1000".
            if (coin.length() <= 3) {
                if (Integer.parseInt(coin) >= 500) nominal_coin = "500";
                else nominal_coin = "0";
            } else {
                String x = coin.substring(0, coin.length() - 3);
                String y = coin.substring(coin.length() - 3);
                if (Integer.parseInt(y) >= 500) nominal_coin = x + "500";
                else nominal_coin = x + "000";
            }

            // Below 500 the toggle turns itself off and the button goes back to the inactive
            // border. tarif_tunai is left unchanged on this path.
            if (Integer.parseInt(nominal_coin) < 500) {
                Toast.makeText(getApplicationContext(), "Nominal coin miroto belum dapat digunakan", Toast.LENGTH_SHORT).show();
                is_coin = "0";
                btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
                return;
            }

            // A zero fare never consumes coin.
            if (tarif_tunai.equals("0")) {
                is_coin = "0";
                btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
                return;
            }

            // With fare 8000 and 1500 in coin, 1500 is used and the fare becomes 6500. With fare
            // 1200 and 1500 in coin, 1200 is used and the fare becomes 0.
            if ((Integer.parseInt(tarif_tunai) - Integer.parseInt(nominal_coin)) < 0) coin_used = tarif_tunai;
            else coin_used = nominal_coin;
            // Coin is subtracted from the current tarif_tunai, which already includes the voucher
            // when one is applied.
            tarif_tunai = String.valueOf(Integer.parseInt(tarif_tunai) - Integer.parseInt(coin_used));

            txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
            btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border_active));
            Snackbar.make(findViewById(android.R.id.content), _global_function.FormatCoin(coin_used) + " miroto akan digunakan pada orderan ini.", Snackbar.LENGTH_SHORT).show();
        } else {
            // With backup 10000 and a voucher of 2000, tarif_tunai becomes 8000. Without a voucher
            // it becomes 10000 again.
            coin_used = "0";
            // Coin off rebuilds the fare from the backup, minus any voucher.
            if (diskon_voucher == null) tarif_tunai = tarif_tunai_backup;
            else tarif_tunai = String.valueOf(Integer.parseInt(tarif_tunai_backup) - Integer.parseInt(diskon_voucher));
            txtTarif.setText(_global_function.FormatRupiah(tarif_tunai));
            btnCoin.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white_border));
        }
    }

    /**
     * Shows the quoted fare struck through when coin or a voucher lowered it, then the total.
     */
    private void option_strike() {
        // Both values must be numeric strings. With backup 10000 and fare 6500 the strike shows
        // 10000; with equal values it is hidden.
        if (Integer.parseInt(tarif_tunai_backup) > Integer.parseInt(tarif_tunai)) {
            txtTarifStrike.setVisibility(View.VISIBLE);
            txtTarifStrike.setText(_global_function.FormatRupiah(tarif_tunai_backup));
        } else {
            txtTarifStrike.setVisibility(View.GONE);
        }
        set_total();
    }

    /**
     * Total = food subtotal + delivery fare (after voucher and coin); the food alone until a quote
     * is loaded.
     */
    private void set_total() {
        // The sum is kept in a long. For example, 35000 for food plus 6500 delivery shows 41500.
        // Only tarif_tunai is added, whichever payment method is selected.
        long total = toInt(harga_makanan);
        if (tarif_tunai != null) total = total + toInt(tarif_tunai);
        txt_total_harga.setText(_global_function.FormatRupiah(String.valueOf(total)));
    }

    // ORDER
    /**
     * Places the order. Attempts 1 and 2 go out with broadcast_order "0", attempt 3 with "1"; with
     * is_bo "1" the first attempt is already the broadcast.
     */
    private void order_driver(Double latitude, Double longitude, String distance) {
        // Disabled on entry. Every early exit and failure re-enables it; after a successful order
        // it stays disabled until a cancel or failure path enables it again.
        findViewById(R.id.btnOrder).setEnabled(false);
        if (session.get("ID") == null || vehicle_type == null || kabupaten == null || tarif_tunai_backup == null
                || distance == null || latitude == null || longitude == null || order_origin_latlng == null
                || order_destination_latlng == null || alamatTo == null || kuliner_id == null) {
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            return;
        }

        // Summed again because the cart may have changed since the quote. This also refreshes
        // harga_makanan, which is sent as jasa_harga.
        if (!sum_cart()) {
            Toast.makeText(getApplicationContext(), "Keranjang belanja kosong", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrder).setEnabled(true);
            finish();
            return;
        }

        // The waiting dialog of a previous attempt closes before a retry opens a new one.
        if (dialog_order != null) dialog_order.dismiss();

        // After a manual press (recall 0): the first call makes it 1 with broadcast "0", a timeout
        // makes it 2 with "0", the next makes it 3 with "1", and the timeout after that cancels.
        // With is_bo "1" the count goes straight to 3, so the first timeout already cancels.
        if (is_bo.equals("1")) {
            recall_order = 3;
            broadcast_order = "1";
        } else {
            recall_order += 1;
            if (recall_order >= 3) broadcast_order = "1";
            else broadcast_order = "0";
        }
        // The progress dialog cannot be dismissed by the user. Every reply path closes it; after a
        // successful order the Firebase completion callback does.
        pDialog.setText("Sedang mencari driver.\nMohon Tunggu...");
        pDialog.setCancelable(false);
        pDialog.show();

        // An older timeout must not fire during the new attempt.
        if (countDownTimer != null) countDownTimer.cancel();

        // The label of the selected row ("Tunai", "Saldo" or "QRIS") is sent as metode_bayar.
        String metodeBayar = txtMetodeBayar.getSelectedItem().toString();

        // The defaults are written into the fields themselves, so later requests in this screen
        // send them as well.
        if (deviceToken == null) deviceToken = "-";
        if (driver_exception == null) driver_exception = "-";
        if (kode_voucher == null) kode_voucher = "-";
        if (catatan == null) catatan = "-";
        if (diskon_voucher == null) diskon_voucher = "0";

        // The pick-up address is the kuliner name and its address joined with ", ".
        String from_address = nama_kuliner + ", " + alamat_kuliner;

        // tarif carries the quoted fare before any discount. The voucher code, the discount and
        // potongan_coin go separately, and jasa_desc and jasa_harga carry the cart rows and the
        // food subtotal.
        AndroidNetworking.post(_global_function.API_URL.concat("zona/order_driver/"))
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
                .addBodyParameter("to_address", alamatTo)
                .addBodyParameter("metode_bayar", metodeBayar)
                .addBodyParameter("category", CATEGORY)
                .addBodyParameter("category_desc", CATEGORY_DESC)
                .addBodyParameter("catatan", catatan)
                .addBodyParameter("jasa_desc", jasa_desc())
                .addBodyParameter("jasa_harga", harga_makanan)
                .addBodyParameter("driver_exception", driver_exception)
                .addBodyParameter("customer_token", deviceToken)
                .addBodyParameter("kuliner_id", kuliner_id)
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
                            if (response.getString("status").equals("true")) {
                                // Every field below comes from the reply's result object. A
                                // missing key throws JSONException and reaches the system-problem
                                // path.
                                JSONObject result = response.getJSONObject("result");
                                String result_vehicle_type = result.getString("vehicle_type");
                                String result_category = result.getString("category");
                                String result_order_id = result.getString("order_id");
                                String result_driver_id = result.getString("driver_id");
                                order_id = result_order_id;
                                driver_id = result_driver_id;
                                String customer_id = result.getString("client_id");

                                // The order node written to Firebase. confirm_status "-" means no
                                // answer yet; listener_order watches it turn to "1" or "0". The
                                // countdown is stored in the node too.
                                Map map = new HashMap();
                                map.put("vehicle_type", result_vehicle_type);
                                map.put("category", result_category);
                                map.put("confirm_status", "-");
                                map.put("confirm_jemput", "0");
                                map.put("order_time", result.getString("order_time"));
                                map.put("order_from_latlng", result.getString("from_latlng"));
                                map.put("order_to_latlng", result.getString("to_latlng"));
                                String order_from_address = result.getString("from_address");
                                String order_to_address = result.getString("to_address");
                                map.put("order_from_address", order_from_address);
                                map.put("order_to_address", order_to_address);
                                map.put("order_points", order_points);
                                map.put("order_distance", result.getString("distance"));
                                String order_metode_bayar = result.getString("metode_bayar");
                                map.put("order_metode_bayar", order_metode_bayar);
                                map.put("order_metode_bayar_backup", order_metode_bayar);
                                map.put("order_tarif", result.getString("tarif_final"));
                                map.put("order_premi_driver", result.getString("premi_driver"));
                                map.put("order_jasa_desc", result.getString("jasa_desc"));
                                map.put("order_jasa_harga", result.getString("jasa_harga"));
                                map.put("order_catatan", result.getString("catatan"));
                                map.put("order_id", result_order_id);
                                map.put("driver_id", result_driver_id);
                                map.put("driver_image", result.getString("image_diri"));
                                map.put("driver_nama", result.getString("nama_driver"));
                                map.put("driver_telp", result.getString("telp_driver"));
                                map.put("driver_merk_kendaraan", result.getString("merk_kendaraan"));
                                map.put("driver_nomor_kendaraan", result.getString("nomor_kendaraan"));
                                map.put("driver_warna_kendaraan", result.getString("warna_kendaraan"));
                                map.put("driver_avg_rating", result.getString("avg_rating"));
                                map.put("driver_token", result.getString("driver_token"));
                                map.put("qris_enable", result.getString("qris_enable"));
                                map.put("driver_alasan_batal", "-");
                                map.put("customer_nama", result.getString("nama_customer"));
                                map.put("customer_telp", result.getString("telp_customer"));
                                map.put("customer_token", result.getString("customer_token"));
                                map.put("kode_voucher", result.getString("kode_voucher"));
                                map.put("diskon_voucher", result.getString("diskon_voucher"));
                                map.put("potongan_coin", result.getString("potongan_coin"));
                                String result_is_bo = result.getString("is_bo");
                                // countdown must be an integer string. Any other value throws
                                // NumberFormatException and reaches the catch below.
                                countdown = Integer.parseInt(response.getString("countdown"));
                                map.put("countdown", String.valueOf(countdown));

                                String firebase_server = response.getString("firebase_server");
                                // A firebase_server shorter than 3 characters counts as missing.
                                if (firebase_server.length() < 3) {
                                    pDialog.dismiss();
                                    findViewById(R.id.btnOrder).setEnabled(true);
                                    order_failed(getString(R.string.system_problem));
                                    return;
                                }
                                // Stored in the session. cancel_order later builds its drivers
                                // reference from the session's FIREBASE_SERVER.
                                sessionManager.createFirebaseServer(firebase_server);

                                // customer_request/<REAL_ID>/<order_id>, as the other order screens.
                                if (reference_order != null && valueEventListener != null) reference_order.removeEventListener(valueEventListener);
                                reference_order = new Firebase(firebase_server).child("customer_request").child(session.get("REAL_ID")).child(result_order_id);
                                // Everything that depends on the node existing, such as the driver
                                // pointer, the listener, the timer and the dialog, runs in this
                                // completion callback, after the write.
                                reference_order.setValue(map, new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                        pDialog.dismiss();
                                        if (firebaseError != null) {
                                            // The order cannot reach the driver: cancel it as a timeout.
                                            String firebase_error = firebaseError.getMessage();
                                            if (firebase_error == null || firebase_error.equals("")) firebase_error = "empty";
                                            cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", firebase_error);
                                        } else {
                                            // The driver node points at this order once the order node exists.
                                            reference_drivers = new Firebase(firebase_server).child("drivers").child(result_driver_id);
                                            Map firebaseMap = new HashMap();
                                            firebaseMap.put("customer_id", customer_id);
                                            firebaseMap.put("order_id", result_order_id);
                                            // Written without a completion listener. The order
                                            // already exists at this point, whatever the outcome
                                            // of this write.
                                            reference_drivers.setValue(firebaseMap);

                                            // Listener first, then the timer, then a new search
                                            // dialog for this attempt.
                                            listener_order();
                                            setCountdown(countdown);
                                            showToCancelDialog = new AlertDialog.Builder(PesanMakananCheckout.this).create();
                                            show_dialog(showToCancelDialog, order_from_address, order_to_address, catatan, result_is_bo);
                                        }
                                    }
                                });
                            } else {
                                pDialog.dismiss();
                                findViewById(R.id.btnOrder).setEnabled(true);

                                String message = response.getString("message");
                                // The message is matched by lowercase substring, in this order. A
                                // "saldo" message only shows a toast: the quote and the controls
                                // stay as they are, with the button enabled.
                                if (message.toLowerCase().contains("saldo")) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                } else if (message.toLowerCase().contains("telah dilayani")) {
                                    driver_found = true;
                                    if (countDownTimer != null) countDownTimer.cancel();
                                    showToCancelDialog.dismiss();
                                    if (reference_order != null && valueEventListener != null) reference_order.removeEventListener(valueEventListener);

                                    driver_found(response.getString("nama"), response.getString("foto"),
                                            Float.parseFloat(response.getString("rating")), response.getString("kendaraan"),
                                            response.getString("nopol"), response.getString("order_id"), response.getString("driver_id"));
                                } else if (message.toLowerCase().contains("driver")) {
                                    // Retried once straight as a broadcast.
                                    if (recall_order >= 3) order_failed(message);
                                    else {
                                        recall_order = 3;
                                        order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                                    }
                                } else {
                                    // Any other message is shown on the failure panel with the
                                    // retry button.
                                    order_failed(message);
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            pDialog.dismiss();
                            findViewById(R.id.btnOrder).setEnabled(true);
                            order_failed(getString(R.string.system_problem));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // A network error makes no automatic retry. The panel offers a new quote
                        // instead.
                        order_failed(getString(R.string.server_problem));
                        pDialog.dismiss();
                        findViewById(R.id.btnOrder).setEnabled(true);
                        Log.e("E", error.toString());
                    }
                });
    }

    /**
     * Watches this order's node: confirm_status "1" = a driver accepted, "0" = declined (retry
     * without that driver until the third attempt).
     */
    private void listener_order() {
        if (reference_order != null && valueEventListener != null) reference_order.removeEventListener(valueEventListener);
        // The listener fires with the current node at once and again on every change to it.
        valueEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The node disappears after removeValue on decline or cancel. A snapshot that does
                // not exist is ignored.
                if (dataSnapshot.exists()) {
                    Map map = (Map) dataSnapshot.getValue();
                    // Snapshots without order_id or confirm_status, such as a partial node, are
                    // skipped.
                    if (map.get("order_id") != null && map.get("confirm_status") != null) {
                        if (map.get("confirm_status").toString().equals("1")) {
                            driver_found = true;
                            if (countDownTimer != null) countDownTimer.cancel();
                            showToCancelDialog.dismiss();

                            driver_id = map.get("driver_id").toString();
                            String driver_name = map.get("driver_nama").toString();
                            // The stored rating is text, for example "4.5", and is parsed for the
                            // RatingBar.
                            float driver_rating = Float.parseFloat(map.get("driver_avg_rating").toString());
                            String photo = map.get("driver_image").toString();
                            // The vehicle is shown as "<merk> warna <warna>".
                            String kendaraan = map.get("driver_merk_kendaraan").toString() + " warna " + map.get("driver_warna_kendaraan").toString();
                            String nopol = map.get("driver_nomor_kendaraan").toString();

                            if (reference_order != null && valueEventListener != null) reference_order.removeEventListener(valueEventListener);
                            // Closes the location picker if it is still open.
                            finishActivity(0);
                            driver_found(driver_name, photo, driver_rating, kendaraan, nopol, order_id, driver_id);
                        } else if (map.get("confirm_status").toString().equals("0")) {
                            // The declining driver is sent as driver_exception by the next quote
                            // and order requests.
                            if (map.get("driver_id") != null) driver_exception = map.get("driver_id").toString();
                            // Removing the node fires this listener again with a snapshot that
                            // does not exist, which the check above ignores.
                            if (reference_order != null) reference_order.removeValue();
                            showToCancelDialog.dismiss();
                            // With attempts used up, the timer stops and the order button comes
                            // back for a manual order.
                            if (recall_order >= 3) {
                                driver_found = false;
                                if (countDownTimer != null) countDownTimer.cancel();
                                findViewById(R.id.btnOrder).setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Mohon Maaf, driver sedang sibuk\nsilahkan order kembali untuk mendapatkan driver lainnya.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The next attempt. order_driver raises recall_order and dismisses
                            // this attempt's dialog.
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
     * The order is taken: the cart is emptied, then the driver is shown. OK, or the end of a 10
     * second countdown, opens ActiveOrder.
     */
    private void driver_found(String driver_name, String photo, float rating, String kendaraan, String nopol, String order_id_, String driver_id_) {
        // This screen stops following the cart first, so the empty cart does not close it
        // before ActiveOrder opens.
        unreg_service_broadcaster();
        // The local cart is emptied so the next checkout starts from nothing. The command then
        // tells other "trigger_command" receivers about it.
        sqliteHelper.clearTable();
        send_command("clearTable");

        AlertDialog driverFoundDialog = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.active_order_driver_found_alert, null);

        CircleImageView img_driver = dialogView.findViewById(R.id.img_driver);
        TextView txt_driver_name = dialogView.findViewById(R.id.nama_driver);
        RatingBar ratingBar = dialogView.findViewById(R.id.rating);
        TextView txt_kendaraan = dialogView.findViewById(R.id.txt_kendaraan);
        TextView txt_nopol = dialogView.findViewById(R.id.txt_nopol);
        Button btnOK = dialogView.findViewById(R.id.btnOK_lanjut);

        txt_driver_name.setText(driver_name);
        // The photo URL is the session UPLOAD_PATH, then the driver_image_path string, then the
        // file name.
        Glide.with(getApplicationContext()).load(_sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.driver_image_path) + photo).into(img_driver);
        ratingBar.setRating(rating);
        txt_kendaraan.setText(kendaraan);
        txt_nopol.setText(nopol);

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                // Cancelling the timer keeps onFinish from calling open_active_order a second
                // time.
                countDownTimerGetDriver.cancel();
                driverFoundDialog.dismiss();
                open_active_order(order_id_, driver_id_);
            }
        });

        driverFoundDialog.setView(dialogView);
        driverFoundDialog.setCancelable(false);
        driverFoundDialog.show();

        // Runs 10000 ms with a tick every 1000 ms. The label shows whole seconds by integer
        // division, so 4999 ms left shows "OK (4)".
        countDownTimerGetDriver = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
                btnOK.setText("OK (" + (l / 1000) + ")");
            }

            @Override
            public void onFinish() {
                driverFoundDialog.dismiss();
                open_active_order(order_id_, driver_id_);
            }
        }.start();
    }

    private void open_active_order(String order_id_, String driver_id_) {
        // ActiveOrder opens only when both ids are present, but the screen finishes either way.
        if (order_id_ != null && driver_id_ != null) {
            Intent intent = new Intent(getApplicationContext(), ActiveOrder.class);
            intent.putExtra("ORDERID", order_id_);
            intent.putExtra("TOMOBILE", driver_id_);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Search dialog of the current attempt; the extra-fee control appears only when both is_bo
     * and tambah_ongkir are "1".
     */
    private void show_dialog(AlertDialog myQuittingDialogBox, String alamatFrom, String alamatTo, String catatan, String is_bo) {
        // Remembered in dialog_order so order_driver can dismiss it before the next attempt. The
        // alamatFrom and alamatTo shown are the addresses from the order reply; the alamatTo and
        // catatan parameters hide the fields of the same name.
        dialog_order = myQuittingDialogBox;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.driver_search, null);

        Button btnCancel = dialogView.findViewById(R.id.btn_batal);
        TextView title = dialogView.findViewById(R.id.jemput_title);
        title.setText("Pesan dari");
        TextView from_address = dialogView.findViewById(R.id.from_address);
        TextView to_address = dialogView.findViewById(R.id.to_address);
        TextView txtcatatan = dialogView.findViewById(R.id.catatan);
        from_address.setText(alamatFrom);
        to_address.setText(alamatTo);
        txtcatatan.setText(catatan);

        ProgressBar loading_tambahan_ongkir = dialogView.findViewById(R.id.loading_tambahan_ongkir);
        loading_tambahan_ongkir.setVisibility(View.GONE);

        Button btn_tambah_ongkir = dialogView.findViewById(R.id.btn_tambah_ongkir);
        TextView txt_tambahan_ongkir = dialogView.findViewById(R.id.txt_tambahan_ongkir);
        // Reset to 0 for every attempt's dialog.
        tambahan_ongkir = 0;
        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));

        LinearLayout tambahan_ongkir_container = dialogView.findViewById(R.id.tambahan_ongkir_container);
        LinearLayout btn_container = dialogView.findViewById(R.id.btn_container);
        // is_bo here is the order reply's value, while tambah_ongkir is the quote's.
        if (is_bo.equals("1") && tambah_ongkir.equals("1")) {
            tambahan_ongkir_container.setVisibility(View.VISIBLE);
            btn_tambah_ongkir.setVisibility(View.VISIBLE);
            btn_container.setWeightSum(2);
        } else {
            tambahan_ongkir_container.setVisibility(View.GONE);
            btn_tambah_ongkir.setVisibility(View.GONE);
            btn_container.setWeightSum(1);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                // The timer and listener stop before the cancel request, so neither a timeout nor
                // a late answer acts while it runs. Timeout "0" marks a user cancel.
                showToCancelDialog.dismiss();
                if (countDownTimer != null) countDownTimer.cancel();
                if (reference_order != null && valueEventListener != null) reference_order.removeEventListener(valueEventListener);
                cancel_order("Membatalkan order.\nMohon Tunggu...", "0", "-");
            }
        });

        btn_tambah_ongkir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any pending extra-fee request with this tag is dropped first, so only the latest
                // reply updates the label.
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
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                try {
                                    String message = response.getString("message");
                                    if (response.getString("status").equals("true")) {
                                        // The server returns the total extra fee.
                                        tambahan_ongkir = Integer.parseInt(response.getString("tambahan_ongkir"));
                                        txt_tambahan_ongkir.setText(_global_function.FormatRupiah(String.valueOf(tambahan_ongkir)));
                                    }
                                    // Messages longer than three characters are shown whatever the
                                    // status.
                                    if (message.length() > 3) Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                } catch (JSONException | NumberFormatException e) {
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                loading_tambahan_ongkir.setVisibility(View.GONE);
                                btn_tambah_ongkir.setEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.server_problem), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        // Not cancelable by back or outside touch. It closes through the cancel button, a decline,
        // an acceptance, a timeout or the next attempt.
        myQuittingDialogBox.setView(dialogView);
        myQuittingDialogBox.setCancelable(false);
        myQuittingDialogBox.show();
    }

    /**
     * The timeout of one attempt: retry, or cancel as a timeout once three attempts are used.
     */
    private void setCountdown(int millis) {
        // The reply's countdown is used directly as milliseconds. onTick does nothing, so only
        // onFinish matters.
        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onFinish() {
                showToCancelDialog.dismiss();
                // driver_found is true once a driver accepted, which turns a late finish into
                // nothing.
                if (!driver_found) {
                    if (recall_order >= 3) cancel_order("Respon timeout, order dibatalkan.\nMohon Tunggu...", "1", "-");
                    else order_driver(order_origin_latitude, order_origin_longitude, order_distance);
                }
            }

            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    // BATALKAN ORDER
    private void cancel_order(String message, String timeout, String error) {
        // Reuses the shared progress dialog with the caller's message.
        pDialog.setText(message);
        pDialog.show();

        String ket_batal;
        // Timeout "0" comes from the cancel button; every other caller passes "1".
        if (timeout.equals("0")) ket_batal = "in request";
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
                            if (response.getString("status").equals("true")) {
                                String driver_exception_ = response.getString("driver_exception");
                                // A value longer than three characters replaces driver_exception
                                // for the next quote and order.
                                if (driver_exception_.length() > 3) driver_exception = driver_exception_;

                                // Stopped again here because the timeout and Firebase-error
                                // callers arrive without stopping them.
                                if (countDownTimer != null) countDownTimer.cancel();
                                if (reference_order != null && valueEventListener != null) reference_order.removeEventListener(valueEventListener);
                                session = sessionManager.getSession();
                                // The session is read again for the FIREBASE_SERVER that
                                // order_driver stored.
                                Firebase reference_ = new Firebase(session.get("FIREBASE_SERVER")).child("drivers");

                                String reset_driver = response.getString("reset_driver");
                                if (timeout.equals("0")) {
                                    // User cancel: the driver node gets "cancelled" markers.
                                    if (reset_driver.equals("1") && driver_id != null) {
                                        Map map = new HashMap();
                                        map.put("order_id", "cancelled");
                                        map.put("customer_id", "cancelled");
                                        reference_.child(driver_id).updateChildren(map);
                                    }
                                    if (reference_order != null) reference_order.removeValue();
                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Timeout: the driver node is removed.
                                    if (reset_driver.equals("1") && driver_id != null) reference_.child(driver_id).removeValue();
                                    if (reference_order != null) reference_order.removeValue();
                                    pDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Timeout, tidak ada respon dari driver.\nsilahkan order kembali", Toast.LENGTH_SHORT).show();
                                }
                                // Every branch of this callback re-enables the order button.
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

    // VOUCHER
    private void check_voucher_dialog() {
        // The dialog is cancelable, and the back icon also closes it.
        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.template_check_voucher, null);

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
                String input_voucher = txt_voucher.getText().toString();
                // Empty input keeps the dialog open and moves focus to the field.
                if (input_voucher.length() < 1) {
                    txt_voucher.requestFocus();
                    return;
                }
                // Closed before the request, so the progress dialog shows on its own.
                myQuittingDialogBox.dismiss();
                check_voucher(input_voucher, true);
            }
        });

        myQuittingDialogBox.setView(dialogView);
        myQuittingDialogBox.setCancelable(true);
        myQuittingDialogBox.show();
    }

    /**
     * Checks a voucher against the quoted delivery fare. On success both prices become harga_baru;
     * otherwise the voucher is cleared and the backups return.
     */
    private void check_voucher(String input_voucher, boolean showpDialog) {
        // showpDialog is false for the code the server supplied after a quote.
        if (showpDialog) {
            pDialog.setText("Mohon tunggu...");
            pDialog.show();
        }
        AndroidNetworking.post(_global_function.API_URL.concat("voucher_diskon/check/"))
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kode_voucher", input_voucher)
                .addBodyParameter("harga", tarif_tunai_backup)
                .addBodyParameter("category", CATEGORY)
                .addBodyParameter("category_desc", CATEGORY_DESC)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {
                                kode_voucher = response.getString("kode_voucher");
                                diskon_voucher = response.getString("diskon_voucher");
                                // Both prices take harga_baru. Coin is applied on top afterwards
                                // by option_coin.
                                tarif_tunai = response.getString("harga_baru");
                                tarif_saldo = response.getString("harga_baru");
                                btnVoucher.setText("Disc : " + _global_function.FormatRupiah(diskon_voucher));
                            } else {
                                // A rejected code clears the voucher and restores both quoted
                                // prices.
                                btnVoucher.setText("Voucher");
                                kode_voucher = null;
                                diskon_voucher = null;
                                tarif_tunai = tarif_tunai_backup;
                                tarif_saldo = tarif_saldo_backup;
                            }

                            String message = response.getString("message");
                            if (message.length() > 3) Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                            // With backup 10000, harga_baru 8000 and 1500 in coin switched on,
                            // option_coin takes the fare to 6500 and option_strike shows 10000
                            // struck through.
                            option_bayar();
                            option_coin();
                            option_strike();
                            // Dismissed even when showpDialog was false and the dialog was never
                            // shown.
                            pDialog.dismiss();
                        } catch (JSONException | NumberFormatException e) {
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

    // CATATAN
    private void tambah_catatan_dialog(String catatan_sebelumnya) {
        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.template_catatan_order, null);

        ImageView btnBack = dialogView.findViewById(R.id.goback);
        Button btnSimpan = dialogView.findViewById(R.id.btnSimpan);
        TextView txt_catatan = dialogView.findViewById(R.id.txt_catatan);

        // "-" is the marker for no note, so it is not shown as text.
        if (catatan_sebelumnya != null && !catatan_sebelumnya.equals("-")) txt_catatan.setText(catatan_sebelumnya);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myQuittingDialogBox.dismiss();
            }
        });

        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty save stores "-", which order_driver sends as is.
                if (txt_catatan.getText().toString().length() > 0) {
                    catatan = txt_catatan.getText().toString();
                    Toast.makeText(getApplicationContext(), "Catatan berhasil ditambahkan", Toast.LENGTH_SHORT).show();
                } else {
                    catatan = "-";
                }
                myQuittingDialogBox.dismiss();
            }
        });

        myQuittingDialogBox.setView(dialogView);
        myQuittingDialogBox.setCancelable(true);
        myQuittingDialogBox.show();
    }

    /**
     * Is there already an open food order? "Order Lagi" closes the prompt, "Lihat order" opens
     * Dashboard with SHOW_ORDER "1". Errors are ignored.
     */
    private void cek_transaksi() {
        // Runs alongside the first quote when the screen opens, at MEDIUM priority, while the
        // other requests use HIGH.
        AndroidNetworking.post(_global_function.API_URL.concat("user_client/transaksi_cek/"))
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("category", CATEGORY)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {
                                // The reply can arrive after the screen has closed.
                                if (!isFinishing() && !isDestroyed()) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(PesanMakananCheckout.this).create();
                                    View dialogView = LayoutInflater.from(PesanMakananCheckout.this).inflate(R.layout.template_confirm, null);

                                    Button btnYa = dialogView.findViewById(R.id.btnYa);
                                    Button btnTidak = dialogView.findViewById(R.id.btnTidak);
                                    TextView txt_content = dialogView.findViewById(R.id.txt_content);
                                    txt_content.setText("Kamu telah melakukan order sebelumya. Silahkan pilih lihat order atau order lagi");
                                    btnYa.setText("Order Lagi");
                                    btnTidak.setText("Lihat order");

                                    // "Order Lagi" only closes the prompt and keeps the checkout
                                    // open.
                                    btnYa.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    });

                                    btnTidak.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                            Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                                            // Dashboard receives SHOW_ORDER "1" and this screen
                                            // closes.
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

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Balance and PIN state may have changed elsewhere.
        session = sessionManager.getSession();
    }

    /**
     * Timers and the Firebase listener must not act after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) countDownTimer.cancel();
        if (countDownTimerGetDriver != null) countDownTimerGetDriver.cancel();
        if (reference_order != null && valueEventListener != null) {
            reference_order.removeEventListener(valueEventListener);
            // Cleared so a late callback that checks reference_order finds nothing to act on.
            reference_order = null;
        }
        // checkoutAdapter is set in init, so it is null only when onCreate closed the screen
        // before init; the receiver is registered only after init.
        if (checkoutAdapter != null) unreg_service_broadcaster();
        super.onDestroy();
    }
}
