/*
 * Drink-tab counterpart of the food list: shows the items of one culinary place fetched with
 * kategori "2", preferring any matching row in the local SQLite store over server values.
 * onCreateView wires the adapter to a shared list and calls load; the response feeds
 * add_to_adapter, which rebuilds the list, notes the position of the MENU_ID item and scrolls to
 * it after layout. onResume rebuilds each shown row from the store when the fragment returns.
 * Unlike the food tab, a failed request only shows the empty-state view and sends no broadcast.
 */
package id.miroto.client.pesan_makanan.detail_kuliner;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client.library.LinearLayoutManagerWithSmoothScroller;
import id.miroto.client.library.SqliteHelper;
import id.miroto.client.pesan_makanan.detail_kuliner.minuman.MinumanAdapter;
import id.miroto.client.pesan_makanan.detail_kuliner.minuman.MinumanModel;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailKulinerMinuman extends Fragment
{
	private String MENU_ID;
	private RecyclerView recyclerView;
	private SqliteHelper sqliteHelper;
	private MinumanAdapter minumanAdapter;
	/**
	 * Same list object the adapter renders, so appending or setting entries here changes what is
	 * shown once notifyDataSetChanged is called.
	 */
	private ArrayList<MinumanModel> minumanModels;
	/**
	 * Position of the item whose id equals MENU_ID; set in add_to_adapter and read by the posted
	 * scroll runnable.
	 */
	private int toPosition=0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.pesan_makanan_detail_kuliner_minuman,container,false);
		sqliteHelper = SqliteHelper.getInstance(getContext());

		minumanModels = new ArrayList<>();
		minumanAdapter = new MinumanAdapter(getActivity(), minumanModels);
		recyclerView = view.findViewById(R.id.list_minuman_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(minumanAdapter);

		recyclerView.setNestedScrollingEnabled(true);
		// This later layout manager replaces the one above and is the one that performs
		// smoothScrollToPosition.
		recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getContext()));

		String KULINER_ID = getArguments().getString("KULINER_ID");
		// Supplied by PagerAdapter; must be non-null, since add_to_adapter calls MENU_ID.equals.
		MENU_ID = getArguments().getString("MENU_ID");

		load(KULINER_ID);

		return view;
	}

	public void onDestroyView()
	{
		super.onDestroyView();

		sqliteHelper.close();
	}

	public void onResume()
	{
		super.onResume();

		// Bounded by the adapter's count, which is built over minumanModels, so each index is
		// valid for get and set.
		for(int i=0; i<minumanAdapter.getItemCount(); i++)
		{
			String ID = minumanModels.get(i).getId();
			// Use the locally stored entry when one exists
			Cursor d = sqliteHelper.getCursor(ID);
			// With a stored row, columns 2 to 10 map in order to the model fields; without one,
			// the existing values stay but quantity becomes "0" and the note empty.
			if(d.getCount() > 0)
			{
				d.moveToPosition(0);
				String id = d.getString(2);
				String nama = d.getString(3);
				String kuantitas = d.getString(4);
				String harga = d.getString(5);
				String harga_promo = d.getString(6);
				String timestamp_tgl_sekarang = d.getString(7);
				String timestamp_promo_berakhir = d.getString(8);
				String image = d.getString(9);
				String keterangan = d.getString(10);

				minumanModels.set(i,new MinumanModel(ID, id, nama, kuantitas,harga, harga_promo, timestamp_tgl_sekarang,timestamp_promo_berakhir, image, keterangan));
			}
			else
			{
				String id = minumanModels.get(i).getKuliner_id();
				String nama = minumanModels.get(i).getNama();
				String kuantitas = "0";
				String harga = minumanModels.get(i).getHarga();
				String harga_promo = minumanModels.get(i).getHarga_promo();
				// The dot is quoted because split takes a regex; "10:15:30.250" keeps only
				// "10:15:30".
				String timestamp_tgl_sekarang = minumanModels.get(i).getTimestamp_tgl_sekarang().split(Pattern.quote("."))[0];
				String timestamp_promo_berakhir = minumanModels.get(i).getTimestamp_promo_berakhir().split(Pattern.quote("."))[0];
				String image = minumanModels.get(i).getImage();

				minumanModels.set(i,new MinumanModel(ID, id, nama, kuantitas, harga, harga_promo, timestamp_tgl_sekarang,timestamp_promo_berakhir, image, ""));
			}
			d.close();

			sqliteHelper.close();
		}
		minumanAdapter.notifyDataSetChanged();
	}

	private void load(String kuliner_id)
	{
		AndroidNetworking.post(_global_function.API_URL + "kuliner/json_list_menu/")
		.addBodyParameter("kuliner_id",kuliner_id)
		.addBodyParameter("kategori","2")
		.setPriority(Priority.HIGH)
		.build()
		.getAsJSONArray(new JSONArrayRequestListener()
		{
			@Override
			public void onResponse(JSONArray response)
			{
				add_to_adapter(response);
			}
			@Override
			public void onError(ANError error)
			{
				Log.e("Query Exception",error.toString());

				// Guarded because getView returns null after the view is destroyed.
				if(getView() != null) getView().findViewById(R.id.no_item).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Sends the command as a local "trigger_command" broadcast with a "command" extra.
	 */
	private void send_command(String command)
	{
		Intent intent = new Intent("trigger_command");
		intent.putExtra("command",command);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	private void add_to_adapter(JSONArray response)
	{
		minumanAdapter.clearItem();

		try
		{
			for(int i=0; i<response.length(); i++)
			{
				JSONObject jo=response.getJSONObject(i);

				String ID = jo.getString("id");

				// If more than one row matches, toPosition ends at the last one.
				if(MENU_ID.equals(ID))
				{
					toPosition = i;
				}

				// Use the locally stored entry when one exists
				Cursor d = sqliteHelper.getCursor(ID);
				if(d.getCount() > 0)
				{
					d.moveToPosition(0);
					String id=d.getString(2);
					String nama=d.getString(3);
					String kuantitas=d.getString(4);
					String harga=d.getString(5);
					String harga_promo=d.getString(6);
					String timestamp_tgl_sekarang=d.getString(7);
					String timestamp_promo_berakhir=d.getString(8);
					String image=d.getString(9);
					String keterangan=d.getString(10);

					minumanModels.add(new MinumanModel(ID, id, nama, kuantitas,harga, harga_promo, timestamp_tgl_sekarang, timestamp_promo_berakhir, image, keterangan));
				}
				else
				{
					// Closed before any JSON reads, so a JSONException from a missing key here
					// does not leave this cursor open.
					d.close();
					String id=jo.getString("kuliner_id");
					String nama=jo.getString("nama");
					// Items with no local row start at quantity "0".
					String kuantitas="0";
					String harga=jo.getString("harga");
					String harga_promo=jo.getString("harga_promo");
					String timestamp_tgl_sekarang=jo.getString("timestamp_tgl_sekarang").split(Pattern.quote("."))[0];
					String timestamp_promo_berakhir=jo.getString("timestamp_promo_berakhir").split(Pattern.quote("."))[0];
					String image=jo.getString("image");
					String keterangan="";

					minumanModels.add(new MinumanModel(ID, id, nama, kuantitas, harga, harga_promo, timestamp_tgl_sekarang, timestamp_promo_berakhir, image, keterangan));
				}

				minumanAdapter.notifyDataSetChanged();

				d.close();

				sqliteHelper.close();
			}
		}
		catch (JSONException e)
		{
			// A missing key stops the loop; rows already added remain and the code below still
			// runs.
			e.printStackTrace();

			Log.e("Query Exception Catch",e.toString());
		}

		// More than 3 rows and fewer than 3 after the target collapse the app bar. Example: 6 rows
		// with toPosition 4 gives 6 - 5 = 1, so it collapses; with exactly 3 rows it never does.
		if(response.length() > 3 && response.length()-(toPosition+1) < 3)
		{
			send_command("appbar_collapse");
		}

		// Deferred with post so scrolling happens after the new rows are laid out.
		recyclerView.post(new Runnable()
		{
			@Override
			public void run()
			{
				recyclerView.smoothScrollToPosition(toPosition);
			}
		});
	}

}
