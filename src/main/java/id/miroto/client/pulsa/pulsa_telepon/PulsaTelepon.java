/*
 * Lists phone-credit products for a number the user types or picks from contacts. A TextWatcher on
 * txtCari waits until the number is longer than nine characters, takes its first four characters
 * as a prefix and calls load_recycler. That method posts the prefix to the pulsa_list endpoint and
 * fills recyclerModels, which is the same list PulsaTeleponAdapter renders. The contact button
 * goes through readcontact, which needs contact permission, and onActivityResult normalises the
 * picked number and writes it into txtCari. init must run first, because it sets up
 * AndroidNetworking, the session and the adapter that the other methods use.
 */
package id.miroto.client.pulsa.pulsa_telepon;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._readContactPermission;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PulsaTelepon extends _runtimePermission {

    private _sessionManager sessionManager;
    private HashMap<String, String> session;

    private PulsaTeleponAdapter recyclerAdapter;
    private ArrayList<PulsaTeleponModel> recyclerModels;
    private EditText txtCari;
    /**
     * First four characters of the number whose products were last requested. The watcher compares
     * new input against it so that typing further digits under the same prefix does not fetch
     * again.
     */
    private String loadedPrefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulsa_telepon);

        init();
    }


    private void init() {

        // Sets 10-second connect and read timeouts and installs this client into
        // AndroidNetworking, which the request in load_recycler then uses.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        recyclerModels = new ArrayList<>();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The adapter holds a reference to recyclerModels itself, so rows added here and clearItem
        // calls there change the same list.
        recyclerAdapter = new PulsaTeleponAdapter(this, recyclerModels);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        // This single-column grid replaces the LinearLayoutManager set just above, so the list
        // still shows one item per row.
        int columns = 1;
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));

        txtCari = findViewById(R.id.txtCari);
        txtCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Every edit, including partial numbers, is passed to
                // _global_function.setNomorHandphonePulsa. The adapter's purchase dialog reads
                // _global_function.NOMOR_HANDPHONE_PULSA.
                _global_function.setNomorHandphonePulsa(txtCari.getText().toString());

                // Only numbers longer than nine characters trigger a lookup. Shorter text empties
                // the list.
                if (txtCari.getText().length() > 9){

                    // The prefix is the first four characters, so "081234567890" gives "0812". A
                    // reload happens only when the list is empty or the prefix differs from
                    // loadedPrefix.
                    String finalKeyword = txtCari.getText().toString().substring(0, 4);
                    if (recyclerModels.size() <= 0 || !finalKeyword.equals(loadedPrefix)){

                        recyclerAdapter.clearItem();
                        recyclerAdapter.notifyDataSetChanged();

                        // The list is already cleared before this check. A number such as
                        // "6281234567890" therefore leaves an empty list, shows the toast and
                        // keeps loadedPrefix unchanged.
                        if (!txtCari.getText().toString().substring(0, 1).equals("0")){

                            Toast.makeText(getApplicationContext(), "Format nomor salah", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The prefix is recorded when the request is sent, not when it succeeds.
                        loadedPrefix = finalKeyword;
                        load_recycler(finalKeyword);
                    }

                }else {

                    // Going below ten characters clears the list but leaves loadedPrefix set. The
                    // empty-list check above still forces a reload once the number is long enough
                    // again.
                    recyclerAdapter.clearItem();
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        });


        findViewById(R.id.getContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readcontact();
            }
        });
    }

    /**
     * Both SDK branches run the same permission check. Without contact permission, the method
     * shows the settings prompt and returns. Otherwise it opens the phone-number picker with
     * request code 1003, which onActivityResult matches.
     */
    public void readcontact() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!_readContactPermission.permission(this)) {
                open_permission_settings();
                return;
            }
        } else {

            if (!_readContactPermission.permission(this)) {
                open_permission_settings();
                return;
            }
        }
        try {
            Intent cIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(cIntent, 1003);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a confirmation dialog from template_confirm. Ya opens this app's system details
     * screen, where contact access can be granted, and then dismisses the dialog. Tidak only
     * dismisses it.
     */
    private  void open_permission_settings(){

        final AlertDialog alertDialog = new AlertDialog.Builder(PulsaTelepon.this).create();
        View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm, null);
        Button btnYa = convertView.findViewById(R.id.btnYa);
        Button btnTidak = convertView.findViewById(R.id.btnTidak);
        TextView txtDeskripsi = convertView.findViewById(R.id.txt_content);
        txtDeskripsi.setText("Aplikasi membutuhkan akses kontak. Izinkan ?");


        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // These flags open the settings screen in a new task that is kept out of the back
                // stack and the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);

                alertDialog.dismiss();
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(convertView);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Posts the four-character prefix as keyword and shows the loading view until a response or an
     * error arrives.
     */
    public void load_recycler(String keyword){

        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        AndroidNetworking.post(_global_function.API_URL + "pulsa_list/list_pulsa_telepon/")
                .addBodyParameter("keyword", keyword)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        findViewById(R.id.not_found).setVisibility(View.GONE);
                        findViewById(R.id.loading).setVisibility(View.GONE);

                        // Clearing on arrival makes each response replace the list instead of
                        // appending to it.
                        recyclerAdapter.clearItem();

                        try {

                            // Each row must carry all eight keys. A missing key throws
                            // JSONException, which leaves the rows already added in the list and
                            // shows not_found.
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject row = response.getJSONObject(i);
                                String kode_produk = row.getString("kode_produk");
                                String nama_produk = row.getString("nama_produk");
                                String nominal = row.getString("nominal");
                                String harga = row.getString("harga");
                                String is_enable = row.getString("is_enable");
                                String multi = row.getString("multi");
                                String deskripsi = row.getString("deskripsi");
                                String category = row.getString("category");

                                recyclerModels.add(new PulsaTeleponModel(kode_produk, nama_produk, nominal, harga, is_enable, multi, deskripsi, category));
                                recyclerAdapter.notifyDataSetChanged();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                            findViewById(R.id.loading).setVisibility(View.GONE);

                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        // not_found appears only when the list is empty. Otherwise any existing
                        // rows stay visible.
                        if (recyclerModels.size() <= 0){

                            findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                        }

                        findViewById(R.id.loading).setVisibility(View.GONE);

                        Log.e("Query Exception", anError.toString());
                    }
                });
    }


    /**
     * Runs on every resume, including the return from settings or the contact picker. It reloads
     * the session map and calls requestAppPermission from _runtimePermission.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        session = sessionManager.getSession();
        requestAppPermission();
    }


    public void back(View view) {

        this.finish();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only handles a successful result from the picker that readcontact started with code
        // 1003.
        if (reqCode == 1003 && resultCode == RESULT_OK) {

            Uri contactData = data.getData();

            Cursor cursor = getContentResolver().query(contactData, null, null, null, null);

            if (cursor.moveToFirst()) {

                recyclerAdapter.clearItem();
                recyclerAdapter.notifyDataSetChanged();

                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Strips dashes and spaces and turns +62 into 0. For example, "+62 812-3456-7890"
                // becomes "081234567890".
                String finalNumber =
                        number.replace("-", "").replace(" ", "").replace("+62", "0");

                // setText also runs the TextWatcher above. For a number longer than nine
                // characters that starts with 0, the watcher passes the number on and starts its
                // own load_recycler call before the one below.
                txtCari.setText(finalNumber);
                // Numbers shorter than four characters get no lookup here.
                if (finalNumber.length() >= 4) {
                    load_recycler(finalNumber.substring(0, 4));
                }
            }

            cursor.close();
        }

    }

}
