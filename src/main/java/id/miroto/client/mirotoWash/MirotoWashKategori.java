/*
 * Lists the wash partners of one category near the user's saved position and marks each one open
 * or closed. onCreate builds an empty list and calls load_kategori only when the TYPE extra is
 * "category". The server's array goes to add_to_adapter, which rebuilds the model list. It sets
 * each row's status from that row's hours and working days, and a server is_open of "0" overrides
 * the result.
 */
package id.miroto.client.mirotoWash;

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
import id.miroto.client.mirotoWash.adapter.ListKategoriAdapter;
import id.miroto.client.mirotoWash.adapter.ListKategoriModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MirotoWashKategori extends AppCompatActivity {

    // Recycler Adapter
    private ArrayList<ListKategoriModel> recyclerModels;
    private ListKategoriAdapter recyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miroto_wash_list_kategori);

        Intent intent = getIntent();
        // TYPE decides whether anything loads; for any value other than "category" no request is
        // made and the list stays empty.
        String command = intent.getStringExtra("TYPE");
        String kategori = intent.getStringExtra("TITLE");
        String id_kategori = intent.getStringExtra("ID");
        TextView title = findViewById(R.id.list_title);

        //Initialize Adapter
        recyclerModels = new ArrayList<>();
        recyclerAdapter = new ListKategoriAdapter(MirotoWashKategori.this, recyclerModels);
        RecyclerView recyclerView = findViewById(R.id.list_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MirotoWashKategori.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        if (command.equals("category")) {
            // The category name from the TITLE extra is shown in upper case.
            title.setText(kategori.toUpperCase());
            load_kategori(id_kategori);
        }
    }

    // Back
    public void back(View view) {
        finish();
    }

    private void load_kategori(String id_kategori) {
        // Sends the position stored in the session as LATITUDE and LONGITUDE together with the
        // category id; each returned row carries its own distance.
        AndroidNetworking.post(_global_function.API_URL + "service/json_list_kategori/")
                .addBodyParameter("latitude", _sessionManager.getValue(MirotoWashKategori.this, "LATITUDE"))
                .addBodyParameter("longitude", _sessionManager.getValue(MirotoWashKategori.this, "LONGITUDE"))
                .addBodyParameter("kategori", id_kategori)
                .addBodyParameter("service", "draivwash")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        add_to_adapter(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        // A failed request replaces the list with the empty-state image on a white
                        // background and logs the error.
                        Toast.makeText(getApplicationContext(), "Item tidak ditemukan", Toast.LENGTH_LONG).show();
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
                        findViewById(R.id.scroll_kuliner).setBackground(ResourcesCompat.getDrawable(getResources(), R.color.colorWhite, null));
                        Log.e("Query Exception", error.toString());
                    }
                });
    }

    private void add_to_adapter(JSONArray response) {
        // Initialize variable
        int field_number = response.length();
        String id, nama_mitra, alamat, hari_kerja, jam_buka, jam_tutup, is_open, distance, location, image, rating, kabupaten, deskripsi, status, status_open;
        int jam_buka_desimal, jam_tutup_desimal;
        boolean buka_tutup = false;

        // The loading view is hidden even when the array is empty; in that case no empty-state
        // image is shown.
        findViewById(R.id.loading).setVisibility(View.GONE);
        Date hari = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(hari);
        // Calendar's Sunday=1 through Saturday=7 becomes Monday=1 through Sunday=7, the numbering
        // that hari_kerja is matched against.
        int hari_ini = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        if (hari_ini == 0) {
            hari_ini = 7;
        }

        // Time is taken once before the loop, so every row is judged at the same instant, e.g.
        // 14:35 gives 1435.
        int time_now = (calendar.get(Calendar.HOUR_OF_DAY)) * 100 + calendar.get(Calendar.MINUTE);

        // CLEAR OLD ITEM
        recyclerAdapter.clearItem();

        try {
            for (int i = 0; i < field_number; i++) {
                JSONObject jObject = response.getJSONObject(i);
                id = jObject.getString("id");
                nama_mitra = _global_function.Stripslashes(jObject.getString("nama_mitra"));
                alamat = jObject.getString("alamat");
                hari_kerja = jObject.getString("hari_kerja");
                jam_buka = jObject.getString("jam_buka");
                jam_tutup = jObject.getString("jam_tutup");
                // The server distance is rounded by DistanceRoundKilometer and suffixed with " Km"
                // for display.
                distance = _global_function.DistanceRoundKilometer(jObject.getString("distance")) + " Km";
                // Location is joined as "lat,lng" from the two separate fields.
                location = jObject.getString("latitude") + "," + jObject.getString("longitude");
                image = jObject.getString("image");
                rating = jObject.getString("rating");
                kabupaten = jObject.getString("kabupaten");
                deskripsi = jObject.getString("deskripsi");
                is_open = jObject.getString("is_open");

                // Colons are removed, so "08:00" becomes 800; a non-numeric value throws
                // NumberFormatException, which the JSONException catch does not handle.
                jam_buka_desimal = Integer.parseInt(jam_buka.replace(":", ""));
                jam_tutup_desimal = Integer.parseInt(jam_tutup.replace(":", ""));

                // IF JAM BUKA > JAM TUTUP MAKA TUTUP DILANJUTKAN KEESOKAN HARI
                buka_tutup = false;
                if (jam_tutup_desimal > jam_buka_desimal) {
                    if (time_now >= jam_buka_desimal && time_now <= jam_tutup_desimal) {
                        buka_tutup = true;
                    }
                } else if (jam_tutup_desimal < jam_buka_desimal) {
                    if (time_now >= jam_buka_desimal || time_now <= jam_tutup_desimal) {
                        buka_tutup = true;
                    }
                }

                status_open = "0";
                // The local status is "1" only inside the time window and on a day listed in
                // hari_kerja.
                if (buka_tutup == true && hari_kerja.contains(String.valueOf(hari_ini))) {
                    status_open = "1";
                }

                // BUKA/TUTUP MANUAL
                status = status_open;
                // A server is_open of "0" forces the row closed; any other value keeps the local
                // result, so the server can close a partner but not open one.
                if (is_open.equals("0")) {
                    status = is_open;
                }

                recyclerModels.add(new ListKategoriModel(id, nama_mitra, alamat, status, hari_kerja, jam_buka, jam_tutup, distance, location, image, rating, kabupaten, deskripsi));
                // NOTIFY ADAPTER
                recyclerAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Query Exception Catch", e.toString());
        }

    }
}
