/*
 * Binds each CariModel to a row showing the menu image, menu name, place name and price, deciding
 * per row whether a promotional price and a closed state apply. It holds the same list the search
 * screen fills, so clearItem and the screen's additions change what getItemCount reports. Tapping
 * a row starts DetailKuliner with the row's place and menu fields as intent extras.
 */
package id.miroto.client.pesan_makanan.cari;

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

public class CariAdapter extends RecyclerView.Adapter<CariAdapter.MyViewHolder> {

	/**
	 * One matrix is reused for every bind; each bind sets its saturation before building a new
	 * filter from it.
	 */
	private final ColorMatrix matrix = new ColorMatrix();
	private final Context context;
	private final ArrayList<CariModel> recyclerModels;

	public CariAdapter(Context context, ArrayList<CariModel> recyclerModels) {
		this.context = context;
		this.recyclerModels = recyclerModels;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater layoutInflater = LayoutInflater.from(context);

		View itemView = layoutInflater.inflate(R.layout.pesan_makanan_cari_layout, parent, false);

		MyViewHolder myViewHolder = new MyViewHolder(itemView);
		return myViewHolder;
	}

	/**
	 * Empties the shared list; the caller must call notifyDataSetChanged afterwards for the view
	 * to update.
	 */
	public void clearItem() { recyclerModels.clear(); }

	@Override
	public int getItemCount() {
		return recyclerModels.size();
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {
		// An empty image name loads default.jpg from the same upload path instead.
		if (recyclerModels.get(position).getImage_menu().equals("")) {
			Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + "default.jpg").into(holder.image_menu);
		} else {
			Glide.with(context).load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.kuliner_menu_image_path) + recyclerModels.get(position).getImage_menu()).into(holder.image_menu);
		}

		holder.nama_menu.setText(recyclerModels.get(position).getNama_menu());
		holder.harga.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_normal()));
		holder.harga_strike.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_normal()));
		holder.harga_promo.setText(_global_function.FormatRupiah(recyclerModels.get(position).getHarga_promo()));

		// These strings must hold plain integers, and the search screen ensures this for the
		// timestamps by cutting off any decimal part. Long.parseLong throws on anything else.
		long timestamp_tgl_sekarang = Long.parseLong(recyclerModels.get(position).getTimestamp_tgl_sekarang());
		long timestamp_promo_berakhir = Long.parseLong(recyclerModels.get(position).getTimestamp_promo_berakhir());
		long harga_promo = Long.parseLong(recyclerModels.get(position).getHarga_promo());

		// The promotion shows only while the current timestamp has not passed the end timestamp
		// and the promo price is above zero. A promo price of 0 always shows the normal price
		// alone.
		if (timestamp_tgl_sekarang <= timestamp_promo_berakhir && harga_promo > 0) {
			holder.harga.setVisibility(View.GONE);
			holder.harga_strike.setVisibility(View.VISIBLE);
			holder.harga_promo.setVisibility(View.VISIBLE);
		} else {
			holder.harga.setVisibility(View.VISIBLE);
			holder.harga_strike.setVisibility(View.GONE);
			holder.harga_promo.setVisibility(View.GONE);
		}

		// Only is_buka equal to 1 counts as open; any other value greys the image and appends a
		// red label to the place name.
		if (recyclerModels.get(position).getIs_buka().equals("1")) {
			// Saturation 1 keeps full colour; saturation 0 renders the image in greyscale.
			matrix.setSaturation(1);
			holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));

			String nama_kuliner = recyclerModels.get(position).getNama_kuliner();
			holder.nama_kuliner.setText(Html.fromHtml(nama_kuliner));
		} else {
			matrix.setSaturation(0);
			holder.image_menu.setColorFilter(new ColorMatrixColorFilter(matrix));

			String nama_kuliner = recyclerModels.get(position).getNama_kuliner() + " - <font color=red>Tutup</font>";
			holder.nama_kuliner.setText(Html.fromHtml(nama_kuliner));
		}

		// The listener uses the position captured at bind time to pick the model whose fields
		// become extras.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, DetailKuliner.class);
				i.putExtra("TITLE", recyclerModels.get(position).getNama_kuliner());

				i.putExtra("KULINER_ID", recyclerModels.get(position).getKuliner_id());
				i.putExtra("NAMA_KULINER", recyclerModels.get(position).getNama_kuliner());
				i.putExtra("ALAMAT", recyclerModels.get(position).getAlamat());
				i.putExtra("HARI_KERJA", recyclerModels.get(position).getHari_kerja());
				i.putExtra("JAM_BUKA", recyclerModels.get(position).getJam_buka());
				i.putExtra("JAM_TUTUP", recyclerModels.get(position).getJam_tutup());
				i.putExtra("DISTANCE", recyclerModels.get(position).getDistance());
				i.putExtra("LOCATION", recyclerModels.get(position).getLocation());
				i.putExtra("IMAGE", recyclerModels.get(position).getImage());
				i.putExtra("RATING", recyclerModels.get(position).getRating());
				i.putExtra("KABUPATEN", recyclerModels.get(position).getKabupaten());

				i.putExtra("CATEGORY", recyclerModels.get(position).getCategory());
				i.putExtra("MENU_ID", recyclerModels.get(position).getMenu_id());

				context.startActivity(i);
			}
		});
	}

	/**
	 * Looks up the row's views once, when the holder is created, so binding only sets their
	 * contents.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		private final ImageView image_menu;
		private final LinearLayout container;
		private final TextView nama_menu, nama_kuliner, harga, harga_strike, harga_promo;

		MyViewHolder(View view) {
			super(view);

			this.container = (LinearLayout) view.findViewById(R.id.container);
			this.image_menu = (ImageView) view.findViewById(R.id.image_menu);
			this.nama_menu = (TextView) view.findViewById(R.id.nama_menu);
			this.nama_kuliner = (TextView) view.findViewById(R.id.nama_kuliner);
			this.harga = (TextView) view.findViewById(R.id.harga);
			this.harga_strike = (TextView) view.findViewById(R.id.harga_strike);
			this.harga_promo = (TextView) view.findViewById(R.id.harga_promo);
		}
	}
}
