/*
 * Shows the photos attached to one order in an auto-scrolling pager with a circle indicator. The
 * order id arrives as the ORDERID intent extra. onCreate wires an empty model list into the
 * Adapter, and loadPager then posts the order id to the multisend list endpoint. The response
 * fills that shared list, the pager is notified, and the loading view is swapped for the pager.
 */
package id.miroto.client.detail_image;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client.library.AutoScrollViewPager;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailImage extends AppCompatActivity {

    /**
     * Null when the launching intent carries no ORDERID extra.
     */
    private String ORDERID;

    private ArrayList<Model> model;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_image);

        ORDERID = getIntent().getStringExtra("ORDERID");

        model = new ArrayList<>();
        // The adapter holds this same list instance, so the items onResponse adds to model reach
        // the pager after notifyDataSetChanged.
        adapter = new Adapter(model, DetailImage.this);

        AutoScrollViewPager autoScrollViewPager = findViewById(R.id.adsPager);
        autoScrollViewPager.setAdapter(adapter);

        autoScrollViewPager.startAutoScroll(6000);
        autoScrollViewPager.setInterval(6000);
        autoScrollViewPager.setCycle(true);

        final float density = getResources().getDisplayMetrics().density;
        CircleIndicator indicator = findViewById(R.id.adsIndicator);
        indicator.setViewPager(autoScrollViewPager);

        loadPager();
    }

    private void loadPager() {
        AndroidNetworking.post(_global_function.API_URL + "active_order/json_list_multisend/")
            .addBodyParameter("order_id", ORDERID)
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONArray(new JSONArrayRequestListener() {
                @Override
                public void onResponse(final JSONArray response) {
                    // Clearing first makes a repeated response replace the pages instead of
                    // appending to them.
                    adapter.clearItem();
                    // On an empty array nothing is added, the loading view stays visible and the
                    // pager stays hidden.
                    if (response.length() > 0) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                final JSONObject object = response.getJSONObject(i);

                                String image = object.getString("image");

                                String deskripsi_barang = object.getString("deskripsi_barang");

                                // Image strings of four characters or fewer are skipped. For
                                // example, "" or "abcd" is dropped, while "a.jpg" (5 characters)
                                // is kept.
                                if (image.length() > 4){
                                    model.add(new Model(
                                        image,
                                        deskripsi_barang
                                    ));
                                }
                            }

                            // A single notify after the loop publishes all the pages at once.
                            adapter.notifyDataSetChanged();

                            // The views are swapped only after every element parses. A
                            // JSONException on any element skips these lines and leaves the
                            // loading view shown.
                            findViewById(R.id.loading).setVisibility(View.GONE);
                            findViewById(R.id.adsPager).setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(ANError error) {
                    // On a network or parse failure the user sees a toast and the loading view
                    // stays in place.
                    Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_SHORT).show();
                    Log.e("E", error.toString());
                }
            });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    public void back(View view){
        finish();
    }

}
