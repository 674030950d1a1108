/*
 * Asks for the existing six-digit PIN on an on-screen keypad and checks it against the server,
 * then either activates the balance or opens the user edit screen. The command extra chooses
 * between these two, and edit_user also relabels the button to Submit. Keypad keys go through
 * onClick into txtPIN, and a text watcher enables the blue button only at exactly six digits.
 * Pressing the button calls check_pin with the session's ID and IMEI. A matching PIN updates the
 * session or starts UserEdit and closes this screen; a rejected one clears the field.
 */
package id.miroto.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.chaos.view.PinView;

import id.miroto.client.library._pDialog;
import id.miroto.client.user_edit.UserEdit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PINClient extends AppCompatActivity implements View.OnClickListener {

    //Deklarasi Komponen
    private PinView txtPIN;
    private Button btnAktifkan;

    private _pDialog pDialog;

    //Deklarasi Session
    private _sessionManager sessionManager;
    private HashMap<String, String> session;//untuk menyimpan data session

    /**
     * Read once in onCreate and used for the button label and again in check_pin's success branch.
     * It must be set, because equals is called on it.
     */
    private String command;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_client);
        AndroidNetworking.initialize(getApplicationContext());

        sessionManager = new _sessionManager(this);
        session =  sessionManager.getSession();//mendapatkan session yang terdapat di _sessionManager

        command = getIntent().getStringExtra("command");

        //go back
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Menyamakan variabel component didepan dengan yang berada didalam layout
        txtPIN = (PinView) findViewById(R.id.txtPIN);
        txtPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Registered before btnAktifkan is looked up, but it runs only when the text changes,
        // which happens through keypad clicks after onCreate has assigned the button. Backspace
        // and clear rely on this watcher alone to update the button, since their onClick branches
        // do not touch it.
        txtPIN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(txtPIN.length() == 6) {
                    btnAktifkan.setEnabled(true);
                    btnAktifkan.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_blue_radius, null));
                } else {
                    btnAktifkan.setEnabled(false);
                    btnAktifkan.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_gray_radius, null));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnAktifkan = (Button) findViewById(R.id.btnAktifkan);

        // Disabled until six digits are present.
        btnAktifkan.setEnabled(false);

        // Only the label changes for edit_user; the button still calls check_pin.
        if(command.equals("edit_user")){
            btnAktifkan.setText("Submit");
        }

        findViewById(R.id.t9_key_0).setOnClickListener(this);
        findViewById(R.id.t9_key_1).setOnClickListener(this);
        findViewById(R.id.t9_key_2).setOnClickListener(this);
        findViewById(R.id.t9_key_3).setOnClickListener(this);
        findViewById(R.id.t9_key_4).setOnClickListener(this);
        findViewById(R.id.t9_key_5).setOnClickListener(this);
        findViewById(R.id.t9_key_6).setOnClickListener(this);
        findViewById(R.id.t9_key_7).setOnClickListener(this);
        findViewById(R.id.t9_key_8).setOnClickListener(this);
        findViewById(R.id.t9_key_9).setOnClickListener(this);
        findViewById(R.id.t9_key_clear).setOnClickListener(this);
        // This backspace key's id is t9_key_backspace_, the same id onClick matches.
        findViewById(R.id.t9_key_backspace_).setOnClickListener(this);

        btnAktifkan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Guards the request in case the button is enabled with fewer than six digits;
                // such input sends nothing.
                if(txtPIN.length() == 6) {
                    check_pin(session.get("ID"), session.get("IMEI"), txtPIN.getText().toString());
                }
            }
        });

    }

    @Override
    public void onClick(View view) {

        // Digit keys are recognised by their number_button tag and append their label text.
        if (view.getTag() != null && "number_button".equals(view.getTag())) {
            txtPIN.append(((TextView)view).getText());

            if(txtPIN.length() == 6){
                btnAktifkan.setEnabled(true);
            } else {
                btnAktifkan.setEnabled(false);
            }

        } else if (view.getId() == R.id.t9_key_backspace_) {
            // Removes the last character only when one exists; the watcher then disables the
            // button.
            final Editable editable = txtPIN.getText();
            int charCount = editable.length();
            if (charCount > 0) {
                editable.delete(charCount - 1, charCount);
            }
        } else if (view.getId() == R.id.t9_key_clear) {
            // Empties the field, and the watcher then disables the button.
            txtPIN.setText("");
        }

    }

    //Check PIN Section
    private void check_pin(String client_id, String imei, String pin){
        // Shows a wait dialog until the reply or error arrives; the request posts client_id, imei
        // and pin to json_check_pin under API_URL.
        pDialog = new _pDialog(this, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL+"user_client/json_check_pin/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("imei", imei)
                .addBodyParameter("pin", pin)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getString("status").equals("true")){

                                // Activating the balance stores the active flag "1" together with
                                // the pin and the balance returned by the server.
                                if(command.equals("aktifkan_saldo")){
                                    String balance = response.getString("balance");
                                    String pin = response.getString("pin");

                                    Toast.makeText(getApplicationContext(), "Saldo aktif", Toast.LENGTH_LONG).show();
                                    sessionManager.createIsPinActiveSession("1", pin);
                                    sessionManager.createBalanceSession(balance);

                                } else if(command.equals("edit_user")){
                                    // For edit_user the check only gates entry to UserEdit;
                                    // nothing is stored in the session.
                                    Intent intent = new Intent(getApplicationContext(), UserEdit.class);
                                    startActivity(intent);
                                }

                                // Closes after success for every command, so leaving UserEdit does
                                // not return to this screen.
                                finish();
                            } else {

                                // A rejected PIN clears the field for a new try, and the watcher
                                // disables the button.
                                txtPIN.setText("");

                                String message = response.getString("message");
                                // Only messages longer than three characters are shown. For
                                // example, a four-character message appears, while a
                                // three-character one gives no toast.
                                if(message.length() > 3) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            }
                            pDialog.dismiss();
                        } catch (JSONException e) {

                            // Missing keys such as status, message, balance or pin end here; the
                            // dialog closes with no toast.
                            Log.e("Query Exception", e.toString());
                            pDialog.dismiss();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        // Network failure: closes the dialog and shows the offline message
                        // resource.
                        pDialog.dismiss();
                        Log.e("Query Exception", error.toString());
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
