/*
 * Shows the live state of one order: the driver card, the route map, the status text and the
 * actions that fit that status (chat, call, cancel, QRIS payment, rating). Two Firebase value
 * listeners feed it: one on the order's request node, whose values read_order copies into fields,
 * and one on the driver's position node, which moves the map marker. A POST to the active order
 * list supplies the status code. Every request-node change and every resume reloads that list, and
 * each answer that parses redraws the driver card, the order card and the status panel from the
 * shared fields. The map arrives asynchronously, so the route and the driver position wait in
 * fields and are replayed in onMapReady. Cancelling runs through two dialogs and then the server
 * call, which on success detaches the listeners and removes the request node before the screen
 * closes.
 */
package id.miroto.client.active_order;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.animate_marker.LatLngInterpolator;
import id.miroto.client.animate_marker.MarkerAnimation;
import id.miroto.client.chat.Chat;
import id.miroto.client.deposit.QrisOrder;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one running order. Started by the order screens, the Dashboard's Order History rows and
 * the "order" push, always with ORDERID (the order id) and TOMOBILE (the driver id).
 * <p>
 * The order itself comes from the request node the order screen wrote,
 * customer_request/REAL_ID/ORDERID (driver, vehicle, route, payment, items; the driver side keeps
 * confirm_jemput and driver_alasan_batal up to date). The status code comes from the active order
 * list user_client/transaksi_json_list (the row whose order_id is ORDERID), which is reloaded on
 * every resume and whenever the request node changes. The driver's position comes from
 * drivers/TOMOBILE (latitude, longitude).
 */
public class ActiveOrder extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Read once from the intent. ORDERID keys the request node, the list lookup, the QRIS check,
     * chat, the detail screens and the cancel call. TOMOBILE only seeds driver_id.
     */
    String ORDERID, TOMOBILE;

    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    /**
     * Shown only while the cancel request is running.
     */
    private _pDialog pDialog;

    /**
     * Null until onMapReady. show_route and move_driver return early before then, and their inputs
     * stay in fields so onMapReady can replay them.
     */
    private GoogleMap mMap;
    /**
     * Each marker is created once and moved after that. markerDriver is removed and nulled when
     * the driver changes, so that driver's next position creates a new marker with the icon of the
     * vehicle_type just read.
     */
    private Marker markerFrom, markerTo, markerDriver;
    /**
     * The route line is added at most once, on the first show_route call that has a points string.
     */
    private Polyline polyline;
    /**
     * Last known driver position. It is stored even before the map is ready and is added to the
     * camera bounds in show_route.
     */
    private LatLng latLngDriver;
    /**
     * Set once the request node has answered (or cannot be read), so the Order History photo
     * <driver_id>.jpg is only used when the node has no driver_image.
     */
    private boolean request_checked = false;

    /**
     * Kept so the listeners can be detached in onDestroy or after a cancel. reference_driver is
     * replaced whenever listener_driver runs again for a new driver.
     */
    private Firebase reference_order, reference_driver;
    private ValueEventListener orderEventListener, driverEventListener;

    private TextView status_driver, alasan_batal, nama_driver, txt_kendaraan, txt_nopol, txtCategory,
            alamat_jemput, antar_ke, metode_pembayaran, tarif;
    private CircleImageView img_driver;
    private RatingBar rating;
    private LinearLayout communication_container, finish_container;
    private Button btn_details, button_bayar, btn_batal;

    /**
     * Status code of the order ("2" in progress, "3"/"4" cancelled, "5" finished awaiting rating,
     * "6" finished and paid). "-" until the list has answered, "0" when the order is no longer in
     * the active list.
     */
    private String status = "-";
    /**
     * These defaults are non-null, so the equals and length calls in show_status, has_detail and
     * move_driver work before the request node answers. value() and getString keep them non-null
     * afterwards.
     */
    private String category = "-", vehicle_type = "-", confirm_jemput = "0", driver_alasan_batal = "-";
    /**
     * Most driver fields start null, meaning not yet known. show_driver skips null parts, and
     * load_status fills driver_nama and driver_id only while they are still null, so request-node
     * values take precedence over the list row.
     */
    private String driver_id, driver_nama, driver_image, driver_telp, driver_token = "-",
            driver_merk_kendaraan, driver_warna_kendaraan, driver_nomor_kendaraan, driver_avg_rating;
    /**
     * from_address and to_address start null so the list row can fill them. The money fields start
     * as "0" so angka and FormatRupiah have digits before any data arrives.
     */
    private String from_address, to_address, from_latlng, to_latlng, order_points = "-",
            metode_bayar = "-", order_tarif = "0", jasa_desc = "-", jasa_harga = "0",
            biaya_layanan = "0", biaya_layanan_caption = "Biaya Layanan", markup_kuliner = "0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_order);
        Intent intent = getIntent();
        // ORDERID may be null. listener_order then attaches nothing and marks the request as
        // checked, and the list lookup finds no row, so the status falls to "0".
        ORDERID = intent.getStringExtra("ORDERID");
        TOMOBILE = intent.getStringExtra("TOMOBILE");
        // Driver tracking starts at once with the intent's id. read_order switches to another
        // driver later if the request node names one.
        driver_id = TOMOBILE;

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        pDialog = new _pDialog(this, "Mohon tunggu...");

        // Must run before the first Firebase reference is made.
        Firebase.setAndroidContext(this);

        status_driver = findViewById(R.id.status_driver);
        alasan_batal = findViewById(R.id.alasan_batal);
        img_driver = findViewById(R.id.img_driver);
        nama_driver = findViewById(R.id.nama_driver);
        rating = findViewById(R.id.rating);
        txt_kendaraan = findViewById(R.id.txt_kendaraan);
        txt_nopol = findViewById(R.id.txt_nopol);
        txtCategory = findViewById(R.id.txtCategory);
        alamat_jemput = findViewById(R.id.alamat_jemput);
        antar_ke = findViewById(R.id.antar_ke);
        metode_pembayaran = findViewById(R.id.metode_pembayaran);
        tarif = findViewById(R.id.tarif);
        communication_container = findViewById(R.id.communication_container);
        finish_container = findViewById(R.id.finish_container);
        btn_details = findViewById(R.id.btn_details);
        button_bayar = findViewById(R.id.button_bayar);
        btn_batal = findViewById(R.id.btn_batal);

        // Everything that depends on the order's state starts hidden; show_status decides.
        alasan_batal.setVisibility(View.GONE);
        communication_container.setVisibility(View.GONE);
        finish_container.setVisibility(View.GONE);
        btn_details.setVisibility(View.GONE);
        button_bayar.setVisibility(View.GONE);
        btn_batal.setVisibility(View.GONE);

        findViewById(R.id.chat_driver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chat();
            }
        });
        findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call_driver();
            }
        });
        btn_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detail_order();
            }
        });
        button_bayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // QrisOrder gets only the order id. When the user comes back, onResume reloads the
                // status, and show_status runs the paid check again.
                Intent intent = new Intent(ActiveOrder.this, QrisOrder.class);
                intent.putExtra("order_id", ORDERID);
                startActivity(intent);
            }
        });
        btn_batal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                batalkan_order();
            }
        });
        findViewById(R.id.btn_rating).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating dialog (order_customer_finish) lives on the Order History row of a
                // finished order.
                Intent intent = new Intent(ActiveOrder.this, Dashboard.class);
                intent.putExtra("SHOW_ORDER", "1");
                startActivity(intent);
                finish();
            }
        });

        // The cast expects the layout's map fragment. onMapReady is called later on the main
        // thread, possibly after the listeners below have already delivered data.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Both listeners stay attached until onDestroy or a successful cancel.
        listener_order();
        listener_driver();
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the first start sends this list request in
        // addition to the one triggered by the request node's first callback.
        super.onResume();
        // Also picks up a QRIS payment made in QrisOrder or a change while the screen was away.
        load_status();
    }

    @Override
    protected void onDestroy() {
        // Detaching before super stops Firebase callbacks from updating this screen after it is
        // gone.
        remove_listener();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Replays data that arrived before the map. Without this, a route or position delivered
        // early would not be drawn until the next change.
        show_route();
        if (latLngDriver != null) {
            move_driver(latLngDriver);
        }
    }

    //=================================================================================
    /**
     * The Firebase root comes from the session (cek_saldo / order_driver). Without it only the
     * order list is used.
     */
    private String firebase_server() {
        // A missing or too-short value, such as "" or "-", gives null. Every caller then skips
        // Firebase and works from the order list alone.
        String firebase_server = _sessionManager.getValue(this, "FIREBASE_SERVER");
        if (firebase_server == null || firebase_server.length() < 3) {
            return null;
        }
        return firebase_server;
    }

    private void listener_order() {
        String firebase_server = firebase_server();
        String real_id = _sessionManager.getValue(this, "REAL_ID");
        // With no server, no ORDERID or an empty REAL_ID, there is no request node to wait for.
        // Setting request_checked lets show_driver fall back to the <driver_id>.jpg photo.
        if (firebase_server == null || ORDERID == null || real_id.length() < 1) {
            request_checked = true;
            return;
        }
        reference_order = new Firebase(firebase_server)
                .child("customer_request")
                .child(real_id)
                .child(ORDERID);
        // A value listener fires once with the current data and then again on every change under
        // customer_request/REAL_ID/ORDERID.
        orderEventListener = reference_order.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                request_checked = true;
                // Only a map that holds order_id is treated as the order. A removed or empty node
                // skips the redraw but still reloads the status below.
                if (dataSnapshot.exists() && dataSnapshot.getValue() instanceof Map) {
                    Map map = (Map) dataSnapshot.getValue();
                    if (map.get("order_id") != null) {
                        // read_order must run first: the show_ methods and show_route read only
                        // the fields it fills, and show_route needs from_latlng and to_latlng.
                        read_order(map);
                        show_driver();
                        show_order();
                        show_route();
                    }
                }
                // The driver changes this node when he picks up, finishes or cancels, and it is
                // removed when the order ends: the status is read again each time.
                load_status();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e("Firebase", firebaseError.getMessage());
                // A read error counts as answered, so the photo fallback can apply, and the status
                // still comes from the list.
                request_checked = true;
                load_status();
            }
        });
    }

    private void listener_driver() {
        String firebase_server = firebase_server();
        // Called from onCreate, from read_order when the driver changes, and from load_status when
        // the driver id is first learned. Without a server or a driver id it does nothing.
        if (firebase_server == null || driver_id == null || driver_id.length() < 1) {
            return;
        }
        if (reference_driver != null && driverEventListener != null) {
            // Detaches the previous driver's listener, so only one drivers/<id> node is watched at
            // a time.
            reference_driver.removeEventListener(driverEventListener);
        }
        reference_driver = new Firebase(firebase_server)
                .child("drivers")
                .child(driver_id);
        driverEventListener = reference_driver.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists() || !(dataSnapshot.getValue() instanceof Map)) {
                    return;
                }
                // The driver app keeps its position in latitude and longitude.
                Map map = (Map) dataSnapshot.getValue();
                if (map.get("latitude") == null || map.get("longitude") == null) {
                    return;
                }
                try {
                    // The values are parsed through toString, so both numbers and numeric strings
                    // work. A value that does not parse is logged, and the marker stays where it
                    // was.
                    LatLng latLng = new LatLng(Double.parseDouble(map.get("latitude").toString()),
                            Double.parseDouble(map.get("longitude").toString()));
                    move_driver(latLng);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e("Firebase", firebaseError.getMessage());
            }
        });
    }

    private void remove_listener() {
        // The references stay set after removal, so canceling can still use reference_order to
        // delete the node.
        if (reference_order != null && orderEventListener != null) {
            reference_order.removeEventListener(orderEventListener);
        }
        if (reference_driver != null && driverEventListener != null) {
            reference_driver.removeEventListener(driverEventListener);
        }
    }

    /**
     * Missing keys keep the value already known ("-" or what the order list gave).
     */
    private String value(Map map, String key, String old) {
        // Example: a node without driver_telp keeps the number already held, and a node without
        // category keeps "-" or the list's value.
        Object value = map.get(key);
        return value == null ? old : value.toString();
    }

    private void read_order(Map map) {
        // Every field goes through value(), so a node that lacks some keys never erases what the
        // list row or an earlier snapshot supplied.
        category = value(map, "category", category);
        vehicle_type = value(map, "vehicle_type", vehicle_type);
        confirm_jemput = value(map, "confirm_jemput", confirm_jemput);
        driver_alasan_batal = value(map, "driver_alasan_batal", driver_alasan_batal);
        // The new id goes into a local so the comparison below still sees the driver being
        // tracked.
        String new_driver_id = value(map, "driver_id", driver_id);
        driver_nama = value(map, "driver_nama", driver_nama);
        driver_image = value(map, "driver_image", driver_image);
        driver_telp = value(map, "driver_telp", driver_telp);
        driver_token = value(map, "driver_token", driver_token);
        driver_merk_kendaraan = value(map, "driver_merk_kendaraan", driver_merk_kendaraan);
        driver_warna_kendaraan = value(map, "driver_warna_kendaraan", driver_warna_kendaraan);
        driver_nomor_kendaraan = value(map, "driver_nomor_kendaraan", driver_nomor_kendaraan);
        driver_avg_rating = value(map, "driver_avg_rating", driver_avg_rating);
        from_address = value(map, "order_from_address", from_address);
        to_address = value(map, "order_to_address", to_address);
        from_latlng = value(map, "order_from_latlng", from_latlng);
        to_latlng = value(map, "order_to_latlng", to_latlng);
        order_points = value(map, "order_points", order_points);
        metode_bayar = value(map, "order_metode_bayar", metode_bayar);
        order_tarif = value(map, "order_tarif", order_tarif);
        jasa_desc = value(map, "order_jasa_desc", jasa_desc);
        jasa_harga = value(map, "order_jasa_harga", jasa_harga);
        // Food orders only; the other order screens do not write these.
        biaya_layanan = value(map, "order_biaya_layanan", biaya_layanan);
        biaya_layanan_caption = value(map, "order_biaya_layanan_caption", biaya_layanan_caption);
        markup_kuliner = value(map, "order_markup_kuliner", markup_kuliner);

        // Another driver may have taken over a broadcast order: follow the one in the request.
        if (new_driver_id != null && !new_driver_id.equals(driver_id)) {
            driver_id = new_driver_id;
            // Clearing the old position keeps the next camera fit from including the previous
            // driver's location.
            latLngDriver = null;
            if (markerDriver != null) {
                markerDriver.remove();
                markerDriver = null;
            }
            listener_driver();
        }
    }

    //=================================================================================
    /**
     * Reads the status of this order from the active order list. The list has no single-order
     * call, so the row whose order_id is ORDERID is looked up.
     */
    private void load_status() {
        // The list is requested for the session's ID. Each call redraws the cards and the status
        // panel once the answer arrives.
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_json_list/")
                .addBodyParameter("client_id", _sessionManager.getValue(this, "ID"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden on the first answer of either kind, so the loading view does not
                        // come back on later reloads.
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        try {
                            // Stays "0" when the answer is not "true" or no row matches, for
                            // example after the order has left the active list. show_status then
                            // shows its default text.
                            String new_status = "0";
                            if (response.getString("status").equals("true")) {
                                JSONArray result = response.getJSONArray("result");
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject object = result.getJSONObject(i);
                                    // When ORDERID is null no row can match, because equals(null)
                                    // is false, so the status becomes "0".
                                    if (!object.getString("order_id").equals(ORDERID)) {
                                        continue;
                                    }
                                    new_status = object.getString("status");
                                    // Without the request node (another device, or already
                                    // removed) the row is all there is.
                                    category = object.getString("category");
                                    if (driver_nama == null) {
                                        driver_nama = object.getString("nama_lengkap");
                                    }
                                    // driver_id is null only when neither the intent nor the
                                    // request node gave one. The row's driver id then starts
                                    // position tracking.
                                    if (driver_id == null) {
                                        driver_id = object.getString("driver_id");
                                        listener_driver();
                                    }
                                    if (from_address == null) {
                                        from_address = object.getString("from_address");
                                    }
                                    if (to_address == null) {
                                        to_address = object.getString("to_address");
                                    }
                                    // Only the first matching row is used.
                                    break;
                                }
                            }
                            // status is assigned only after the loop finishes. A JSONException
                            // partway through skips the assignment and the redraw, though category
                            // may already have been overwritten.
                            status = new_status;
                            show_driver();
                            show_order();
                            show_status();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        Log.e("Query Exception", anError.toString());
                        // On a network error the old status and the screen stay as they were. Only
                        // a toast is shown.
                        Toast.makeText(ActiveOrder.this.getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //=================================================================================
    private void show_driver() {
        if (driver_nama != null) {
            nama_driver.setText(driver_nama);
        }
        // The list only knows the driver id; its photo is then <driver_id>.jpg as in Order History.
        String foto = driver_image;
        // Example: driver_image "-" (length 1) and driver_id "15" give "15.jpg". This happens only
        // once the request has been checked, so no guessed photo loads before the node answers.
        if ((foto == null || foto.length() < 2) && request_checked && driver_id != null) {
            foto = driver_id + ".jpg";
        }
        if (foto != null) {
            // The URL is the session's UPLOAD_PATH, then the driver_image_path string, then the
            // file name.
            Glide.with(getApplicationContext())
                    .load(_sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.driver_image_path) + foto)
                    .into(img_driver);
        }
        if (driver_merk_kendaraan != null) {
            // Built only when the brand is known, as brand + " warna " + color.
            String kendaraan = driver_merk_kendaraan + " warna " + driver_warna_kendaraan;
            txt_kendaraan.setText(kendaraan);
        }
        if (driver_nomor_kendaraan != null) {
            txt_nopol.setText(driver_nomor_kendaraan);
        }
        if (driver_avg_rating != null) {
            // Example: "4.5" shows four and a half stars. "-" throws NumberFormatException and
            // hides the bar.
            try {
                rating.setRating(Float.parseFloat(driver_avg_rating));
                rating.setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                rating.setVisibility(View.GONE);
            }
        } else {
            rating.setVisibility(View.GONE);
        }
    }

    private void show_order() {
        // Codes outside nama_layanan, including the "-" default, give an empty label.
        txtCategory.setText(nama_layanan(category));
        if (from_address != null) {
            alamat_jemput.setText(from_address);
        }
        if (to_address != null) {
            antar_ke.setText(to_address);
        }
        // Shows "-" until the request node supplies the payment method.
        String temp_metode_bayar = "Pembayaran : " + metode_bayar;
        metode_pembayaran.setText(temp_metode_bayar);
        // angka turns a missing or non-numeric fare into "0" before FormatRupiah sees it.
        tarif.setText(_global_function.FormatRupiah(angka(order_tarif)));

        // Re-evaluated on every redraw, because category and jasa_desc can change with each
        // snapshot or list answer.
        btn_details.setVisibility(has_detail() ? View.VISIBLE : View.GONE);
    }

    /**
     * Service names as in the Order History list.
     */
    private String nama_layanan(String category) {
        // A plain string switch on the category code. Every unlisted code falls to the empty
        // string.
        switch (category) {
            case "1":
                return "mirotoBike";
            case "2":
                return "mirotoFood";
            case "3":
                return "mirotoSend";
            case "4":
                return "mirotoShop";
            case "5":
                return "mirotoCar";
            case "61":
                return "mirotoWash PickUp";
            case "8":
                return "mirotoPickup";
            case "13":
                return "mirotoAssistant";
            case "53":
                return "Ambulance Dering";
            case "31":
                return "mirotoExpress";
            case "91":
                return "mirotoBentor";
            default:
                return "";
        }
    }

    private void show_status() {
        String status_text;
        boolean can_talk = false, can_cancel = false, is_finish = false;
        // Example: status "2" with confirm_jemput "0" shows the pick-up text, chat and call, and
        // the cancel button. Once confirm_jemput is "1", cancel disappears.
        switch (status) {
            case "2":
                // confirm_jemput turns "1" once the driver has picked up the passenger or goods.
                if (confirm_jemput.equals("1")) {
                    status_text = "Sedang dalam proses, driver menuju lokasi tujuan";
                } else {
                    status_text = "Sedang dalam proses, driver menuju lokasi jemput";
                    can_cancel = true;
                }
                can_talk = true;
                break;
            case "3":
                status_text = "Dibatalkan oleh customer";
                break;
            case "4":
                status_text = "Dibatalkan oleh driver";
                break;
            case "5":
                status_text = "Order selesai, berikan rating kepada driver";
                can_talk = true;
                is_finish = true;
                break;
            case "6":
                status_text = "Order selesai. Pembayaran " + metode_bayar + " " + _global_function.FormatRupiah(angka(order_tarif));
                break;
            case "-":
                // "-" means the list has not answered yet, so the panels keep their current state:
                // all hidden on first start.
                return;
            default:
                // Covers "0" and any code not listed above.
                status_text = "Order sudah tidak aktif";
                break;
        }
        status_driver.setText(status_text);

        // Requiring more than one character keeps the "-" default out of view.
        if (status.equals("4") && driver_alasan_batal.length() > 1) {
            alasan_batal.setText(driver_alasan_batal);
            alasan_batal.setVisibility(View.VISIBLE);
        } else {
            alasan_batal.setVisibility(View.GONE);
        }

        // Each flag is applied on every call, so a panel shown for one status is hidden again when
        // the status moves on.
        communication_container.setVisibility(can_talk ? View.VISIBLE : View.GONE);
        btn_batal.setVisibility(can_cancel ? View.VISIBLE : View.GONE);
        finish_container.setVisibility(is_finish ? View.VISIBLE : View.GONE);

        // QRIS is paid while the order runs or before it is closed.
        if (metode_bayar.equals("QRIS") && (status.equals("2") || status.equals("5"))) {
            cek_qris();
        } else {
            button_bayar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the QRIS button while the order's QRIS payment is not paid.
     */
    private void cek_qris() {
        // Sent on every show_status call that meets the QRIS condition, which includes each list
        // reload.
        AndroidNetworking.post(_global_function.API_URL + "deposit/cek_order_qris_paid/")
                .addBodyParameter("client_id", _sessionManager.getValue(this, "ID"))
                .addBodyParameter("order_id", ORDERID)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // "true" is read as paid and hides the button. Any other status shows
                            // it.
                            if (response.getString("status").equals("true")) {
                                button_bayar.setVisibility(View.GONE);
                            } else {
                                button_bayar.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On error the button keeps its current visibility, which is hidden until
                        // a successful check shows it.
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Plain digits for FormatRupiah and the detail screens; anything else counts as 0.
     */
    private String angka(String value) {
        // Examples: "15000" is returned as is, while null and "Rp15.000" both give "0".
        if (value == null) {
            return "0";
        }
        try {
            Double.parseDouble(value);
            return value;
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    //=================================================================================
    private LatLng latlng(String value) {
        if (value == null) {
            return null;
        }
        String[] latlng = value.split(",");
        if (latlng.length != 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(latlng[0].trim()), Double.parseDouble(latlng[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Needs the map and both points. Until then nothing is drawn, and onMapReady or the next
     * snapshot tries again.
     */
    private void show_route() {
        if (mMap == null) {
            return;
        }
        LatLng latLngFrom = latlng(from_latlng);
        LatLng latLngTo = latlng(to_latlng);
        if (latLngFrom == null || latLngTo == null) {
            return;
        }
        if (markerFrom == null) {
            // Titles are set only when a marker is created. Later calls only move the markers.
            markerFrom = mMap.addMarker(new MarkerOptions().position(latLngFrom)
                    .title(from_address)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.from_marker)));
        } else {
            markerFrom.setPosition(latLngFrom);
        }
        if (markerTo == null) {
            markerTo = mMap.addMarker(new MarkerOptions().position(latLngTo)
                    .title(to_address)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.to_marker)));
        } else {
            markerTo.setPosition(latLngTo);
        }

        // Only a points string longer than 3 characters is drawn as the route line.
        if (polyline == null && order_points != null && order_points.length() > 3) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(decodeOverviewPolyLinePonts(order_points));
            // The line is 12 px wide in the app's primary color, geodesic, and is never redrawn
            // when order_points changes later.
            polyline = mMap.addPolyline(polylineOptions.width(12)
                    .color(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                    .geodesic(true));
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(latLngFrom);
        builder.include(latLngTo);
        if (latLngDriver != null) {
            builder.include(latLngDriver);
        }
        // The bounds fit into a square as wide as the screen. Example: at 1080 px, the box is 1080
        // x 1080 with 162 px padding (15%).
        int padding = getResources().getDisplayMetrics().widthPixels;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding, padding, (int) (padding * 0.15));
        // The camera is refitted on every call, which means on each request-node change as well.
        mMap.animateCamera(cu);
    }

    /**
     * Puts the driver on the map the first time and slides him to each new position after that.
     */
    private void move_driver(LatLng latLng) {
        // The position is kept first, so onMapReady and show_route can use it even when the map is
        // not ready yet.
        latLngDriver = latLng;
        if (mMap == null) {
            return;
        }
        if (markerDriver == null) {
            BitmapDescriptor icon_marker;
            // The icon follows the vehicle_type held when the marker is created: "motor",
            // "bentor", or the car icon for anything else, including "-".
            if (vehicle_type.equals("motor")) {
                icon_marker = BitmapDescriptorFactory.fromResource(R.drawable.ojek_marker);
            } else if (vehicle_type.equals("bentor")) {
                icon_marker = BitmapDescriptorFactory.fromResource(R.drawable.bentor_marker);
            } else {
                icon_marker = BitmapDescriptorFactory.fromResource(R.drawable.car_marker);
            }
            markerDriver = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title(driver_nama)
                    .icon(icon_marker));
            if (markerFrom == null) {
                // Zooms on the driver (15.2, over 1000 ms) only when no route markers exist.
                // Otherwise show_route's bounds frame the map, and later moves do not move the
                // camera.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.2f), 1000, null);
            }
        } else {
            // Later updates go to MarkerAnimation with a spherical interpolator rather than
            // jumping the marker.
            MarkerAnimation.animateMarkerToGB(markerDriver, latLng, new LatLngInterpolator.Spherical());
        }
    }

    /**
     * Decodes an encoded Google polyline: each coordinate is a delta from the previous point in
     * units of 1e-5 degrees, written as 5-bit chunks with 63 added to each character.
     */
    public List<LatLng> decodeOverviewPolyLinePonts(String encodedPath) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encodedPath.length();
        int lat = 0, lng = 0;
        try {
            while (index < len) {
                int b, shift = 0, result = 0;
                do {
                    // Each character minus 63 is a value from 0 to 63. The low 5 bits are data,
                    // and the 0x20 bit means another chunk follows. Example: "A" is 2, a single
                    // final chunk.
                    b = encodedPath.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit carries the sign. An even result adds result/2 and an odd one
                // adds ~(result >> 1). Example: "A" (2) adds +1 and "@" (1) adds -1.
                lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

                shift = 0;
                result = 0;
                do {
                    b = encodedPath.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Longitude is decoded the same way, as a delta from the previous point's
                // longitude.
                lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

                // Example: the five characters "_p~iF" add up to 7700000, an even value, so lat
                // becomes 3850000, which is 38.5 after dividing by 1E5.
                poly.add(new LatLng((double) lat / 1E5, (double) lng / 1E5));
            }
        } catch (StringIndexOutOfBoundsException e) {
            // A cut-off string keeps the points decoded so far.
            e.printStackTrace();
        }
        return poly;
    }

    //=================================================================================
    public void chat() {
        // Needs both ids. Name, phone and token may still be null or "-" when the request node
        // never answered.
        if (ORDERID == null || driver_id == null) {
            return;
        }
        Intent chat = new Intent(ActiveOrder.this, Chat.class);
        chat.putExtra("ORDERID", ORDERID);
        chat.putExtra("TONAME", driver_nama);
        chat.putExtra("TOMOBILE", driver_id);
        chat.putExtra("TOPHONENUMBER", driver_telp);
        chat.putExtra("TODEVICE_TOKEN", driver_token);
        startActivity(chat);
    }

    public void call_driver() {
        // The phone number is only in the request node.
        if (driver_telp == null || driver_telp.length() < 3) {
            Toast.makeText(getApplicationContext(), "Nomor telepon driver belum tersedia", Toast.LENGTH_SHORT).show();
            return;
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
        // Inflated without a parent because the dialog takes the view through setView below.
        final View view_confirm = factory.inflate(R.layout.template_confirm, null);

        Button btnYa = view_confirm.findViewById(R.id.btnYa);
        Button btnTidak = view_confirm.findViewById(R.id.btnTidak);
        TextView textView = view_confirm.findViewById(R.id.txt_content);

        String content = "Hubungi via telepon ke " + driver_telp + " ?";
        textView.setText(content);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // ACTION_CALL needs the CALL_PHONE permission granted at runtime; without it the
                // number is opened in the dialer instead.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // Only checks the permission and never requests it, so without a grant the user
                // gets the dialer with the number filled in.
                if (ContextCompat.checkSelfPermission(ActiveOrder.this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED)
                    callIntent.setAction(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + driver_telp));
                startActivity(callIntent);
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view_confirm);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    //=================================================================================
    private boolean has_detail() {
        // Example: category "3" needs jasa_desc starting with "[". Categories "4", "8", "13", "53"
        // and "61" need more than one character, so the "-" default hides the button.
        switch (category) {
            case "2":
            case "31":
                return true;
            case "3":
                return jasa_desc.startsWith("[");
            case "4":
            case "8":
            case "13":
            case "53":
            case "61":
                return jasa_desc.length() > 1;
            default:
                return false;
        }
    }

    /**
     * Opens the detail screen of the order's category with the extras each one reads.
     */
    public void detail_order() {
        Intent intent;
        // The cases mirror has_detail. Any other category returns without opening a screen.
        switch (category) {
            case "2":
                intent = new Intent(this, DetailMakanan.class);
                intent.putExtra("ORDERID", ORDERID);
                // The money values pass through angka, so the food detail screen receives "0"
                // instead of a non-numeric value. The markup is passed as received.
                intent.putExtra("BIAYA_DELIVERY", angka(order_tarif));
                intent.putExtra("BIAYA_MAKANAN", angka(jasa_harga));
                intent.putExtra("BIAYA_LAYANAN", angka(biaya_layanan));
                intent.putExtra("BIAYA_LAYANAN_CAPTION", biaya_layanan_caption);
                intent.putExtra("MARKUP_KULINER", markup_kuliner);
                break;
            case "3":
                intent = new Intent(this, DetailBarang.class);
                intent.putExtra("ITEM_KIRIMAN", jasa_desc);
                break;
            case "31":
                intent = new Intent(this, DetailMultiSend.class);
                intent.putExtra("ORDERID", ORDERID);
                break;
            case "4":
                // Shop, pickup, assistant and ambulance orders pass the pick-up address, while
                // category "61" passes the destination.
                intent = detail_belanja("Item Belanja", from_address);
                break;
            case "61":
                intent = detail_belanja("Item Cucian", to_address);
                break;
            case "8":
                intent = detail_belanja("Item Barang", from_address);
                break;
            case "13":
            case "53":
                intent = detail_belanja("Deskripsi Order", from_address);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    private Intent detail_belanja(String title, String alamat) {
        // All four extras are set for every caller; only the title and the address vary.
        Intent intent = new Intent(this, DetailBelanja.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("ITEM", jasa_desc);
        intent.putExtra("ALAMAT", alamat);
        intent.putExtra("ORDERID", ORDERID);
        return intent;
    }

    //=================================================================================
    /**
     * Cancelling is offered only while the driver is still on the way to the pick-up.
     */
    public void batalkan_order() {
        // The first dialog only confirms. Its OK button opens the reason dialog, and nothing is
        // sent yet.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view_confirm = factory.inflate(R.layout.active_order_cancel_alert, null);

        Button btnOK_batal = view_confirm.findViewById(R.id.btnOK_batal);
        Button btnTidak = view_confirm.findViewById(R.id.btnTidak);

        btnOK_batal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                alasan_pembatalan();
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view_confirm);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private void alasan_pembatalan() {
        // This dialog cannot be dismissed by tapping outside it, so only the back icon or a valid
        // reason closes it.
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogLayout = factory.inflate(R.layout.active_order_cancel_feedback, null);

        ImageView goback = dialogLayout.findViewById(R.id.goback);
        Button cancel_btn = dialogLayout.findViewById(R.id.cancel_btn);
        final EditText cancel_text = dialogLayout.findViewById(R.id.cancel_text);

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reason of fewer than 3 characters shows a prompt and keeps the dialog open.
                if (cancel_text.length() < 3) {
                    final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(ActiveOrder.this).create();
                    LayoutInflater factory = LayoutInflater.from(ActiveOrder.this.getApplicationContext());
                    final View view_confirm = factory.inflate(R.layout.template_confirm_single, null);

                    Button btnOk = view_confirm.findViewById(R.id.btnOk);
                    TextView textView = view_confirm.findViewById(R.id.txt_content);
                    textView.setText("Berikan alasan pembatalan kamu...");

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.setView(view_confirm);
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                } else {
                    dialog.dismiss();
                    canceling(cancel_text.getText().toString());
                }
            }
        });

        dialog.setView(dialogLayout);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void canceling(String keterangan_batal) {
        // The progress dialog stays up until either callback dismisses it.
        pDialog.setText("Membatalkan order...\nMohon tunggu");
        pDialog.show();

        // Status "3" is the code show_status labels as cancelled by the customer. timeout and
        // firebase_error are sent as fixed values.
        AndroidNetworking.post(_global_function.API_URL + "driver/json_cancel_order/")
                .addBodyParameter("order_id", ORDERID)
                .addBodyParameter("status", "3")
                .addBodyParameter("ket_batal", keterangan_batal)
                .addBodyParameter("timeout", "0")
                .addBodyParameter("firebase_error", "-")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            if (response.getString("status").equals("true")) {
                                // The node is removed below; its listener must not reload.
                                remove_listener();
                                String firebase_server = firebase_server();
                                if (firebase_server != null) {
                                    // When the server answers reset_driver "1", the driver's node
                                    // gets "cancelled" in order_id and customer_id. updateChildren
                                    // leaves other keys, such as the position, untouched.
                                    if (response.getString("reset_driver").equals("1") && driver_id != null) {
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("order_id", "cancelled");
                                        map.put("customer_id", "cancelled");
                                        new Firebase(firebase_server).child("drivers").child(driver_id).updateChildren(map);
                                    }
                                    if (reference_order != null) {
                                        // The reference still exists after remove_listener, so
                                        // this deletes customer_request/REAL_ID/ORDERID.
                                        reference_order.removeValue();
                                    }
                                }
                                Toast.makeText(getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                                // Closes the screen only on success. Every failure path keeps it
                                // open with a toast.
                                finish();
                            } else {
                                String message = response.getString("message");
                                // The server's message is shown when it is longer than 3
                                // characters. Otherwise a generic failure text is used.
                                Toast.makeText(getApplicationContext(), message.length() > 3 ? message : "Batalkan order gagal", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                    }
                });
    }

    //=================================================================================
    public void back(View view) {
        // Public with a single View parameter, the signature an android:onClick attribute in a
        // layout requires.
        finish();
    }
}
