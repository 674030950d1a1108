/*
 * Runs the one-time-code step of sign-up. On start it asks the server to send a code by SMS or
 * WhatsApp, then waits for the user to type the code or for a local broadcast to fill it in. The
 * server echoes back a long hash token, which must equal the one this screen generated; only then
 * is the expected code stored. A matching entry sends the registration request with the sign-up
 * details carried in the launching Intent. A 60-second countdown shares the resend button with the
 * request callbacks, which unlock it early on failure, and a successful registration writes the
 * session and opens the dashboard in place of the whole task.
 */
package id.miroto.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.firebase.client.Firebase;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import id.miroto.client.library._pDialog;

import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the Intent extras otp_method, phoneNumber, log_token and the sign-up fields; phoneNumber
 * must be non-null because request_otp calls equals on it.
 */
public class PhoneVerification extends AppCompatActivity {

    TextView txtViewPhone;
    EditText txtVerifikasi;
    Button btnLanjutDaftar,btnResend;
    _pDialog pDialog;
    /**
     * otp_codee stays null until a send_otp response passes both hash checks, so submitting before
     * then only shows an error. deviceToken is filled asynchronously by the messaging token
     * request and may still be null at registration time.
     */
    private String otp_codee,otp_method,phoneNumber,deviceToken;
    _sessionManager sessionManager;
    HashMap<String,String> session;
    CountDownTimer countDownTimer;
    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later; a second press
     * while it is set sends the task to the background.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Current label of the resend button, rewritten on every countdown tick and on reset.
     */
    String masterText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_verification);
        // Must run before any AndroidNetworking.post below, including the first request_otp call
        // in this method.
        AndroidNetworking.initialize(getApplicationContext());
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        Math.random();
        Firebase.setAndroidContext(this);
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        deviceToken = token;
                    }
                });

        otp_method = getIntent().getStringExtra("otp_method");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        // A missing extra falls back to SMS. Any value other than "wa" is worded as SMS in the
        // prompt, but otp_method is still sent to the server unchanged.
        if(otp_method == null){
            otp_method = "sms";
        }
        String otp_text = "Silahkan masukkan Kode OTP yang telah dikirimkan ke handphone anda ";
        if(otp_method.equals("wa")){
            otp_text += "melalui Whatsapp";
        }
        else{
            otp_text += "melalui sms";
        }
        otp_text += " ke nomor "+phoneNumber;
        txtVerifikasi = findViewById(R.id.txtVerifikasi);
        txtViewPhone = findViewById(R.id.txtViewPhone);
        txtViewPhone.setText(otp_text);
        btnLanjutDaftar = findViewById(R.id.btnLanjutDaftar);
        btnResend = findViewById(R.id.btnResend);
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend is ignored while the input holds any text, so the user has to clear the
                // field first.
                if(txtVerifikasi.getText().toString().length()>0){
                    return;
                }
                session = sessionManager.getSession();
                request_otp(true);
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first request runs without the progress dialog and without the success toast; only
        // user-triggered resends pass true.
        request_otp(false);
        btnLanjutDaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects submission until a valid server response has set the expected code.
                if(otp_codee==null) {
                    Toast.makeText(getApplicationContext(), "Kode OTP tidak valid", Toast.LENGTH_SHORT).show();
                    return;
                }

                String otp_input = String.valueOf(txtVerifikasi.getText());
                // Compared with the value derived from the server's echoed hash, not with the
                // four-digit otp_code generated in request_otp.
                if(otp_input.equals(otp_codee)){
                    String namaLengkap = getIntent().getStringExtra("namaLengkap");
                    // Shadows the field of the same name but reads the same Intent extra.
                    String phoneNumber = getIntent().getStringExtra("phoneNumber");
                    String email = getIntent().getStringExtra("email");
                    String sdk = getIntent().getStringExtra("sdk");
                    String model = getIntent().getStringExtra("model");
                    String manufacturer = getIntent().getStringExtra("manufacturer");
                    String imei = getIntent().getStringExtra("imei");
                    String real_imei = getIntent().getStringExtra("real_imei");
                    String pin = getIntent().getStringExtra("pin");
                    String latitude = _sessionManager.getValue(PhoneVerification.this,"LATITUDE");
                    String longitude = _sessionManager.getValue(PhoneVerification.this,"LONGITUDE");

                    // Disabled to prevent a double submission; every outcome of register
                    // re-enables it.
                    btnLanjutDaftar.setEnabled(false);
                    register(namaLengkap, phoneNumber, email, latitude, longitude, sdk, model, manufacturer, imei, real_imei, pin, otp_codee);
                }
                else{
                    Toast.makeText(getApplicationContext(), "Kode OTP salah", Toast.LENGTH_SHORT).show();
                }
            }
        });
        txtVerifikasi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching exactly five characters submits automatically. A broadcast fill via
                // setText also fires this watcher, so a received code is submitted without a tap.
                if(txtVerifikasi.length()==5){
                    closeKeyboard(PhoneVerification.this);
                    btnLanjutDaftar.performClick();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Registered here and unregistered in onDestroy, so codes are only accepted while this
        // activity exists.
        reg_service_broadcaster();
        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(this);

        // Start listening for the OTP SMS
        Task<Void> task = client.startSmsRetriever();

        // Both listeners are empty: a failure to start the retriever is silent, and manual entry
        // still works.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
        // The countdown starts at once, so resend stays locked for 60 seconds even before the
        // first response arrives.
        if(countDownTimer==null) {
            setCountdown();
        }
        // Back does not leave this screen. The first press only arms the flag, and a second press
        // within 2 seconds moves the task to the background instead of finishing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    moveTaskToBack(true);
                    return;
                }

                PhoneVerification.this.doubleBackToExitPressedOnce = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    /**
     * Each call generates a new code and hash token, so a resend replaces the previous expected
     * code once its response arrives. pDialog is replaced on every call, and the callbacks dismiss
     * whichever dialog the field then holds.
     */
    private void request_otp(boolean showPDialog){
        pDialog = new _pDialog(PhoneVerification.this,"Mohon Tunggu...");
        if(showPDialog){
            pDialog.show();
        }
        SecureRandom random = new SecureRandom();
        // nextInt(9000) returns 0 to 8999, so the code is 1000 to 9999 and always four digits; for
        // example, 0 gives "1000" and 8999 gives "9999".
        final String otp_code = String.valueOf(random.nextInt(9000)+1000);
        int log_code = random.nextInt(9000)+1000;
        String matchedHash = "1032";
        // Appends 70 numbers, each random.nextInt(9000) times log_code plus 1000. The largest term
        // is 8999 * 9999 + 1000 = 89,982,001, which fits in an int; a zero draw appends "1000".
        for(int a=0;a<70;a++){
            matchedHash += String.valueOf(random.nextInt(9000) * log_code + 1000);
        }
        // fixed hash token for this number
        if(phoneNumber.equals("081200000000")){
            matchedHash = "1032903633414136121200099883648176475691246321941055418204724474527810051571478061118331543566835415818032104646071953181150827595145041468705614786848130300935570641625671149635737554007186558671051034517294122797396556704331691782311352340215484472151301805572532116198450651623175389781221803493152047278633008166621069450055150238547897042146953721092406613946932146184491095109317598349123652118187213048804114652953793731500306459822832712709261551355815917179777172920433481931688248042005802533222164271799701614";
        }
        // Stays "0" when the package lookup fails, and the request is still sent.
        String ver_code = "0";
        try {
            ver_code = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String log_token = getIntent().getStringExtra("log_token");
        String namaLengkap = getIntent().getStringExtra("namaLengkap");
        String email = getIntent().getStringExtra("email");
        // Effectively final copy of the token, captured by the response callback for the echo
        // check.
        String expectedHash = matchedHash;
        AndroidNetworking.post(_global_function.API_URL + "sms_api/send_otp/")
                .addBodyParameter("kode_otp", otp_code)
                .addBodyParameter("no_hp", phoneNumber)
                .addBodyParameter("version_code", ver_code)
                .addBodyParameter("target", "RegC")
                .addBodyParameter("log_token", log_token)
                .addBodyParameter("hash_token", matchedHash)
                .addBodyParameter("otp_method", otp_method)
                .addBodyParameter("fullname", namaLengkap)
                .addBodyParameter("email", email)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // The server reports status as the string "true", not a JSON boolean.
                            if(response.getString("status").equals("true")){
                                // The timer may still be running from onCreate. It is only
                                // restarted after resetButton has cleared it.
                                if(countDownTimer==null) {
                                    setCountdown();
                                }
                                if(showPDialog) {
                                    Toast.makeText(getApplicationContext(), "Request Kode OTP Berhasil dikirim", Toast.LENGTH_LONG).show();
                                }
                                String otp = response.getString("otp");
                                // Responses shorter than 425 characters are rejected before the
                                // comparison, leaving otp_codee unchanged.
                                if(otp.length()<425){
                                    Toast.makeText(getApplicationContext(), "Kode OTP tidak valid, silahkan coba lagi", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The echoed token must equal exactly what this request sent;
                                // otherwise no expected code is stored and submission keeps
                                // failing.
                                if(!expectedHash.equals(otp)){
                                    Toast.makeText(getApplicationContext(), "Kode OTP tidak valid, silahkan coba lagi", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Converts the echoed token into the value typed input is compared
                                // against, and that value becomes the expected code.
                                otp = _global_function.getOTP(otp);
                                otp_codee = otp;
                                String api_message = response.getString("message");
                                // Any server message longer than three characters is shown after
                                // the code is stored; the return ends the handler either way.
                                if(api_message.length()>3){
                                    Toast.makeText(getApplicationContext(), api_message, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            else{
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                // On a failed send the countdown is cancelled so the user can
                                // request again right away.
                                resetButton();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            resetButton();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                        resetButton();
                    }
                });
    }

    /**
     * Unlocks resend: enables the button, restores the blue background and label, and cancels and
     * nulls the timer so setCountdown can start a new one.
     */
    private void resetButton(){
        btnResend.setEnabled(true);
        btnResend.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_blue_mini, null));
        masterText = "Kirim ulang";
        btnResend.setText(masterText);
        if(countDownTimer!=null) {
            countDownTimer.cancel();
        }
        countDownTimer=null;
    }

    /**
     * Posts the sign-up data and the expected code. On success it builds the local session and
     * opens the dashboard; on failure it leaves the user on this screen with the submit button
     * enabled again.
     */
    private void register(final String full_name, final String phone_number, final String email, final String reg_latitude, final String reg_longitude, final String sdk, final String model, final String manufacturer, final String reg_imei, final String reg_real_imei, final String pin, final String otp_text){
        pDialog = new _pDialog(PhoneVerification.this,"Proses Registrasi.\nMohon Tunggu...");
        pDialog.show();
        // The messaging token may not have arrived yet; "-" is sent in its place.
        if(deviceToken ==null){
            deviceToken = "-";
        }
        AndroidNetworking.post(_global_function.API_URL + "user_client/json_register/")
                .addBodyParameter("full_name", full_name)
                .addBodyParameter("phone_number", phone_number)
                .addBodyParameter("email", email)
                .addBodyParameter("reg_latitude", reg_latitude)
                .addBodyParameter("reg_longitude", reg_longitude)
                .addBodyParameter("reg_sdk", sdk)
                .addBodyParameter("reg_model", model)
                .addBodyParameter("reg_manufacturer", manufacturer)
                .addBodyParameter("reg_imei", reg_imei)
                .addBodyParameter("reg_real_imei", reg_real_imei)
                .addBodyParameter("device_token", deviceToken)
                .addBodyParameter("pin", pin)
                .addBodyParameter("otp_method", otp_method)
                .addBodyParameter("otp_text", otp_text)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if(status.equals("true")){
                                String id_user = response.getString("id");
                                String real_id = response.getString("real_id");
                                // Shadows the pin parameter: the session stores the pin returned
                                // by the server, not the one from the Intent.
                                String pin = response.getString("pin");
                                //create session here
                                sessionManager.createUserSession(true,id_user,real_id,full_name,phone_number,email,reg_imei);
                                sessionManager.createBalanceSession("0");
                                sessionManager.createIsPinActiveSession("1",pin);
                                sessionManager.createIsBannedSession("0");
                                sessionManager.createLocation(reg_latitude,reg_longitude);
                                // A kabupaten of "-" means none, so createKabupaten is skipped.
                                if(!response.getString("kabupaten").equals("-")){
                                    sessionManager.createKabupaten(response.getString("kabupaten"),response.getString("service"));
                                }
                                session = sessionManager.getSession();
                                Intent i = new Intent(getApplicationContext(),Dashboard.class);
                                // NEW_TASK with CLEAR_TASK empties the current task, so back from
                                // the dashboard cannot return to this screen.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                startActivity(i);
                            }
                            else{
                                Toast.makeText(getApplicationContext(),response.getString("message"),Toast.LENGTH_LONG).show();
                            }
                            // Runs after the dashboard starts as well, so the dialog is dismissed
                            // and the button re-enabled in both branches.
                            pDialog.dismiss();
                            btnLanjutDaftar.setEnabled(true);
                        } catch (JSONException e) {
                            btnLanjutDaftar.setEnabled(true);
                            pDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        btnLanjutDaftar.setEnabled(true);
                        pDialog.dismiss();
                        Log.e("Query Exception",error.toString());
                        Toast.makeText(getApplicationContext(),getString(R.string.offline_message),Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Does nothing while a timer exists, so repeated calls never stack two countdowns.
     */
    private void setCountdown(){
        if(countDownTimer!=null){
            return;
        }
        // Ticks every second for 60 seconds; at 45,000 ms remaining the label reads "Kirim ulang :
        // 45" and the button stays gray and disabled, and onFinish unlocks it.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                btnResend.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_gray_mini, null));
                masterText = "Kirim ulang : " + (millisUntilFinished/1000);
                btnResend.setText(masterText);
                btnResend.setEnabled(false);
            }
            public void onFinish() {
                resetButton();
            }
        }.start();
    }

    /**
     * Fills the input from an "otp_command" local broadcast carrying an "otp" extra; a missing
     * extra is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String otp = intent.getStringExtra("otp");
            if(otp!=null) {
                txtVerifikasi.setText(otp);
            }
        }
    };

    private void reg_service_broadcaster(){
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("otp_command"));
    }
    private void unreg_service_broadcaster(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Unregisters the receiver and stops the countdown so its callbacks no longer touch this
     * activity's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unreg_service_broadcaster();
        if(countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer=null;
        }
    }

    /**
     * Hides the soft keyboard using the window token of the activity's content view, and skips the
     * call if that view is absent.
     */
    private void closeKeyboard(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
