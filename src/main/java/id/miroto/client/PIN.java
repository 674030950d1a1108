/*
 * Runs a two-step PIN entry on an on-screen keypad, first setting the PIN and then confirming it,
 * and then either continues registration or resets the PIN on the server. onCreate reads
 * registration and device data from the starting intent, shows only the set container, and wires
 * every keypad key to onClick. onClick types into whichever of the two PinViews has its container
 * visible. Six digits in the set field switch to the confirm container after a short delay, and
 * six digits in the confirm field enable the save button. Saving requires both entries to match:
 * with register_pin the data moves on to Otp_Options, and with reset_pin it is posted to the
 * server.
 */
package id.miroto.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PIN extends AppCompatActivity implements View.OnClickListener{

    //Deklarasi Komponen
    private PinView txtPIN, txtPINKonfirmasi;
    private Button btnKembali, btnSimpanPIN;

    /**
     * Created anew for each reset request and dismissed on every response and error path.
     */
    private _pDialog pDialog;

    //Deklarasi Session
    private _sessionManager sessionManager;
    /**
     * Filled from _sessionManager; reset_pin reads its ID and IMEI entries.
     */
    private HashMap<String, String> session;//untuk menyimpan data session

    /**
     * Values handed in by the previous screen; the register_pin branch forwards them unchanged to
     * Otp_Options.
     */
    private String command, namaLengkap, phoneNumber, email, sdk, model, manufacturer, imei, real_imei, log_token;
    private File foto_identitas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin);

        command = getIntent().getStringExtra("command");
        namaLengkap = getIntent().getStringExtra("namaLengkap");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        email = getIntent().getStringExtra("email");
        sdk = getIntent().getStringExtra("sdk");
        model = getIntent().getStringExtra("model");
        manufacturer = getIntent().getStringExtra("manufacturer");
        imei = getIntent().getStringExtra("imei");
        real_imei = getIntent().getStringExtra("real_imei");
        log_token = getIntent().getStringExtra("log_token");
        AndroidNetworking.initialize(getApplicationContext());

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();//mendapatkan session yang terdapat di _sessionManager

        //go back
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts in the set step. onClick uses the visibility of pinSetContainer to decide which
        // field receives keypad input.
        findViewById(R.id.pinSetContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.pinKonfirmasiContainer).setVisibility(View.GONE);

        // Keeps the system keyboard hidden, since digits are entered through the keypad buttons on
        // the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Menyamakan variabel component didepan dengan yang berada didalam layout
        txtPIN = (PinView) findViewById(R.id.txtPIN);
        txtPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
        txtPINKonfirmasi = (PinView) findViewById(R.id.txtPINKonfirmasi);
        txtPINKonfirmasi.setTransformationMethod(PasswordTransformationMethod.getInstance());

        btnKembali = (Button) findViewById(R.id.btnKembali);
        btnSimpanPIN = (Button) findViewById(R.id.btnSimpanPIN);

        // Save stays disabled until the confirmation field holds six digits.
        btnSimpanPIN.setEnabled(false);

        // Fires on every change to the confirmation field, including clears and backspaces. The
        // save button's enabled state and colour therefore follow its length: green and enabled at
        // exactly 6 digits, grey and disabled otherwise.
        txtPINKonfirmasi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (txtPINKonfirmasi.length() == 6) {
                    btnSimpanPIN.setEnabled(true);
                    btnSimpanPIN.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_green_radius, null));
                } else {
                    btnSimpanPIN.setEnabled(false);
                    btnSimpanPIN.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_gray_radius, null));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // All digit keys, clear and backspace share the activity's onClick; digits are told apart
        // by tag, the other two keys by id.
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
        findViewById(R.id.t9_key_backspace).setOnClickListener(this);

        // Returns from the confirm step to the set step and empties both fields so the PIN is
        // typed again. Clearing the confirmation field also makes its watcher turn the save button
        // grey.
        btnKembali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                findViewById(R.id.pinSetContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.pinKonfirmasiContainer).setVisibility(View.GONE);
                txtPIN.setText(null);
                txtPINKonfirmasi.setText(null);
                btnSimpanPIN.setEnabled(false);

            }
        });

        btnSimpanPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The command extra decides what saving means; any other value does nothing on
                // click.
                if (command.equals("register_pin")) {

                    // Both entries must match exactly. For example, 123456 against 123456
                    // proceeds, while 123456 against 123465 shows the mismatch toast and stays on
                    // this screen.
                    if (txtPINKonfirmasi.getText().toString().equals(txtPIN.getText().toString())) {

                        // Hands over all registration data plus the confirmed PIN. Otp_Options
                        // adds the chosen channel and forwards everything to PhoneVerification.
                        Intent intent = new Intent(getApplicationContext(), Otp_Options.class);
                        intent.putExtra("command", command);
                        intent.putExtra("namaLengkap", namaLengkap);
                        intent.putExtra("email", email);
                        intent.putExtra("phoneNumber", phoneNumber);
                        intent.putExtra("foto_identitas", foto_identitas);
                        intent.putExtra("sdk", sdk);
                        intent.putExtra("model", model);
                        intent.putExtra("manufacturer", manufacturer);
                        intent.putExtra("imei", imei);
                        intent.putExtra("real_imei", real_imei);
                        intent.putExtra("pin", txtPINKonfirmasi.getText().toString());
                        intent.putExtra("log_token", log_token);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "Konfirmasi PIN Salah. PIN dan Konfimasi PIN harus sama", Toast.LENGTH_LONG).show();
                    }
                } else if (command.equals("reset_pin")) {
                    if (txtPINKonfirmasi.getText().toString().equals(txtPIN.getText().toString())) {
                        // The reset uses the client ID and IMEI stored in the session, not the
                        // imei value from the intent.
                        reset_pin(session.get("ID"), session.get("IMEI"), txtPINKonfirmasi.getText().toString());
                    } else {
                        Toast.makeText(getApplicationContext(), "Konfirmasi PIN Salah. PIN dan Konfimasi PIN harus sama", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Keypad handler. Digit keys carry the tag "number_button", and their label text is appended.
     * The clear key empties the field being typed.
     */
    @Override
    public void onClick(View view) {

        // The visible container marks the current step: while the set container shows, keys edit
        // txtPIN; otherwise they edit txtPINKonfirmasi.
        if (findViewById(R.id.pinSetContainer).getVisibility() == View.VISIBLE) {
            if (view.getTag() != null && "number_button".equals(view.getTag())) {
                txtPIN.append(((TextView) view).getText());

                // Reaching six digits schedules the switch to the confirm step 500 ms later, which
                // gives a short pause before the field changes.
                if (txtPIN.length() == 6) {

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Re-checks the length when the delay ends, so a backspace or clear
                            // pressed during the 500 ms cancels the switch.
                            if (txtPIN.length() != 6) return;
                            findViewById(R.id.pinSetContainer).setVisibility(View.GONE);
                            findViewById(R.id.pinKonfirmasiContainer).setVisibility(View.VISIBLE);
                        }
                    }, 500);

                }


            } else if (view.getId() == R.id.t9_key_backspace) {
                // Removes only the last character; an empty field is left as it is.
                final Editable editable = txtPIN.getText();
                int charCount = editable.length();
                if (charCount > 0) {
                    editable.delete(charCount - 1, charCount);
                }
            } else if (view.getId() == R.id.t9_key_clear) {
                txtPIN.setText("");
            }
        } else {
            if (view.getTag() != null && "number_button".equals(view.getTag())) {
                txtPINKonfirmasi.append(((TextView) view).getText());

                // This only sets the enabled state; the confirmation watcher also runs on this
                // change and sets the button colour.
                if (txtPINKonfirmasi.length() == 6) {
                    btnSimpanPIN.setEnabled(true);
                } else {
                    btnSimpanPIN.setEnabled(false);
                }

            } else if (view.getId() == R.id.t9_key_clear) {
                txtPINKonfirmasi.setText("");
                btnSimpanPIN.setEnabled(false);
            } else if (view.getId() == R.id.t9_key_backspace) {
                final Editable editable = txtPINKonfirmasi.getText();
                int charCount = editable.length();
                if (charCount > 0) {
                    editable.delete(charCount - 1, charCount);
                }

                if (txtPINKonfirmasi.length() == 6) {
                    btnSimpanPIN.setEnabled(true);
                } else {
                    btnSimpanPIN.setEnabled(false);
                }
            }
        }

    }

    //Reset PIN Section
    private void reset_pin(String client_id, String imei, String pin){
        // Shows a wait dialog and posts client_id, imei and the new pin to reset_pin under
        // API_URL.
        pDialog = new _pDialog(this, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL+"user_client/reset_pin/")
                .addBodyParameter("client_id", client_id)
                .addBodyParameter("imei", imei)
                .addBodyParameter("pin", pin)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The server reports success as the string "true" in status. On
                            // success, the pin it returns is stored in the session with the active
                            // flag "1", and the screen closes.
                            if (response.getString("status").equals("true")){

                                String new_pin = response.getString("pin");

                                Toast.makeText(getApplicationContext(), "Reset PIN berhasil", Toast.LENGTH_LONG).show();
                                sessionManager.createIsPinActiveSession("1", new_pin);

                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "Set PIN Gagal", Toast.LENGTH_LONG).show();
                            }
                            // Runs after both outcomes. finish does not destroy the activity at
                            // once, so dismissing the dialog here still takes effect.
                            pDialog.dismiss();
                        } catch (JSONException e) {

                            // A reply without status, or a success reply without pin, ends here:
                            // the error is logged and the dialog closes with no toast.
                            Log.e("Query Exception", e.toString());
                            pDialog.dismiss();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        // Network or HTTP failure: closes the dialog and shows the offline message
                        // resource.
                        pDialog.dismiss();
                        Log.e("Query Exception", error.toString());
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

}
