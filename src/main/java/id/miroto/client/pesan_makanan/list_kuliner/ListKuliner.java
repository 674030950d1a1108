/*
 * Shows a list of food places fetched from the server. The TYPE, TITLE and ID extras the activity
 * is started with decide which list is loaded. onCreate connects a RecyclerView to a
 * ListKulinerAdapter that shares the recyclerModels list with this activity, then picks one
 * loader: a category request keyed by ID, or a highlight request picked by TITLE. Each loader that
 * sends a request posts the session's LATITUDE and LONGITUDE. On success it hands the JSON array
 * to add_to_adapter, which rebuilds the shared list and works out each place's open status from
 * the device clock. On failure it swaps the loading view for the empty image.
 */
package id.miroto.client.pesan_makanan.list_kuliner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.list_kuliner.adapter.ListKulinerAdapter;
import id.miroto.client.pesan_makanan.list_kuliner.adapter.ListKulinerModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListKuliner extends AppCompatActivity {
    /**
     * This is the same ArrayList object the adapter reads. add_to_adapter fills it directly, so
     * new entries appear only after the adapter is notified.
     */
    private ArrayList<ListKulinerModel> recyclerModels;
    private ListKulinerAdapter recyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesan_makanan_list_kuliner);

        // Intent
        Intent intent = getIntent();
        // TYPE must be present, because it is compared with equals below and a missing extra would
        // throw.
        String type = intent.getStringExtra("TYPE");
        String title = intent.getStringExtra("TITLE");
        String id = intent.getStringExtra("ID");

        // Elemen
        TextView list_kuliner_title = (TextView) findViewById(R.id.list_kuliner_title);

        // View
        recyclerModels = new ArrayList<>();
        recyclerAdapter = new ListKulinerAdapter(ListKuliner.this, recyclerModels);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_kuliner_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        // A "category" screen loads by the ID extra. A "highlight" screen picks its endpoint by
        // the exact TITLE text, and a title that matches no case sends no request. Any other TYPE
        // leaves the list unloaded.
        if (type.equals("category")) {
            list_kuliner_title.setText(title);
            load_kategori(id);
        } else if (type.equals("highlight")) {
            list_kuliner_title.setText(title);
            switch (title) {
                case "Kuliner Terbaru":
                    load_kuliner_terbaru();
                    break;
                case "Best Seller":
                    load_best_seller();
                    break;
                case "Promo Harga":
                    load_promo_harga();
                    break;
                case "Kuliner Terdekat":
                    load_kuliner_terdekat();
                    break;
            }
        }
    }

    public void back(View view) {
        finish();
    }

    /**
     * Posts the kategori id together with the stored position. The response is read as a JSON
     * array of places and goes to add_to_adapter like every other list.
     */
    private void load_kategori(String id_kategori) {
        // Get API URL
        String API_URL = _global_function.API_URL + "kuliner/json_list_kategori/";
        AndroidNetworking.post(API_URL)
                .addBodyParameter("latitude", _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(this, "LONGITUDE"))
                .addBodyParameter("kategori", id_kategori)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        add_to_adapter(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        // Any request error ends in this empty state: a toast is shown, the
                        // loading view is hidden, the empty image is shown, the scroll area is set
                        // to white, and the error is logged.
                        Toast.makeText(getApplicationContext(), "Item tidak ditemukan", Toast.LENGTH_LONG).show();
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                        findViewById(R.id.scroll_kuliner).setBackground(ResourcesCompat.getDrawable(getResources(), R.color.colorWhite, null));
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    private void load_promo_harga() {
    }

    /**
     * Same flow and error handling as load_kategori, but it sends no category parameter and uses
     * the terdekat list endpoint.
     */
    private void load_kuliner_terdekat() {
        // Get API URL
        String API_URL = _global_function.API_URL + "kuliner/json_list_terdekat/";
        AndroidNetworking.post(API_URL)
                .addBodyParameter("latitude", _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(this, "LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        add_to_adapter(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        Toast.makeText(getApplicationContext(), "Item tidak ditemukan", Toast.LENGTH_LONG).show();
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                        findViewById(R.id.scroll_kuliner).setBackground(ResourcesCompat.getDrawable(getResources(), R.color.colorWhite, null));
                        Log.e("Query Exception", error.toString());
                    }
                });

    }

    /**
     * Same flow and error handling as load_kategori, but it sends no category parameter and uses
     * the terbaru list endpoint.
     */
    private void load_kuliner_terbaru() {
        // Get API URL
        String API_URL = _global_function.API_URL + "kuliner/json_list_terbaru/";
        AndroidNetworking.post(API_URL)
                .addBodyParameter("latitude", _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(this, "LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        add_to_adapter(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        Toast.makeText(getApplicationContext(), "Item tidak ditemukan", Toast.LENGTH_LONG).show();
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                        findViewById(R.id.scroll_kuliner).setBackground(ResourcesCompat.getDrawable(getResources(), R.color.colorWhite, null));
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    /**
     * Same flow and error handling as load_kategori, but it sends no category parameter and uses
     * the best list endpoint.
     */
    private void load_best_seller() {
        // Get API URL
        String API_URL = _global_function.API_URL + "kuliner/json_list_best/";
        AndroidNetworking.post(API_URL)
                .addBodyParameter("latitude", _sessionManager.getValue(this, "LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(this, "LONGITUDE"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        add_to_adapter(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        Toast.makeText(getApplicationContext(), "Item tidak ditemukan", Toast.LENGTH_LONG).show();
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                        findViewById(R.id.scroll_kuliner).setBackground(ResourcesCompat.getDrawable(getResources(), R.color.colorWhite, null));
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    /**
     * Runs on each successful response. It replaces the list contents with one model per array
     * element and decides each place's open flag from today's weekday and the current time.
     */
    private void add_to_adapter(JSONArray response) {
        // Hide
        findViewById(R.id.loading).setVisibility(View.GONE);

        // Get day and time
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar numbers Sunday 1 through Saturday 7. Subtracting one and mapping Sunday's 0 to
        // 7 gives Monday 1 through Sunday 7, which are the digits matched against hari_kerja.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) dayOfWeek = 7;
        // Packs the time as HHMM so it compares with the opening hours as plain integers; for
        // example, 14:30 becomes 1430.
        int timeNow = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

        // Add to recycler
        recyclerAdapter.clearItem();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject data = response.getJSONObject(i);
                String id_kuliner = data.getString("id");
                String nama_kuliner = _global_function.Stripslashes(data.getString("nama_kuliner"));
                String alamat = data.getString("alamat");
                String hari_kerja = data.getString("hari_kerja");
                String jam_buka = data.getString("jam_buka");
                String jam_tutup = data.getString("jam_tutup");
                // The distance is stored with the " Km" suffix already added, so the model holds
                // display text rather than a number.
                String distance = _global_function.DistanceRoundKilometer(data.getString("distance")) + " Km";
                String latitude = data.getString("latitude");
                String longitude = data.getString("longitude");
                String image = data.getString("image");
                String rating = data.getString("rating");
                String kabupaten = data.getString("kabupaten");
                String is_open = data.getString("is_open");

                // Check jam buka
                int intjambuka = Integer.parseInt(jam_buka.replace(":", ""));
                int intjamtutup = Integer.parseInt(jam_tutup.replace(":", ""));
                String is_buka = "0";
                // There are two cases. For same-day hours, opening 800, closing 2200 and now 1430
                // give open. For hours past midnight (closing below opening), 2000 to 200 with now
                // 115 give open, since 115 <= 200. Equal times match neither case, so the place
                // stays closed. The weekday must also appear as a digit in hari_kerja; for
                // example, "12345" excludes Sunday (7).
                if ((intjamtutup > intjambuka && timeNow >= intjambuka && timeNow <= intjamtutup) || (intjamtutup < intjambuka && (timeNow >= intjambuka || timeNow <= intjamtutup)))
                    if (hari_kerja.contains(String.valueOf(dayOfWeek)))
                        is_buka = "1";

                // A server is_open of "0" forces the place closed whatever the hours say.
                if (is_open.equals("0")) is_buka = "0";

                // Latitude and longitude are joined as "lat,long" into the single location field.
                recyclerModels.add(new ListKulinerModel(id_kuliner, nama_kuliner, alamat, is_buka, hari_kerja, jam_buka, jam_tutup, distance, latitude + "," + longitude, image, rating, kabupaten));
                recyclerAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // Parsing stops at the first bad element, and places added before it stay in the list.
            e.printStackTrace();
            Log.e("Query Exception Catch", e.toString());
        }
    }
}
