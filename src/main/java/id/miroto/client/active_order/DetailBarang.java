/*
 * Shows the details of one shipped item: its name, plus the sender's and recipient's names and
 * contacts. The data arrives as the ITEM_KIRIMAN extra, a JSON array in text form; onCreate parses
 * its first object and copies five fields into text views. The back handler closes the screen.
 */
package id.miroto.client.active_order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import id.miroto.client.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailBarang extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_order_detail_barang);
        Intent intent = getIntent();
        String ITEM_KIRIMAN = intent.getStringExtra("ITEM_KIRIMAN");
        TextView txt_nama_barang = (TextView) findViewById(R.id.nama_barang);
        TextView txt_nama_pengirim = (TextView) findViewById(R.id.nama_pengirim);
        TextView txt_kontak_pengirim = (TextView) findViewById(R.id.kontak_pengirim);
        TextView txt_nama_penerima = (TextView) findViewById(R.id.nama_penerima);
        TextView txt_kontak_penerima = (TextView) findViewById(R.id.kontak_penerima);

        try {
            // The extra must parse as a JSON array; only element 0 is read, and an empty array
            // makes getJSONObject(0) throw JSONException.
            JSONArray kiriman = new JSONArray(ITEM_KIRIMAN);
            JSONObject item_kiriman = kiriman.getJSONObject(0);
            String nama_barang = item_kiriman.getString("nama_barang");
            String nama_pengirim = item_kiriman.getString("nama_pengirim");
            String kontak_pengirim = item_kiriman.getString("kontak_pengirim");
            String nama_penerima = item_kiriman.getString("nama_penerima");
            String kontak_penerima = item_kiriman.getString("kontak_penerima");
            // All five values are read before any view is set, so one missing key throws before
            // the first setText and every field keeps its layout text.
            txt_nama_barang.setText(nama_barang);
            txt_nama_pengirim.setText(nama_pengirim);
            txt_kontak_pengirim.setText(kontak_pengirim);
            txt_nama_penerima.setText(nama_penerima);
            txt_kontak_penerima.setText(kontak_penerima);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //=================================================================================
    public void back(View view) {
        // Takes a View so it can serve as a click handler; it just closes this activity.
        finish();
    }
}
