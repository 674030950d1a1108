package id.miroto.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Sign-up form opened from LoginDashboard: full name, e-mail and phone number. Valid input goes
 * on to PIN (command "register_pin") with the device details; PIN, Otp_Options and
 * PhoneVerification carry them to user_client/json_register after the OTP.
 */
public class Register extends AppCompatActivity {

    private EditText txtNamaLengkap, txtEmail, txtHp;
    private Button btnLanjutDaftar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        txtNamaLengkap = (EditText) findViewById(R.id.txtNamaLengkap);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtHp = (EditText) findViewById(R.id.txtHp);
        btnLanjutDaftar = (Button) findViewById(R.id.btnLanjutDaftar);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnLanjutDaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                daftar(txtNamaLengkap.getText().toString().trim(),
                        txtEmail.getText().toString().trim(),
                        txtHp.getText().toString().trim());
            }
        });
    }

    private void daftar(String namaLengkap, String email, String phoneNumber) {
        // Same rules as the profile form (UserEdit): phone and e-mail at least 10 characters, the
        // e-mail with "@" and ".".
        if (namaLengkap.equals("")) {
            Toast.makeText(getApplicationContext(), "Nama lengkap belum diisi", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phoneNumber.length() < 10 || email.length() < 10 || !email.contains("@") || !email.contains(".")) {
            Toast.makeText(getApplicationContext(), "Nomor hp atau email tidak valid", Toast.LENGTH_LONG).show();
            return;
        }

        String sdk = String.valueOf(Build.VERSION.SDK_INT);
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // As Login: the "imei" extra is an md5 of Build.FINGERPRINT.
        String imei = _global_function.md5(Build.FINGERPRINT);

        Intent pindah = new Intent(getApplicationContext(), PIN.class);
        pindah.putExtra("command", "register_pin");
        pindah.putExtra("namaLengkap", namaLengkap);
        pindah.putExtra("email", email);
        pindah.putExtra("phoneNumber", phoneNumber);
        pindah.putExtra("sdk", sdk);
        pindah.putExtra("model", model);
        pindah.putExtra("manufacturer", manufacturer);
        pindah.putExtra("imei", imei);
        pindah.putExtra("real_imei", getRealImei());
        // A new number has no log_token (json_check knows registered numbers only); the
        // registration OTP (target RegC) does not use it.
        pindah.putExtra("log_token", "-");
        startActivity(pindah);
    }

    /**
     * The device IMEI when READ_PHONE_STATE allows it, else ANDROID_ID, else an md5 of
     * Build.FINGERPRINT (as LoginVerification, without asking for the permission here).
     */
    private String getRealImei() {
        String imei = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                try {
                    imei = Build.VERSION.SDK_INT >= 26 ? telephonyManager.getImei() : telephonyManager.getDeviceId();
                } catch (Exception e) {
                    imei = null;
                }
            }
        }
        if (imei == null) {
            imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (imei == null) {
            imei = _global_function.md5(Build.FINGERPRINT);
        }
        return imei;
    }
}
