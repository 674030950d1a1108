/*
 * Runs the signed-in client's home screen, a bottom-navigation activity that swaps four panels
 * (dashboard, banned notice, order list, account) and fills them from session values and server
 * replies. On each resume it rechecks the login, rebuilds the service grid when the session's
 * feature list, service or update flag has changed, and refreshes the balance and orders; banners
 * and charity items reload only while their reload flags are set. Location comes from both the
 * fused client and the platform LocationManager, is geocoded on worker threads, stored in the
 * session and posted once, and the server's answer can change the region, service and features
 * that drive the grid. Deep links from the launch intent, a new intent or a local broadcast all go
 * through load_link, which asks the server what the link points to and opens the matching screen.
 */
package id.miroto.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import id.miroto.client.antar_penumpang.AntarPenumpang;
import id.miroto.client.belanja_barang.BelanjaBarang;
import id.miroto.client.dashboard.ListMenu;
import id.miroto.client.dashboard.ListMenuModel;
import id.miroto.client.deposit.Deposit;
import id.miroto.client.miroto_pickup.MirotoPickup;
import id.miroto.client.draivevent.EventDashboard;
import id.miroto.client.draivevent.EventInfo;
import id.miroto.client.driverBlocked.Blocked;
import id.miroto.client.kirim_barang.KirimBarang;
import id.miroto.client.library.AutoScrollViewPager;
import id.miroto.client.library.CirclePagerIndicatorDecoration;
import id.miroto.client.library._pDialog;
import id.miroto.client.masukan_saran.MasukanSaran;
import id.miroto.client.mutasi_saldo.MutasiSaldo;
import id.miroto.client.pager_dashboard_ads.AdsDashboardAdapter;
import id.miroto.client.pager_dashboard_ads.AdsDashboardModel;
import id.miroto.client.pager_sedekah.SedekahDashboardAdapter;
import id.miroto.client.pager_sedekah.SedekahDashboardModel;
import id.miroto.client.pesan_makanan.PesanMakanan;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;
import id.miroto.client.riwayat_perangkat.RiwayatPerangkat;
import id.miroto.client.sedekah.Sedekah;
import id.miroto.client.sedekah.detail.SedekahDetail;
import id.miroto.client.transaksi.TransaksiRecyclerAdapter;
import id.miroto.client.transaksi.TransaksiRecyclerModel;
import id.miroto.client.transaksi.riwayat_transaksi.RiwayatTransaksi;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends _runtimePermission, whose requestAppPermission and onPermissionGranted are used here.
 * Most state lives in the session store rather than in fields: the session field is a snapshot, so
 * after any setValue or create call the code rereads it with getSession before trusting its values
 * again. Network replies arrive through listener callbacks and update views and session entries
 * from there.
 */
public class Dashboard extends _runtimePermission {
    /**
     * Armed by the first back press and cleared by a runnable posted 2000 ms later; a second press
     * while it is still true sends the task to the background instead of closing the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Snapshot of the stored session map; it does not follow later writes, so it is refreshed
     * after writes in service_switch, cek_saldo, onPostResume and the receiver, and a get returns
     * null for any key never stored.
     */
    private HashMap<String, String> session;
    private HashMap<String, Set<String>> fitur;
    private _sessionManager sessionManager;
    private _pDialog pDialog;
    private ArrayList<ListMenuModel> recyclerMenuModels;
    private ListMenu recyclerMenuAdapter;
    private TextView txtFullName,txtEmail,txtNoTelp,txtSaldo,txtCoin,notifications_badge;
    private SwipeRefreshLayout swipeRefreshTransaksi;
    private FrameLayout transaksiRecyclerShimmer;
    private  ArrayList<TransaksiRecyclerModel> transaksiRecyclerModels;
    private TransaksiRecyclerAdapter transaksiRecyclerAdapter;
    /**
     * Key of the last applied menu configuration, built in service_switch as feature list, service
     * and update flag joined by '|'. It starts empty, so the first service_switch call always
     * builds the grid.
     */
    String latest_switch = "";
    private  ArrayList<SedekahDashboardModel> sedekahModels;
    private      SedekahDashboardAdapter sedekahAdapter;
    private RecyclerView sedekahPager;
    private ArrayList<AdsDashboardModel> adsDashboardModels;
    private AdsDashboardAdapter adsDashboardAdapter;
    private AutoScrollViewPager adsDashboardPager;
    private String deviceToken;
    private BottomNavigationView navView;
    /**
     * Shows exactly one of the four panels for the chosen tab. Tabs are matched by their displayed
     * title, so a tab whose title is none of the three strings below leaves every panel as it was.
     * Returning true lets the navigation view mark the item as selected.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            CharSequence tittle = item.getTitle(); //get current text as per user language

            // ISBANNED "1" shows the banned panel in place of the normal dashboard; any other
            // value, or none (logged out, before onPostResume sends the user to the login), shows
            // the normal one.
            if (tittle.equals("Dashboard")){
                if("1".equals(session.get("ISBANNED"))){
                    findViewById(R.id.fragment_dashboard).setVisibility(View.GONE);
                    findViewById(R.id.fragment_dashboard_banned).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.fragment_dashboard).setVisibility(View.VISIBLE);
                    findViewById(R.id.fragment_dashboard_banned).setVisibility(View.GONE);
                }

                findViewById(R.id.fragment_transaksi).setVisibility(View.GONE);
                findViewById(R.id.fragment_user).setVisibility(View.GONE);

            }else if(tittle.equals("Order History")){
                // Opening the order tab refetches the list every time, and the reply also resets
                // the count badge on the second navigation item.
                show_transaksi();
                findViewById(R.id.fragment_dashboard).setVisibility(View.GONE);
                findViewById(R.id.fragment_dashboard_banned).setVisibility(View.GONE);

                findViewById(R.id.fragment_transaksi).setVisibility(View.VISIBLE);
                findViewById(R.id.fragment_user).setVisibility(View.GONE);
            } else if(tittle.equals("Akun")){
                findViewById(R.id.fragment_dashboard).setVisibility(View.GONE);
                findViewById(R.id.fragment_dashboard_banned).setVisibility(View.GONE);
                findViewById(R.id.fragment_transaksi).setVisibility(View.GONE);
                findViewById(R.id.fragment_user).setVisibility(View.VISIBLE);
            }

            return true;
        }
    };
    private LinearLayout coin_container;
    /**
     * Counts update prompts for this activity instance. cek_saldo runs on every resume but looks
     * at link_update only while this is 0, so the update prompt appears at most once between
     * onCreate and destruction.
     */
    int cek_update=0;
    /**
     * Last deep-link URI handled by onNewIntent; a later intent carrying an equal URI is ignored
     * there.
     */
    Uri last_deeplink_uri = null;
    /**
     * Becomes true once the server accepts a location post. setLocationUpdate then returns at
     * once, so later fixes from either provider are neither geocoded nor stored.
     */
    boolean is_getLocation=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // Reset here so that a recreated activity may offer the update prompt again.
        cek_update=0;

        // init must run before setFind, because setFind attaches a listener to the refresh layout
        // that init looks up. init also loads the session first, which the navigation listener
        // reads when showDashboard clicks the dashboard tab.
        init();
        setFind();
        // Both reload flags are forced to '1' so the first onPostResume fetches banners and
        // charity items; each loader sets its flag back to '0' only after a usable reply, and an
        // error sets it to '1' again.
        _sessionManager.setValue(this,"RELOAD_DASHBOARD_BANNER","1");
        _sessionManager.setValue(this,"RELOAD_SEDEKAH","1");
        // The receiver stays registered for the whole life of the activity and is removed in
        // onDestroy, so commands sent while the activity is stopped are still handled.
        reg_service_broadcaster();

        // The path of a launch URI, minus its leading slash, is the link id: a path of /abc12
        // gives abc12. A null or empty path is skipped, so a URI without a path opens nothing.
        Uri data = getIntent().getData();
        if(data != null){
            String fixUrl = data.getPath();
            if(fixUrl != null && !fixUrl.isEmpty()){
                fixUrl = fixUrl.substring(1);
                load_link(fixUrl);
            }
        }

        // Replaces default back handling: the first press only arms doubleBackToExitPressedOnce,
        // and a second press within 2000 ms calls moveTaskToBack, so back never finishes this
        // activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    moveTaskToBack(true);
                    return;
                }

                doubleBackToExitPressedOnce = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // From API 33 posting notifications needs a runtime grant, asked here with request code 1
        // when not yet granted; older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        }

        // Clears any shown notification with id 9999 whenever the activity is created.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(9999);
    }

    /**
     * Resolves a link id through the server and opens the screen it names. It returns without a
     * request when no ID is stored or checkLogin fails. A 'true' status carries category and
     * category_id: food and sedekah fetch the item by that id, event hands it on, and the other
     * known categories open a fixed service screen with preset extras and ignore the id. An
     * unknown category does nothing. For other statuses the server message is shown only when
     * longer than 3 characters, so short placeholders stay silent.
     */
    private void load_link(String url_id) {
        // Reloaded because a link can arrive long after the last snapshot, for example from the
        // broadcast receiver.
        session = sessionManager.getSession();
        if (session.get("ID")==null || !sessionManager.checkLogin()) { return; }

        AndroidNetworking.post(_global_function.API_URL + "user_client/deeplink_check/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("link_id", url_id)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getString("status").equals("true")){
                                String category=response.getString("category");
                                String category_id=response.getString("category_id");

                                if(category.equals("food")){
                                    load_kuliner(category_id);
                                } else if(category.equals("event")){
                                    load_event(category_id);
                                } else if(category.equals("sedekah")){
                                    load_sedekah(category_id);
                                } else if(category.equals("draivfood")){
                                    // The service screens below share one extras shape: a category
                                    // code, a category_desc flag, a vehicle_type and a title, each
                                    // fixed per category name.
                                    Intent intent=new Intent(Dashboard.this,PesanMakanan.class);
                                    intent.putExtra("category","2");
                                    intent.putExtra("category_desc","is_pesan_makanan");
                                    intent.putExtra("vehicle_type","random");
                                    intent.putExtra("title","mirotoFood");
                                    startActivity(intent);

                                } else if(category.equals("draivsedekah")){
                                    Intent intent=new Intent(Dashboard.this,Sedekah.class);
                                    startActivity(intent);
                                } else if(category.equals("bike")){
                                    Intent intent=new Intent(Dashboard.this,AntarPenumpang.class);
                                    intent.putExtra("category","1");
                                    intent.putExtra("category_desc","is_antar_penumpang");
                                    intent.putExtra("vehicle_type","motor");
                                    intent.putExtra("title","mirotoBike");
                                    startActivity(intent);

                                } else if(category.equals("bentor")){
                                    Intent intent=new Intent(Dashboard.this,AntarPenumpang.class);
                                    intent.putExtra("category","91");
                                    intent.putExtra("category_desc","is_antar_penumpang");
                                    intent.putExtra("vehicle_type","bentor");
                                    intent.putExtra("title","mirotoBentor");
                                    startActivity(intent);

                                } else if(category.equals("car")){
                                    Intent intent=new Intent(Dashboard.this,AntarPenumpang.class);
                                    intent.putExtra("category","5");
                                    intent.putExtra("category_desc","is_antar_penumpang");
                                    intent.putExtra("vehicle_type","mobil");
                                    intent.putExtra("title","mirotoCar");
                                    startActivity(intent);

                                } else if(category.equals("shop")){
                                    Intent intent=new Intent(Dashboard.this,BelanjaBarang.class);
                                    intent.putExtra("category","4");
                                    intent.putExtra("category_desc","is_belanja_barang");
                                    intent.putExtra("vehicle_type","random");
                                    intent.putExtra("title","mirotoShop");
                                    startActivity(intent);

                                } else if(category.equals("send")){
                                    Intent intent=new Intent(Dashboard.this,KirimBarang.class);
                                    intent.putExtra("category","3");
                                    intent.putExtra("category_desc","is_kirim_barang");
                                    intent.putExtra("vehicle_type","random");
                                    intent.putExtra("title","mirotoSend");
                                    startActivity(intent);

                                } else if(category.equals("pickup")){
                                    Intent intent=new Intent(Dashboard.this,MirotoPickup.class);
                                    intent.putExtra("category","8");
                                    intent.putExtra("category_desc","is_draivpickup");
                                    intent.putExtra("vehicle_type","pickup");
                                    intent.putExtra("title","mirotoPickup");
                                    startActivity(intent);

                                }  else if(category.equals("loundrygo") || category.equals("laundry") ){
                                    // Web-based services open in WebViewSite with the user id as
                                    // the id extra, read straight from the stored value rather
                                    // than the cached map.
                                    Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                                    intent.putExtra("title", "LoundryGo");
                                    intent.putExtra("url", "https://laundry.ridehub.example/app/loundrygo/");
                                    intent.putExtra("id", _sessionManager.getValue(getApplicationContext(), "ID"));
                                    startActivity(intent);

                                } else if(category.equals("tripedia")){
                                    Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                                    intent.putExtra("title", "Tripedia - Tour & Travel");
                                    intent.putExtra("url", "https://travel-partner.example/");
                                    intent.putExtra("id", _sessionManager.getValue(getApplicationContext(), "ID"));
                                    startActivity(intent);

                                } else if(category.equals("pulsa")){
                                    Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                                    intent.putExtra("title", "Pulsa & Voucher");
                                    intent.putExtra("url", "https://admin.ridehub.example/pulsa/");
                                    intent.putExtra("id", _sessionManager.getValue(getApplicationContext(), "ID"));
                                    startActivity(intent);

                                } else if(category.equals("draivrent")){
                                    Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                                    intent.putExtra("title", "MirotoRentCar - Sewa Mobil");
                                    intent.putExtra("url", "https://admin.ridehub.example/web_view/rentcar");
                                    intent.putExtra("id", _sessionManager.getValue(getApplicationContext(), "ID"));
                                    startActivity(intent);

                                }

                            } else {

                                String message=response.getString("message");
                                if(message.length() > 3){
                                    Toast.makeText(Dashboard.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network failures are only logged; the user sees no message and no screen
                        // opens.
                        Log.e("Error", anError.toString());
                    }
                });
    }

    /**
     * Opens the detail screen of one food outlet. The server replies with an array and one
     * DetailKuliner activity starts per element, so a one-element reply opens one screen and an
     * empty array opens none. The stored coordinates are sent so the reply can carry a distance,
     * shown rounded with ' Km' appended. A parse failure or network error opens the general
     * PesanMakanan screen instead. The progress dialog is dismissed before either path.
     */
    private void load_kuliner(String id) {
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "kuliner/json_get_kuliner/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kuliner_id", id)
                .addBodyParameter("latitude", _sessionManager.getValue(Dashboard.this,"LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(Dashboard.this,"LONGITUDE"))
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        pDialog.dismiss();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                final JSONObject object = response.getJSONObject(i);
                                Intent intent = new Intent(Dashboard.this, DetailKuliner.class);
                                intent.putExtra("TITLE", _global_function.Stripslashes(object.getString("nama_kuliner")));
                                intent.putExtra("KULINER_ID", object.getString("id"));
                                intent.putExtra("NAMA_KULINER", _global_function.Stripslashes(object.getString("nama_kuliner")));
                                intent.putExtra("ALAMAT", object.getString("alamat"));
                                intent.putExtra("HARI_KERJA", object.getString("hari_kerja"));
                                intent.putExtra("JAM_BUKA", object.getString("jam_buka"));
                                intent.putExtra("JAM_TUTUP", object.getString("jam_tutup"));
                                intent.putExtra("DISTANCE", _global_function.DistanceRoundKilometer(object.getString("distance")) + " Km");
                                // LOCATION is latitude and longitude joined by a comma: -6.2 and
                                // 106.8 give "-6.2,106.8".
                                intent.putExtra("LOCATION",object.getString("latitude") + "," + object.getString("longitude"));
                                intent.putExtra("IMAGE", object.getString("image"));
                                intent.putExtra("RATING", object.getString("rating"));
                                intent.putExtra("KABUPATEN", object.getString("kabupaten"));

                                // CATEGORY and MENU_ID are the same constants for every outlet
                                // opened through a link.
                                intent.putExtra("CATEGORY", "1");
                                intent.putExtra("MENU_ID", "-");
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            Log.e("Query Exception", e.toString());
                            Intent intent=new Intent(Dashboard.this,PesanMakanan.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();

                        Intent intent=new Intent(Dashboard.this,PesanMakanan.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Unlike food and charity links, an event link opens without a request here; only the id is
     * passed on, as str_event_id.
     */
    private void load_event(String event_id) {
        Intent intent=new Intent(Dashboard.this, EventInfo.class);
        intent.putExtra("str_event_id",event_id);
        startActivity(intent);
    }

    /**
     * Opens the detail screen of one charity item, following the same pattern as load_kuliner: one
     * SedekahDetail activity per array element, none for an empty array, and the general Sedekah
     * screen when parsing fails or the request errors. The title is passed through Stripslashes
     * while the description is passed as received.
     */
    private void load_sedekah(String id) {
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "sedekah/json_get_sedekah/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("sedekah_id", id)
                .addBodyParameter("latitude", _sessionManager.getValue(Dashboard.this,"LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(Dashboard.this,"LONGITUDE"))
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        pDialog.dismiss();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                final JSONObject objectInner = response.getJSONObject(i);
                                Intent intent = new Intent(Dashboard.this, SedekahDetail.class);
                                intent.putExtra("ID", objectInner.getString("id"));
                                intent.putExtra("IMAGE", objectInner.getString("image"));
                                intent.putExtra("JUDUL", _global_function.Stripslashes(objectInner.getString("judul")));
                                intent.putExtra("DESKRIPSI", objectInner.getString("deskripsi"));
                                intent.putExtra("DONASI_TERKUMPUL", objectInner.getString("jumlah_terkumpul"));
                                intent.putExtra("OPEN_DONASI", objectInner.getString("tgl_open_donasi"));
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            Log.e("Query Exception", e.toString());
                            Intent intent=new Intent(Dashboard.this,Sedekah.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();

                        Intent intent=new Intent(Dashboard.this,Sedekah.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Builds the session, views and adapters, then starts location. The lists behind the adapters
     * are kept as fields and filled in place later, so each adapter shows new items after
     * notifyDataSetChanged without being recreated. The login check runs early and in the
     * background; its reply may log the user out while the rest of the screen is still loading.
     */
    private void init() {
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        String input = "a,b,c,d";

        // Pisahkan berdasarkan tanda koma
        String[] parts = input.split(",");

        ArrayList<String> hasil = new ArrayList<>();

        for (String part : parts) {
            Log.e("tes", part);
        }

        // Waits for the push token, then asks the server whether this client and device are still
        // signed in.
        check_is_login(session.get("ID"),session.get("IMEI"));

        pDialog = new _pDialog(this, "Mohon Tunggu...");
        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);



        // The badge layout is inflated into the second bottom-navigation item (index 1) and
        // attached to it; the cast assumes the navigation view's first child is its menu view.
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navView.getChildAt(0);
        View v = bottomNavigationMenuView.getChildAt(1);
        BottomNavigationItemView itemView = (BottomNavigationItemView) v;

        View badge = LayoutInflater.from(this).inflate(R.layout.notification_badge,
                itemView, true);

        notifications_badge = badge.findViewById(R.id.notifications_badge);

        adsDashboardModels = new ArrayList<>();
        adsDashboardAdapter = new AdsDashboardAdapter(adsDashboardModels, this);
        adsDashboardPager = (AutoScrollViewPager)findViewById(R.id.adsPager);
        adsDashboardPager.setAdapter(adsDashboardAdapter);
        // The banner pager turns every 6000 ms and, with cycling on, wraps from the last page back
        // to the first.
        adsDashboardPager.startAutoScroll(6*1000);
        adsDashboardPager.setInterval(6*1000);
        adsDashboardPager.setCycle(true);

        sedekahModels = new ArrayList<>();
        sedekahAdapter=new SedekahDashboardAdapter(this,sedekahModels);

        sedekahPager = (RecyclerView)findViewById(R.id.sedekahPager);
        sedekahPager.setAdapter(sedekahAdapter);
        // Charity items scroll horizontally in one row, with page dots drawn by the item
        // decoration.
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        sedekahPager.setLayoutManager(horizontalLayoutManagaer);
        sedekahPager.addItemDecoration(new CirclePagerIndicatorDecoration());


        swipeRefreshTransaksi = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshTransaksi);
        transaksiRecyclerShimmer = findViewById(R.id.recyclerShimmerTransaksi);
        transaksiRecyclerModels = new ArrayList<>();
        transaksiRecyclerAdapter = new TransaksiRecyclerAdapter(this, transaksiRecyclerModels);
        final RecyclerView rvTransaksi = (RecyclerView) findViewById(R.id.recycler_view_transaksi);
        rvTransaksi.setLayoutManager(new LinearLayoutManager(this));
        rvTransaksi.setAdapter(transaksiRecyclerAdapter);

        // Fires the navigation listener for the dashboard tab, so the normal or banned panel is
        // chosen from the stored ISBANNED value before any server reply arrives.
        showDashboard();

        txtNoTelp=findViewById(R.id.txtNoTelp);
        txtSaldo=findViewById(R.id.txtSaldo);
        txtCoin=findViewById(R.id.txtCoin);
        coin_container=findViewById(R.id.coin_container);

        txtFullName=findViewById(R.id.txtFullName);
        txtEmail=findViewById(R.id.txtEmail);
        txtNoTelp=findViewById(R.id.txtNoTelp);

        // Both location sources are started; the first fix the server accepts sets is_getLocation
        // and stops further processing from either.
        network_location();
        saveLocation();
    }

    /**
     * Wires click and refresh listeners. Most taps only open another activity; logout and reset
     * PIN go to the server first.
     */
    private void setFind() {
        swipeRefreshTransaksi.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay still defers the reload to a later turn of the main looper instead
                // of running it inside the refresh callback.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                show_transaksi();
                            }
                        },
                        0);
            }
        });

        findViewById(R.id.history_transaksi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RiwayatTransaksi.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.pin_active_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Deposit.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.topupSaldo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Deposit.class);
                startActivity(intent);
            }
        });

        // Logout asks for confirmation first; only 'Ya' calls logout, which clears the local
        // session only after the server reports success.
        findViewById(R.id.btnKeluar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(Dashboard.this).create();
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

                @SuppressLint("InflateParams") View dialog_view = inflater.inflate(R.layout.template_confirm, null);

                Button btnYa = dialog_view.findViewById(R.id.btnYa);
                Button btnTidak = dialog_view.findViewById(R.id.btnTidak);

                TextView txt_content = dialog_view.findViewById(R.id.txt_content);
                txt_content.setText("Logout dari akun ini ?");

                btnYa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        logout(session.get("ID"),session.get("IMEI"));
                    }
                });

                btnTidak.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(dialog_view);
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        });

        findViewById(R.id.riwayatPerangkatTerhubung).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RiwayatPerangkat.class);
                startActivity(intent);
            }
        });

        // Coin history is a server page shown in WebViewSite, with the cached session ID as the id
        // extra.
        findViewById(R.id.riwayatMutasiCoin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                intent.putExtra("title", "Mutasi coinMiroto");
                intent.putExtra("url", _global_function.API_URL + "web_view/mutasi_coin");
                intent.putExtra("id", session.get("ID"));
                startActivity(intent);
            }
        });

        findViewById(R.id.riwayatMutasiSaldo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MutasiSaldo.class);
                startActivity(intent);
            }
        });

        // Activating the balance and editing the profile both open PINClient, differing only in
        // the command extra.
        findViewById(R.id.btnAktifkanSaldo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PINClient.class);
                intent.putExtra("command", "aktifkan_saldo");
                startActivity(intent);
            }
        });

        findViewById(R.id.editUser).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PINClient.class);
                intent.putExtra("command", "edit_user");
                startActivity(intent);
            }
        });

        findViewById(R.id.masukanSaran).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MasukanSaran.class);
                startActivity(intent);
            }
        });

        // Reset PIN first asks the server whether a request is pending; see
        // check_is_pin_reset_request.
        findViewById(R.id.resetPIN).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                check_is_pin_reset_request(session.get("ID"),session.get("IMEI"));
            }
        });

        findViewById(R.id.blocked_driver).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Blocked.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.ketentuan_layanan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                intent.putExtra("title", "Ketentuan Layanan");
                intent.putExtra("url", _global_function.API_URL + "web_view/ketentuan_layanan");
                intent.putExtra("id", session.get("ID"));
                startActivity(intent);
            }
        });

        findViewById(R.id.kebijakan_privasi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                intent.putExtra("title", "Kebijakan Privasi");
                intent.putExtra("url", _global_function.API_URL + "web_view/kebijakan_privasi_miroto");
                intent.putExtra("id", session.get("ID"));
                startActivity(intent);
            }
        });

        // Opening the market: URI throws when no installed app handles it; the catch shows a toast
        // instead of letting the tap crash the screen.
        findViewById(R.id.penilaian).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=id.miroto.client"));

                    startActivity(intent);
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(),"Terjadi kesalahan, kemungkinan tidak terpasang playstore di perangkat anda", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Makes a fresh list and adapter and attaches them to the menu RecyclerView, replacing
     * whatever grid was shown. It also resets IS_BENTOR to '0'; the callers store their final
     * value after filling. The second setLayoutManager call wins, so the menu is a 4-column grid.
     */
    private void install_menu_view() {
        _sessionManager.setValue(Dashboard.this,"IS_BENTOR","0");

        recyclerMenuModels = new ArrayList<>();
        recyclerMenuAdapter = new ListMenu(this, recyclerMenuModels);
        RecyclerView rvMenu = (RecyclerView) findViewById(R.id.recycler_menu);
        rvMenu.setLayoutManager(new LinearLayoutManager(this));
        rvMenu.setHasFixedSize(true);
        rvMenu.setAdapter(recyclerMenuAdapter);
        rvMenu.setNestedScrollingEnabled(false);
        rvMenu.setLayoutManager(new GridLayoutManager(Dashboard.this,4));
    }

    /**
     * Default grid: 11 fixed tiles plus draivupdate when UPDATE_AVAILABLE is '1' or draivother
     * otherwise, 12 tiles in all, three full rows of four. IS_BENTOR ends as '0'.
     */
    private void load_recycler_menu_default() {
        install_menu_view();
        recyclerMenuAdapter.clearItem();
        recyclerMenuModels.add(new ListMenuModel("draivbike"));
        recyclerMenuModels.add(new ListMenuModel("draivcar"));
        recyclerMenuModels.add(new ListMenuModel("draivfood"));
        recyclerMenuModels.add(new ListMenuModel("draivsend"));
        recyclerMenuModels.add(new ListMenuModel("draivshop"));
        recyclerMenuModels.add(new ListMenuModel("draivpickup"));
        recyclerMenuModels.add(new ListMenuModel("draivwash"));
        recyclerMenuModels.add(new ListMenuModel("draivvoucher"));
        recyclerMenuModels.add(new ListMenuModel("draivgift"));
        recyclerMenuModels.add(new ListMenuModel("draivevent"));
        recyclerMenuModels.add(new ListMenuModel("tripedia"));

        if(session.get("UPDATE_AVAILABLE").equals("1")){
            recyclerMenuModels.add(new ListMenuModel("draivupdate"));
        } else {
            recyclerMenuModels.add(new ListMenuModel("draivother"));
        }

        recyclerMenuAdapter.notifyDataSetChanged();

        _sessionManager.setValue(Dashboard.this,"IS_BENTOR","0");
    }

    /**
     * Bentor grid: the default tiles with draivbentor after draivbike, 12 fixed tiles, plus
     * draivupdate only when an update exists. No draivother tile is added, so the grid has 12
     * tiles without an update and 13 with one. IS_BENTOR is stored as '1'.
     */
    private void load_recycler_menu_bentor() {
        install_menu_view();
        recyclerMenuAdapter.clearItem();
        recyclerMenuModels.add(new ListMenuModel("draivbike"));
        recyclerMenuModels.add(new ListMenuModel("draivbentor"));
        recyclerMenuModels.add(new ListMenuModel("draivcar"));
        recyclerMenuModels.add(new ListMenuModel("draivfood"));
        recyclerMenuModels.add(new ListMenuModel("draivsend"));
        recyclerMenuModels.add(new ListMenuModel("draivshop"));
        recyclerMenuModels.add(new ListMenuModel("draivpickup"));
        recyclerMenuModels.add(new ListMenuModel("draivwash"));
        recyclerMenuModels.add(new ListMenuModel("draivvoucher"));
        recyclerMenuModels.add(new ListMenuModel("draivgift"));
        recyclerMenuModels.add(new ListMenuModel("draivevent"));
        recyclerMenuModels.add(new ListMenuModel("tripedia"));

        if(session.get("UPDATE_AVAILABLE").equals("1")){
            recyclerMenuModels.add(new ListMenuModel("draivupdate"));
        }

        recyclerMenuAdapter.notifyDataSetChanged();

        _sessionManager.setValue(Dashboard.this,"IS_BENTOR","1");
    }

    /**
     * Bentor grid without draivcar: 11 fixed tiles plus draivupdate or draivother, 12 in all, with
     * IS_BENTOR stored as '1'.
     */
    private void load_recycler_menu_bentor_without_car() {
        install_menu_view();
        recyclerMenuAdapter.clearItem();
        recyclerMenuModels.add(new ListMenuModel("draivbike"));
        recyclerMenuModels.add(new ListMenuModel("draivbentor"));
        recyclerMenuModels.add(new ListMenuModel("draivfood"));
        recyclerMenuModels.add(new ListMenuModel("draivsend"));
        recyclerMenuModels.add(new ListMenuModel("draivshop"));
        recyclerMenuModels.add(new ListMenuModel("draivpickup"));
        recyclerMenuModels.add(new ListMenuModel("draivwash"));
        recyclerMenuModels.add(new ListMenuModel("draivvoucher"));
        recyclerMenuModels.add(new ListMenuModel("draivgift"));
        recyclerMenuModels.add(new ListMenuModel("draivevent"));
        recyclerMenuModels.add(new ListMenuModel("tripedia"));

        if(session.get("UPDATE_AVAILABLE").equals("1")){
            recyclerMenuModels.add(new ListMenuModel("draivupdate"));
        } else {
            recyclerMenuModels.add(new ListMenuModel("draivother"));
        }

        recyclerMenuAdapter.notifyDataSetChanged();

        _sessionManager.setValue(Dashboard.this,"IS_BENTOR","1");
    }

    /**
     * Rebuilds the service menu only when the session's feature list, service or update flag
     * differs from the last one applied. This lets it be called on every resume and after each location save without
     * redrawing the grid.
     */
    private void service_switch() {
        session = sessionManager.getSession();//Refresh data
        String fitur_list = session.get("FITURLIST");
        // Example: features "draivbike,draivfood", service bike and flag 0 give
        // "draivbike,draivfood|bike|0"; when cek_saldo flips the flag to 1 the key changes, so the
        // next call rebuilds the grid.
        String switch_key = fitur_list + "|" + session.get("SERVICE") + "|" + session.get("UPDATE_AVAILABLE");
        if(latest_switch.equals(switch_key)){
            return; //Tidak ada perubahan list fitur, maka hentikan proses
        }

        // With two or more comma-separated entries the server's list defines the grid in its own
        // order; a single entry, such as '-' stored when the server sent none, falls back to the
        // service-based layouts.
        String[] parts = fitur_list.split(",");
        if(parts.length > 1){
            install_menu_view();
            recyclerMenuAdapter.clearItem();
            for (String part : parts) {
                // Entries not in ListMenu.FITUR_LIST are skipped, and in this branch the update
                // tile appears only if the server list itself names it.
                if(ListMenu.FITUR_LIST.contains(part)){
                    recyclerMenuModels.add(new ListMenuModel(part));
                }
            }
            recyclerMenuAdapter.notifyDataSetChanged();
        } else {
            String _SERVICE = session.get("SERVICE");
            if(_SERVICE.equals(latest_switch)){
                return; // hentikan proses
            }
            // bentor and bentorwithoutcar select their layouts; any other service value uses the
            // default grid.
            if(_SERVICE.equals("bentor")){
                load_recycler_menu_bentor();
            } else if(_SERVICE.equals("bentorwithoutcar")){
                load_recycler_menu_bentor_without_car();
            } else {
                load_recycler_menu_default();
            }
        }
        // Recorded only after a rebuild, so the early returns above leave the previous key in
        // place.
        latest_switch = switch_key;
    }

    /**
     * Tells the server this client and device are leaving. Only a 'true' status clears the local
     * session and opens the login screen; any other status shows a failure toast, and a network
     * error shows the offline message, so the user stays signed in for both.
     */
    private void logout(String client_id,String imei) {
        AndroidNetworking.post(_global_function.API_URL + "user_client/json_logout/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("imei", imei)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getString("status").equals("true")){
                                logout_device();
                            } else {
                                Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan sistem. Logout Gagal.", Toast.LENGTH_LONG).show();
                            }
                            pDialog.dismiss();
                        } catch (JSONException ex) {
                            Log.e("Query Exception", ex.toString());
                            pDialog.dismiss();
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Clicking the menu item, rather than toggling panels here, routes through the navigation
     * listener so the selected tab and the visible panel stay in step.
     */
    private void showDashboard() {
        navView.findViewById(R.id.menuDashboard).performClick();
    }

    /**
     * Replaces the order list with the server's current list. As soon as any reply arrives the
     * adapter is cleared and the shimmer and refresh spinner stop. On 'true' each result row
     * becomes a TransaksiRecyclerModel and the badge shows the row count; another status hides the
     * badge and shows the empty-state view, and a parse failure shows the empty-state view too. A
     * network error keeps the old rows and only stops the loading indicators.
     */
    private void show_transaksi() {
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_json_list/")
                .addBodyParameter("client_id", session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Clearing first means every reply replaces, never appends to, the rows
                        // from the previous load.
                        transaksiRecyclerAdapter.clearItem();
                        transaksiRecyclerShimmer.setVisibility(View.GONE);
                        swipeRefreshTransaksi.setRefreshing(false);
                        try {
                            if(response.getString("status").equals("true")){
                                findViewById(R.id.no_transaction).setVisibility(View.GONE);
                                JSONArray result_array = response.getJSONArray("result");
                                for (int i = 0; i < result_array.length(); i++) {
                                    JSONObject objectInner = result_array.getJSONObject(i);
                                    String id = objectInner.getString("id");
                                    String orderId = objectInner.getString("order_id");
                                    String driverId = objectInner.getString("driver_id");
                                    String serviceId = objectInner.getString("service_id");
                                    String namaLengkap = objectInner.getString("nama_lengkap");
                                    String namaMitra = objectInner.getString("nama_mitra");
                                    String orderTimeZone = objectInner.getString("order_timezone");
                                    String category = objectInner.getString("category");
                                    String from_address = objectInner.getString("from_address");
                                    String to_address = objectInner.getString("to_address");
                                    String status = objectInner.getString("status");

                                    transaksiRecyclerModels.add(new TransaksiRecyclerModel(id, orderId, driverId, serviceId, namaLengkap, namaMitra, orderTimeZone, category, from_address, to_address, status));
                                    transaksiRecyclerAdapter.notifyDataSetChanged();
                                }
                                show_badge_transaksi(result_array.length());

                            } else {
                                show_badge_transaksi(0);
                                findViewById(R.id.no_transaction).setVisibility(View.VISIBLE);
                                transaksiRecyclerAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            findViewById(R.id.no_transaction).setVisibility(View.VISIBLE);
                            transaksiRecyclerAdapter.notifyDataSetChanged();
                            Log.e("Query Exception", ex.toString());
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        transaksiRecyclerShimmer.setVisibility(View.GONE);
                        swipeRefreshTransaksi.setRefreshing(false);
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Example: size 3 shows '3'; size 0 hides the badge, though its text is still set to '0'.
     */
    @SuppressLint("SetTextI18n")
    private void show_badge_transaksi(int size){
        notifications_badge.setText(String.valueOf(size));
        if(size > 0){
            notifications_badge.setVisibility(View.VISIBLE);
        } else {
            notifications_badge.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes balance, coin, ban state and server settings, and decides whether an update is
     * offered. The installed versionCode, or 0 if the lookup fails, is sent and compared with
     * last_version from the reply. Balance and coin are stored and shown formatted. The ban panels
     * are switched only when the reply differs from the stored ISBANNED. Each value is saved by
     * its own create call, so the cached session is reread after those writes.
     */
    @SuppressLint("SetTextI18n")
    private void cek_saldo() {
        int verCode = 0;
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final int finalVersionCode = verCode;

        AndroidNetworking.post(_global_function.API_URL + "user_client/cek_saldo/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("os", "android")
                .addBodyParameter("version_code", String.valueOf(finalVersionCode))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getString("status").equals("true")){
                                session = sessionManager.getSession();//Refresh data
                                String balance = response.getString("balance");
                                String coin = response.getString("coin");
                                String draivrent_caption = response.getString("draivrent_caption");
                                int last_version = Integer.parseInt(response.getString("last_version"));
                                String update_available = session.get("UPDATE_AVAILABLE");

                                // Example: installed 40 and last_version 42 with UPDATE_AVAILABLE
                                // '0' stores '1', and service_switch adds the update tile;
                                // installed 42 or later with '1' stores '0' and the tile goes. A
                                // versionCode of 0 never raises the flag.
                                if(finalVersionCode < last_version){
                                    if ("0".equals(update_available) && finalVersionCode > 0){
                                        _sessionManager.setValue(Dashboard.this,"UPDATE_AVAILABLE","1");
                                        service_switch(); //  Sambil membawa UPDATE_AVAILABLE untuk memuculkan menu update
                                    }
                                } else {
                                    if ("1".equals(update_available)){
                                        _sessionManager.setValue(Dashboard.this,"UPDATE_AVAILABLE","0");
                                        service_switch(); // Untuk Hilangkan menu update
                                    }
                                }


                                sessionManager.createBalanceSession(balance);
                                sessionManager.createCoinSession(coin);
                                sessionManager.createMirotoRentCaption(draivrent_caption);
                                txtSaldo.setText(_global_function.FormatRupiah(balance));
                                txtCoin.setText(_global_function.FormatCoin(coin));


                                // Only '0' and '1' are acted on; any other is_banned value leaves
                                // the stored state and the panels unchanged.
                                if(response.getString("is_banned").equals("0")){
                                    if(!session.get("ISBANNED").equals("0")){
                                        sessionManager.createIsBannedSession("0");
                                        session = sessionManager.getSession();//Refresh data
                                        findViewById(R.id.fragment_dashboard).setVisibility(View.VISIBLE);
                                        findViewById(R.id.fragment_dashboard_banned).setVisibility(View.GONE);
                                    }
                                } else if(response.getString("is_banned").equals("1")){
                                    if(!session.get("ISBANNED").equals("1")){
                                        sessionManager.createIsBannedSession("1");
                                        session = sessionManager.getSession();//Refresh data
                                        findViewById(R.id.fragment_dashboard).setVisibility(View.GONE);
                                        findViewById(R.id.fragment_dashboard_banned).setVisibility(View.VISIBLE);
                                    }
                                }

                                // firebase_server is kept only when longer than 3 characters and
                                // upload_path only when non-empty, so a blank field in the reply
                                // keeps the stored value.
                                String firebase_server = response.getString("firebase_server");
                                if(firebase_server.length() > 3){
                                    sessionManager.createFirebaseServer(firebase_server);
                                }
                                String upload_path = response.getString("upload_path");
                                if(!upload_path.isEmpty()){
                                    sessionManager.createUploadPath(upload_path);
                                }
                                session = sessionManager.getSession();//Refresh data
                                // cek_update is raised before link_update is tested, so a link of
                                // 3 characters or fewer also uses up the one check for this
                                // instance and no prompt follows on later resumes.
                                if(cek_update==0){
                                    cek_update++;
                                    String link_update = response.getString("link_update");
                                    String update_text = response.getString("update_text");
                                    if(link_update.length()>3){
                                        confirm_update(link_update,update_text);
                                    }
                                }
                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Log.e("Query Exception", ex.toString());
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
    }

    private void confirm_update(String link, String txt_update) {
        final AlertDialog alertDialog = new AlertDialog.Builder(Dashboard.this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

        @SuppressLint("InflateParams") View dialog_view = inflater.inflate(R.layout.template_confirm, null);

        Button btnYa = dialog_view.findViewById(R.id.btnYa);
        Button btnTidak = dialog_view.findViewById(R.id.btnTidak);

        btnYa.setText("Ya");
        btnTidak.setText("Nanti saja");
        TextView txt_content = dialog_view.findViewById(R.id.txt_content);
        txt_content.setText(txt_update);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Uri webpage = Uri.parse(link);

                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    webpage = Uri.parse("https://" + link);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialog_view);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Handles deep links delivered to an existing instance. setIntent makes later getIntent calls,
     * including the extras read in onPostResume, see this intent. A URI equal to the last one
     * handled here is skipped; onCreate does not record its URI in last_deeplink_uri, so the same
     * link arriving again through this method is handled once more.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Uri data = getIntent().getData();
        if(data != null){
            if(!data.equals(last_deeplink_uri)){
                last_deeplink_uri = data;
                String fixUrl = data.getPath();
                fixUrl = fixUrl.substring(1);
                load_link(fixUrl);
            }
        }
    }

    /**
     * Runs after each resume. Without a stored ID or a passing checkLogin it clears the session
     * and opens the login screen. Otherwise it consumes one-shot intent extras, reapplies the
     * menu, shows cached profile values at once and then starts the order and balance requests
     * whose replies overwrite them. Banners and charity items reload only while their flags are
     * '1'.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Fresh snapshot: other screens may have changed the session while this one was paused.
        session = sessionManager.getSession();
        if (session.get("ID")==null || !sessionManager.checkLogin()) {
            logout_device();
        } else {
            String is_open_ticket = getIntent().getStringExtra("is_open_ticket");
            if (is_open_ticket != null) {
                if(is_open_ticket.equals("1")){
                    // Removing the extra makes the ticket screen open once per intent rather than
                    // on every resume.
                    getIntent().removeExtra("is_open_ticket");

                    Intent intent=new Intent(Dashboard.this, EventDashboard.class);
                    intent.putExtra("is_open_ticket","1");
                    startActivity(intent);
                }
            }

            // Costs little when nothing changed, because service_switch compares its key before
            // touching the grid.
            service_switch();
            requestAppPermission();

            txtFullName.setText(session.get("FULLNAME"));
            txtEmail.setText(session.get("EMAIL"));
            txtNoTelp.setText(session.get("PHONENUMBER"));
            txtSaldo.setText(_global_function.FormatRupiah(session.get("BALLANCE")));
            txtCoin.setText(_global_function.FormatCoin(session.get("COIN")));
            show_transaksi();
            cek_saldo();

            // RATING_APP '1' shows the rating dialog; both of its buttons store '0', so it does
            // not return on the next resume.
            if(session.get("RATING_APP").equals("1")){
                ratingMiroto(getCurrentFocus());
            }

            if(session.get("RELOAD_SEDEKAH").equals("1")){
                loadPagerSedekah();
            }

            if(session.get("RELOAD_DASHBOARD_BANNER").equals("1")){
                loadPagerAds();
            }

            // IS_PIN_ACTIVE '1' shows the active-balance block; any other value shows the block
            // offering activation.
            if(session.get("IS_PIN_ACTIVE").equals("1")){
                findViewById(R.id.pin_active_container).setVisibility(View.VISIBLE);
                findViewById(R.id.pin_non_active_container).setVisibility(View.GONE);
            } else {
                findViewById(R.id.pin_active_container).setVisibility(View.GONE);
                findViewById(R.id.pin_non_active_container).setVisibility(View.VISIBLE);
            }
            // SHOW_ORDER '1' switches to the order tab once; the extra is removed after the click
            // so later resumes stay on the current tab.
            if(getIntent().getStringExtra("SHOW_ORDER") != null && getIntent().getStringExtra("SHOW_ORDER").equals("1")){
                navView.findViewById(R.id.menuTransaksi).performClick();
                getIntent().removeExtra("SHOW_ORDER");
            }
        }
    }

    /**
     * Unregisters the command receiver and stops both location sources. The platform listener is
     * removed only here, because a successful location post stops only the fused updates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unreg_service_broadcaster();
        if(locationProviderClient != null){
            locationProviderClient.removeLocationUpdates(locationCallbacks);
        }
        if(platformLocationListener != null){
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if(manager != null){
                manager.removeUpdates(platformLocationListener);
            }
        }
    }

    /**
     * Fetches banners for the stored region (KABUPATEN, or '-' when none) and coordinates. Any
     * reply clears the reload flag and the old banners; an error sets the flag to '1' again so the
     * next resume retries. An empty array shows a single default.jpg banner so the pager is never
     * left blank.
     */
    private void loadPagerAds() {
        session = sessionManager.getSession();
        String current_city = session.get("KABUPATEN");
        if(null == current_city) current_city ="-";

        Calendar calendar = Calendar.getInstance();
        // Today is formatted and parsed back with the same pattern, so both it and expire_date
        // become midnight of their day; a banner whose expire_date is today still counts as
        // unexpired.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = simpleDateFormat.format(calendar.getTime());

        AndroidNetworking.post(_global_function.API_URL + "dashboard_banner/json_list/")
                .addBodyParameter("_kabupaten", current_city)
                .addBodyParameter("latitude", session.get("LATITUDE"))
                .addBodyParameter("longitude", session.get("LONGITUDE"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        _sessionManager.setValue(Dashboard.this,"RELOAD_DASHBOARD_BANNER","0");
                        adsDashboardAdapter.clearItem();
                        if(response.length() > 0){
                            try{
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject objectInner = response.getJSONObject(i);
                                    String img_uri;
                                    String img_link = objectInner.getString("link");
                                    String img_jenis = objectInner.getString("jenis");
                                    String exp_date = objectInner.getString("expire_date");
                                    Long date_now = null;
                                    Long date_expired = null;
                                    try {
                                        Date dateToday = simpleDateFormat.parse(today);
                                        Date dateExpired = simpleDateFormat.parse(exp_date);
                                        date_now = dateToday.getTime();
                                        date_expired = dateExpired.getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // image_default is used when either date fails to parse, the
                                    // banner has expired, or image_ads has 4 or fewer characters;
                                    // otherwise image_ads.
                                    if(date_now == null || date_expired == null || date_now > date_expired || objectInner.getString("image_ads").length() <= 4){
                                        img_uri = objectInner.getString("image_default");
                                    } else {
                                        img_uri = objectInner.getString("image_ads");
                                    }

                                    // A chosen image name of 4 or fewer characters drops the
                                    // banner from the pager entirely.
                                    if(img_uri.length() > 4){
                                        adsDashboardModels.add(new AdsDashboardModel(img_uri, img_link, img_jenis));
                                    }
                                }
                                adsDashboardAdapter.notifyDataSetChanged();
                                findViewById(R.id.shimmerAds).setVisibility(View.GONE);
                                findViewById(R.id.adsPager).setVisibility(View.VISIBLE);

                                // The dots are attached only when the reply has more than one
                                // element, counted before banners with short image names are
                                // dropped.
                                if(response.length() > 1){
                                    CircleIndicator indicaator = findViewById(R.id.adsIndicator);
                                    indicaator.setViewPager(adsDashboardPager);
                                }

                            } catch(JSONException e){
                                e.printStackTrace();
                            }
                        } else {
                            adsDashboardModels.add(new AdsDashboardModel("default.jpg","",""));
                            adsDashboardAdapter.notifyDataSetChanged();
                            findViewById(R.id.shimmerAds).setVisibility(View.GONE);
                            findViewById(R.id.adsPager).setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        _sessionManager.setValue(Dashboard.this,"RELOAD_DASHBOARD_BANNER","1");
                        Log.e("E", anError.toString());
                    }
                });
    }

    /**
     * Fetches charity items for the stored region. A non-empty reply replaces the items and clears
     * RELOAD_SEDEKAH; an empty one hides the section but leaves the flag as it was, so while it is
     * '1' every resume asks again. An error sets the flag to '1'. Each item's period is the open
     * and close dates formatted by IndonesiaTglLong and joined with ' s/d '.
     */
    private void loadPagerSedekah() {
        session = sessionManager.getSession();
        String current_city = session.get("KABUPATEN");
        if(null == current_city) current_city ="-";

        AndroidNetworking.post(_global_function.API_URL + "sedekah/json_list/")
                .addBodyParameter("_kabupaten", current_city)
                .addBodyParameter("latitude", session.get("LATITUDE"))
                .addBodyParameter("longitude", session.get("LONGITUDE"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if(response.length() > 0) {
                            sedekahAdapter.clearItem();
                            _sessionManager.setValue(Dashboard.this,"RELOAD_SEDEKAH","0");
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject objectInner = response.getJSONObject(i);
                                    String sedekah_id = objectInner.getString("id");
                                    String sedekah_image = objectInner.getString("image");
                                    String sedekah_judul = objectInner.getString("judul");
                                    String sedekah_deskripsi = objectInner.getString("deskripsi");
                                    String sedekah_terkumpul = objectInner.getString("jumlah_terkumpul");
                                    String periode_donasi = _global_function.IndonesiaTglLong(objectInner.getString("tgl_open_donasi")) + " s/d " + _global_function.IndonesiaTglLong(objectInner.getString("tgl_close_donasi"));

                                    sedekahModels.add(new SedekahDashboardModel(sedekah_id, sedekah_image, sedekah_judul, sedekah_deskripsi, sedekah_terkumpul, periode_donasi));
                                    sedekahAdapter.notifyDataSetChanged();
                                }
                                findViewById(R.id.sedekah_container).setVisibility(View.VISIBLE);
                                findViewById(R.id.shimmerSedekah).setVisibility(View.GONE);
                                findViewById(R.id.sedekahPager).setVisibility(View.VISIBLE);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            findViewById(R.id.sedekah_container).setVisibility(View.GONE);
                            findViewById(R.id.sedekahPager).setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        _sessionManager.setValue(Dashboard.this,"RELOAD_SEDEKAH","1");
                        Log.e("E", anError.toString());
                    }
                });
    }

    /**
     * Validates the session against the server with the current push token. The request waits for
     * the token, and a null token is sent as '-'. If the reply has is_login '0' or count_result
     * '0', the full logout runs, which calls the server and then clears the local session. Errors
     * are only logged, so an unreachable server leaves the user signed in.
     */
    private void check_is_login(String id,String imei) {
        deviceToken = null;

        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        deviceToken = s;

                        if(deviceToken == null)  {
                            deviceToken = "-";        }

                        AndroidNetworking.post(_global_function.API_URL + "user_client/json_check_is_login/")
                                .addBodyParameter("client_id", id)
                                .addBodyParameter("imei", imei)
                                .addBodyParameter("deviceToken", deviceToken)
                                .setPriority(Priority.LOW)
                                .build()
                                .getAsJSONObject(new JSONObjectRequestListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            if(response.getString("is_login").equals("0") || response.getString("count_result").equals("0")){
                                                logout(session.get("ID"),session.get("IMEI"));
                                            }
                                        } catch (JSONException ex) {
                                            Log.e("Query Exception", ex.toString());
                                            ex.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onError(ANError anError) {
                                        Log.e("Query Exception", anError.toString());
                                    }
                                });
                    }
                });
    }

    /**
     * Asks the server to mail a PIN reset confirmation. The progress dialog cannot be cancelled
     * while waiting. Only a 'true' status gives a toast; any other status closes the dialog
     * without a message, and a network error shows a generic toast.
     */
    private void kirim_email_reset_pin(String id,String fullname,String email,String imei) {
        pDialog.setCancelable(false);
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "user_client/json_email_reset_pin/")
                .addBodyParameter("client_id", id)
                .addBodyParameter("nama", fullname)
                .addBodyParameter("email", email)
                .addBodyParameter("imei", imei)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            if(response.getString("status").equals("true")){
                                Toast.makeText(getApplicationContext(), "Verifikasi reset PIN telah terkirim", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_SHORT).show();
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Checks whether a reset request is already pending. result '1' opens PIN with command
     * reset_pin and blank registration extras; any other result asks whether to send the
     * confirmation mail to the stored EMAIL, and 'Kirim' calls kirim_email_reset_pin.
     */
    private void check_is_pin_reset_request(String client_id,String imei) {
        pDialog.setCancelable(false);
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "user_client/check_is_pin_reset_request/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("imei", imei)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if(response.getString("result").equals("1")){
                                Intent intent=new Intent(getApplicationContext(),PIN.class);
                                intent.putExtra("command", "reset_pin");
                                intent.putExtra("namaLengkap", "");
                                intent.putExtra("email", "");
                                intent.putExtra("phoneNumber", "");
                                // The File cast selects the Serializable overload of putExtra,
                                // which takes the null value.
                                intent.putExtra("foto_identitas", (File) null);
                                intent.putExtra("sdk", "");
                                intent.putExtra("model", "");
                                intent.putExtra("manufacturer", "");
                                intent.putExtra("imei", "");
                                startActivity(intent);
                            } else {

                                final AlertDialog alertDialog = new AlertDialog.Builder(Dashboard.this).create();
                                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

                                @SuppressLint("InflateParams") View dialog_view = inflater.inflate(R.layout.template_confirm, null);

                                Button btnYa = dialog_view.findViewById(R.id.btnYa);
                                Button btnTidak = dialog_view.findViewById(R.id.btnTidak);

                                btnYa.setText("Kirim");
                                btnTidak.setText("Batal");
                                TextView txt_content = dialog_view.findViewById(R.id.txt_content);
                                txt_content.setText("Konfirmasi reset PIN akan dikirim ke "+session.get("EMAIL"));

                                btnYa.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        kirim_email_reset_pin(session.get("ID"),session.get("FULLNAME"),session.get("EMAIL"),session.get("IMEI"));

                                    }
                                });

                                btnTidak.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.setView(dialog_view);
                                alertDialog.setCancelable(true);
                                alertDialog.show();
                            }
                            pDialog.dismiss();
                        } catch (JSONException ex) {
                            Log.e("Query Exception", ex.toString());
                            pDialog.dismiss();
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Log.e("Query Exception Error", anError.toString());
                    }
                });
    }

    /**
     * Clears the local session and starts the login screen in a new, cleared task, then finishes
     * this activity, so back cannot return to the dashboard.
     */
    private void logout_device() {
        sessionManager.logout();
        Intent intent = new Intent(getApplicationContext(), LoginDashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK );
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME );
        startActivity(intent);
        finish();
    }

    /**
     * Shows a rating prompt that back cannot dismiss. Both buttons store RATING_APP '0' first.
     * Submit opens the store page and then reports has_rating, closing the dialog on either
     * outcome; if no app opens market: URIs a toast appears, no report is sent and the dialog
     * stays open.
     */
    private void ratingMiroto(View view) {
        final androidx.appcompat.app.AlertDialog alertDialog = new  androidx.appcompat.app.AlertDialog.Builder(Dashboard.this).create();
        LayoutInflater inflater = LayoutInflater.from(this);

        @SuppressLint("InflateParams") View dialog_view = inflater.inflate(R.layout.template_rating_app, null);
        Button btnSubmit = dialog_view.findViewById(R.id.submitrating);
        ImageView btnGoBack = dialog_view.findViewById(R.id.goback);

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sessionManager.setValue(Dashboard.this,"RATING_APP","0");
                alertDialog.dismiss();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sessionManager.setValue(Dashboard.this,"RATING_APP","0");
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=id.miroto.client"));
                    startActivity(intent);

                    AndroidNetworking.post(_global_function.API_URL + "user_client/has_rating/")
                            .addBodyParameter("client_id", session.get("ID"))
                            .setPriority(Priority.HIGH)
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    alertDialog.dismiss();
                                }
                                @Override
                                public void onError(ANError anError) {
                                    alertDialog.dismiss();
                                }
                            });
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(),"Terjadi kesalahan, kemungkinan tidak terpasang playstore di perangkat anda", Toast.LENGTH_LONG).show();
                }
            }
        });

        alertDialog.setView(dialog_view);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Provider states read once when network_location runs; nothing updates them afterwards.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnable = false;
    protected LocationManager locationManager;
    /**
     * Last-known fix from the platform providers; it only decides which provider network_location
     * registers on.
     */
    private Location location; // location
    private FusedLocationProviderClient locationProviderClient;
    /**
     * Kept so onDestroy can remove the platform listener registered in network_location.
     */
    private LocationListener platformLocationListener;

    /**
     * Asks the fused provider for high-accuracy fixes about every 1000 ms, no more often than
     * every 500 ms and batched for at most 500 ms. Without fine or coarse permission it returns
     * and nothing is registered, though locationProviderClient is still assigned.
     */
    public void saveLocation()
    {
        locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500).build();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)  {
            return;
        }

        // With a null Looper, results are delivered on the calling thread's looper, here the main
        // thread.
        locationProviderClient.requestLocationUpdates(locationRequest,locationCallbacks,null);
    }

    /**
     * Hands the newest fix to setLocationUpdate on a new thread, because geocoding and the session
     * writes there block; a result without a location is ignored.
     */
    private final LocationCallback locationCallbacks =new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location3 = locationResult.getLastLocation();
            if(location3 == null) return;

            new Thread(new Runnable() {
                public void run() {
                    setLocationUpdate(location3);
                }
            }).start();
        }
    };

    /**
     * Stores a fix, geocodes it and posts it. It runs on worker threads, possibly several at once,
     * until is_getLocation is set. Latitude and longitude are saved whatever the geocoder returns;
     * ALAMAT and KABUPATEN are saved only when the first address has a sub-admin area. If
     * geocoding fails or finds nothing, current_city stays '-' and that is what save_query sends.
     */
    private void setLocationUpdate(Location location) {
        if(location == null || is_getLocation) return;

        String alamat_lengkap = "0, 0";
        String current_city = "-";
        String province = "-";
        String street = "-";
        String neighborhood = "-";

        _sessionManager.setValue(this, "LATITUDE", String.valueOf(location.getLatitude()));
        _sessionManager.setValue(this, "LONGITUDE", String.valueOf(location.getLongitude()));

        // Indonesian locale, so address parts come back in that language where the geocoder
        // supports it.
        Locale locale = new Locale.Builder().setLanguage("id").build();
        Geocoder geocoder = new Geocoder(this, locale);
        List<Address> addresses = null;

        try {
            // At most one address is requested; an IOException, for example when the geocoder has
            // no network, leaves addresses null.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addresses != null && !addresses.isEmpty()) {
            String address = addresses.get(0).getAddressLine(0);
            province = addresses.get(0).getAdminArea();
            current_city = addresses.get(0).getSubAdminArea();
            street = addresses.get(0).getLocality();
            neighborhood = addresses.get(0).getSubLocality();
            alamat_lengkap = address;

            if(current_city != null) {
                _sessionManager.setValue(this, "ALAMAT", alamat_lengkap);
                _sessionManager.setValue(this, "KABUPATEN", current_city);
            }
        }

        save_query(location.getLatitude(), location.getLongitude(), current_city);
    }

    /**
     * Registers a platform listener for updates every 3000 ms or 10 m: on GPS when it is enabled
     * and a location permission exists, otherwise on the network provider, and reads a last-known
     * fix. When none is found it asks _GpsUtils to turn GPS on, with an empty callback. Any
     * exception, such as a SecurityException, ends the setup quietly.
     */
    private void network_location() {
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location2) {
                if(location2 == null) return;

                new Thread(new Runnable() {
                    public void run() {
                        setLocationUpdate(location2);
                    }
                }).start();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        platformLocationListener = locationListener;

        try {
            locationManager = (LocationManager) this
                    .getSystemService(LOCATION_SERVICE);
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // First try the GPS provider when a location permission is granted
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Dashboard.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && isGPSEnabled && location == null) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        3000,
                        10, locationListener);

                // locationManager is set to null after the GPS branch, so the network branch below
                // runs only when the GPS branch did not.
                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    locationManager = null;
                }
            }


            if (location == null && isNetworkEnable) {
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            3000,
                            10, locationListener);
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        locationManager = null;
                    }
                }
            }

            // The last-known fix is not passed on; only live callbacks reach setLocationUpdate.
            if(null == this.location){
                _GpsUtils gpsUtils = new _GpsUtils(this);
                gpsUtils.turnGPSOn(new _GpsUtils.onGpsListener() {
                    @Override
                    public void gpsStatus(boolean isGPSEnable) {
                    }
                });

                if (locationManager != null) {
                    this.location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set by the first save_query call and not cleared in this class, so at most one location post
     * is made per activity instance, whether or not it succeeds.
     */
    boolean isSave;
    /**
     * Being synchronized, together with isSave, makes the fused and platform threads, which may
     * both arrive, send a single post. On a 'true' status it sets is_getLocation and stops fused
     * updates; when the server names a region other than '-', it stores region, service and
     * feature list, then rebuilds the grid and reloads charity items for that region.
     */
    private synchronized void save_query(Double latitude, Double longitude, String kabupaten) {
        String verCode = "0";
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(session.get("ID")!=null && !isSave) {
            isSave = true;
            AndroidNetworking.post(_global_function.API_URL + "user_client/json_update_location/")
                    .addBodyParameter("client_id", session.get("ID"))
                    .addBodyParameter("latitude", String.valueOf(latitude))
                    .addBodyParameter("longitude", String.valueOf(longitude))
                    .addBodyParameter("kabupaten", kabupaten)
                    .addBodyParameter("version_code", verCode)
                    .setPriority(Priority.LOW)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getString("status").equals("true")) {
                                    is_getLocation=true;
                                    if(locationProviderClient != null){
                                        locationProviderClient.removeLocationUpdates(locationCallbacks);
                                    }
                                    if (!response.getString("kabupaten").equals("-")) {
                                        sessionManager.createKabupaten(response.getString("kabupaten"), response.getString("service"));
                                        String fitur_list = response.getString("fitur_list");
                                        if(null == fitur_list) fitur_list = "-";
                                        sessionManager.createFitur(fitur_list);
                                        service_switch();
                                        loadPagerSedekah();
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        @Override
                        public void onError(ANError anError) {

                        }
                    });
        }
    }

    /**
     * Handles local broadcasts on dashboard_command. command show_transaksi reloads orders and may
     * show the rating prompt; load_ads opens a banner link, externally when jenis is '2',
     * otherwise by passing the link's path, minus its leading slash, to load_link. A balance extra
     * of 'reload' refreshes the balance and clears notification 1102. command and balance are
     * checked separately, so one intent can carry both.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            String balance = intent.getStringExtra("balance");

            if(null != command){
                if(command.equals("show_transaksi")){
                    show_transaksi();
                    // Refresh data: a 5-star rating has just set RATING_APP, and the cached map
                    // would still hold the old value.
                    session = sessionManager.getSession();//Refresh data: a 5-star rating has just set RATING_APP
                    if(session.get("RATING_APP").equals("1")) {
                        ratingMiroto(getCurrentFocus());
                    }
                } else if(command.equals("load_ads")){
                    String link = intent.getStringExtra("link");
                    String jenis_link = intent.getStringExtra("jenis");
                    if (jenis_link.equals("2")){
                        Uri webpage = Uri.parse(link);
                        if (!link.startsWith("http://") && !link.startsWith("https://")) {
                            webpage = Uri.parse("https://" + link);
                        }
                        Intent intent_site = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(intent_site);
                    } else {
                        Uri uri = Uri.parse(link);
                        String fixUrl = uri.getPath();
                        fixUrl = fixUrl.substring(1);
                        load_link(fixUrl);

                    }
                }
            }
            if (null != balance && balance.equals("reload")) {
                cek_saldo();
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(1102);
            }
        }
    };

    /**
     * Local, in-process broadcasts only; the filter action dashboard_command must match the action
     * senders use.
     */
    private void reg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("dashboard_command"));
    }

    private void unreg_service_broadcaster() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    }
}
