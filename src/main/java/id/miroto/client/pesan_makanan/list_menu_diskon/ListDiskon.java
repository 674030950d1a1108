/*
 * Shows a three-column grid of discounted menu items sent back by the server for the user's stored
 * latitude and longitude. On create it sets up the HTTP client, reads the session and binds an
 * adapter to an empty list, then posts the location to the discount endpoint. The response handler
 * rebuilds that list, working out for each item whether its outlet is open from the phone's
 * current weekday and time. The adapter renders the list and opens the outlet's detail screen on
 * tap.
 */
package id.miroto.client.pesan_makanan.list_menu_diskon;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDiskon extends AppCompatActivity {

    private _sessionManager sessionManager;
    private HashMap<String, String> session;

    /**
     * The same list object is passed to the adapter, so rows added here are the rows the adapter
     * counts and binds.
     */
    private ArrayList<ListDiskonModel> recyclerModels;
    private ListDiskonAdapter recyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesan_makanan_diskon);

        init();
    }

    private void init() {

        // Networking is set up again on every create, with 10-second connect and read timeouts on
        // the shared client.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        /** BEGIN RECYCLER VIEW **/
        recyclerModels = new ArrayList<>();
        // The adapter keeps this list's reference; clearing it through the adapter also empties
        // this field.
        recyclerAdapter = new ListDiskonAdapter(ListDiskon.this, recyclerModels);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        RecyclerView.LayoutManager recyclerViewLayoutManager;
        // This grid replaces the linear manager set above, so items are laid out three per row.
        recyclerViewLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        /** END RECYCLER VIEW **/

        load_recycler();
    }

    /**
     * Posts the stored coordinates and fills the list from the returned JSON array; results arrive
     * later through the listener, not as a return value.
     */
    public void load_recycler() {

        AndroidNetworking.post(_global_function.API_URL+"kuliner/json_list_diskon/")
                .addBodyParameter("latitude", _sessionManager.getValue(ListDiskon.this, "LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(ListDiskon.this, "LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        //-- LOADING
                        findViewById(R.id.loading).setVisibility(View.GONE);

                        Date date = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // Calendar counts Sunday as 1 through Saturday as 7; after subtracting
                        // one, Sunday becomes 0 and is remapped to 7, giving Monday=1 … Sunday=7.
                        int checkHari = cal.get(Calendar.DAY_OF_WEEK) - 1;
                        if (checkHari == 0) {
                            checkHari = 7;
                        }

                        // Packs the clock into an HHMM integer, e.g. 14:35 becomes 1435, so it can
                        // be compared with the opening hours.
                        int checkTime = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);

                        // Old rows are dropped before adding the new ones, so a repeated load does
                        // not duplicate items.
                        recyclerAdapter.clearItem();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject = response.getJSONObject(i);

                                String menu_id, category, nama_menu, harga_normal, harga_promo, image_menu;
                                String kuliner_id, nama_kuliner, alamat, hari_kerja, jam_buka, jam_tutup;
                                String distance, location, image, rating, kabupaten, is_open, buka;

                                menu_id = jsonObject.getString("id_menu");
                                category = jsonObject.getString("kategori");
                                nama_menu = jsonObject.getString("nama_menu");
                                harga_normal = jsonObject.getString("harga");
                                harga_promo = jsonObject.getString("harga_promo");
                                image_menu = jsonObject.getString("image_menu");
                                kuliner_id = jsonObject.getString("id_kuliner");
                                nama_kuliner = _global_function.Stripslashes(jsonObject.getString("nama_kuliner"));
                                alamat = jsonObject.getString("alamat");
                                hari_kerja = jsonObject.getString("hari_kerja");
                                jam_buka = jsonObject.getString("jam_buka");
                                jam_tutup = jsonObject.getString("jam_tutup");
                                distance = _global_function.DistanceRoundKilometer(jsonObject.getString("distance"))+ " Km";
                                location = jsonObject.getString("latitude")+","+jsonObject.getString("longitude");
                                image = jsonObject.getString("image");
                                rating = jsonObject.getString("rating");
                                kabupaten = jsonObject.getString("kabupaten");
                                is_open = jsonObject.getString("is_open");

                                // Removing the colons turns a time such as "08:00" into 800, the
                                // same HHMM scale as checkTime.
                                int check_jam_buka = Integer.parseInt(jam_buka.replace(":", ""));
                                int check_jam_tutup = Integer.parseInt(jam_tutup.replace(":", ""));
                                // The first case covers same-day hours (open 800, close 2200: 1435
                                // is open). The second covers hours past midnight (open 2200,
                                // close 200: 2330 and 130 are both open). When opening and closing
                                // are equal, neither case matches and the outlet counts as closed.
                                if (check_jam_tutup > check_jam_buka && (checkTime >= check_jam_buka && checkTime <= check_jam_tutup)
                                        || check_jam_tutup < check_jam_buka && (checkTime >= check_jam_buka || checkTime <= check_jam_tutup)) {
                                    buka = "1";
                                } else {
                                    buka = "0";
                                }
                                // Working days are matched as a substring, e.g. "1,2,3,4,5"
                                // contains "3" on Wednesday. Open hours only count on a working
                                // day.
                                if (hari_kerja.contains(String.valueOf(checkHari)) && buka.equals("1")) {
                                    buka = "1";
                                } else {
                                    buka = "0";
                                }
                                // A server flag of "0" marks the outlet closed whatever its hours
                                // say.
                                if (is_open.equals("0")) {
                                    buka = "0";
                                }

                                // Each model stores "1" or "0" as its open state; the adapter
                                // greys the image of closed items.
                                recyclerModels.add(new ListDiskonModel(menu_id, nama_menu, harga_normal, harga_promo, image_menu,
                                        kuliner_id, nama_kuliner, alamat, buka, hari_kerja, jam_buka, jam_tutup,
                                        distance, location, image, rating,
                                        kabupaten, category));
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A missing key or a bad element stops the loop here; rows added
                            // before the failure stay in the list.
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }

                    }

                    // On a network or parse failure, the spinner is hidden and the empty-state
                    // image is shown on a white background.
                    @Override
                    public void onError(ANError error) {
                        Toast.makeText(getApplicationContext(), "Item tidak ditemukan", Toast.LENGTH_LONG).show();

                        //-- LOADING
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                        //-- background color
                        findViewById(R.id.scroll_kuliner).setBackground(ResourcesCompat.getDrawable(getResources(), R.color.colorWhite, null));

                        Log.e("Query Exception", error.toString());
                    }
                });

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Re-reads the session map when the screen comes back to the front.
        session = sessionManager.getSession();

    }

    /**
     * Click handler referenced from the layout; it closes this screen.
     */
    public void back(View view) {
        finish();
    }
}
