/*
 * Lets the user type or pick a phone number and lists the regular top-up products for its operator
 * prefix. Each edit of the search field stores the number in _global_function. Once the field
 * holds at least ten characters starting with "0", its first four digits are posted to the
 * product-list endpoint. Picking a contact fills the same field. Results go into recyclerModels,
 * the same list object PulsaBiasaAdapter renders, so clearing or filling it here changes the grid
 * after a notify.
 */
package id.miroto.client.pulsa.pulsa_biasa;

import android.app.AlertDialog;
import android.content.ContentResolver;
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

public class PulsaBiasa extends _runtimePermission {

    private _sessionManager sessionManager;
    /**
     * Reloaded in onPostResume, so it reflects session values changed while the activity was in
     * the background.
     */
    private HashMap<String, String> session;

    private EditText txtCari;

    /**
     * Handed to the adapter by reference, so the adapter's clearItem and the add calls here both
     * change this one list.
     */
    private ArrayList<PulsaBiasaModel> recyclerModels;
    private PulsaBiasaAdapter recyclerAdapter;
    /**
     * Four-digit prefix of the last product request sent. It is compared with the current prefix
     * so that typing more digits of the same number does not fetch the list again.
     */
    private String loadedPrefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulsa_biasa);

        init();
    }

    private void init(){

        // Initializes the networking library with 10-second connect and read timeouts before
        // load_recycler or the adapter's send_topup posts anything.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        sessionManager = new _sessionManager(PulsaBiasa.this);
        session = sessionManager.getSession();

        recyclerModels = new ArrayList<>();
        recyclerAdapter = new PulsaBiasaAdapter(PulsaBiasa.this, recyclerModels);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(PulsaBiasa.this));
        recyclerView.setAdapter(recyclerAdapter);

        // disable nested scrolling
        recyclerView.setNestedScrollingEnabled(false);

        // Replaces the linear manager set above, so products show three per row.
        GridLayoutManager layoutManager = new GridLayoutManager(PulsaBiasa.this, 3);
        recyclerView.setLayoutManager(layoutManager);

        txtCari = findViewById(R.id.txtCari);
        txtCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The text is published on every edit, even when it is short or malformed, so the
                // adapter's confirmation uses whatever the field holds when a product is tapped.
                String nomor_handphone = txtCari.getText().toString() ;
                _global_function.setNomorHandphonePulsa(nomor_handphone);

                // A lookup needs ten or more characters. For example, typing 0812345678 reaches
                // length 10, and its keyword 0812 differs from loadedPrefix, so the list is
                // cleared and loaded. An eleventh digit keeps 0812 with a non-empty list, so
                // nothing is fetched again.
                if(txtCari.getText().length() > 9){

                    String keyword = txtCari.getText().toString().substring(0, 4);
                    if(recyclerModels.size() <= 0 || !keyword.equals(loadedPrefix)){
                        recyclerAdapter.clearItem();
                        recyclerAdapter.notifyDataSetChanged();
                        // loadedPrefix changes only when a request is sent. A number not starting
                        // with 0 shows the toast and leaves the previous prefix in place.
                        if(txtCari.getText().toString().substring(0, 1).equals("0")){
                            loadedPrefix = keyword;
                            load_recycler(keyword);
                        }else{
                            Toast.makeText(getApplicationContext(), "Format nomor salah", Toast.LENGTH_LONG).show();
                        }
                    }

                }else{
                    // Below ten characters the grid is emptied, so no product can be tapped for an
                    // incomplete number.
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
     * Launches the system phone picker with request code 1003, which onActivityResult matches. If
     * the contact permission check fails, the settings prompt is shown instead. Both sides of the
     * SDK check run the same steps.
     */
    public void readcontact(){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            if (!_readContactPermission.permission(PulsaBiasa.this)) {
                open_permission_settings();
            } else {
                try {
                    Intent phoneIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(phoneIntent, 1003);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }else{

            if (!_readContactPermission.permission(PulsaBiasa.this)) {
                open_permission_settings();
            } else {
                try {
                    Intent phoneIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(phoneIntent, 1003);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Custom confirm dialog. The yes button opens this app's details page in system settings,
     * where contact access can be granted. Either button dismisses the dialog.
     */
    private void open_permission_settings(){

        AlertDialog.Builder builder = new AlertDialog.Builder(PulsaBiasa.this);
        final AlertDialog alertDialog = builder.create();

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View subView = inflater.inflate(R.layout.template_confirm, null);

        Button btnYa = subView.findViewById(R.id.btnYa);
        Button btnTidak = subView.findViewById(R.id.btnTidak);

        TextView txt_content = subView.findViewById(R.id.txt_content);
        txt_content.setText("Aplikasi membutuhkan akses kontak. Izinkan ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // With these flags the settings screen starts in its own task, is kept off the
                // back stack and is left out of recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);

                alertDialog.dismiss();
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(subView);
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

    /**
     * Shows the loading view, posts the prefix as "keyword", and on success replaces the list with
     * one model per array element. An empty array leaves the list empty with the not-found view
     * hidden. A missing field in any element stops parsing, keeps the rows added so far and shows
     * the not-found view.
     */
    public void load_recycler(String keyword){

        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        AndroidNetworking.post(_global_function.API_URL+"pulsa_list/list_pulsa_biasa/")
                .addBodyParameter("keyword", keyword)
                .setPriority(Priority.HIGH)
                .build().getAsJSONArray(new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {

                findViewById(R.id.not_found).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                recyclerAdapter.clearItem();

                try{

                    for(int i=0; i<response.length(); i++){

                        JSONObject object = response.getJSONObject(i);

                        String kode_produk = object.getString("kode_produk");
                        String nama_produk = object.getString("nama_produk");
                        String nominal = object.getString("nominal");
                        String harga = object.getString("harga");
                        String is_enable = object.getString("is_enable");
                        String multi = object.getString("multi");
                        String category = object.getString("category");

                        recyclerModels.add(new PulsaBiasaModel(kode_produk, nama_produk, nominal, harga, is_enable, multi, category));
                        recyclerAdapter.notifyDataSetChanged();
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    Log.e("Query Exception" ,e.toString() );
                }
            }

            @Override
            public void onError(ANError anError) {
                // On a network error, the not-found view appears only when nothing is listed, so
                // products already loaded stay visible.
                if(recyclerModels.size() <= 0) findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                Log.e("Query Exception" ,anError.toString() );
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
     * Finishes the activity. The View parameter gives it the signature of a click handler.
     */
    public void back(View v){
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed pick with code 1003 is handled. A cancelled picker returns another
        // result code and is ignored.
        if (requestCode == 1003 && resultCode == RESULT_OK) {

            Uri contactData = data.getData();
            ContentResolver contentResolver = getContentResolver();
            String where = null;
            String[] whereParameters = null;

            // The picked URI points at a single phone row, so no projection or selection is passed
            // and the first row holds the number.
            Cursor cursor = contentResolver.query(contactData, null, where, whereParameters, null);
            try {
            if (cursor.moveToFirst()) {
                recyclerAdapter.clearItem();
                recyclerAdapter.notifyDataSetChanged();

                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Converts the number to local form. For example, "+62 812-3456-789" loses its
                // dashes and spaces to become "+628123456789". Then "+62" becomes "0", giving
                // "08123456789" and the prefix "0812".
                phoneNumber = phoneNumber.replace("-", "");
                phoneNumber = phoneNumber.replace(" ", "");
                phoneNumber = phoneNumber.replace("+62", "0");

                txtCari.setText(phoneNumber);

                // This guard keeps substring from throwing on numbers shorter than four
                // characters. Unlike the text watcher, this path loads even without a leading 0 or
                // ten digits.
                if (phoneNumber.length() >= 4) {
                    String prefix = phoneNumber.substring(0, 4);
                    load_recycler(prefix);
                }

            }
            } finally {
                // The cursor is closed in finally, so it is released even if reading the column
                // throws.
                cursor.close();
            }

        }

    }

}
