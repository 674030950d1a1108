/*
 * Binds ListHistoryModel rows to the history list items. Each row loads an image with Glide from
 * the session's upload path and shows the name and address. It also shows the distance with the
 * formatted order time, plus an HTML summary of the ordered items parsed from the jasa_desc JSON.
 * The image is shown in greyscale when is_buka is not "1". Tapping a row opens DetailKuliner with
 * the model's fields as extras. The list belongs to the activity, so clearItem and the activity's
 * appends act on the same data.
 */
package id.miroto.client.pesan_makanan.list_history;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListHistoryAdapter extends RecyclerView.Adapter<ListHistoryAdapter.MyViewHolder>{
	private final ArrayList<ListHistoryModel> recyclerModels;
	private final Context context;
	/**
	 * One matrix is reused for every bind; saturation is set on both branches because a recycled
	 * holder may still carry the previous row's filter.
	 */
	private final ColorMatrix matrix = new ColorMatrix();
	
	class MyViewHolder extends RecyclerView.ViewHolder {
		private final TextView nama_kuliner, alamat, location, jasa_desc;
		private final ImageView image;
		private final LinearLayout container;
		MyViewHolder(View v) {
			super(v);
			container = v.findViewById(R.id.container);
			image = v.findViewById(R.id.image);
			nama_kuliner = v.findViewById(R.id.nama_kuliner);
			alamat = v.findViewById(R.id.alamat);
			location = v.findViewById(R.id.location);
			jasa_desc = v.findViewById(R.id.jasa_desc);
		}
	}
	
	public ListHistoryAdapter(Context context, ArrayList<ListHistoryModel> data) {
        this.context = context;
        recyclerModels = data;
    }
	
	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pesan_makanan_history_list_layout , parent, false);
		return new MyViewHolder(view);
	}
	
	/**
	 * Empties the shared list without notifying; ListHistory calls notifyDataSetChanged after
	 * appending the new rows.
	 */
	public void clearItem(){
		recyclerModels.clear();
	}
	
	@Override
	public int getItemCount() {
		return recyclerModels.size();
	}
	
	@Override
	public void onBindViewHolder(MyViewHolder holder, final int position) {
		
		String image_path = recyclerModels.get(position).getImage();
		// An empty image name falls back to default.jpg under the same upload path and image
		// folder.
		if(image_path.equals("")){
			Glide.with(context).load(_sessionManager.getValue(context,"UPLOAD_PATH")+context.getString(R.string.kuliner_image_path)+ "default.jpg").into(holder.image);
		}else {
			Glide.with(context).load(_sessionManager.getValue(context ,"UPLOAD_PATH")+context.getString(R.string.kuliner_image_path) + recyclerModels.get(position).getImage()).into(holder.image);
		}
		
		holder.nama_kuliner.setText(recyclerModels.get(position).getNama_kuliner());
		
		holder.alamat.setText(recyclerModels.get(position).getAlamat());
		
		// The distance already ends in " Km", so this reads like "1.2 Km | <order time>".
		holder.location.setText(recyclerModels.get(position).getDistance() + " | " + _global_function.IndonesiaTglTime(recyclerModels.get(position).getOrder_time()));

		// Builds an HTML string over all ordered items in jasa_desc.
		String holder_val = "";

		try {
			JSONArray json = new JSONArray(recyclerModels.get(position).getJasa_desc());
			for (int j = 0; j < json.length(); j++) {
				final JSONObject jsonObject = json.getJSONObject(j);
				String nama_menu = jsonObject.getString("nama");
				String qty = jsonObject.getString("qty");
				String harga = jsonObject.getString("harga");
				String harga_promo = jsonObject.getString("harga_promo");

				int jumlah;
				int harga_satuan;

				// A promo price of "0" means no promo, so the base price is the unit price;
				// otherwise the promo wins, e.g. harga "15000" with harga_promo "12000" shows
				// 12000.
				if (harga_promo.equals("0")) {
					jumlah = Integer.parseInt(qty);
					harga_satuan = Integer.parseInt(harga);
				} else {
					jumlah = Integer.parseInt(qty);
					harga_satuan = Integer.parseInt(harga_promo);
				}

				harga = String.valueOf(harga_satuan);
				String catatan = jsonObject.getString("catatan");
				// A non-empty note follows the item in red with a leading dash; an empty note adds
				// nothing.
				String catatan_text = catatan.equals("") ? "" : "<font color='#9E2326'>- "+catatan+"</font>";

				// With more than one item each line gets a "- " prefix; the text built so far is
				// placed inside each new blue font span.
				if(json.length() > 1){
					holder_val = "<font color='#0064AA'>"+holder_val+"- @"+ _global_function.FormatRupiah(harga)+" - "+nama_menu+" ("+qty+" pcs) </font>"+catatan_text;
				}else{
					holder_val = "<font color='#0064AA'>"+holder_val+"@"+ _global_function.FormatRupiah(harga)+" - "+nama_menu+" ("+qty+" pcs) </font>"+catatan_text;
				}
				// Adds a line break between items but not after the last one.
				if(j + 1!= json.length()){
					holder_val+="<br>";
				}
			}
		} catch (JSONException e) {
			// Malformed jasa_desc stops parsing, and the text built so far is still shown.
			e.printStackTrace();
		}
		
		// Html.fromHtml renders the font colours and line breaks built above.
		holder.jasa_desc.setText(Html.fromHtml(holder_val));

		if(!recyclerModels.get(position).getIs_buka().equals("1")){
			// Saturation 0 turns the image grey for a row not marked open; 1 restores full colour.
			matrix.setSaturation(0);
			ColorMatrixColorFilter cmp = new ColorMatrixColorFilter(matrix);
			holder.image.setColorFilter(cmp);
		}
		else{
			matrix.setSaturation(1);
			ColorMatrixColorFilter cmp = new ColorMatrixColorFilter(matrix);
			holder.image.setColorFilter(cmp);
		}
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Extras come from the model at the bound position; CATEGORY and MENU_ID are
				// always "1" and "-" from this screen.
				Intent intent = new Intent(context, DetailKuliner.class);
				intent.putExtra("TITLE", recyclerModels.get(position).getNama_kuliner());
				intent.putExtra("KULINER_ID", recyclerModels.get(position).getId());
				intent.putExtra("NAMA_KULINER", recyclerModels.get(position).getNama_kuliner());
				intent.putExtra("ALAMAT", recyclerModels.get(position).getAlamat());
				intent.putExtra("HARI_KERJA", recyclerModels.get(position).getHari_kerja());
				intent.putExtra("JAM_BUKA", recyclerModels.get(position).getJam_buka());
				intent.putExtra("JAM_TUTUP", recyclerModels.get(position).getJam_tutup());
				intent.putExtra("DISTANCE", recyclerModels.get(position).getDistance());
				intent.putExtra("LOCATION", recyclerModels.get(position).getLocation());
				intent.putExtra("IMAGE", recyclerModels.get(position).getImage());
				intent.putExtra("RATING", recyclerModels.get(position).getRating());
				intent.putExtra("KABUPATEN", recyclerModels.get(position).getKabupaten());
				intent.putExtra("CATEGORY", "1");
				intent.putExtra("MENU_ID", "-");
				context.startActivity(intent);
			}
		});
	}
}
