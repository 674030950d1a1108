/*
 * Runs the food-ordering home screen. It loads ad banners, four menu or vendor lists and a
 * category grid from the server, shows a cart shortcut from the local SQLite cart, and keeps the
 * device coordinates in the session for those requests. onCreate starts two location sources and
 * then init, which builds every list and sends its request; each response clears its adapter,
 * keeps rows whose vendor is open by weekday and clock time, and refreshes the view. The first
 * location fix is saved, and if the latitude read at the end of init was "0", init and the ad load
 * run again with the new coordinates. Ad taps arrive as local broadcasts that either open a web
 * address or resolve a deep link into a vendor detail screen.
 */
package id.miroto.client.pesan_makanan;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import id.miroto.client.R;
import id.miroto.client._GpsUtils;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library.AutoScrollViewPager;
import id.miroto.client.library.SqliteHelper;
import id.miroto.client.library._pDialog;
import id.miroto.client.pager_kuliner_ads.AdsKulinerAdapter;
import id.miroto.client.pager_kuliner_ads.AdsKulinerModel;
import id.miroto.client.pesan_makanan.dashboard.BlokAdapter;
import id.miroto.client.pesan_makanan.dashboard.BlokModel;
import id.miroto.client.pesan_makanan.dashboard.GratisOngkirAdapter;
import id.miroto.client.pesan_makanan.dashboard.GratisOngkirModel;
import id.miroto.client.pesan_makanan.dashboard.KategoriMenuAdapter;
import id.miroto.client.pesan_makanan.dashboard.KategoriMenuModel;
import id.miroto.client.pesan_makanan.dashboard.PilihanAdapter;
import id.miroto.client.pesan_makanan.dashboard.PilihanModel;
import id.miroto.client.pesan_makanan.dashboard.RekomendedAdapter;
import id.miroto.client.pesan_makanan.dashboard.RekomendedModel;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;
import id.miroto.client.pesan_makanan.list_history.ListHistory;
import id.miroto.client.pesan_makanan.list_kuliner.ListKuliner;
import id.miroto.client.pesan_makanan.list_menu_diskon.ListDiskon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network callbacks below write into these fields, so init must build each list and adapter
 * before the matching loader is called. Each adapter is constructed over the same ArrayList that
 * its loader later fills directly before notifying it.
 */
public class PesanMakanan extends AppCompatActivity {
    /**
     * Session map that is re-read in init and onPostResume. Its ID is the client_id in the
     * deep-link and vendor requests, and its coordinates feed the ad request.
     */
    private HashMap<String, String> session;
    private _sessionManager sessionManager;
    private _pDialog pDialog;

    /**
     * Cart database helper taken from SqliteHelper.getInstance. It is closed in onDestroy and also
     * by the cart button handler just before it leaves the screen.
     */
    private SqliteHelper sqliteHelper;

    /**
     * Ad pager data: loadPagerAds clears and refills adsKulinerModel in place and then notifies
     * the adapter that was built over this same list.
     */
    private AdsKulinerAdapter adsKulinerAdapter;
    private ArrayList<AdsKulinerModel> adsKulinerModel;

    /**
     * The loaders add rows straight to each model list. The adapter's clearItem runs before each
     * refill, so a response starts from an empty list.
     */
    private RekomendedAdapter rekomendedAdapter;
    private ArrayList<RekomendedModel> rekomendedModels;

    private PilihanAdapter pilihanAdapter;
    private ArrayList<PilihanModel> pilihanModels;

    private GratisOngkirAdapter gratisOngkirAdapter;
    private ArrayList<GratisOngkirModel> gratisOngkirModels;

    private BlokAdapter blokAdapter;
    private ArrayList<BlokModel> blokModels;

    private KategoriMenuAdapter kategoriMenuAdapter;
    private ArrayList<KategoriMenuModel> kategoriMenuModels;

    /**
     * Cart shortcut views: cart_container is visible only while the cart table has rows, and
     * cart_qty shows getQty. cart_button gets a new listener on every resume.
     */
    RelativeLayout cart_container, cart_button;
    TextView cart_qty;
    /**
     * Cursor over the stored vendor row of the cart, kept open so the cart button can read it on
     * click. onResume closes any earlier cursor before storing a new one.
     */
    private Cursor cart_cursor;
    private final FusedLocationProviderClient fusedLocationProviderClient = null;
    /**
     * Handles local broadcasts with the action kuliner_command, and only their load_ads command. A
     * jenis of "2" opens link as a web address with ACTION_VIEW; any other jenis sends the path of
     * the link to load_link as a deep-link key.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if(command != null && command.equals("load_ads")){
                String link = intent.getStringExtra("link");
                String jenis = intent.getStringExtra("jenis");

                // jenis is read without a null check, so a load_ads broadcast has to carry both
                // jenis and link.
                if(jenis.equals("2")){
                    Uri web_url = Uri.parse(link);
                    if (!link.startsWith("http://") && !link.startsWith("https://")) {
                        web_url = Uri.parse("https://" + link);
                    }
                    Intent intent_ads = new Intent(Intent.ACTION_VIEW, web_url);
                    startActivity(intent_ads);
                }else{
                    Uri web_url = Uri.parse(link);
                    // substring(1) drops the leading slash: a path of /food-12 becomes food-12,
                    // which is sent as link_id. The link therefore needs a path.
                    String category_and_id = web_url.getPath().substring(1);

                    load_link(category_and_id);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesan_makanan);

        // Both location sources are started before init, but their fixes arrive later and
        // asynchronously. The first round of list requests uses whatever coordinates the session
        // already held, and setLocationUpdate decides whether to resend them.
        network_location();
        saveLocation();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the cart cursor and the database, unregisters the ad receiver, and removes the
        // updates of both location sources that onCreate started.
        if(cart_cursor != null && !cart_cursor.isClosed()) cart_cursor.close();
        sqliteHelper.close();

        unreg_service_broadcaster();
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallbacks);
        if(locationListener != null) ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    private void reg_service_broadcaster(){
        // Unregistering first means a repeat call, as when setLocationUpdate reruns init, leaves a
        // single registration of mMessageReceiver rather than two.
        unreg_service_broadcaster();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("kuliner_command"));
    }
    private void unreg_service_broadcaster(){
        // LocalBroadcastManager does nothing for a receiver that isn't registered, so this also
        // runs without effect on the first call from reg_service_broadcaster.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
    /**
     * Asks the server to resolve a deep-link key for this client. A resolved link of category food
     * opens that vendor through load_kuliner.
     */
    private void load_link(String category_and_id){
        AndroidNetworking.post(_global_function.API_URL + "user_client/deeplink_check/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("link_id", category_and_id)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            String status = response.getString("status");

                            // status is compared as the string "true". Only category food is acted
                            // on; any other category is ignored and gives no feedback.
                            if(status.equals("true")){
                                String category = response.getString("category");
                                String category_id = response.getString("category_id");

                                switch (category) {
                                    case "food":
                                        load_kuliner(category_id);
                                        break;
                                }
                            }else{
                                String message = response.getString("message");
                                // Messages of three characters or fewer are not shown, so an empty
                                // or "-" message produces no toast.
                                if(message.length() > 3) Toast.makeText(PesanMakanan.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e){
                            // A response without status, category, category_id or message, as its
                            // branch needs, ends in a RuntimeException thrown from this callback.
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // handle error
                        Log.e("Error" , error.toString());
                    }
                });
    }
    /**
     * Fetches one vendor by id with the saved coordinates, then opens DetailKuliner with the same
     * extras the cart button builds from its cursor. The progress dialog shown here is dismissed
     * on both the success and the error path.
     */
    private void load_kuliner(String kuliner_id){
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "kuliner/json_get_kuliner/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("kuliner_id", kuliner_id)
                .addBodyParameter("latitude", _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(this, "LONGITUDE"))
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        pDialog.dismiss();
                        try {
                            // Starts one DetailKuliner for each element returned. An empty array
                            // just closes the dialog, and a JSONException partway through leaves
                            // the screens already started as they are.
                            for(int i = 0; i < response.length(); i++){
                                JSONObject jsonObject = response.getJSONObject(i);

                                Intent intent = new Intent(PesanMakanan.this, DetailKuliner.class);
                                intent.putExtra("TITLE", _global_function.Stripslashes(jsonObject.getString("nama_kuliner")));
                                intent.putExtra("KULINER_ID", jsonObject.getString("id"));
                                intent.putExtra("NAMA_KULINER", _global_function.Stripslashes(jsonObject.getString("nama_kuliner")));
                                intent.putExtra("ALAMAT", jsonObject.getString("alamat"));
                                intent.putExtra("HARI_KERJA", jsonObject.getString("hari_kerja"));
                                intent.putExtra("JAM_BUKA", jsonObject.getString("jam_buka"));
                                intent.putExtra("JAM_TUTUP", jsonObject.getString("jam_tutup"));
                                // The raw distance goes through DistanceRoundKilometer and gets "
                                // Km" appended. LOCATION joins latitude and longitude with a
                                // comma, as in the list loaders below.
                                intent.putExtra("DISTANCE", _global_function.DistanceRoundKilometer(jsonObject.getString("distance")) + " Km");
                                intent.putExtra("LOCATION", jsonObject.getString("latitude") + "," + jsonObject.getString("longitude"));
                                intent.putExtra("IMAGE", jsonObject.getString("image"));
                                intent.putExtra("RATING", jsonObject.getString("rating"));
                                intent.putExtra("KABUPATEN", jsonObject.getString("kabupaten"));
                                // CATEGORY "1" and MENU_ID "-" are fixed here and also in the cart
                                // button launch in onResume.
                                intent.putExtra("CATEGORY", "1");
                                intent.putExtra("MENU_ID", "-");
                                startActivity(intent);

                            }
                        } catch (JSONException e) {
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // handle error
                        pDialog.dismiss();
                    }
                });
    }
    /**
     * Builds the dashboard and sends every list request. It runs from onCreate and again from
     * setLocationUpdate, so each run creates new lists and adapters, attaches them to the same
     * views, and re-registers the receiver.
     */
    private void init(){

        reg_service_broadcaster();

        sessionManager = new _sessionManager(PesanMakanan.this);
        session = sessionManager.getSession();

        pDialog = new _pDialog(PesanMakanan.this, "Mohon Tunggu...");

        // createTable runs on a readable database before the first cart query here, and again in
        // onResume before that method queries the cart.
        sqliteHelper = SqliteHelper.getInstance(this);
        sqliteHelper.createTable(sqliteHelper.getReadableDatabase());

        cart_container = findViewById(R.id.cart_container);
        cart_button = findViewById(R.id.cart_button);
        cart_qty = findViewById(R.id.cart_qty);

        // A cart with rows shows the shortcut with the quantity from getQty; otherwise the
        // shortcut is hidden and the quantity reset to "0". The button itself is wired only in
        // onResume.
        if(sqliteHelper.getCount() > 0){
            cart_container.setVisibility(View.VISIBLE);
            cart_qty.setText(sqliteHelper.getQty());
        }else{
            cart_container.setVisibility(View.GONE);
            cart_qty.setText("0");
        }


        // The pager starts empty and is filled by loadPagerAds from onPostResume. Auto-scroll
        // moves every 5000 ms and setCycle(true) wraps from the last page back to the first. The
        // padding is 10 px on the left and 150 px on the right.
        adsKulinerModel = new ArrayList<>();
        adsKulinerAdapter = new AdsKulinerAdapter(adsKulinerModel, this);
        AutoScrollViewPager vp = findViewById(R.id.adsPager);
        vp.setAdapter(adsKulinerAdapter);
        vp.setPadding(10, 0, 150, 0);
        vp.startAutoScroll(5000);
        vp.setInterval(5000);
        vp.setCycle(true);

        final float density = getResources().getDisplayMetrics().density;
        CircleIndicator indicator = findViewById(R.id.adsIndicator);
        // The indicator is bound to the pager so its dots follow the pages that loadPagerAds adds
        // later.
        indicator.setViewPager(vp);

        //Rekomended Kuliner
        rekomendedModels = new ArrayList<>();
        // The LinearLayoutManager set first is replaced a few lines down by a one-span horizontal
        // GridLayoutManager. That grid is the one in effect: a single row that scrolls sideways.
        rekomendedAdapter = new RekomendedAdapter(PesanMakanan.this, rekomendedModels);
        RecyclerView recyclerView = findViewById(R.id.rekomended_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(rekomendedAdapter);
        // Nested scrolling is turned off for this list, so it does not take part in nested
        // scrolling with a parent view.
        recyclerView.setNestedScrollingEnabled(false);

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);

        // The request goes out with whatever coordinates the session holds now; the row only fills
        // when the response arrives.
        load_recycler_rekomended();


        //Recycler Pilihan
        pilihanModels = new ArrayList<>();
        // Same setup as the recommended row: a single horizontal row that takes its items from
        // load_recycler_pilihan.
        pilihanAdapter = new PilihanAdapter(PesanMakanan.this, pilihanModels);
        RecyclerView recyclerView2 = findViewById(R.id.pilihan_recycler);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));
        recyclerView2.setItemAnimator(new DefaultItemAnimator());
        recyclerView2.setAdapter(pilihanAdapter);
        recyclerView2.setNestedScrollingEnabled(false);

        GridLayoutManager mLayoutManager2 = new GridLayoutManager(this, 1);
        mLayoutManager2.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView2.setLayoutManager(mLayoutManager2);

        load_recycler_pilihan();


        //Recycler Gratis Ongkir
        gratisOngkirModels = new ArrayList<>();
        // Same single horizontal row pattern, filled by load_recycler_gratis_ongkir.
        gratisOngkirAdapter = new GratisOngkirAdapter(PesanMakanan.this, gratisOngkirModels);
        RecyclerView recyclerView3 = findViewById(R.id.gratis_ongkir_recycler);
        recyclerView3.setLayoutManager(new LinearLayoutManager(this));
        recyclerView3.setItemAnimator(new DefaultItemAnimator());
        recyclerView3.setAdapter(gratisOngkirAdapter);
        recyclerView3.setNestedScrollingEnabled(false);

        GridLayoutManager mLayoutManager3 = new GridLayoutManager(this, 1);
        mLayoutManager3.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView3.setLayoutManager(mLayoutManager3);

        load_recycler_gratis_ongkir();

        // This title is made visible by load_recycler_gratis_ongkir once that list has rows.
        // Tapping it opens the search screen with TYPE gratis_ongkir.
        findViewById(R.id.gratis_ongkir_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PesanMakanan.this, PesanMakananCari.class);
                intent.putExtra("TYPE", "gratis_ongkir");
                startActivity(intent);
            }
        });


        //Recycler Blok Menu
        blokModels = new ArrayList<>();
        blokAdapter = new BlokAdapter(PesanMakanan.this, blokModels);
        RecyclerView recycler = findViewById(R.id.blok_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(blokAdapter);
        recycler.setNestedScrollingEnabled(false);

        // A three-column grid replaces the linear manager set above and is the layout in effect
        // for this list.
        recycler.setLayoutManager(new GridLayoutManager(this,3));
        load_recycler_blok();



        //Recycler Kategori Menu
        kategoriMenuModels = new ArrayList<>();
        kategoriMenuAdapter = new KategoriMenuAdapter(PesanMakanan.this, kategoriMenuModels);
        RecyclerView kategori_recycler = findViewById(R.id.kategori_recycler_view);
        kategori_recycler.setLayoutManager(new LinearLayoutManager(this));
        kategori_recycler.setAdapter(kategoriMenuAdapter);
        kategori_recycler.setNestedScrollingEnabled(false);

        // A four-column grid is the layout in effect for the categories. No item animator is set
        // here, unlike the other lists.
        kategori_recycler.setLayoutManager(new GridLayoutManager(this,4));
        load_recycler_kategori();


        //KULINER TERDEKAT
        findViewById(R.id.kuliner_terdekat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PesanMakanan.this, ListKuliner.class);
                intent.putExtra("TYPE", "highlight");
                intent.putExtra("TITLE", "Kuliner Terdekat");
                intent.putExtra("ID", "-");
                startActivity(intent);
            }
        });

        //KULINER Diskon
        findViewById(R.id.promo_harga).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PesanMakanan.this, ListDiskon.class);
                startActivity(intent);
            }
        });


        //KULINER TERBARU
        findViewById(R.id.kuliner_terbaru).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PesanMakanan.this, ListKuliner.class);
                intent.putExtra("TYPE", "highlight");
                intent.putExtra("TITLE", "Kuliner Terbaru");
                intent.putExtra("ID", "-");
                startActivity(intent);
            }
        });

        //KULINER TERLARIS
        findViewById(R.id.best_seller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PesanMakanan.this, ListKuliner.class);
                intent.putExtra("TYPE", "highlight");
                intent.putExtra("TITLE", "Best Seller");
                intent.putExtra("ID", "-");
                startActivity(intent);
            }
        });

        // The order history screen opens with no extras.
        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PesanMakanan.this, ListHistory.class);
                startActivity(intent);
            }
        });
        // The session is re-read and its LATITUDE stored in last_location. A value of "0" makes
        // the first location fix rerun init and the ad load; is_getLocation then blocks any later
        // fix from doing so again.
        session = sessionManager.getSession();
        last_location = session.get("LATITUDE");
    }

    /**
     * Rebuilds the cart shortcut each time the screen becomes visible again, because the cart
     * table can change while another screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sqliteHelper.createTable(sqliteHelper.getReadableDatabase());
        // Closes the cursor from the previous resume before a new one replaces it, so only one
        // cart cursor is open at a time.
        if(cart_cursor != null && !cart_cursor.isClosed()) cart_cursor.close();

        if(sqliteHelper.getCount() > 0){
            cart_container.setVisibility(View.VISIBLE);
            cart_qty.setText(sqliteHelper.getQty());

            // getKulinerId gives the vendor id that getCursor_lapak looks up. That returned row's
            // columns become the detail screen extras in the click handler.
            String kuliner_id = sqliteHelper.getKulinerId();
            Cursor cursor = sqliteHelper.getCursor_lapak(kuliner_id);
            cart_cursor = cursor;
            cursor.moveToPosition(0);

            // With no stored vendor row, the button gets a listener that does nothing. This
            // replaces any listener from an earlier resume that would read a cursor closed above.
            if(cursor.getCount() > 0){
                cursor.moveToPosition(0);
                // The cursor is read when the button is clicked, not now, and it is closed at that
                // point, on the next resume, or on destroy. Column indices 0 to 11 must match the
                // order returned by getCursor_lapak.
                cart_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(PesanMakanan.this, DetailKuliner.class);
                        intent.putExtra("TITLE", cursor.getString(0));
                        intent.putExtra("KULINER_ID", cursor.getString(1));
                        intent.putExtra("NAMA_KULINER", cursor.getString(2));
                        intent.putExtra("ALAMAT", cursor.getString(3));
                        intent.putExtra("HARI_KERJA", cursor.getString(4));
                        intent.putExtra("JAM_BUKA", cursor.getString(5));
                        intent.putExtra("JAM_TUTUP", cursor.getString(6));
                        intent.putExtra("DISTANCE", cursor.getString(7));
                        intent.putExtra("LOCATION", cursor.getString(8));
                        intent.putExtra("IMAGE", cursor.getString(9));
                        intent.putExtra("RATING", cursor.getString(10));
                        intent.putExtra("KABUPATEN", cursor.getString(11));
                        intent.putExtra("CATEGORY", "1");
                        intent.putExtra("MENU_ID", "-");

                        // The cursor and database are closed before leaving this screen. The
                        // isClosed check in onResume and onDestroy keeps this cursor from being
                        // closed a second time.
                        cursor.close();

                        sqliteHelper.close();

                        startActivity(intent);
                    }
                });
            }else{
                cart_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //tidak ada data lapak, tidak melakukan apa-apa
                    }
                });
            }
        }else{
            cart_container.setVisibility(View.GONE);
            cart_qty.setText("0");
        }
    }

    /**
     * Loads recommended menu items near the saved coordinates and keeps only those whose vendor is
     * open right now. The same open-hours and weekday filter is repeated in the pilihan, gratis
     * ongkir and blok loaders, so a change to the rule must be made in all four.
     */
    public void load_recycler_rekomended(){

        AndroidNetworking.post(_global_function.API_URL + "kuliner/json_list_rekomended/")
                .addBodyParameter("latitude",  _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude",  _sessionManager.getValue(this, "LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Date date = new Date();
                        Calendar calendar = Calendar.getInstance(); // Get current date
                        calendar.setTime(date);
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 and
                        // turning 0 into 7 gives Monday 1 through Sunday 7, so Wednesday's 4
                        // becomes 3 and Sunday's 1 becomes 7.
                        int hari = (calendar.get(Calendar.DAY_OF_WEEK) - 1);//hari minggu menjadi 0
                        if (hari == 0) hari = 7; // hari minggu diganti menjadi 7
                        // Clock time as an hhmm integer: 14:35 gives 1435 and 00:05 gives 5. This
                        // matches the scale of the opening and closing times parsed below.
                        int now = (calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE);

                        // Cleared before parsing so the response replaces the list instead of
                        // appending to rows already shown.
                        rekomendedAdapter.clearItem();

                        try{
                            for(int i = 0; i < response.length(); i++){
                                JSONObject jsonObject = response.getJSONObject(i);

                                String rc_id_menu = jsonObject.getString("id_menu");
                                String rc_kategori = jsonObject.getString("kategori");
                                String rc_nama_menu = jsonObject.getString("nama_menu");
                                String rc_harga = jsonObject.getString("harga");
                                String rc_harga_promo = jsonObject.getString("harga_promo");
                                String rc_image_menu =jsonObject.getString("image_menu");
                                String rc_id_kuliner = jsonObject.getString("id_kuliner");
                                String rc_nama_kuliner = _global_function.Stripslashes(jsonObject.getString("nama_kuliner"));
                                String rc_alamat = jsonObject.getString("alamat");
                                String rc_category = "1";
                                String rc_hari_kerja = jsonObject.getString("hari_kerja");
                                String rc_jam_buka = jsonObject.getString("jam_buka");
                                String rc_jam_tutup = jsonObject.getString("jam_tutup");
                                String rc_distance = _global_function.DistanceRoundKilometer(jsonObject.getString("distance")) + " Km";
                                String rc_location =jsonObject.getString("latitude") + "," + jsonObject.getString("longitude");
                                String rc_image = jsonObject.getString("image");
                                String rc_rating = jsonObject.getString("rating");
                                String rc_kabupaten = jsonObject.getString("kabupaten");
                                String rc_is_open = jsonObject.getString("is_open");
                                String timestamp_tgl_sekarang = jsonObject.getString("timestamp_tgl_sekarang");
                                String timestamp_promo_berakhir = jsonObject.getString("timestamp_promo_berakhir");
                                // Only the part before the first dot of each timestamp goes into
                                // the model, so "12.5" gives "12". A value with no dot passes
                                // through whole.
                                String[] timestamp_tgl_sekarang_split = timestamp_tgl_sekarang.split("\\.");
                                String[] timestamp_promo_berakhir_split = timestamp_promo_berakhir.split("\\.");

                                //Kondisi Buka Tutup
                                int jam_buka = Integer.parseInt(rc_jam_buka.replace(":", ""));
                                int jam_tutup = Integer.parseInt(rc_jam_tutup.replace(":", ""));

                                boolean is_buka = false;
                                // When closing is later than opening, the vendor is open from
                                // jam_buka through jam_tutup inclusive, so 800 to 2200 is open at
                                // 1435. When closing is earlier, the hours cross midnight: 2200 to
                                // 200 is open at 2330 and at 130. Equal times leave is_buka false.
                                if(jam_tutup > jam_buka){
                                    if(now >= jam_buka &&  now <= jam_tutup) is_buka = true;
                                }else if(jam_tutup < jam_buka){
                                    if(now >= jam_buka || now <= jam_tutup) is_buka = true;
                                }

                                // A row is kept only if it is open now and hari_kerja contains
                                // today's digit as a substring. With hari 3, a hari_kerja of
                                // "1,2,3,4,5" matches. The adapter is notified after each added
                                // row.
                                if(is_buka && rc_hari_kerja.contains(String.valueOf(hari))) {
                                    rekomendedModels.add(new RekomendedModel(rc_id_menu, rc_nama_menu, rc_harga,rc_harga_promo,rc_image_menu,rc_id_kuliner, rc_nama_kuliner, rc_alamat, rc_category , rc_hari_kerja,
                                            rc_jam_buka, rc_jam_tutup, rc_distance, rc_location, rc_image, rc_rating, rc_kabupaten, timestamp_tgl_sekarang_split[0], timestamp_promo_berakhir_split[0], rc_kategori));
                                    rekomendedAdapter.notifyDataSetChanged();
                                }

                                if(rc_is_open.equals("0")){
                                    //kuliner tutup belum ditandai
                                }
                            }
                            // The section title is shown once at least one row passes the filter.
                            // It is not hidden again here when none does.
                            if(rekomendedModels.size() > 0) findViewById(R.id.rekomendasi_title).setVisibility(View.VISIBLE);
                        }catch (JSONException e){
                            // A malformed row stops the loop, and the rows added before it stay in
                            // the list.
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    /**
     * Same request shape and open-now filter as load_recycler_rekomended, against
     * json_list_pilihan. It fills pilihanModels and shows pilihan_title when any row passes.
     */
    public void load_recycler_pilihan(){

        AndroidNetworking.post(_global_function.API_URL + "kuliner/json_list_pilihan/")
                .addBodyParameter("latitude",  _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude",  _sessionManager.getValue(this, "LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Date date = new Date();
                        Calendar calendar = Calendar.getInstance(); // Get current date
                        calendar.setTime(date);
                        // Monday 1 through Sunday 7, as in load_recycler_rekomended, with the time
                        // in hhmm on the next line.
                        int hari = (calendar.get(Calendar.DAY_OF_WEEK) - 1);//hari minggu menjadi 0
                        if (hari == 0) hari = 7; // hari minggu diganti menjadi 7
                        int now = (calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE);

                        pilihanAdapter.clearItem();

                        try{
                            for(int i = 0; i < response.length(); i++){
                                JSONObject jsonObject = response.getJSONObject(i);

                                String rc_id_menu = jsonObject.getString("id_menu");
                                String rc_kategori = jsonObject.getString("kategori");
                                String rc_nama_menu = jsonObject.getString("nama_menu");
                                String rc_harga = jsonObject.getString("harga");
                                String rc_harga_promo = jsonObject.getString("harga_promo");
                                String rc_image_menu =jsonObject.getString("image_menu");
                                String rc_id_kuliner = jsonObject.getString("id_kuliner");
                                String rc_nama_kuliner = _global_function.Stripslashes(jsonObject.getString("nama_kuliner"));
                                String rc_alamat = jsonObject.getString("alamat");
                                String rc_category = "1";
                                String rc_hari_kerja = jsonObject.getString("hari_kerja");
                                String rc_jam_buka = jsonObject.getString("jam_buka");
                                String rc_jam_tutup = jsonObject.getString("jam_tutup");
                                String rc_distance = _global_function.DistanceRoundKilometer(jsonObject.getString("distance")) + " Km";
                                String rc_location =jsonObject.getString("latitude") + "," + jsonObject.getString("longitude");
                                String rc_image = jsonObject.getString("image");
                                String rc_rating = jsonObject.getString("rating");
                                String rc_kabupaten = jsonObject.getString("kabupaten");
                                String rc_is_open = jsonObject.getString("is_open");
                                String timestamp_tgl_sekarang = jsonObject.getString("timestamp_tgl_sekarang");
                                String timestamp_promo_berakhir = jsonObject.getString("timestamp_promo_berakhir");
                                String[] timestamp_tgl_sekarang_split = timestamp_tgl_sekarang.split("\\.");
                                String[] timestamp_promo_berakhir_split = timestamp_promo_berakhir.split("\\.");

                                //Kondisi Buka Tutup
                                int jam_buka = Integer.parseInt(rc_jam_buka.replace(":", ""));
                                int jam_tutup = Integer.parseInt(rc_jam_tutup.replace(":", ""));

                                boolean is_buka = false;
                                // The same inclusive same-day or past-midnight rule as the
                                // recommended loader; equal times never count as open.
                                if(jam_tutup > jam_buka){
                                    if(now >= jam_buka &&  now <= jam_tutup) is_buka = true;
                                }else if(jam_tutup < jam_buka){
                                    if(now >= jam_buka || now <= jam_tutup) is_buka = true;
                                }

                                if(is_buka && rc_hari_kerja.contains(String.valueOf(hari))) {
                                    pilihanModels.add(new PilihanModel(rc_id_menu, rc_nama_menu, rc_harga,rc_harga_promo,rc_image_menu,rc_id_kuliner, rc_nama_kuliner, rc_alamat, rc_category , rc_hari_kerja,
                                            rc_jam_buka, rc_jam_tutup, rc_distance, rc_location, rc_image, rc_rating, rc_kabupaten, timestamp_tgl_sekarang_split[0], timestamp_promo_berakhir_split[0], rc_kategori));
                                    pilihanAdapter.notifyDataSetChanged();
                                }

                                if(rc_is_open.equals("0")){
                                    //kuliner tutup belum ditandai
                                }
                            }
                            // The pilihan title is shown only when at least one row was kept.
                            if(pilihanModels.size() > 0) findViewById(R.id.pilihan_title).setVisibility(View.VISIBLE);
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    /**
     * Loads vendor rows near the saved coordinates rather than menu items. There are no menu or
     * timestamp fields; min_belanja, diskon_persen, diskon_flat and max_harga pass through to
     * GratisOngkirModel as strings. The same open-now filter applies.
     */
    public void load_recycler_gratis_ongkir(){

        AndroidNetworking.post(_global_function.API_URL + "kuliner/json_list_gratis_ongkir/")
                .addBodyParameter("latitude",  _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude",  _sessionManager.getValue(this, "LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Date date = new Date();
                        Calendar calendar = Calendar.getInstance(); // Get current date
                        calendar.setTime(date);
                        // Monday 1 through Sunday 7 and the hhmm clock time, computed once per
                        // response as in the other loaders.
                        int hari = (calendar.get(Calendar.DAY_OF_WEEK) - 1);//hari minggu menjadi 0
                        if (hari == 0) hari = 7; // hari minggu diganti menjadi 7
                        int now = (calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE);

                        gratisOngkirAdapter.clearItem();

                        try{
                            for(int i = 0; i < response.length(); i++){
                                JSONObject jsonObject = response.getJSONObject(i);

                                String rc_id_kuliner = jsonObject.getString("id_kuliner");
                                String rc_nama_kuliner = _global_function.Stripslashes(jsonObject.getString("nama_kuliner"));
                                String rc_alamat = jsonObject.getString("alamat");
                                String rc_category = "1";
                                String rc_hari_kerja = jsonObject.getString("hari_kerja");
                                String rc_jam_buka = jsonObject.getString("jam_buka");
                                String rc_jam_tutup = jsonObject.getString("jam_tutup");
                                String rc_distance = _global_function.DistanceRoundKilometer(jsonObject.getString("distance")) + " Km";
                                String rc_location =jsonObject.getString("latitude") + "," + jsonObject.getString("longitude");
                                String rc_image = jsonObject.getString("image");
                                String rc_rating = jsonObject.getString("rating");
                                String rc_kabupaten = jsonObject.getString("kabupaten");
                                String rc_is_open = jsonObject.getString("is_open");
                                String rc_min_belanja = jsonObject.getString("min_belanja");
                                String rc_diskon_persen = jsonObject.getString("diskon_persen");
                                String rc_diskon_flat = jsonObject.getString("diskon_flat");
                                String rc_max_harga = jsonObject.getString("max_harga");

                                //Kondisi Buka Tutup
                                int jam_buka = Integer.parseInt(rc_jam_buka.replace(":", ""));
                                int jam_tutup = Integer.parseInt(rc_jam_tutup.replace(":", ""));

                                boolean is_buka = false;
                                // The same open-hours rule as the other loaders: inclusive bounds,
                                // past-midnight hours when closing is before opening, and closed
                                // when the two times are equal.
                                if(jam_tutup > jam_buka){
                                    if(now >= jam_buka &&  now <= jam_tutup) is_buka = true;
                                }else if(jam_tutup < jam_buka){
                                    if(now >= jam_buka || now <= jam_tutup) is_buka = true;
                                }

                                if(is_buka && rc_hari_kerja.contains(String.valueOf(hari))) {
                                    gratisOngkirModels.add(new GratisOngkirModel(rc_id_kuliner, rc_nama_kuliner, rc_alamat, rc_category , rc_hari_kerja,
                                            rc_jam_buka, rc_jam_tutup, rc_distance, rc_location, rc_image, rc_rating, rc_kabupaten,
                                            rc_min_belanja, rc_diskon_persen, rc_diskon_flat, rc_max_harga));
                                    gratisOngkirAdapter.notifyDataSetChanged();
                                }

                                if(rc_is_open.equals("0")){
                                    //kuliner tutup belum ditandai
                                }
                            }
                            // Reveals the title that carries the click handler set up in init,
                            // once at least one vendor passes the filter.
                            if(gratisOngkirModels.size() > 0) findViewById(R.id.gratis_ongkir_title).setVisibility(View.VISIBLE);
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    /**
     * Same fields and open-now filter as load_recycler_rekomended, against json_list_blok, filling
     * the three-column grid. Unlike the other filtered loaders, it changes no title visibility.
     */
    public void load_recycler_blok(){

        AndroidNetworking.post(_global_function.API_URL + "kuliner/json_list_blok/")
                .addBodyParameter("latitude",  _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude",  _sessionManager.getValue(this, "LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Date date = new Date();
                        Calendar calendar = Calendar.getInstance(); // Get current date
                        calendar.setTime(date);
                        int hari = (calendar.get(Calendar.DAY_OF_WEEK) - 1);//hari minggu menjadi 0
                        if (hari == 0) hari = 7; // hari minggu diganti menjadi 7
                        int now = (calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE);

                        blokAdapter.clearItem();

                        try{
                            for(int i = 0; i < response.length(); i++){
                                JSONObject jsonObject = response.getJSONObject(i);

                                String rc_id_menu = jsonObject.getString("id_menu");
                                String rc_kategori = jsonObject.getString("kategori");
                                String rc_nama_menu = jsonObject.getString("nama_menu");
                                String rc_harga = jsonObject.getString("harga");
                                String rc_harga_promo = jsonObject.getString("harga_promo");
                                String rc_image_menu =jsonObject.getString("image_menu");
                                String rc_id_kuliner = jsonObject.getString("id_kuliner");
                                String rc_nama_kuliner = _global_function.Stripslashes(jsonObject.getString("nama_kuliner"));
                                String rc_alamat = jsonObject.getString("alamat");
                                String rc_category = "1";
                                String rc_hari_kerja = jsonObject.getString("hari_kerja");
                                String rc_jam_buka = jsonObject.getString("jam_buka");
                                String rc_jam_tutup = jsonObject.getString("jam_tutup");
                                String rc_distance = _global_function.DistanceRoundKilometer(jsonObject.getString("distance")) + " Km";
                                String rc_location =jsonObject.getString("latitude") + "," + jsonObject.getString("longitude");
                                String rc_image = jsonObject.getString("image");
                                String rc_rating = jsonObject.getString("rating");
                                String rc_kabupaten = jsonObject.getString("kabupaten");
                                String rc_is_open = jsonObject.getString("is_open");
                                String timestamp_tgl_sekarang = jsonObject.getString("timestamp_tgl_sekarang");
                                String timestamp_promo_berakhir = jsonObject.getString("timestamp_promo_berakhir");
                                String[] timestamp_tgl_sekarang_split = timestamp_tgl_sekarang.split("\\.");
                                String[] timestamp_promo_berakhir_split = timestamp_promo_berakhir.split("\\.");

                                //Kondisi Buka Tutup
                                int jam_buka = Integer.parseInt(rc_jam_buka.replace(":", ""));
                                int jam_tutup = Integer.parseInt(rc_jam_tutup.replace(":", ""));

                                boolean is_buka = false;
                                // The same inclusive and past-midnight comparison as the other
                                // loaders, using the hhmm values parsed just above.
                                if(jam_tutup > jam_buka){
                                    if(now >= jam_buka &&  now <= jam_tutup) is_buka = true;
                                }else if(jam_tutup < jam_buka){
                                    if(now >= jam_buka || now <= jam_tutup) is_buka = true;
                                }

                                if(is_buka && rc_hari_kerja.contains(String.valueOf(hari))) {
                                    blokModels.add(new BlokModel(rc_id_menu, rc_nama_menu, rc_harga,rc_harga_promo,rc_image_menu,rc_id_kuliner, rc_nama_kuliner, rc_alamat, rc_category , rc_hari_kerja,
                                            rc_jam_buka, rc_jam_tutup, rc_distance, rc_location, rc_image, rc_rating, rc_kabupaten, timestamp_tgl_sekarang_split[0], timestamp_promo_berakhir_split[0], rc_kategori));
                                    blokAdapter.notifyDataSetChanged();
                                }

                                if(rc_is_open.equals("0")){
                                    //kuliner tutup belum ditandai
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    /**
     * Loads the category grid. This request sends no coordinates and applies no open-hours filter,
     * so every returned row is added.
     */
    public void load_recycler_kategori(){
        AndroidNetworking.post(_global_function.API_URL + "kuliner_kategori/json_list/")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        kategoriMenuAdapter.clearItem();

                        try{
                            for(int i = 0; i < response.length(); i++){
                                JSONObject jsonObject = response.getJSONObject(i);

                                String c_id = jsonObject.getString("id");
                                String c_image = jsonObject.getString("image");
                                String c_nama = jsonObject.getString("nama");

                                kategoriMenuModels.add(new KategoriMenuModel(c_id, c_image, c_nama));
                                kategoriMenuAdapter.notifyDataSetChanged();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    /**
     * Runs after every resume, so the ads are fetched again each time the screen returns. The
     * session is re-read first so loadPagerAds sends the coordinates the session holds at that
     * moment.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        session = sessionManager.getSession();
        loadPagerAds();
    }

    public void back(View view) { onBackPressed(); }

    /**
     * Opens the search screen with TYPE normal, unlike the gratis_ongkir title, which passes TYPE
     * gratis_ongkir.
     */
    public void cari_kuliner(View view) {
        Intent intent = new Intent(this, PesanMakananCari.class);
        intent.putExtra("TYPE", "normal");
        startActivity(intent);
    }

    /**
     * Fetches ads for the saved KABUPATEN, sending "-" when none is saved, together with the
     * session coordinates. It picks each banner's image by comparing today with the ad's
     * expire_date.
     */
    private void loadPagerAds() {

        String kabupaten = _sessionManager.getValue(PesanMakanan.this, "KABUPATEN");
        if(kabupaten == null || kabupaten.isEmpty()) kabupaten = "-";

        Calendar c = Calendar.getInstance();
        // Today is formatted as yyyy-MM-dd and parsed back in the callback, so both dates compare
        // at midnight of their day. An ad whose expire_date is today still counts as current.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String tgl_sekarang_string = df.format(c.getTime());

        AndroidNetworking.post(_global_function.API_URL + "kuliner_ads/json_list/")
                .addBodyParameter("_kabupaten", kabupaten)
                .addBodyParameter("latitude", session.get("LATITUDE"))
                .addBodyParameter("longitude", session.get("LONGITUDE"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Cleared first because onPostResume reloads the ads on every resume.
                        adsKulinerModel.clear();

                        if(response.length() > 0){
                            try{
                                for(int i = 0; i < response.length(); i++){
                                    JSONObject jsonObject = response.getJSONObject(i);
                                    String link = jsonObject.getString("link");
                                    String kategori_id = jsonObject.getString("kategori_id");
                                    String nama_kategori = jsonObject.getString("nama_kategori");
                                    String expire_date = jsonObject.getString("expire_date");
                                    String jenis = jsonObject.getString("jenis");

                                    //Ads
                                    Long convertTglSekarang = null, convertExpireDate = null;
                                    try {
                                        Date date1 = df.parse(tgl_sekarang_string);
                                        Date date2 = df.parse(expire_date);
                                        convertTglSekarang = date1.getTime();//dalam milisecond
                                        convertExpireDate = date2.getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    String image;

                                    // image_ads is used only while today is on or before
                                    // expire_date and that name is longer than 4 characters.
                                    // Otherwise image_default is used.
                                    if(convertTglSekarang != null && convertExpireDate != null
                                            && convertTglSekarang <= convertExpireDate && jsonObject.getString("image_ads").length() > 4){
                                        image = jsonObject.getString("image_ads");
                                    }else{
                                        image = jsonObject.getString("image_default");
                                    }

                                    // A row whose chosen image has 4 characters or fewer is
                                    // skipped, so an empty image name never becomes a page.
                                    if(image.length() > 4){
                                        adsKulinerModel.add(new AdsKulinerModel(image, link, kategori_id, nama_kategori, jenis));
                                    }
                                }
                                adsKulinerAdapter.notifyDataSetChanged();


                                // The shimmer placeholder gives way to the pager once the rows are
                                // in. A JSONException skips this and leaves the shimmer showing.
                                findViewById(R.id.shimmerAds).setVisibility(View.GONE);
                                findViewById(R.id.adsPager).setVisibility(View.VISIBLE);
                            }catch (JSONException e){
                                e.printStackTrace();
                            }

                        }else{
                            // With no ads the pager still shows one placeholder page: image
                            // default.jpg, link "-", and an empty jenis.
                            adsKulinerModel.add(new AdsKulinerModel("default.jpg", "-", "0", "-", ""));
                            adsKulinerAdapter.notifyDataSetChanged();


                            findViewById(R.id.shimmerAds).setVisibility(View.GONE);
                            findViewById(R.id.adsPager).setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // On a request error the shimmer and the pager keep their current
                        // visibility.
                        Log.e("E" , anError.toString());
                    }
                });

    }

    /**
     * Requests fused location updates at high accuracy every 1000 ms, accepted as often as every
     * 500 ms and delayed by at most 500 ms. Without fine or coarse permission it returns without
     * requesting anything.
     */
    public void saveLocation() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        LocationRequest locationRequest = new LocationRequest.Builder(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallbacks, null);
    }

    /**
     * Passes the newest fix in each result to setLocationUpdate. onDestroy removes this callback.
     */
    private final LocationCallback locationCallbacks = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);

            Location location = locationResult.getLastLocation();
            setLocationUpdate(location);
        }
    };
    /**
     * Session latitude recorded at the end of init; "0" marks that the lists were loaded without a
     * real position.
     */
    String last_location;
    /**
     * Set by the first fix from either location source. Later fixes are ignored, so the session
     * keeps the first coordinates for the life of the activity.
     */
    boolean is_getLocation = false;
    /**
     * Both the fused callback and the LocationManager listener feed this method. It saves the
     * first fix as strings under LATITUDE and LONGITUDE.
     */
    private void setLocationUpdate(Location location) {
        if(!is_getLocation){
            is_getLocation = true;
            _sessionManager.setValue(this, "LATITUDE", String.valueOf(location.getLatitude()));
            _sessionManager.setValue(this, "LONGITUDE", String.valueOf(location.getLongitude()));

            // When the latitude saved at init time was "0", init and loadPagerAds run again so
            // every list and the ads are requested with the coordinates just stored. This happens
            // at most once because of is_getLocation.
            if(last_location != null && last_location.equals("0")) {
                init();
                loadPagerAds();
            }
        }
    }

    /**
     * Platform location state used only by network_location. locationManager is set to null right
     * after a provider's last known location is read.
     */
    protected LocationManager locationManager;
    boolean isGPSEnabled = false;
    boolean isNetworkEnable = false;
    private Location location;
    private boolean isGPS;
    private LocationListener locationListener;

    /**
     * Starts LocationManager updates from GPS when that provider is enabled, otherwise from the
     * network provider, each at most every 3000 ms or 10 m, and feeds each change to
     * setLocationUpdate. It also reads the provider's last known location into location, which
     * decides whether the later fallbacks run.
     */
    private void network_location(){
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLocationUpdate(location);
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

        // Any exception thrown in the lookup is caught at the end, and the method returns with
        // whatever requests were already made.
        try{
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            //get gps status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The GPS provider is used only when fine or coarse permission is granted and the
            // provider is enabled.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ){
                //first get location if gps are on
                if(isGPSEnabled){
                    // location starts null, and onCreate is the only caller of this method, so
                    // this check holds on that call.
                    if(location == null){
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                3 * 1000,
                                10, locationListener);

                        if(locationManager != null){
                            // After the last known GPS fix is read, locationManager is set to
                            // null. The network branch and the final fallback check it, so they
                            // are skipped even when this fix is null.
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            locationManager = null;
                        }
                    }
                }
            }
            // The network provider is tried only when no GPS fix was read and locationManager is
            // still set, that is when GPS was disabled or permission was missing.
            if(location == null){
                if (isNetworkEnable) {
                    if (locationManager != null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                3 * 1000,
                                10, locationListener);
                        if(locationManager != null){
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            locationManager = null;
                        }
                    }
                }
            }


            // With still no fix, _GpsUtils.turnGPSOn is called with a listener that ignores the
            // reported status. The last known network location is then read only if
            // locationManager is still set.
            if(location == null){
                _GpsUtils gpsUtils = new _GpsUtils(this);
                gpsUtils.turnGPSOn(new _GpsUtils.onGpsListener() {
                    @Override
                    public void gpsStatus(boolean isGPSEnable) {
                    }
                });

                if (locationManager != null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }catch(Exception e){

        }
    }
}
