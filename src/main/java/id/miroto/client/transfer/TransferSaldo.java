/*
 * Lets the client send part of their balance to another user, found by phone number. Pressing send
 * checks the amount locally, then cek_transfer asks the server whether the number belongs to a
 * user. On success konfirmasi_transfer shows the recipient's name and the formatted amount; only
 * its Ya button posts the transfer, after which done offers the balance history screen. The number
 * can be typed or picked from contacts: readcontact opens the phone picker under request code
 * 1003, and onActivityResult normalizes the chosen number into txtCari. The session and the
 * permission request are refreshed each time the activity resumes.
 */
package id.miroto.client.transfer;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._readContactPermission;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;
import id.miroto.client.mutasi_saldo.MutasiSaldo;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferSaldo extends _runtimePermission {
    /**
     * Non-cancelable progress dialog, shown before each server call and dismissed in both its
     * onResponse and onError.
     */
    _pDialog pDialog;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    private EditText txtCari, txtNominal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_saldo);
        init();
    }

    private void init() {
        // Requests from this activity use this client, so a connect or read slower than 10 seconds
        // goes to onError and the connection-problem Toast.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        pDialog = new _pDialog(this, "Mohon Tunggu...");
        pDialog.setCancelable(false);

        txtCari = findViewById(R.id.txtCari);
        txtNominal = findViewById(R.id.txtNominal);

        findViewById(R.id.getContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readcontact();
            }
        });

        findViewById(R.id.btnKirim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isDigitsOnly returns true for empty text, which is why the length
                // check below is also needed. An amount such as 10.000 or -5 fails because of the
                // dot or minus sign. The recipient field is not checked here, so an empty number
                // is sent and the server's status and message decide.
                boolean validNumber = TextUtils.isDigitsOnly(txtNominal.getText());
                String x_pengguna = txtCari.getText().toString();
                String x_nominal = txtNominal.getText().toString();
                if (validNumber && x_nominal.length() > 0) {
                    //cek apakah user pengguna miroto atau bukan
                    cek_transfer(x_pengguna, x_nominal);
                } else {
                    Toast.makeText(getApplicationContext(), "Mohon lengkapi data", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /* buka activity contact pada perangkat */
    public void readcontact() {
        boolean hasPermission;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            hasPermission = _readContactPermission.permission(this);
        } else {
            hasPermission = _readContactPermission.permission(this);
        }
        // Without contact permission the user is offered the app's settings page instead of the
        // picker.
        if (!hasPermission) {
            open_permission_settings();
        } else {
            try {
                // Picking from the Phone content URI returns one phone-number row. The code 1003
                // must match the request code tested in onActivityResult.
                startActivityForResult(new Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                        1003);
            } catch (Exception e) {
                // If no activity can handle the pick intent, the exception is only printed and the
                // screen stays as it was.
                e.printStackTrace();
            }
        }
    }

    /* buka pengaturan aplikasi */
    private void open_permission_settings() {
        AlertDialog simpleDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View TemplateView = inflater.inflate(R.layout.template_confirm, null);

        final Button btnYa = TemplateView.findViewById(R.id.btnYa);
        final Button btnTidak = TemplateView.findViewById(R.id.btnTidak);
        TextView txtContent = TemplateView.findViewById(R.id.txt_content);
        txtContent.setText("Aplikasi membutuhkan akses kontak. Izinkan ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's page in system settings, identified by the package URI.
                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out of the back stack and
                // recents, and on return onPostResume asks for permissions again.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                simpleDialog.dismiss();
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
            }
        });
        simpleDialog.setView(TemplateView);
        simpleDialog.setCancelable(true);
        simpleDialog.show();
    }

    /* muat ulang session dan minta ijin aplikasi */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reloaded on each resume, so the ID sent as client_id reflects the stored session at that
        // moment. The base class's requestAppPermission also runs again, including after returning
        // from the settings page.
        session = sessionManager.getSession();
        requestAppPermission();
    }

    public void back(View view) {
        finish();
    }

    /* cek pengguna tujuan transfer */
    private void cek_transfer(final String no_hp, final String nominal) {
        // Checks the recipient before any money moves. The server's reply supplies full_name and
        // phone_number, and the server's phone_number, not the typed text, is what the
        // confirmation shows and the transfer sends. The amount is passed on unchanged.
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "deposit/cek_transfer/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("no_hp", no_hp)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            if (response.getString("status").equals("true")) {
                                String full_name = response.getString("full_name");
                                String phone_number = response.getString("phone_number");
                                konfirmasi_transfer(phone_number, nominal, full_name);
                            } else {
                                // Any status other than the string true shows the server's message
                                // text and goes no further.
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                            Toast.makeText(getApplicationContext(), "Maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        pDialog.dismiss();
                        Log.e("Query Exception", error.toString());
                        Toast.makeText(getApplicationContext(), "Maaf, terjadi kesalahan koneksi", Toast.LENGTH_LONG).show();
                    }
                });
    }


    /* konfirmasi transfer */
    private void konfirmasi_transfer(final String no_hp, final String nominal, String nama) {
        // Builds a cancelable yes/no dialog from template_confirm. Only Ya starts the transfer;
        // Tidak or the back key only closes it and leaves the form as filled.
        AlertDialog simpleDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View TemplateView = inflater.inflate(R.layout.template_confirm, null);

        final Button btnYa = TemplateView.findViewById(R.id.btnYa);
        Button btnTidak = TemplateView.findViewById(R.id.btnTidak);
        TextView txtContent = TemplateView.findViewById(R.id.txt_content);
        txtContent.setText("Transfer saldo Miroto sebesar " + _global_function.FormatRupiah(nominal) + " ke pengguna : " + no_hp + " atas nama " + nama + " ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed and Ya is disabled before the request is sent, so the same
                // dialog cannot start a second transfer while the first is in flight.
                simpleDialog.dismiss();
                pDialog.show();
                btnYa.setEnabled(false);
                AndroidNetworking.post(_global_function.API_URL + "deposit/transfer_saldo/")
                        .addBodyParameter("client_id", session.get("ID"))
                        .addBodyParameter("nominal", nominal)
                        .addBodyParameter("no_hp", no_hp)
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                pDialog.dismiss();
                                try {
                                    if (response.getString("status").equals("true")) {
                                        done();
                                    } else {
                                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("Query Exception", e.toString());
                                    // This branch is reached after the server replied but its JSON
                                    // could not be read, so the message points the user to the
                                    // balance history to see whether the transfer was applied.
                                    Toast.makeText(getApplicationContext(), "Maaf, terjadi kesalahan. Silakan cek mutasi saldo", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                pDialog.dismiss();
                                Log.e("Query Exception", error.toString());
                                Toast.makeText(getApplicationContext(), "Maaf, terjadi kesalahan koneksi", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
            }
        });
        simpleDialog.setView(TemplateView);
        simpleDialog.setCancelable(true);
        simpleDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a completed pick under code 1003 is handled; a cancelled pick leaves txtCari as it
        // was.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            Uri contactData = intent.getData();
            Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
            // If the returned URI has no row, txtCari is left untouched and the cursor is still
            // closed below.
            if (cursor.moveToFirst()) {
                String phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Example: +62 811-1111-2222 loses its dashes to give +62 81111112222, then its
                // spaces to give +6281111112222, and then +62 becomes 0, giving 081111112222.
                phoneNo = phoneNo.replace("-", "").replace(" ", "").replace("+62", "0");
                txtCari.setText(phoneNo);
            }
            cursor.close();
        }
    }


    /**
     * Shows the success dialog from template_sukses_single with Ya relabelled Lihat Mutasi. Ya
     * closes it and opens MutasiSaldo on top of this screen, while Tidak only closes it.
     */
    private void done() {
        AlertDialog simpleDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View TemplateView = inflater.inflate(R.layout.template_sukses_single, null);

        final Button btnYa = TemplateView.findViewById(R.id.btnYa);
        btnYa.setText("Lihat Mutasi");
        Button btnTidak = TemplateView.findViewById(R.id.btnTidak);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
                Intent i = new Intent(TransferSaldo.this, MutasiSaldo.class);
                startActivity(i);

            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
            }
        });
        simpleDialog.setView(TemplateView);
        simpleDialog.setCancelable(true);
        simpleDialog.show();
    }


}
