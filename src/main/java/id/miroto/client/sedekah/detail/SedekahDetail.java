/*
 * Shows one charity campaign passed in through Intent extras, lists its donors and lets the user
 * donate or share it. onCreate binds the views and sets the text from the extras. onResume then
 * fetches the donor list and the latest total from the server, so both refresh each time the
 * screen returns, including after the payment web page. A confirmation dialog checks the typed
 * name and amount, then either posts a balance donation (kirim_donasi) or asks for a payment
 * invoice and opens its page (kirim_donasi_link). The shared session map, the progress dialog and
 * the isValid flag tie these steps together.
 */
package id.miroto.client.sedekah.detail;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import id.miroto.client.R;
import id.miroto.client.WebViewSite;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SedekahDetail extends AppCompatActivity
{
    /**
     * Snapshot of the stored session taken once in onCreate; the ID, FULLNAME, REAL_ID and
     * IS_PIN_ACTIVE entries are read from it later without reloading.
     */
    private HashMap<String, String> session;
    /**
     * One non-cancelable progress dialog shared by the share and donation requests; each of their
     * callbacks dismisses it, on both success and error.
     */
    _pDialog pDialog;
    private _sessionManager sessionManager;

    private ImageView image;
    private TextView judul;
    private TextView deskripsi;
    /**
     * Starting total from the Intent; load_donasi later overwrites the shown text with the
     * server's figure.
     */
    private String DONASI_TERKUMPUL;
    private String OPEN_DONASI;
    private TextView donasi_terkumpul;
    private TextView open_donasi;
    /**
     * Campaign id sent as id, category_id or purpose_id in every request here, so all of them
     * depend on the ID extra.
     */
    private String ID;
    private String IMAGE;
    private String JUDUL;
    private String DESKRIPSI;

    private ProgressBar loading;
    private DonaturRecyclerAdapter donaturAdapter;
    private ArrayList<DonaturRecyclerModel> donaturModels;

    /**
     * Set only by the amount field's watcher and kept on the activity, so a newly opened dialog
     * starts with the value left by the last dialog until its amount is edited.
     */
    boolean isValid = false;

    private Button btnDonasi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sedekah_detail);

        // Requests that cannot connect, or wait more than 10 seconds for data, reach the
        // listeners' onError instead of hanging.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        // init session manager
        sessionManager = new _sessionManager(this);
        session        = sessionManager.getSession();

        // referensi semua view
        loading = findViewById(R.id.loading);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SedekahDetail.this.finish();
            }
        });

        image              = findViewById(R.id.image);
        judul              = findViewById(R.id.judul);
        deskripsi          = findViewById(R.id.deskripsi);
        donasi_terkumpul   = findViewById(R.id.donasi_terkumpul);
        open_donasi        = findViewById(R.id.open_donasi);
        btnDonasi          = findViewById(R.id.btnDonasi);

        // intent extra
        Intent intent = getIntent();
        ID             = intent.getStringExtra("ID");
        IMAGE          = intent.getStringExtra("IMAGE");
        JUDUL          = intent.getStringExtra("JUDUL");
        DESKRIPSI      = intent.getStringExtra("DESKRIPSI");
        DONASI_TERKUMPUL = intent.getStringExtra("DONASI_TERKUMPUL");
        OPEN_DONASI    = intent.getStringExtra("OPEN_DONASI");

        // load foto
        Glide.with(getApplicationContext())
                .load(_sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.sedekah_image_path) + IMAGE)
                .into(image);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageOnDialog(_sessionManager.getValue(SedekahDetail.this, "UPLOAD_PATH") + getString(R.string.sedekah_image_path) + IMAGE);
            }
        });

        // tombol share
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deeplink_generator();
            }
        });

        judul.setText(JUDUL);
        // The description extra is rendered as HTML markup, not as plain text.
        deskripsi.setText(Html.fromHtml(DESKRIPSI));
        // Shows the Intent's total right away; load_donasi replaces it once the server answers.
        donasi_terkumpul.setText("Jumlah terkumpul : " + _global_function.FormatRupiah(DONASI_TERKUMPUL));
        open_donasi.setText(OPEN_DONASI);

        loading = findViewById(R.id.loading);


        // recycler
        donaturModels  = new ArrayList<>();
        // The adapter holds this same list object, so loadDonatur can clear and refill it and then
        // only needs to notify the adapter.
        donaturAdapter = new DonaturRecyclerAdapter(SedekahDetail.this, donaturModels);
        RecyclerView recyclerView = findViewById(R.id.recycler_donatur);
        recyclerView.setLayoutManager(new LinearLayoutManager(SedekahDetail.this));
        recyclerView.setAdapter(donaturAdapter);

        // tombol donasi
        btnDonasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The focused view is passed through, but confirm_donasi builds its dialog without
                // using it.
                confirm_donasi(SedekahDetail.this.getCurrentFocus());
            }
        });

        pDialog = new _pDialog(SedekahDetail.this, "Mohon Tunggu...");
        // Blocks back-press and outside-touch dismissal while a request is running, so the user
        // cannot send a second request in parallel.
        pDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both loads run on every resume, not just on creation, so a donation paid on the web page
        // shows up when the user comes back.
        loadDonatur();
        load_donasi();
    }

    /**
     * Asks the server for a short share code for this campaign and opens the system share action
     * with a link built from it.
     */
    private void deeplink_generator()
    {
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "user_client/deeplink_generator/")
        .addBodyParameter("client_id", session.get("ID"))
        .addBodyParameter("category", "sedekah")
        .addBodyParameter("category_id", ID)
        .setPriority(Priority.IMMEDIATE)
        .build()
        .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response)
            {
                pDialog.dismiss();

                try {
                    // Status arrives as the string "true", not a JSON boolean, so any other value,
                    // including a missing message, takes the else branch.
                    if(response.getString("status").equals("true"))
                    {
                        String link = "https://link.example/" + response.getString("link");
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
                        sharingIntent.setType("text/plain");
                        // ACTION_SEND is started directly without a chooser wrapper, so the system
                        // decides how to offer the target apps.
                        startActivity(sharingIntent);
                    }
                    else
                    {
                        String msg = response.getString("message");
                        // Server messages of three characters or fewer are dropped silently; for
                        // example, a two-character message shows no toast.
                        if(msg.length()>3)
                        {
                            Toast.makeText(SedekahDetail.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(ANError anError)
            {
                // Only logged; the user sees no message when the share request fails.
                Log.e("Error", anError.toString());
                pDialog.dismiss();
            }
        });
    }

    /**
     * Tells the dashboard to refresh its campaign list, then fetches this campaign's donors as a
     * JSON array of objects with nama, nominal and tanggal.
     */
    private void loadDonatur() {
        send_command("refresh_sedekah");

        AndroidNetworking.post(_global_function.API_URL + "sedekah/json_list_donatur/")
                .addBodyParameter("id", ID)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The spinner is hidden on success and on error, so after a failure the
                        // list keeps whatever it held before.
                        loading.setVisibility(View.GONE);

                        if (response.length() > 0) {
                            // The old rows are cleared only when the new array has entries; an
                            // empty answer shows the empty-state view but leaves any earlier rows
                            // in the adapter.
                            donaturModels.clear();
                            SedekahDetail.this.findViewById(R.id.no_donatur).setVisibility(View.GONE);
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject jsonObject = response.getJSONObject(i);
                                    String nama = jsonObject.getString("nama");
                                    String nominal = jsonObject.getString("nominal");
                                    String tanggal = jsonObject.getString("tanggal");

                                    donaturModels.add(new DonaturRecyclerModel(nama, nominal, tanggal));
                                }

                                // If an entry lacks one of the three keys, the catch skips this
                                // call, and rows added before that entry stay in the list without
                                // the adapter being told.
                                donaturAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            SedekahDetail.this.findViewById(R.id.no_donatur).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        loading.setVisibility(View.GONE);
                    }
                });
    }


    // Dialog donasi
    private void confirm_donasi(View v) {
        AlertDialog diag = new AlertDialog.Builder(SedekahDetail.this).create();
        LayoutInflater inflater = LayoutInflater.from(SedekahDetail.this);
        View view = inflater.inflate(R.layout.template_konfirmasi_donasi, null);

        // referensi
        ImageView goback = view.findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diag.dismiss();
            }
        });

        // referensi view
        TextView txtDeskripsi = view.findViewById(R.id.txtDeskripsi);
        EditText txtNama      = view.findViewById(R.id.txtNama);
        EditText txtDonasi    = view.findViewById(R.id.txtDonasi);


        // cek sessi nama
        String name_client = session.get("FULLNAME");
        // Prefills the name from the session when one is stored; the user can still edit it.
        if(name_client!=null)
        {
            txtNama.setText(name_client);
        }

        txtDonasi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String note = null;

                try
                {
                    // Runs the typed amount through FormatRupiah on each edit; any exception there
                    // counts the amount as invalid and shows the hint text instead of the summary.
                    String donasi = _global_function.FormatRupiah(txtDonasi.getText().toString());
                    // With an empty name, note stays null and setText clears the summary, yet
                    // isValid still becomes true if the amount formatted without error.
                    if(txtNama.length()>0)
                    {
                        note = "Kirim donasi sebesar " + donasi
                                + " untuk " + JUDUL
                                + " atas nama " + txtNama.getText().toString() + " ?";
                    }
                    isValid = true;
                }
                catch (Exception e)
                {
                    isValid = false;
                    note = "Silahkan masukkan nominal yang valid";
                }

                txtDeskripsi.setText(note);
            }
        });

        // tombol konfirmasi saldo dan konfirmasi link pembayaran
        Button btnKonfirmasi     = view.findViewById(R.id.btnKonfirmasi);

        Button btnKonfirmasiLink = view.findViewById(R.id.btnKonfirmasiLink);

        btnKonfirmasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Balance donations are refused while the session flag is "0"; the payment-link
                // button below has no such check.
                if(session.get("IS_PIN_ACTIVE").equals("0"))
                {
                    Toast.makeText(getApplicationContext(), "Saldo anda belum aktif, anda tidak dapat memberikan donasi", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Sending needs all four: a valid amount, a non-empty name, a non-empty amount
                    // and a REAL_ID in the session. The request itself sends the session's ID
                    // field, not REAL_ID.
                    if(isValid && txtNama.length()>0 && txtDonasi.length()>0 && session.get("REAL_ID")!=null)
                    {
                        // proses kirim donasi
                        btnKonfirmasi.setEnabled(false);
                        kirim_donasi(diag, btnKonfirmasi, txtNama.getText().toString(), txtDonasi.getText().toString());
                    }
                }

            }
        });

        btnKonfirmasiLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(isValid && txtNama.length()>0 && txtDonasi.length()>0 && session.get("REAL_ID")!=null)
                {
                    // proses kirim donasi
                    btnKonfirmasiLink.setEnabled(false);
                    // Same checks as the balance button minus the active-balance check; this path
                    // creates an invoice instead of paying from the balance.
                    kirim_donasi_link(diag, btnKonfirmasiLink, txtNama.getText().toString(), txtDonasi.getText().toString());
                }
            }
        });


        // tampilkan dialog
        diag.setView(view);
        diag.setCancelable(true);
        diag.show();

    }

    /**
     * Posts a donation for this campaign with method Online and the raw typed amount, then reloads
     * the donors and total whatever the outcome.
     */
    private void kirim_donasi(AlertDialog diag, Button tombol, String nama, String jumlah)
    {
        // memanggil api
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "sedekah/json_kirim_donasi/")
        .addBodyParameter("id", ID)
        .addBodyParameter("client_id", session.get("ID"))
        .addBodyParameter("nama", nama)
        .addBodyParameter("nominal", jumlah)
        .addBodyParameter("metode", "Online")
        .setPriority(Priority.MEDIUM)
        .build()
        .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response)
            {
                pDialog.dismiss();
                // Both reloads run before the status is read, so the list and total refresh after
                // failed attempts too.
                loadDonatur();
                load_donasi();
                try
                {
                    if(response.getString("status").equals("true"))
                    {
                        diag.dismiss();

                        // tandai daftar sedekah perlu dimuat ulang
                        _sessionManager.setValue(SedekahDetail.this, "RELOAD_SEDEKAH", "1");
                        Toast.makeText(getApplicationContext(), "Terimakasih atas donasi sedekah anda", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        tombol.setEnabled(true);
                        String msg = response.getString("message");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    tombol.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(ANError anError) {
                pDialog.dismiss();
                tombol.setEnabled(true);
                Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks the deposit API for a payment invoice for this campaign under the given name and
     * amount; on success it opens the returned redirect_url in WebViewSite.
     */
    private void kirim_donasi_link(AlertDialog diag, Button tombol, String nama, String jumlah)
    {
        // memanggil api
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "deposit/create_invoice_voucher_topup/")
                .addBodyParameter("purpose", "sedekah")
                .addBodyParameter("purpose_id", ID)
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("alias", nama)
                .addBodyParameter("nominal_topup", jumlah)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        pDialog.dismiss();
                        try
                        {
                            if(response.getString("status").equals("true"))
                            {
                                tombol.setEnabled(true);
                                diag.dismiss();

                                // buka halaman pembayaran
                                Intent intent = new Intent(getApplicationContext(), WebViewSite.class);
                                intent.putExtra("title", "Pembayaran sedekah");
                                intent.putExtra("url", response.getString("redirect_url"));
                                // A placeholder dash is passed as the id extra, since this page
                                // has no separate record id to give.
                                intent.putExtra("id", "-");
                                startActivity(intent);
                            }
                            else
                            {
                                tombol.setEnabled(true);
                                String msg = response.getString("message");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            // This catch does not enable the button again, unlike the other
                            // failure paths here.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError)
                    {
                        pDialog.dismiss();
                        tombol.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Fetches the current total for the campaign and updates only the total label; errors and
     * unreadable replies leave the Intent's total on screen.
     */
    private void load_donasi()
    {
        AndroidNetworking.post(_global_function.API_URL + "sedekah/json_load_donasi/")
        .addBodyParameter("id", ID)
        .setPriority(Priority.MEDIUM)
        .build()
        .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    if(response.getString("status").equals("true"))
                    {
                        donasi_terkumpul.setText("Jumlah terkumpul : " + _global_function.FormatRupiah(response.getString("jumlah_terkumpul")));
                    }
                }
                catch (JSONException e){}
            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }

    /**
     * Opens the given image URL in a full-screen, zoomable dialog with its own close button.
     */
    private void showImageOnDialog(String image) {
        Dialog settingsDialog = new Dialog(this, R.style.full_screen_dialog);
        settingsDialog.setContentView(R.layout.dialog_full_image);

        PhotoView fullImage = settingsDialog.findViewById(R.id.full_image);
        fullImage.setZoomable(true);

        ImageButton closeDialog = settingsDialog.findViewById(R.id.close_image_dialog);
        Glide.with(getApplicationContext()).load(image).into(fullImage);

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDialog.dismiss();
            }
        });

        settingsDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = settingsDialog.getWindow();

        if(window!=null)
        {
            // Starts from the window's own attributes so only width and height change; width fills
            // the screen and height follows the image.
            lp.copyFrom(window.getAttributes());
            lp.width   = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height  = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

    }

    /**
     * Sends the command as a local broadcast on the dashboard_command action; only receivers in
     * this app registered for that action get it.
     */
    private void send_command(String command) {
        Intent intent = new Intent("dashboard_command");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
