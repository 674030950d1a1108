/*
 * Displays an order's description text and its address, both passed as extras, under a title that
 * is also taken from the extras. The label above the address is chosen from the title, so one
 * screen serves several kinds of order.
 */
package id.miroto.client.active_order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import id.miroto.client.R;

public class DetailBelanja extends AppCompatActivity {
    private String ORDERID;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_order_detail_belanja);
        Intent intent = getIntent();
        String TITLE = intent.getStringExtra("TITLE");
        String ITEM = intent.getStringExtra("ITEM");
        String ALAMAT = intent.getStringExtra("ALAMAT");
        ORDERID = intent.getStringExtra("ORDERID");
        TextView item_belanja = (TextView) findViewById(R.id.txt_item);
        TextView title = (TextView) findViewById(R.id.title);
        TextView from_text = (TextView) findViewById(R.id.from_text);
        TextView alamat = (TextView) findViewById(R.id.txt_alamat);
        title.setText(TITLE);
        item_belanja.setText(ITEM);
        // The match ignores case: "Item Cucian" lowercases to "item cucian" and sets "Antar Ke". A
        // title matching none of the four leaves the layout's default label.
        if (TITLE.toLowerCase().equals("item belanja")) {
            from_text.setText("Belanja Dari");
        } else if (TITLE.toLowerCase().equals("item cucian")) {
            from_text.setText("Antar Ke");
        } else if (TITLE.toLowerCase().equals("item barang")) {
            from_text.setText("Jemput Barang Dari");
        } else if (TITLE.toLowerCase().equals("deskripsi order")) {
            from_text.setText("Lokasi");
        }
        alamat.setText(ALAMAT);
    }

    //=================================================================================
    public void back(View view) {
        finish();
    }
}
