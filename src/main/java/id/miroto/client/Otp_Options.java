/*
 * Lets the user choose WhatsApp or SMS as the channel for a one-time code, then passes the data it
 * was started with on to the matching verification screen. onCreate wires the back button and the
 * two channel buttons, and each channel button calls send_otp with a short method code, "wa" or
 * "sms". send_otp reads the incoming command extra to pick where to go next: "login" goes to
 * LoginVerification and "register_pin" goes to PhoneVerification. Each destination gets its own
 * set of copied extras plus otp_method. This screen does not finish when it forwards, so returning
 * from the next screen lands here again.
 */
package id.miroto.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class Otp_Options extends AppCompatActivity {

    /**
     * Only the two channel buttons are kept as fields; the back button is looked up and wired
     * once, in onCreate.
     */
    private Button btnWhatsapp, btnSMS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_options);

        btnWhatsapp = (Button) findViewById(R.id.btnWhatsapp);
        btnSMS = (Button) findViewById(R.id.btnSMS);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to whichever screen started it.
                finish();
            }
        });

        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_otp("wa");
            }
        });

        btnSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_otp("sms");
            }
        });

    }

    /**
     * Builds a new intent from the starting intent's extras and adds the chosen method under
     * otp_method. The command extra must be present, because equals is called on it directly. A
     * command other than the two handled here starts nothing.
     */
    private void send_otp(String method){
        if(getIntent().getStringExtra("command").equals("login")){
            String command = getIntent().getStringExtra("command");
            String phoneNumber = getIntent().getStringExtra("phoneNumber");
            String email = getIntent().getStringExtra("email");
            String sdk = getIntent().getStringExtra("sdk");
            String model = getIntent().getStringExtra("model");
            String manufacturer = getIntent().getStringExtra("manufacturer");
            String imei = getIntent().getStringExtra("imei");
            String log_token = getIntent().getStringExtra("log_token");
            // The login path carries only contact and device fields, with no name, identity photo,
            // real_imei or pin.
            Intent intent = new Intent(getApplicationContext(), LoginVerification.class);
            intent.putExtra("command", command);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("email", email);
            intent.putExtra("sdk", sdk);
            intent.putExtra("model", model);
            intent.putExtra("manufacturer", manufacturer);
            intent.putExtra("imei", imei);
            intent.putExtra("log_token", log_token);
            intent.putExtra("otp_method", method);
            startActivity(intent);
        } else if(getIntent().getStringExtra("command").equals("register_pin")){
            String command = getIntent().getStringExtra("command");
            String namaLengkap = getIntent().getStringExtra("namaLengkap");
            String email = getIntent().getStringExtra("email");
            String phoneNumber = getIntent().getStringExtra("phoneNumber");
            String foto_identitas = getIntent().getStringExtra("foto_identitas");
            String sdk = getIntent().getStringExtra("sdk");
            String model = getIntent().getStringExtra("model");
            String manufacturer = getIntent().getStringExtra("manufacturer");
            String imei = getIntent().getStringExtra("imei");
            String real_imei = getIntent().getStringExtra("real_imei");
            String pin = getIntent().getStringExtra("pin");
            String log_token = getIntent().getStringExtra("log_token");
            // The registration path adds the name, identity photo, real_imei and the PIN confirmed
            // on the PIN screen to the fields the login path passes.
            Intent intent = new Intent(getApplicationContext(), PhoneVerification.class);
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
            intent.putExtra("pin", pin);
            intent.putExtra("log_token", log_token);
            intent.putExtra("otp_method", method);
            startActivity(intent);
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
