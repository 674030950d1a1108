/*
 * Shows one wash partner's detail screen from values passed in the launching intent, decides
 * whether the partner is open right now, and lets the user go on to checkout. onCreate fills the
 * views and computes the open state into the shared is_buka string. When the partner is closed it
 * also greys the header image. check_open then asks the server, and its callback can only switch
 * that state to closed, never back to open. load fetches the partner's catalogue and
 * add_to_adapter fills the list. The order button reads is_buka when tapped, so whichever of the
 * local check or the server reply ran last decides whether checkout is allowed.
 */
package id.miroto.client.mirotoWash;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client.mirotoWash.adapter.KatalogAdapter;
import id.miroto.client.mirotoWash.adapter.KatalogModel;
import id.miroto.client.library._pDialog;
import id.miroto.client.picker.LocationPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MirotoWashDetail extends _runtimePermission {

    // INITIALIZE SESSION
    private _sessionManager sessionManager;
    /**
     * Session values; re-read in onPostResume so anything changed while another screen was in
     * front is seen here.
     */
    private HashMap<String, String> session;
    /**
     * One matrix is reused for the header image filter: saturation 1 keeps full colour for an open
     * partner, and 0 renders the image in greyscale for a closed one.
     */
    private ColorMatrix matrix = new ColorMatrix();

    // RUNTIME PERMISSION
    private boolean permissionGranted = false;

    // INITIALIZE PROGRESS DIALOG
    private _pDialog pDialog;

    // INTIALIZE INTENT VALUES
    private String ID, TITLE, NAMA_MITRA, ALAMAT, HARI_KERJA, JAM_BUKA, JAM_TUTUP, DISTANCE, LOCATION, IMAGE, RATING, KABUPATEN, DESKRIPSI;

    // INITIALIZE COMPONENT
    private TextView txtTitle, nama_mitra, alamat, location, txt_tujuan, jam_buka, status_buka, status_tutup, txtCatatan;
    private ImageView image;
    private String deviceToken;

    private FusedLocationProviderClient fusedLocationProviderClient = null;

    private LatLng latLngTo;

    private String order_origin_latlng, order_destination_latlng;
    /**
     * Open flag held as the string "1" or "0"; it is written in onCreate and by the check_open
     * callback, and read by the order button listener.
     */
    private String is_buka;

    // RecycleView Katalog Adapter
    private ArrayList<KatalogModel> katalogModels;
    private KatalogAdapter katalogAdapter;
    private TextView deskripsi_harga_long;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.miroto_wash_detail);

        sessionManager = new _sessionManager(MirotoWashDetail.this);
        session = sessionManager.getSession();

        // INITIALIZE PROGRESS DIALOG
        pDialog = new _pDialog(MirotoWashDetail.this, "Mohon Tunggu...");

        // INISIALISASI INTENT
        Intent intent = getIntent();
        // Extras are read without defaults; IMAGE, JAM_BUKA, JAM_TUTUP and HARI_KERJA are
        // dereferenced further down, so the launching screen must supply all four.
        TITLE = intent.getStringExtra("TITLE");
        ID = intent.getStringExtra("ID");
        NAMA_MITRA = intent.getStringExtra("NAMA_MITRA");
        ALAMAT = intent.getStringExtra("ALAMAT");
        HARI_KERJA = intent.getStringExtra("HARI_KERJA");
        JAM_BUKA = intent.getStringExtra("JAM_BUKA");
        JAM_TUTUP = intent.getStringExtra("JAM_TUTUP");
        DISTANCE = intent.getStringExtra("DISTANCE");
        LOCATION = intent.getStringExtra("LOCATION");
        IMAGE = intent.getStringExtra("IMAGE");
        RATING = intent.getStringExtra("RATING");
        KABUPATEN = intent.getStringExtra("KABUPATEN");
        DESKRIPSI = intent.getStringExtra("DESKRIPSI");

        // INISIALISASI LAYOUT VIEW
        image = findViewById(R.id.image);
        txtTitle = findViewById(R.id.txtTitle);
        nama_mitra = findViewById(R.id.nama_mitra);
        alamat = findViewById(R.id.alamat);
        status_buka = findViewById(R.id.status_buka);
        status_tutup = findViewById(R.id.status_tutup);
        jam_buka = findViewById(R.id.jam_buka);
        location = findViewById(R.id.location);
        txt_tujuan = findViewById(R.id.txt_tujuan);
        txtCatatan = findViewById(R.id.txtCatatan);
        txtTitle.setText(TITLE);
        nama_mitra.setText(NAMA_MITRA);
        alamat.setText(ALAMAT);
        // Shows the raw times joined by a dash, e.g. "08:00 - 17:00".
        jam_buka.setText(JAM_BUKA + " - " + JAM_TUTUP);
        location.setText(DISTANCE);

        // Final so the click listener below can capture the same URL that Glide loaded into the
        // header.
        final String imageString;

        // LOAD IMAGE
        if (IMAGE.equals("")) {
            Glide.with(getApplicationContext()).load(_sessionManager.getValue(MirotoWashDetail.this, "UPLOAD_PATH")
                    + getString(R.string.service_image_path) + "default.jpg").into(image);
            imageString = _sessionManager.getValue(MirotoWashDetail.this, "UPLOAD_PATH")
                    + getString(R.string.service_image_path) + "default.jpg";
        } else {
            Glide.with(getApplicationContext()).load(_sessionManager.getValue(MirotoWashDetail.this, "UPLOAD_PATH")
                    + getString(R.string.service_image_path) + IMAGE).into(image);
            imageString = _sessionManager.getValue(MirotoWashDetail.this, "UPLOAD_PATH")
                    + getString(R.string.service_image_path) + IMAGE;
        }

        // Tapping the header opens the same image full size through image_modal.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                image_modal(imageString);
            }
        });

        // VALIDATE TIME & DAY
        Date hari = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(hari);
        // Calendar counts Sunday as 1 through Saturday as 7. Subtracting one and mapping 0 to 7
        // gives Monday 1 through Sunday 7, the numbering matched against HARI_KERJA below.
        int hari_ini = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        if (hari_ini == 0) {
            hari_ini = 7;
        }

        // Current time as an HHmm integer, e.g. 14:35 becomes 14*100+35 = 1435, so it compares
        // directly with the opening hours.
        int time_now = (calendar.get(Calendar.HOUR_OF_DAY)) * 100 + calendar.get(Calendar.MINUTE);
        // Removing the colon turns "08:00" into 800 and "17:00" into 1700; a value that is not all
        // digits after that throws NumberFormatException and stops onCreate.
        int jam_buka = Integer.parseInt(JAM_BUKA.replace(":", ""));
        int jam_tutup = Integer.parseInt(JAM_TUTUP.replace(":", ""));
        boolean is_between = false;

        // IF JAM BUKA > JAM TUTUP MAKA TUTUP DILANJUTKAN KEESOKAN HARI
        if (jam_tutup > jam_buka) {
            if (time_now >= jam_buka && time_now <= jam_tutup) {
                is_between = true;
            }
        } else if (jam_tutup < jam_buka) {
            if (time_now >= jam_buka || time_now <= jam_tutup) {
                is_between = true;
            }
        }

        is_buka = "0";
        // HARI_KERJA is matched by substring, so a value such as "1,2,3,4,5" counts Wednesday (3)
        // as a working day. Both the time window and the day must hold for "1".
        if (is_between == true && HARI_KERJA.contains(String.valueOf(hari_ini))) {
            is_buka = "1";
        }

        // The open look shows status_buka and a full-colour image; the closed look shows
        // status_tutup and a greyscale image, the same look check_open applies later.
        if (is_buka.equals("1")) {
            status_buka.setVisibility(View.VISIBLE);
            status_tutup.setVisibility(View.GONE);
            matrix.setSaturation(1);
            image.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            status_buka.setVisibility(View.GONE);
            status_tutup.setVisibility(View.VISIBLE);
            matrix.setSaturation(0);
            image.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // Button Order Confirm
        findViewById(R.id.btnOrderConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // is_buka is read at tap time, so a server reply that arrived after onCreate is
                // respected.
                if (is_buka.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Mohon maaf, saat ini kami sedang tutup. Silahkan order kembali saat buka", Toast.LENGTH_LONG).show();
                } else if (txtCatatan.getText().toString().length() < 3) {
                    txtCatatan.requestFocus();
                    Toast.makeText(getApplicationContext(), "Silahkan masukkan deskripsi cucian", Toast.LENGTH_LONG).show();
                } else {
                    // Checkout receives the partner id as SERVICE_ID with its name, address,
                    // location and region, plus the typed note as JASA_DESC, under the command
                    // ORDER.
                    Intent intent = new Intent(MirotoWashDetail.this, MirotoWashCheckout.class);
                    intent.putExtra("COMMAND", "ORDER");
                    intent.putExtra("SERVICE_ID", ID);
                    intent.putExtra("NAMA_MITRA", NAMA_MITRA);
                    intent.putExtra("ALAMAT", ALAMAT);
                    intent.putExtra("LOCATION", LOCATION);
                    intent.putExtra("KABUPATEN", KABUPATEN);
                    intent.putExtra("JASA_DESC", txtCatatan.getText().toString());
                    startActivity(intent);
                }
            }
        });

        // The server check runs after the local result is already on screen; its reply can only
        // turn the state to closed.
        check_open(ID);

        // LIST KATALOG
        katalogModels = new ArrayList<>();
        katalogAdapter = new KatalogAdapter(MirotoWashDetail.this, katalogModels);
        RecyclerView recyclerView = findViewById(R.id.list_katalog);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MirotoWashDetail.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(katalogAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        // Catalogue request and token fetch both run asynchronously, so onCreate returns before
        // either has a result.
        load();
        getToken();
    }

    /**
     * Stores the Firebase Messaging token in deviceToken once the task succeeds; only success is
     * handled, so on failure the field keeps its previous value.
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

    // CONFIRM ORDER
    private void confirm_order() {
        final AlertDialog alertDialog = new AlertDialog.Builder(MirotoWashDetail.this).create();

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogLayout = inflater.inflate(R.layout.template_confirm_order, null);

        ImageView goback = dialogLayout.findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogLayout);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    // LOAD LIST KATALOG
    private void load() {
        // Posts service_id and expects a JSON array of catalogue rows. The loading view is hidden
        // on both success and error, and on error the list stays empty with a generic problem
        // toast.
        AndroidNetworking.post(_global_function.API_URL + "service_katalog/json_list/")
                .addBodyParameter("service_id", ID)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        add_to_adapter(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Query Exception", error.toString());
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void add_to_adapter(JSONArray response) {
        int field_number = response.length();
        String item, katalog;

        // CLEAR OLD ITEM
        katalogAdapter.clearItem();

        try {
            // Each element must carry string fields item and katalog; katalog passes through
            // Stripslashes before it is shown.
            for (int i = 0; i < field_number; i++) {
                JSONObject jObject = response.getJSONObject(i);
                item = jObject.getString("item");
                katalog = jObject.getString("katalog");
                katalog = _global_function.Stripslashes(katalog);
                katalogModels.add(new KatalogModel(item, katalog));

                // NOTIFY ADAPTER
                katalogAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Query Exception Catch", e.toString());
        }
    }

    // CHECK IS OPEN
    private void check_open(String ID) {
        // Only the first array element is read. An empty array or a missing is_open field throws
        // JSONException, which is just printed, so the locally computed state stays.
        AndroidNetworking.post(_global_function.API_URL + "service/json_check_open/")
                .addBodyParameter("wash_id", ID)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject jObject = response.getJSONObject(0);
                            String is_open = jObject.getString("is_open");
                            // Only "0" has an effect: it forces the closed state and the greyscale
                            // image. Any other value keeps what onCreate decided, so the server
                            // can close a partner but cannot open one.
                            if (is_open.equals("0")) {
                                is_buka = "0";
                                status_buka.setVisibility(View.GONE);
                                status_tutup.setVisibility(View.VISIBLE);
                                matrix.setSaturation(0);
                                image.setColorFilter(new ColorMatrixColorFilter(matrix));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Network failures are only logged, leaving the local open or closed
                        // result in force.
                        Log.e("Error", error.toString());
                    }
                });
    }

    // SHOW IMAGE
    private void image_modal(String image) {

        // The dialog shows the image on a transparent window. Tapping the surrounding container
        // dismisses it, and because the dialog is cancelable, back or an outside tap closes it
        // too.
        final AlertDialog alertDialog = new AlertDialog.Builder(MirotoWashDetail.this).create();

        LayoutInflater layoutInflater = LayoutInflater.from(MirotoWashDetail.this);
        View dialogLayout = layoutInflater.inflate(R.layout.template_image_modal_free, null);

        ImageView imageView = dialogLayout.findViewById(R.id.image);
        RelativeLayout container = dialogLayout.findViewById(R.id.container_image);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Glide.with(MirotoWashDetail.this).load(image).into(imageView);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(dialogLayout);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    // Navigate
    public void navigator(View view) {
        // LOCATION is appended to the Maps place URL as the place to show. setPackage limits the
        // intent to the Google Maps app; when that app is absent, resolveActivity returns null and
        // nothing happens.
        String saddr = LOCATION;
        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/place/" + saddr);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    // LOCATION PICKER
    public void location_picker(View view) {
        Intent intent = new Intent(getApplicationContext(), LocationPicker.class);
        // Request code 0 is the code onActivityResult checks for.
        startActivityForResult(intent, 0);
    }

    // The address picked in LocationPicker ("alamat", "latlng" as "lat,lng") becomes the delivery
    // address.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            txt_tujuan.setText(data.getStringExtra("alamat"));
            order_destination_latlng = data.getStringExtra("latlng");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        session = sessionManager.getSession();

        if (!permissionGranted)
            this.requestAppPermission();
    }

    // Back
    public void back(View view) {
        finish();
    }

    // SUBMIT ORDER
    private void order() {
        findViewById(R.id.btnOrderConfirm).setEnabled(false);

        if (ID == null || session.get("ID") == null || KABUPATEN == null || order_origin_latlng == null || order_destination_latlng == null || ALAMAT == null || txt_tujuan.getText().toString() == null) {
            getToken();
            Toast.makeText(getApplicationContext(), "Terjadi kesalahan, silahkan coba lagi", Toast.LENGTH_SHORT).show();
            findViewById(R.id.btnOrderConfirm).setEnabled(true);
        } else {

            // SHOW PROGRESS DIALOG
            pDialog.setText("Sedang melakukan proses order.\nMohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();

            AndroidNetworking.post(_global_function.API_URL + "zona/order_service/")
                    .addBodyParameter("client_id", session.get("ID"))
                    .addBodyParameter("type", "draivwash")
                    .addBodyParameter("kabupaten", KABUPATEN)
                    .addBodyParameter("distance", "0")
                    .addBodyParameter("tarif", "0")
                    .addBodyParameter("kode_voucher", "-")
                    .addBodyParameter("diskon_voucher", "0")
                    .addBodyParameter("from_latlng", order_origin_latlng)
                    .addBodyParameter("to_latlng", order_destination_latlng)
                    .addBodyParameter("from_address", NAMA_MITRA + ", " + ALAMAT)
                    .addBodyParameter("to_address", txt_tujuan.getText().toString())
                    .addBodyParameter("metode_bayar", "Tunai")
                    .addBodyParameter("category", "6")
                    .addBodyParameter("category_desc", "is_draivwash")
                    .addBodyParameter("catatan", "-")
                    .addBodyParameter("jasa_desc", txtCatatan.getText().toString())
                    .addBodyParameter("jasa_harga", "0")
                    .addBodyParameter("driver_exception", "-")
                    .addBodyParameter("customer_token", deviceToken)
                    .addBodyParameter("kuliner_id", "-")
                    .addBodyParameter("service_id", ID)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            //CANCEL PROGRESS DIALOG
                            pDialog.dismiss();
                            try {
                                String error = response.getString("status");
                                if (error.equals("true")) {
                                    Toast.makeText(getApplicationContext(), "Order berhasil, silahkan tunggu penjemputan atau hubungi mitra mirotoWash", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(MirotoWashDetail.this, id.miroto.client.active_order.MirotoWash.class);
                                    intent.putExtra("ORDERID", response.getString("order_id"));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    findViewById(R.id.btnOrderConfirm).setEnabled(true);
                                    String message = response.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                pDialog.dismiss();
                                findViewById(R.id.btnOrderConfirm).setEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                            pDialog.dismiss();
                            findViewById(R.id.btnOrderConfirm).setEnabled(true);
                        }
                    });
        }
    }
}
