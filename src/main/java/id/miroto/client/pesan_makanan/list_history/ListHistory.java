/*
 * Shows the signed-in client's food-order history as a vertical list. onCreate connects an empty
 * model list to the adapter and the RecyclerView, then posts the session's client ID and
 * coordinates to the history endpoint. On success, add_to_adapter turns each JSON object into a
 * ListHistoryModel and works out an open/closed flag from the device clock. On failure, the
 * loading view is replaced by an empty-state image. The activity and adapter share one ArrayList,
 * so rows appended here appear once the adapter is notified.
 */
package id.miroto.client.pesan_makanan.list_history;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListHistory extends AppCompatActivity {
	/**
	 * The same list instance the adapter reads from; add_to_adapter appends to it and the
	 * adapter's clearItem empties it.
	 */
	private ArrayList<ListHistoryModel> recyclerModels;
	private ListHistoryAdapter recyclerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pesan_makanan_list_history);
		
		// Created before the adapter because the adapter keeps this exact reference rather than a
		// copy.
		recyclerModels = new ArrayList<>();
		recyclerAdapter = new ListHistoryAdapter(this, recyclerModels);
		
		RecyclerView recyclerView = findViewById(R.id.list_kuliner_recycler_view);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ListHistory.this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(recyclerAdapter);
		recyclerView.setNestedScrollingEnabled(false);
		
		load_kuliner_terbaru();
	}
	
	/**
	 * Closes the screen; the single View parameter matches the signature Android requires for a
	 * layout onClick handler.
	 */
	public void back(View view){
		finish();
	}
	
	private void load_kuliner_terbaru(){
		AndroidNetworking.post(_global_function.API_URL+"kuliner/json_history_kuliner/")
			.addBodyParameter("client_id", _sessionManager.getValue(ListHistory.this, "ID"))
			.addBodyParameter("latitude", _sessionManager.getValue(ListHistory.this, "LATITUDE"))
			.addBodyParameter("longitude", _sessionManager.getValue(ListHistory.this, "LONGITUDE"))
			.setPriority(Priority.HIGH)
			.build()
			.getAsJSONArray(new JSONArrayRequestListener() {
				@Override
				public void onResponse(JSONArray response) {
					add_to_adapter(response);
					
				}
				@Override
				public void onError(ANError anError) {
					// Any failure, whether network, HTTP status or a body that is not a JSON
					// array, lands here: loading is hidden, the empty image is shown and the
					// scroll area turns white.
					Toast.makeText(getApplicationContext(), "History order tidak ditemukan", Toast.LENGTH_LONG).show();
					findViewById(R.id.loading).setVisibility(View.GONE);
					findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
					findViewById(R.id.scroll_kuliner).setBackground(ResourcesCompat.getDrawable( getResources(), R.color.colorWhite, null));
					Log.e("Query Exception", anError.toString());
				}
			});
	}
	
	private void add_to_adapter(JSONArray json){
		// Loading is hidden even for an empty array, which leaves an empty list without showing
		// image_empty; only onError shows that image.
		findViewById(R.id.loading).setVisibility(View.GONE);
		
		Date date = new Date();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Sunday (Calendar value 1) is mapped to 7, Monday to 1
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK)-1;
		day_of_week = (day_of_week == 0) ? 7 : day_of_week;
		// Current time encoded as HHMM on the same scale as the stripped opening hours, e.g. 14:05
		// becomes 1405.
		int time = ((calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE));
		
		// Clearing first keeps a repeated load from duplicating rows.
		recyclerAdapter.clearItem();
		try {
			for (int i = 0; i < json.length(); i++) {
				final JSONObject jsonObject = json.getJSONObject(i);
				String id = jsonObject.getString("id");
				String nama_kuliner = _global_function.Stripslashes(jsonObject.getString("nama_kuliner"));
				String alamat = jsonObject.getString("alamat");
				String hari_kerja = jsonObject.getString("hari_kerja");
				String jam_buka = jsonObject.getString("jam_buka");
				String jam_tutup = jsonObject.getString("jam_tutup");
				String distance = _global_function.DistanceRoundKilometer(jsonObject.getString("distance"))+" Km";
				// Stored as "latitude,longitude" and passed on unchanged as the LOCATION extra.
				String location = jsonObject.getString("latitude")+","+jsonObject.getString("longitude");
				String image = jsonObject.getString("image");
				String rating = jsonObject.getString("rating");
				String kabupaten = jsonObject.getString("kabupaten");
				String open_status = jsonObject.getString("is_open");
				String order_time = jsonObject.getString("order_time");
				String jasa_desc = jsonObject.getString("jasa_desc");
				// Removing the colon turns "08:30" into 830; a value that does not parse throws
				// NumberFormatException, which the JSONException handler below does not catch.
				int open_hour = Integer.parseInt(jam_buka.replace(":", ""));
				int close_hour = Integer.parseInt(jam_tutup.replace(":", ""));

				// When opening and closing values are equal, neither branch runs and the place
				// counts as closed.
				boolean is_open = false;
				// Same-day range, e.g. open 800, close 2100, time 1405 gives open; both ends are
				// inclusive.
				if(close_hour > open_hour){
					is_open = (time >= open_hour && time <= close_hour);
				} else if(close_hour < open_hour){
					// opening hours span midnight
					is_open = (time >= open_hour || time <= close_hour);
				}
				
				String is_buka = "0";
				// The working-days string is matched with contains on the single digit, e.g.
				// "12345" on Saturday (6) gives closed.
				if(is_open && hari_kerja.contains(String.valueOf(day_of_week))){
					is_buka = "1";
				}

				// A server is_open of "0" overrides the hours check and forces the row to closed.
				if (open_status.equals("0")){
					is_buka = "0";
				}
				
				recyclerModels.add(new ListHistoryModel(id, nama_kuliner, alamat, is_buka, hari_kerja, jam_buka, jam_tutup, distance, location, image, rating, kabupaten, order_time, jasa_desc));
				
				recyclerAdapter.notifyDataSetChanged();
			}
			
		} catch (JSONException e) {
			// A missing key stops the loop; rows appended before the bad object stay in the list.
			e.printStackTrace();
			Log.e("Query Exception Catch", e.toString());
		}
	}
}
