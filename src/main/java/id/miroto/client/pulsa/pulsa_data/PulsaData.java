/*
 * Shows the mobile data packages offered for a typed or picked phone number and lets the user
 * start buying one. Typing into the search field stores the number in _global_function and, once
 * it has more than nine characters and starts with "0", loads the package list for its first four
 * characters. Picking a contact fills the field and loads the list the same way. Fetched items go
 * into an ArrayList that this activity shares with PulsaDataAdapter, which reads the stored number
 * when the user confirms a purchase.
 */
package id.miroto.client.pulsa.pulsa_data;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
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

public class PulsaData extends _runtimePermission {

    private EditText txtCari;
    private HashMap<String, String> session;
    private _sessionManager sessionManager;
    private PulsaDataAdapter recyclerAdapter;
    /**
     * Four-character prefix of the last accepted list request; the watcher compares against it so
     * that typing more digits after the prefix does not refetch the same list.
     */
    private String loadedPrefix;
    /**
     * Same list instance is handed to the adapter, so adds here and adapter.clearItem() both act
     * on what the RecyclerView shows.
     */
    private ArrayList<PulsaDataModel> recyclerModels;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulsa_data);
        init();
    }

    private void init() {

        // Both connect and read time out after 10 seconds; AndroidNetworking is initialized with
        // this client before any request in load_recycler is built.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS).build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        recyclerModels = new ArrayList<>();
        recyclerAdapter = new PulsaDataAdapter(this, recyclerModels);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        // This call replaces the LinearLayoutManager set above, so the list is laid out as a
        // one-column grid.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));

        txtCari = findViewById(R.id.txtCari);
        txtCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // Runs on every edit, even for short or badly formatted input, so the adapter's
                // confirm dialog always sees the current field text.
                _global_function.setNomorHandphonePulsa(txtCari.getText().toString());

                // Needs at least 10 characters before fetching; anything shorter empties the list
                // in the else branch.
                if (txtCari.getText().length() > 9) {
                    String prefix = txtCari.getText().toString().substring(0, 4);
                    // Refetch only when nothing is shown yet or the first four characters changed,
                    // e.g. "0811222333" then "08112223334" keeps prefix "0811" and makes no new
                    // request.
                    if (recyclerModels.size() <= 0 || !prefix.equals(loadedPrefix)) {
                        recyclerAdapter.clearItem();
                        recyclerAdapter.notifyDataSetChanged();
                        // A number not starting with "0" gets a toast and an empty list;
                        // loadedPrefix is left unchanged, so the next valid edit will still fetch.
                        if (!txtCari.getText().toString().substring(0, 1).equals("0")) {
                            Toast.makeText(getApplicationContext(), "Format nomor salah", Toast.LENGTH_LONG).show();
                        } else {
                            // Recorded before the request finishes, so a failed request is not
                            // retried until the prefix changes or the list is empty.
                            loadedPrefix = prefix;
                            load_recycler(prefix);
                        }
                    }
                } else {
                    recyclerAdapter.clearItem();
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        });

        findViewById(R.id.getContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readcontact();
            }
        });

    }

    /**
     * Both branches of the SDK check call the same permission test; without permission the user is
     * offered the app settings screen instead of the contact picker.
     */
    public void readcontact() {
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
            _readContactPermission.permission(this) :
            _readContactPermission.permission(this);

        if (!hasPermission) {
            open_permission_settings();
            return;
        }

        try {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // Request code 1003 is the value onActivityResult checks to recognise the picked phone
            // entry; any failure to start the picker is only printed.
            startActivityForResult(pickContactIntent, 1003);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a confirm dialog from template_confirm; the yes button opens this app's details page
     * in system settings, the no button just closes the dialog.
     */
    private void open_permission_settings() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View linearLayout = LayoutInflater.from(getApplicationContext())
            .inflate(R.layout.template_confirm, null);
        Button btnYa = linearLayout.findViewById(R.id.btnYa);
        Button btnTidak = linearLayout.findViewById(R.id.btnTidak);
        TextView txt_content = linearLayout.findViewById(R.id.txt_content);

        txt_content.setText("Aplikasi membutuhkan akses kontak. Izinkan ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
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

        alertDialog.setView(linearLayout);
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

    /**
     * Posts the prefix as "keyword" and fills the shared list from the JSON array response; the
     * loading view stays visible until one of the two callbacks hides it.
     */
    public void load_recycler(String keyword) {

        //data loading
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        AndroidNetworking.post(_global_function.API_URL + "pulsa_list/list_pulsa_data/")
            .addBodyParameter("keyword", keyword)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONArray(new JSONArrayRequestListener() {
                @Override
                public void onResponse(JSONArray response) {

                    findViewById(R.id.not_found).setVisibility(View.GONE);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    // Clears before adding so a response never appends to items from an earlier
                    // prefix.
                    recyclerAdapter.clearItem();

                    try {

                        for (int i = 0; i < response.length(); i++) {

                            JSONObject getResponse = response.getJSONObject(i);
                            String kode_produk = getResponse.getString("kode_produk");
                            String nama_produk = getResponse.getString("nama_produk");
                            String nominal = getResponse.getString("nominal");
                            String harga = getResponse.getString("harga");
                            String is_enable = getResponse.getString("is_enable");
                            String multi = getResponse.getString("multi");
                            String deskripsi = getResponse.getString("deskripsi");
                            String category = getResponse.getString("category");

                            recyclerModels.add(
                                new PulsaDataModel(
                                    kode_produk,
                                    nama_produk,
                                    nominal,
                                    harga,
                                    is_enable,
                                    multi,
                                    deskripsi,
                                    category
                                )
                            );
                            // Notifies after each added item, so the list grows row by row as the
                            // array is read.
                            recyclerAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        // A missing key in any element stops the loop; items parsed before it stay
                        // in the list while the not-found view is shown as well.
                        e.printStackTrace();
                        findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        Log.e("Query Exception", e.toString());
                    }
                }

                @Override
                public void onError(ANError error) {
                    // On a network or server error the not-found view appears only when the list
                    // is empty, so an earlier result left in place stays visible without it.
                    if (recyclerModels.size() <= 0) {
                        findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    Log.e("Query Exception", error.toString());
                }
            });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        session = sessionManager.getSession();
        requestAppPermission();
    }

    /**
     * Takes a View so it can act as a click handler; it just finishes the activity.
     */
    public void back(View g){
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 1003){
            if(resultCode == RESULT_OK){
                Uri result = intent.getData();
                Cursor cursor = getContentResolver().query(result, null, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        recyclerAdapter.clearItem();
                        recyclerAdapter.notifyDataSetChanged();
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Removes dashes and spaces and turns "+62" into "0", e.g. "+62
                        // 811-222-333" becomes "0811222333" and the prefix loaded is "0811".
                        phoneNumber = phoneNumber.replace("-","").replace(" ", "").replace("+62", "0");
                        // setText also fires the TextWatcher, which stores this number in
                        // _global_function for the confirm dialog.
                        txtCari.setText(phoneNumber);
                        // Guards substring(0, 4) against numbers shorter than four characters.
                        if (phoneNumber.length() >= 4) {
                            load_recycler(phoneNumber.substring(0, 4));
                        }
                    }
                } finally {
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
        }
    }
}
