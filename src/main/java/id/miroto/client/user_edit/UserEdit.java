/*
 * Lets the user edit the full name, email and phone number held in the session map, and sends the
 * changes to the server. onCreate fills the three fields from the session and attaches watchers
 * that call textChange, which recolours the save button whenever any field differs from the stored
 * value. The save click validates the input and then takes one of two paths. If the phone number
 * is unchanged, konfirmasi_simpan asks for confirmation and update_user posts the edit and
 * rewrites the session. If it changed, check_edit asks the server about the current number and
 * hands off to LoginVerification. The session map, sessionManager and pDialog are shared by all of
 * these methods.
 */
package id.miroto.client.user_edit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.miroto.client.LoginVerification;
import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEdit extends AppCompatActivity {
    /**
     * Progress dialog that each request method replaces with a new instance; the response
     * callbacks dismiss whichever instance this field holds when the reply arrives.
     */
    _pDialog pDialog;
    _sessionManager sessionManager;
    /**
     * Snapshot from sessionManager.getSession() that every change check compares against; it is
     * reloaded only after a successful update.
     */
    HashMap<String, String> session;
    EditText txtNamaEdit, txtEmailEdit, txtHpEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit);
        // The networking library is initialised here, before update_user or check_edit can post
        // anything.
        AndroidNetworking.initialize(getApplicationContext());

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        txtNamaEdit = findViewById(R.id.txtNamaEdit);
        txtEmailEdit = findViewById(R.id.txtEmailEdit);
        txtHpEdit = findViewById(R.id.txtHpEdit);

        // The fields are filled before any watcher is attached, so these setText calls do not run
        // textChange and the save button keeps its layout background until the first edit.
        txtNamaEdit.setText(session.get("FULLNAME"));
        txtEmailEdit.setText(session.get("EMAIL"));
        txtHpEdit.setText(session.get("PHONENUMBER"));

        // All three watchers act only in onTextChanged, so each keystroke in any field re-checks
        // the whole form rather than just that field.
        txtNamaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                textChange();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txtEmailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                textChange();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txtHpEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                textChange();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Back closes the screen without saving or asking for confirmation.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnSimpanProfil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison ignores case, so changing "abc" to "ABC" counts as no change, and
                // the click then does nothing at all: no toast and no request.
                if(!txtNamaEdit.getText()
                        .toString().toLowerCase()
                        .equals(session.get("FULLNAME").toLowerCase()) ||
                        !txtHpEdit.getText()
                                .toString().toLowerCase()
                                .equals(session.get("PHONENUMBER").toLowerCase()) ||
                                !txtEmailEdit.getText()
                                        .toString().toLowerCase()
                                        .equals(session.get("EMAIL").toLowerCase())){

                    if(txtHpEdit.getText().length() >= 10 && txtEmailEdit.getText().length() >= 10 &&
                            txtEmailEdit.getText().toString().contains("@") &&
                            txtEmailEdit.getText().toString().contains(".")) {


                        // A changed phone number has to be verified first
                        if(txtHpEdit.getText().toString().equals(session.get("PHONENUMBER"))){
                            // This check compares exactly, so the phone matches the session
                            // character for character here and the edit can be saved directly
                            // after confirmation.
                            konfirmasi_simpan();
                        }else{
                            // A different phone number is never saved from this screen; it goes
                            // through the server check and the verification screen instead.
                            check_edit();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(), "Nomor hp atau email tidak valid", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Uses the same case-insensitive test as the save handler: green when any field differs, gray
     * when all three match; it only changes the look, because the save handler repeats the test
     * itself.
     */
    private void textChange(){

        if(!txtNamaEdit.getText()
                .toString().toLowerCase()
                .equals(session.get("FULLNAME").toLowerCase()) ||
                !txtHpEdit.getText()
                        .toString().toLowerCase()
                        .equals(session.get("PHONENUMBER").toLowerCase()) ||
                !txtEmailEdit.getText()
                        .toString().toLowerCase()
                        .equals(session.get("EMAIL").toLowerCase())){

            findViewById(R.id.btnSimpanProfil).setBackground(ResourcesCompat.
                    getDrawable(getResources(), R.drawable.button_green, null));
        }else{
            findViewById(R.id.btnSimpanProfil).setBackground(ResourcesCompat.
                    getDrawable(getResources(), R.drawable.button_gray, null));
        }
    }

    /**
     * Builds a confirmation dialog from template_confirm; only btnYa goes on to update_user, while
     * btnTidak or cancelling just closes it.
     */
    private void konfirmasi_simpan(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

        View subView = inflater.inflate(R.layout.template_confirm, null);

        Button  btnYa = subView.findViewById(R.id.btnYa);
        Button   btnTidak = subView.findViewById(R.id.btnTidak);


        TextView txt_content = subView.findViewById(R.id.txt_content);
        txt_content.setText("Simpan perubahan profil ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flags are sent as the strings "1" or "0" and use an exact comparison;
                // because konfirmasi_simpan is only called when the phone equals the session
                // value, isNumberChange is "0" on this path.
                String isEmailChange = (!txtEmailEdit.getText().toString().equals(session.get("EMAIL")) ? "1" : "0");
                String isNumberChange = (!txtHpEdit.getText().toString().equals(session.get("PHONENUMBER")) ? "1" : "0");


                alertDialog.dismiss();

                // Name, email and phone are sent trimmed, while ID and IMEI are passed through
                // unchanged from the session.
                update_user(
                        session.get("ID"),
                        txtNamaEdit.getText().toString().trim(),
                        txtEmailEdit.getText().toString().trim(),
                        txtHpEdit.getText().toString().trim(),
                        session.get("IMEI"),
                        isEmailChange, isNumberChange
                );


            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(subView);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Shows the progress dialog and posts all seven values as form parameters; every outcome
     * (success, server refusal, bad JSON, network error) dismisses the dialog.
     */
    private void update_user(final String client_id, final String full_name, final String email,
                             final String phone_number, final String imei, final String is_email_change,
                             final String is_number_change){
        pDialog = new _pDialog(this, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "user_client/json_update_user/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("full_name", full_name)
                .addBodyParameter("email", email)
                .addBodyParameter("phone_number", phone_number)
                .addBodyParameter("imei", imei)
                .addBodyParameter("is_email_change", is_email_change)
                .addBodyParameter("is_number_change", is_number_change)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {
                            // The status is compared as the text "true", so a missing key throws
                            // and is handled by the catch below.
                            if (jsonObject.getString("status").equals("true")) {
                                // Rewrites the stored session with the new name, phone and email,
                                // keeping ID, REAL_ID and IMEI from the old map; the map is then
                                // reloaded so this activity's copy matches the store.
                                sessionManager.createUserSession(true, session.get("ID"),
                                        session.get("REAL_ID"), full_name, phone_number, email, session.get("IMEI"));
                                session = sessionManager.getSession();
                                Toast.makeText(getApplicationContext(), "Profil berhasil diubah", Toast.LENGTH_LONG).show();

                                finish();

                            } else {
                                // The activity stays open, so the user can correct the fields
                                // after reading the server's message and save again.
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }

                            pDialog.dismiss();
                        } catch (JSONException e) {
                            // A reply without "status" or "message" ends here: the dialog closes
                            // and the error is only logged, with no toast.
                            Log.e("Query Exception", e.toString());
                            pDialog.dismiss();
                            e.printStackTrace();

                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Any network or HTTP failure shows the generic offline string instead of
                        // server text.
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Posts the current session phone number, not the new one, together with the literal text
     * "null" as the email. On status "true" it opens LoginVerification with command "edit_user",
     * the old number, the new number and email in lower case, blank device extras and the server's
     * log_token. It then finishes, so going back does not return to this form.
     */
    private void check_edit(){
        pDialog = new _pDialog(this, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "user_client/json_check/")
                .addBodyParameter("phone_number", session.get("PHONENUMBER"))
                .addBodyParameter("email", "null")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The dialog is dismissed first, so every path through the response closes
                        // it.
                        pDialog.dismiss();
                        try {
                            if(jsonObject.getString("status").equals("true")) {
                                Intent intent = new Intent(getApplicationContext(), LoginVerification.class);
                                intent.putExtra("command", "edit_user");
                                intent.putExtra("full_name", txtNamaEdit.getText().toString().trim());
                                intent.putExtra("phoneNumber", session.get("PHONENUMBER"));
                                // number_to_change carries the typed new number, while phoneNumber
                                // above carries the old number still in the session.
                                intent.putExtra("number_to_change", txtHpEdit.getText().toString().trim().toLowerCase());
                                intent.putExtra("email", txtEmailEdit.getText().toString().trim().toLowerCase());
                                intent.putExtra("sdk", "");
                                intent.putExtra("model", "");
                                intent.putExtra("manufacturer", "");
                                intent.putExtra("imei", "");
                                // A reply without log_token throws before startActivity, so the
                                // catch shows the error toast and the verification screen never
                                // opens.
                                intent.putExtra("log_token", jsonObject.getString("log_token"));
                                startActivity(intent);
                                finish();
                            }else
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                        }


                    }

                    @Override
                    public void onError(ANError anError) {
                        // As in update_user, a network failure leaves the form unchanged so the
                        // user can try again.
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

}
