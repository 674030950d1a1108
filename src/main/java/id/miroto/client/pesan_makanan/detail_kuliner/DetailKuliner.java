/*
 * Shows one food stall's details passed in through intent extras, works out locally whether it is
 * open right now, and hosts a two-tab pager of its food and drink menus. The stall is first marked
 * open or closed from today's weekday and its opening hours. A server check may then mark it
 * closed and supply an imbalance warning, and checkout reads these shared flags to choose between
 * a closed notice, a confirmation dialog or going straight to checkout. A local broadcast receiver
 * and the resume hook both recompute the cart from SQLite and show the floating checkout bar only
 * when the cart belongs to this stall. A share button asks the server for a share link and passes
 * it to a send intent.
 */
package id.miroto.client.pesan_makanan.detail_kuliner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library.SqliteHelper;
import id.miroto.client.library._pDialog;
import id.miroto.client.pesan_makanan.PesanMakananCheckout;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailKuliner extends AppCompatActivity {

    private TextView sum_item, sum_harga, status_buka, status_tutup;
    private ImageView image;
    private AppBarLayout appBarLayout;
    /**
     * One matrix is reused for every saturation change: 1 keeps the photo in full color and 0
     * turns it grayscale to mark the stall closed.
     */
    private ColorMatrix matrix = new ColorMatrix();
    private LinearLayout floating_chart;
    private HashMap<String, String> session;
    private _sessionManager sessionManager;
    private ViewPager viewPager;
    private NestedScrollView nestedScrollView;
    private _pDialog pDialog;
    /**
     * The stall details are read once from the intent extras in onCreate and later written to
     * SQLite by checkCart. is_buka and is_unbalance hold "1" or "0", and kuliner_unbalance_alert
     * holds the server's warning text. All three get defaults in intent_init and may be
     * overwritten when check_open gets its response.
     */
    private String TITLE,
            KULINER_ID,
            NAMA_KULINER,
            ALAMAT,
            HARI_KERJA,
            JAM_BUKA,
            JAM_TUTUP,
            DISTANCE,
            LOCATION,
            IMAGE,
            RATING,
            KABUPATEN,
            CATEGORY,
            MENU_ID,
            kuliner_unbalance_alert,
            is_buka,
            is_unbalance;
    private SqliteHelper sqliteHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks it in the
        // recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.pesan_makanan_detail_kuliner);
        sqliteHelper = SqliteHelper.getInstance(this);

        floating_chart = (LinearLayout) findViewById(R.id.floating_chart);
        nestedScrollView = (NestedScrollView) findViewById(R.id.scroll_content);

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        pDialog = new _pDialog(this, "Mohon Tunggu...");

        //INISIALISASI INTENT
        Intent intent = getIntent();
        // The extras must be read before intent_init runs, because it uses them right away.
        // JAM_BUKA and JAM_TUTUP have to be "HH:MM" strings of digits, because they are parsed as
        // integers once the colon is removed.
        TITLE = intent.getStringExtra("TITLE");
        KULINER_ID = intent.getStringExtra("KULINER_ID");
        NAMA_KULINER = intent.getStringExtra("NAMA_KULINER");
        ALAMAT = intent.getStringExtra("ALAMAT");
        HARI_KERJA = intent.getStringExtra("HARI_KERJA");
        JAM_BUKA = intent.getStringExtra("JAM_BUKA");
        JAM_TUTUP = intent.getStringExtra("JAM_TUTUP");
        DISTANCE = intent.getStringExtra("DISTANCE");
        LOCATION = intent.getStringExtra("LOCATION");
        IMAGE = intent.getStringExtra("IMAGE");
        RATING = intent.getStringExtra("RATING");
        KABUPATEN = intent.getStringExtra("KABUPATEN");
        CATEGORY = intent.getStringExtra("CATEGORY");
        MENU_ID = intent.getStringExtra("MENU_ID");

        intent_init();
    }

    /**
     * Binds the views, registers the cart receiver, loads the photo, shows the open or closed
     * state, builds the pager and starts the server open check, in that order.
     */
    private void intent_init() {
        image = (ImageView) findViewById(R.id.image);
        TextView nama_kuliner = (TextView) findViewById(R.id.nama_kuliner);
        TextView alamat = (TextView) findViewById(R.id.alamat);
        status_buka = (TextView) findViewById(R.id.status_buka);
        status_tutup = (TextView) findViewById(R.id.status_tutup);
        TextView jam_buka = (TextView) findViewById(R.id.jam_buka);
        TextView rating = (TextView) findViewById(R.id.rating);
        TextView location = (TextView) findViewById(R.id.location);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        sum_item = (TextView) findViewById(R.id.sum_item);
        sum_harga = (TextView) findViewById(R.id.sum_harga);


        // This runs after sum_item and sum_harga are bound, because it calls checkCart at once and
        // that method writes to those views.
        reg_service_broadcaster();

        //LOAD GAMBAR KULINER
        String imageString;
        // An empty IMAGE extra falls back to the shared default.jpg in the same upload folder. The
        // full path is kept so the enlarge popup shows the same picture.
        if (IMAGE.equals("")) {
            Glide.with(this)
                    .load(_sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.kuliner_image_path) + "default.jpg")
                    .into(image);

            imageString = _sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.kuliner_image_path) + "default.jpg";
        } else {
            Glide.with(this)
                    .load(_sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.kuliner_image_path) + IMAGE)
                    .into(image);
            imageString = _sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.kuliner_image_path) + IMAGE;
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //popup image perbesar
                image_modal(imageString);
            }
        });
        //ATUR TEXT
        nama_kuliner.setText(NAMA_KULINER);
        alamat.setText(ALAMAT);
        jam_buka.setText(JAM_BUKA + " - " + JAM_TUTUP);
        rating.setText(RATING);
        location.setText(DISTANCE);

        //CEK LAPAK BUKA ATAU NGGAK
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting one and mapping 0 to 7
        // gives Monday = 1 through Sunday = 7, the digits matched against HARI_KERJA below.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        day = day == 0 ? 7 : day;
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        // Times are compared as HHMM integers. For example, 14:05 becomes 1405 and "08:00" becomes
        // 800.
        int currentTime = currentHour * 100 + currentMinute;
        int openingTime = Integer.parseInt(JAM_BUKA.replace(":", ""));
        int closingTime = Integer.parseInt(JAM_TUTUP.replace(":", ""));

        boolean isOpen = false;

        // A normal range such as 800 to 2200 is open when the time falls between the two,
        // inclusive. If the opening and closing times are equal, neither branch runs and the stall
        // stays closed.
        if (closingTime > openingTime) {
            isOpen = currentTime >= openingTime && currentTime <= closingTime;
        } else if (closingTime < openingTime) {
            // jam tutup melewati tengah malam
            isOpen = currentTime >= openingTime || currentTime <= closingTime;
        }


        is_buka = "0";
        is_unbalance = "0";
        kuliner_unbalance_alert = "";
        // HARI_KERJA is searched for the day digit as a substring. For example, "12345" gives open
        // hours on Monday through Friday only.
        if (isOpen && HARI_KERJA.contains(String.valueOf(day))) {
            is_buka = "1";
        }

        //ATUR WARNA GRAYSCALE JIKA TUTUP
        if (is_buka.equals("1")) {
            status_buka.setVisibility(View.VISIBLE);
            status_tutup.setVisibility(View.GONE);
            matrix.setSaturation(1);
            image.setColorFilter(new ColorMatrixColorFilter(matrix));

        } else {
            status_buka.setVisibility(View.GONE);
            status_tutup.setVisibility(View.VISIBLE);
            matrix.setSaturation(0);
            image.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        //GENERATE TABS
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab index 0 is food and index 1 is drinks. The pager and the broadcast receiver depend
        // on this order.
        tabLayout.addTab(tabLayout.newTab().setText("Makanan"));
        tabLayout.addTab(tabLayout.newTab().setText("Minuman"));

        //LOAD PAGER ADAPTER
        Bundle bundle = new Bundle();
        bundle.putString("KULINER_ID", KULINER_ID);
        bundle.putString("MENU_ID", MENU_ID);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Both fragments get the same bundle of stall and menu id. The pager and tab strip are
        // linked both ways, so a swipe moves the tab indicator and a tab tap moves the page.
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), bundle);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The server check runs on a background request after the local open state is already
        // shown, so checkout may use only the local result until the response arrives.
        check_open(KULINER_ID);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deeplink_generator();
            }
        });

        //BUKA PESAN MINUMAN JIKA CATEGORY = 2
        if (CATEGORY.equals("2")) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Shows the progress dialog, posts the client id from the session together with the stall id
     * under category "food", and dismisses the dialog in both callbacks.
     */
    private void deeplink_generator() {
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "user_client/deeplink_generator/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("category", "food")
                .addBodyParameter("category_id", KULINER_ID)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            if (response.getString("status").equals("true")) {
                                // The returned link code is appended to a fixed base and sent as
                                // plain text, so the system lets the user pick an app to share it
                                // with.
                                String link_url = "https://link.shortener.example/" + response.getString("link");
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, link_url);
                                sendIntent.setType("text/plain");
                                startActivity(sendIntent);
                            } else {
                                String error_message = response.getString("message");
                                // Server messages of three characters or fewer are not shown.
                                if (error_message.length() > 3) {
                                    Toast.makeText(DetailKuliner.this, error_message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Error", error.toString());
                        pDialog.dismiss();
                    }
                });
    }

    /**
     * Asks the server about stall id in its current state. Whatever the answer, the loading
     * indicator is hidden on success and on error.
     */
    private void check_open(String id) {
        AndroidNetworking.post(_global_function.API_URL + "kuliner/json_check_open/")
                .addBodyParameter("kuliner_id", id)
                .addBodyParameter("api_version", "1")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        try {
                            if (response.getString("status").equals("true")) {
                                // The imbalance flag and warning text are stored for checkout to
                                // read later.
                                is_unbalance = response.getString("is_unbalance");
                                kuliner_unbalance_alert = response.getString("kuliner_unbalance_alert");
                                // The server can only switch the stall to closed, never to open.
                                // An is_open of "0" overrides a local "open" result and repeats
                                // the grayscale and badge change from intent_init.
                                if (response.getString("is_open").equals("0")) {
                                    is_buka = "0";
                                    status_buka.setVisibility(View.GONE);
                                    status_tutup.setVisibility(View.VISIBLE);
                                    matrix.setSaturation(0);
                                    image.setColorFilter(new ColorMatrixColorFilter(matrix));
                                }
                                String error_message = response.getString("message");
                                if (error_message.length() > 3) {
                                    // Messages longer than three characters are shown for 7000 ms.
                                    // The empty Ok action only gives the user a way to dismiss the
                                    // bar.
                                    Snackbar.make(findViewById(android.R.id.content), error_message, 7000)
                                            .setAction("Ok", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            }).show();
                                }
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Error", error.toString());
                        findViewById(R.id.loading).setVisibility(View.GONE);
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the database helper is closed, so no broadcast
        // arriving late can reach checkCart after teardown.
        unreg_service_broadcaster();
        sqliteHelper.close();
    }

    /**
     * Listens for local "trigger_command" broadcasts. "empty_makanan" switches to the drinks tab,
     * and every other command, including "appbar_collapse", refreshes the cart first.
     * "appbar_collapse" then also collapses the app bar.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (command.equals("empty_makanan")) {
                viewPager.setCurrentItem(1);
            } else {
                checkCart(command);
            }

            if (command.equals("appbar_collapse")) {
                appBarLayout.setExpanded(false);
            }
        }
    };

    /**
     * Registers for the broadcasts and draws the cart bar once from the current database state.
     */
    private void reg_service_broadcaster() {
        LocalBroadcastManager.getInstance(DetailKuliner.this).registerReceiver((mMessageReceiver), new IntentFilter("trigger_command"));
        checkCart("default");
    }

    private void unreg_service_broadcaster() {
        LocalBroadcastManager.getInstance(DetailKuliner.this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * A null command does nothing. Otherwise the table is created first so sum() can be queried,
     * then the helper is closed at the end. As used here, sum() returns the item count, the total
     * price and the stall id that the cart belongs to.
     */
    private void checkCart(String Command) {
        if (Command != null) {
            sqliteHelper.createTable(sqliteHelper.getReadableDatabase());
            String[] result = sqliteHelper.sum();
            // If any of the three sums is null, the cart is treated as empty: the bar is hidden
            // and the bottom padding is set to zero.
            if (result[0] != null && result[1] != null && result[2] != null) {
                sum_item.setText("Checkout " + result[0] + " Item");
                sum_harga.setText(_global_function.FormatRupiah(result[1]));
                //padding bawah untuk floating chart
                int dpValue1 = 50;
                float dpValue2 = 50;
                int pixel = (int) ((getResources().getDisplayMetrics().density * dpValue1) + (dpValue2 + 0.5f));

                // The floating bar appears only when the cart's stall matches this screen. In that
                // case the stall details are saved so the checkout screen has them, and the scroll
                // view gets bottom padding so the last items are not hidden under the bar.
                if (KULINER_ID.equals(result[2])) {
                    //save data kuliner
                    sqliteHelper.insert_lapak(TITLE,
                            KULINER_ID,
                            NAMA_KULINER,
                            ALAMAT,
                            HARI_KERJA,
                            JAM_BUKA,
                            JAM_TUTUP,
                            DISTANCE,
                            LOCATION,
                            IMAGE,
                            RATING,
                            KABUPATEN);

                    floating_chart.setVisibility(View.VISIBLE);
                } else {
                    floating_chart.setVisibility(View.GONE);
                    //set padding bawah ke 0
                    dpValue1 = 0;
                    dpValue2 = 0;
                    pixel = (int) ((getResources().getDisplayMetrics().density * dpValue1) + (dpValue2 + 0.5f));
                }
                nestedScrollView.setPadding(0, 0, 0, pixel);
            } else {
                floating_chart.setVisibility(View.GONE);

                //set padding bawah ke 0
                int dpValue1 = 0;
                float dpValue2 = 0;
                int pixel = (int) ((getResources().getDisplayMetrics().density * dpValue1) + (dpValue2 + 0.5f));
                nestedScrollView.setPadding(0, 0, 0, pixel);
            }
            sqliteHelper.close();
        }
    }

    /**
     * The choice between a closed notice, an imbalance confirmation and direct checkout depends
     * only on the flags set by intent_init and check_open.
     */
    public void checkout(View v) {

        // When the stall is closed, a single-button dialog explains this and checkout does not
        // open.
        if (is_buka.equals("0")) {
            //popup mohon maaf, saat ini merchant sedang tutup. Silahkan kunjungi kembali saat buka yah ... &#128515
            AlertDialog alertDialog = new AlertDialog.Builder(
                    DetailKuliner.this).create();
            LayoutInflater layoutInflater = LayoutInflater.from(DetailKuliner.this);
            View promptView = layoutInflater.inflate(R.layout.template_confirm_single, null);
            Button btnOk = promptView.findViewById(R.id.btnOk);
            TextView txt_content = promptView.findViewById(R.id.txt_content);



            txt_content.setText(Html.fromHtml("Mohon maaf, saat ini merchant sedang tutup. Silahkan kunjungi kembali saat buka yah ... &#128515"));

            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(promptView);
            alertDialog.setCancelable(true);
            alertDialog.show();
        } else {
            // The confirmation is shown only when the server flagged an imbalance and its warning
            // text is longer than three characters. Otherwise checkout opens directly.
            if (is_unbalance.equals("1") && kuliner_unbalance_alert.length() > 3) {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(
                        DetailKuliner.this).create();
                // Setting Dialog Box modal konfirm checkout
                LayoutInflater layoutInflater = LayoutInflater.from(DetailKuliner.this);
                View promptView = layoutInflater.inflate(R.layout.template_confirm, null);
                Button btnYa = promptView.findViewById(R.id.btnYa);
                Button btnTidak = promptView.findViewById(R.id.btnTidak);
                TextView txt_word = promptView.findViewById(R.id.txt_content);


                // The warning text is parsed as HTML and shown as plain text. "Ya" continues to
                // checkout and "Tidak" only closes the dialog.
                txt_word.setText(String.valueOf(Html.fromHtml(kuliner_unbalance_alert)));

                btnYa.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        //LANJUT CHECKOUT
                        Intent intent = new Intent(DetailKuliner.this, PesanMakananCheckout.class);
                        startActivity(intent);
                    }
                });

                btnTidak.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(promptView);
                alertDialog.setCancelable(true);
                alertDialog.show();

            } else {
                Intent intent = new Intent(this, PesanMakananCheckout.class);
                startActivity(intent);
            }
        }


    }

    /**
     * Runs checkCart again on every resume, so changes made on the checkout screen or in the menu
     * fragments show up when the user returns.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        //CEK LAGI CART
        checkCart("default");
    }

    /**
     * Shows the given image path enlarged in a dialog with no frame. Tapping the surrounding
     * container closes it, and back or an outside tap also cancels it.
     */
    private void image_modal(String image) {
        //popup image perbesar
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(
                DetailKuliner.this).create();
        LayoutInflater layoutInflater = LayoutInflater.from(DetailKuliner.this);
        View promptView = layoutInflater.inflate(R.layout.template_image_modal_free, null);
        ImageView image_modal = (ImageView) promptView.findViewById(R.id.image);
        RelativeLayout container_image = (RelativeLayout) promptView.findViewById(R.id.container_image);

        //ATUR CLICK LISTENER
        container_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        //LOAD IMAGE
        Glide.with(DetailKuliner.this)
                .load(image)
                .into(image_modal);

        //hapus background dialog box
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.setView(promptView);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
}
