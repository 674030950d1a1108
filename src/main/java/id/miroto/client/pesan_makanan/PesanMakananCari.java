/*
 * Runs a search screen. Text typed into txtCari is debounced, then posted with the stored latitude
 * and longitude to one of two list endpoints, chosen by the TYPE intent extra. Each JSON result
 * row becomes a CariModel shown through CariAdapter. The activity and the adapter share the one
 * cariModels list, so clearing through the adapter and adding to the list act on the same data
 * before notifyDataSetChanged redraws it. Every request carries the tag cari_kuliner, and each new
 * search force-cancels the previous one, so only the newest keyword's response reaches the list.
 * Whether each place counts as open is worked out on the device from its hours and days.
 */
package id.miroto.client.pesan_makanan;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;
import id.miroto.client.pesan_makanan.cari.CariAdapter;
import id.miroto.client.pesan_makanan.cari.CariModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PesanMakananCari extends AppCompatActivity {

	private _sessionManager sessionManager;
	private HashMap<String, String> session;
	private _pDialog pDialog;

	private CariAdapter cariAdapter;
	/**
	 * The same list instance is handed to CariAdapter in init, so rows added here appear in the
	 * adapter without copying.
	 */
	private ArrayList<CariModel> cariModels;
	private EditText txtCari;
	/**
	 * Read once in onCreate. The value gratis_ongkir switches both the hint text and the search
	 * endpoint, and any other value uses the default endpoint.
	 */
	private String TYPE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pesan_makanan_cari);
		TYPE = getIntent().getStringExtra("TYPE");
		// init reads TYPE, so it must run after the extra is read.
		init();
	}

	private void init() {
		sessionManager = new _sessionManager(this);
		session = sessionManager.getSession();
		pDialog = new _pDialog(this, "Mohon Tunggu...");

		txtCari = (EditText) findViewById(R.id.txtCari);

		if (TYPE.equals("gratis_ongkir")) {
			txtCari.setHint("Cari kuliner dengan gratis ongkir");
		}

		cariModels = new ArrayList<>();
		cariAdapter = new CariAdapter(this, cariModels);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cari_recycler);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(cariAdapter);
		recyclerView.setNestedScrollingEnabled(false);

		// Debounces typing: each edit cancels the pending Timer and schedules a new search 500 ms
		// later, so a burst of keystrokes sends one request for the final text.
		txtCari.addTextChangedListener(new TextWatcher() {
			private Timer timer = new Timer();
			private final long DELAY = 500; // Milliseconds

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(final Editable s) {
				timer.cancel();
				// A cancelled Timer cannot schedule again, so a fresh one is made for every edit.
				timer = new Timer();
				timer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// Runs on the Timer's background thread and reads the current
								// text; cari moves the view work to the main thread.
								cari(txtCari.getText().toString());
							}
						},
						DELAY
						);
			}
		});

		txtCari.requestFocus();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Re-reads the session map each time the activity comes back to the foreground.
		session = sessionManager.getSession();
	}

	public void back(View view) { finish(); }

	/**
	 * Posts the view and network work to the UI thread, because it is called from the Timer
	 * thread.
	 */
	private void cari(String keyword) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Text of two characters or fewer sends no request: any pending search is
				// cancelled and the list emptied. For example, ab shows nothing and abc searches.
				if (txtCari.getText().toString().length() <= 2) {
					AndroidNetworking.forceCancel("cari_kuliner");
					cariAdapter.clearItem();
					cariAdapter.notifyDataSetChanged();

					findViewById(R.id.image_empty).setVisibility(View.GONE);
					findViewById(R.id.loadingCari).setVisibility(View.GONE);
				} else {
					findViewById(R.id.image_empty).setVisibility(View.GONE);
					findViewById(R.id.loadingCari).setVisibility(View.VISIBLE);

					// Cancelling by tag first drops an older search still in flight, so its late
					// response cannot replace newer results.
					AndroidNetworking.forceCancel("cari_kuliner");
					String url = _global_function.API_URL + "kuliner/json_list_cari/";

					if (TYPE.equals("gratis_ongkir")) {
						url = _global_function.API_URL + "kuliner/json_list_cari_gratis_ongkir/";
					}

					AndroidNetworking.post(url)
							.addBodyParameter("keyword", keyword)
							.addBodyParameter("latitude", _sessionManager.getValue(PesanMakananCari.this, "LATITUDE"))
							.addBodyParameter("longitude", _sessionManager.getValue(PesanMakananCari.this, "LONGITUDE"))
							.setPriority(Priority.HIGH)
							.setTag("cari_kuliner")
							.build()
							.getAsJSONArray(new JSONArrayRequestListener() {
								@Override
								public void onResponse(JSONArray result) {

									findViewById(R.id.image_empty).setVisibility(View.GONE);
									findViewById(R.id.loadingCari).setVisibility(View.GONE);

									Date date = new Date();
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(date);

									// Calendar counts Sunday as 1 through Saturday as 7.
									// Subtracting 1 and mapping 0 to 7 gives Monday 1 through
									// Sunday 7, the digit later looked up in hari_kerja.
									int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

									if (day_of_week == 0) {
										day_of_week = 7;
									}

									// Current time as an HHMM integer, for example 14:05 becomes
									// 1405, to compare with opening hours in the same form.
									int now = (calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE);

									// Clears before refilling so results replace the previous
									// search rather than append to it.
									cariAdapter.clearItem();

									try {
										for (int i = 0; i < result.length(); i++) {
											JSONObject objResult = result.getJSONObject(i);

											String menu_id = objResult.getString("id_menu");
											String category = objResult.getString("kategori");
											String nama_menu = objResult.getString("nama_menu");
											String harga_normal = objResult.getString("harga");
											String harga_promo = objResult.getString("harga_promo");
											String image_menu = objResult.getString("image_menu");
											String kuliner_id = objResult.getString("id_kuliner");
											String nama_kuliner = _global_function.Stripslashes(objResult.getString("nama_kuliner"));
											String alamat = objResult.getString("alamat");
											String hari_kerja = objResult.getString("hari_kerja");
											String jam_buka = objResult.getString("jam_buka");
											String jam_tutup = objResult.getString("jam_tutup");
											String distance = _global_function.DistanceRoundKilometer(objResult.getString("distance")) + " Km";
											String location = objResult.getString("latitude") + "," + objResult.getString("longitude");
											String image = objResult.getString("image");
											String rating = objResult.getString("rating");
											String kabupaten = objResult.getString("kabupaten");
											String open = objResult.getString("is_open");

											// Keeps only the part before the first dot, for
											// example 123.45 becomes 123, so the adapter can parse
											// it as a long.
											String[] array_tgl_sekarang = objResult.getString("timestamp_tgl_sekarang").split("\\.");
											String timestamp_tgl_sekarang = array_tgl_sekarang[0];

											String[] array_tgl_berakhir = objResult.getString("timestamp_promo_berakhir").split("\\.");
											String timestamp_promo_berakhir = array_tgl_berakhir[0];

											// Colons are removed so a time like 08:30 becomes 830,
											// comparable with now.
											int open_time = Integer.parseInt(jam_buka.replace(":", ""));
											int close_time = Integer.parseInt(jam_tutup.replace(":", ""));

											String is_buka = "0";
											boolean is_open = false;

											// Same-day hours count as open when now lies inside
											// them, inclusive. When closing is earlier than
											// opening, the hours cross midnight: 2200 to 200 is
											// open at 2300 or at 100. Equal open and close times
											// fall to the else branch and count as closed.
											if ((close_time > open_time) && (now >= open_time && now <= close_time)) {
												is_open = true;
											} else if ((close_time < open_time) && (now >= open_time || now <= close_time)) {
												is_open = true;
											} else {
												is_open = false;
											}

											if (is_open) {
												is_buka = "0";

												// Being inside opening hours is not enough; the day
												// digit must also appear in hari_kerja, checked as a
												// substring.
												if (hari_kerja.contains(String.valueOf(day_of_week))) {
													is_buka = "1";
												}
											}

											// An is_open field of 0 from the server overrides the
											// computed result and marks the place closed.
											if (open.equals("0")) {
												is_buka = "0";
											}

											cariModels.add(new CariModel(menu_id, nama_menu, harga_normal, harga_promo, image_menu,
													kuliner_id, nama_kuliner, alamat, is_buka, hari_kerja, jam_buka, jam_tutup, distance,
													location, image, rating, kabupaten, timestamp_tgl_sekarang, timestamp_promo_berakhir, category));

											cariAdapter.notifyDataSetChanged();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Log.e("Query Exception", e.toString());
									}
								}

								@Override
								public void onError(ANError error) {
									Log.e("Query Exception", error.toString());

									Toast.makeText(getApplicationContext(), "Item tidak ditemukan", Toast.LENGTH_LONG).show();

									findViewById(R.id.image_empty).setVisibility(View.VISIBLE);
									findViewById(R.id.loadingCari).setVisibility(View.GONE);
								}
							});
				}
			}
		});
	}
}
