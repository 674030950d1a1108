/*
 * Runs the one-time-code step of two flows, chosen by the "command" extra: "login" and
 * "edit_user". onCreate reads the phone number and OTP channel from the launching intent and calls
 * request_otp, which posts a random token to send_otp. When the reply echoes that token, the code
 * derived from the reply is stored in otp_codee. The main button compares the typed code with
 * otp_codee, then calls save_login (store the session, open Dashboard) or update_user (rewrite the
 * profile, finish). countDownTimer is shared by setCountdown, resetButton and onDestroy and gates
 * the resend button, and a 5-character entry, typed or received by local broadcast, submits
 * automatically.
 */
package id.miroto.client;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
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

public class LoginVerification extends AppCompatActivity{
    private TextView txtViewPhone;
    private EditText txtVerifikasi;
    private Button btnLanjutLogin;
    private Button btnResend;
    private _sessionManager sessionManager;

    /**
     * Set asynchronously by the messaging token callback in onCreate, so it can still be null when
     * save_login runs; save_login then sends "-" instead.
     */
    private String deviceToken;
    private String phoneNumber;
    /**
     * "EditC" for edit_user and "LogC" for login; any other command leaves it null, and it is
     * still sent as the target parameter.
     */
    private String target;
    /**
     * Defaults to "sms" when the extra is absent; every value other than "wa" gets the SMS wording
     * on screen but is sent to the server unchanged.
     */
    private String otp_method;
    /**
     * Expected code, null until a send_otp reply passes both the length check and the token check.
     * A failed resend keeps the previous value, so an earlier code stays usable.
     */
    private String otp_codee;

    /**
     * Snapshot of the stored session, refreshed before each OTP request and after each successful
     * server write, so the edit branch compares against current values.
     */
    private HashMap<String, String> session;

    private _pDialog pDialog;

    /**
     * Count of wrong codes entered on this screen; reset only when the activity is recreated.
     */
    int tryingToLogin;

    boolean doubleBackToExitPressedOnce = false;
    /**
     * Non-null exactly while a resend countdown is active; setCountdown uses null as "no timer
     * yet", and resetButton and onDestroy cancel it and set it back to null.
     */
    CountDownTimer countDownTimer;
    /**
     * Last label written to the resend button.
     */
    String masterText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verification);
        // Must run before request_otp later in onCreate, because the networking library is used
        // for every request.
        AndroidNetworking.initialize(getApplicationContext());
        sessionManager = new _sessionManager(this);
        this.session = sessionManager.getSession();

        Firebase.setAndroidContext(this);
        // Asynchronous, and the result may arrive after the user has already submitted a code; no
        // failure listener is attached, so deviceToken can stay null.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                deviceToken = s;
            }
        });

        // The launching intent must supply command: it is used with equals below without a null
        // check.
        String command = getIntent().getStringExtra("command");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        otp_method = getIntent().getStringExtra("otp_method");

        if(otp_method==null){
            otp_method = "sms";
        }

        String text_otp_method;


        // Only the exact value "wa" selects the alternate channel wording.
        if(otp_method.equals("wa")){
            text_otp_method = "Silahkan masukkan Kode OTP yang telah dikirimkan ke handphone anda melalui Whatsapp";
        }else{
            text_otp_method = "Silahkan masukkan Kode OTP yang telah dikirimkan ke handphone anda melalui sms";
        }

        String phone_ = text_otp_method + " ke nomor " + phoneNumber;


        txtVerifikasi = (EditText) findViewById(R.id.txtVerifikasi);
        txtViewPhone = (TextView) findViewById(R.id.txtViewPhone);
        txtViewPhone.setText(phone_);
        btnLanjutLogin =(Button) findViewById(R.id.btnLanjutLogin);
        btnResend = (Button) findViewById(R.id.btnResend);

        // Refreshes the session, then requests a new code with the progress dialog and success
        // toast shown.
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session = sessionManager.getSession();
                request_otp(true);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Created before the first request_otp call, because its response handlers dismiss this
        // dialog.
        pDialog = new _pDialog(this, "Mohon Tunggu...");

        tryingToLogin = 0;

        // Must come before request_otp, which sends target as a body parameter.
        if(command.equals("edit_user")){
            target = "EditC";
        }else if(command.equals("login")){
            target = "LogC";
        }

        // First request runs silently: no dialog or success toast, only error toasts.
        request_otp(false);

        if(command.equals("edit_user")){
            btnLanjutLogin.setText("UBAH NOMOR HP & PROFILE");
            btnLanjutLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null code means no valid reply has arrived yet, so the button only reports
                    // an invalid code.
                    if(otp_codee==null){
                        Toast.makeText(getApplicationContext(),"Kode OTP tidak valid",Toast.LENGTH_SHORT).show();
                    }else{
                        // Exact string comparison with the code derived from the server reply, not
                        // with the locally generated kode_otp.
                        if(String.valueOf(txtVerifikasi.getText()).equals(otp_codee)){
                            String full_name = getIntent().getStringExtra("full_name");
                            String email = getIntent().getStringExtra("email");
                            String number_to_change = getIntent().getStringExtra("number_to_change");

                            String is_email_change, is_number_change;

                            if(!email.equals(session.get("EMAIL"))){
                                is_email_change = "1";
                            }else{
                                is_email_change = "0";
                            }

                            if(!number_to_change.equals(session.get("PHONENUMBER"))){
                                is_number_change = "1";
                            }else{
                                is_number_change = "0";
                            }

                            // ID and IMEI come from the session snapshot, and the verified code is
                            // sent again as otp_text.
                            update_user(session.get("ID"), full_name, email, number_to_change, session.get("IMEI"), is_email_change, is_number_change, otp_codee);

                        }else{
                            // The check runs before the increment. Wrong attempts one to three
                            // raise the count to 3, the fourth finds 3 and calls finish, and the
                            // toast still shows because finish does not return.
                            if(tryingToLogin>=3){
                                finish();
                            }
                            tryingToLogin++;
                            Toast.makeText(getApplicationContext(),"Kode OTP salah",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }else if(command.equals("login")) {
            btnLanjutLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(otp_codee==null){
                        Toast.makeText(getApplicationContext(),"Kode OTP tidak valid",Toast.LENGTH_SHORT).show();
                    }else{
                        if(String.valueOf(txtVerifikasi.getText()).equals(otp_codee)){
                            // Shadows the field but reads the same extra.
                            String phoneNumber = getIntent().getStringExtra("phoneNumber");

                            String sdk = getIntent().getStringExtra("sdk");
                            String model = getIntent().getStringExtra("model");
                            String manufaktur = getIntent().getStringExtra("manufacturer");
                            // getImei is called twice. While the phone-state permission is
                            // missing, each call asks for it again and returns "-", so both values
                            // are "-".
                            String imei = getImei();
                            String real_imei = getImei();
                            // Coordinates come from values stored earlier through the session
                            // manager, not from a location lookup here.
                            String latitude = _sessionManager.getValue(LoginVerification.this, "LATITUDE");
                            String longitude = _sessionManager.getValue(LoginVerification.this, "LONGITUDE");

                            save_login(phoneNumber,sdk,model,manufaktur,imei, real_imei, latitude, longitude, otp_codee);
                        }else{
                            // Same limit as the edit branch: the fourth wrong code closes the
                            // screen.
                            if(tryingToLogin>=3){
                                finish();
                            }
                            tryingToLogin++;
                            Toast.makeText(getApplicationContext(),"Kode OTP salah",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        // Fires only when the length is exactly 5. A paste that jumps from 4 to 6 characters does
        // not submit, and deleting back to 5 submits again.
        txtVerifikasi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(txtVerifikasi.length()==5){
                    closeKeyboard(LoginVerification.this);
                    // Reuses the button listener chosen above, so auto-submit follows the same
                    // command branch.
                    btnLanjutLogin.performClick();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Registered before the SMS retriever starts, so a code broadcast under "otp_command" can
        // fill the field at any time while the activity lives.
        reg_service_broadcaster();

        SmsRetrieverClient client = SmsRetriever.getClient(this);

        // Both callbacks are empty, so a failed start leaves manual entry as the only path.
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent.
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failed to start retriever.
            }
        });
        // Starts the 60-second lock at once, before the first reply. The response handler then
        // finds a timer and does not start another, and an error reply cancels it through
        // resetButton.
        if(countDownTimer==null){
            setCountdown();
        }

        // The first press only sets the flag. A second press within 2000 ms sends the task to the
        // background instead of finishing, and after 2000 ms the flag clears, so the next press
        // counts as a first press again.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    moveTaskToBack(true);
                    return;
                }
                doubleBackToExitPressedOnce = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Posts a new code request; showToast is true only for a user-initiated resend and adds the
     * progress dialog and success toast.
     */
    private void request_otp(boolean showToast){
        if(showToast){
            pDialog.show();
        }
        this.session = sessionManager.getSession();

        // nextInt(9000) + 1000 gives a four-digit code from 1000 to 9999; it is only sent to the
        // server.
        String kode_otp = String.valueOf(new SecureRandom().nextInt(10000 - 1000) + 1000);
        // From 1000 to 9999, and used as the multiplier for every chunk of the token below.
        int generatedRandomNumber = (int) (Math.random() * (10000 - 1000)) + 1000;

        String matchedHash = "1032";

        // Each of the 70 chunks is (int)(random*9000)*generatedRandomNumber + 1000. For example,
        // 0.5 and 2000 give 4500*2000+1000 = 9001000. The largest product, 8999*9999, stays within
        // int range. Chunks run from 4 to 8 digits, so the token is 284 to 564 characters long.
        for(int i=0;i<70;i++){
            matchedHash = matchedHash + String.valueOf((int) (Math.random() * (10000 - 1000)) * generatedRandomNumber + 1000);
        }

        // Fixed hash token for this number
        if(phoneNumber.equals("080000000000")){
            matchedHash = "1032903633414136121200099883648176475691246321941055418204724474527810051571478061118331543566835415818032104646071953181150827595145041468705614786848130300935570641625671149635737554007186558671051034517294122797396556704331691782311352340215484472151301805572532116198450651623175389781221803493152047278633008166621069450055150238547897042146953721092406613946932146184491095109317598349123652118187213048804114652953793731500306459822832712709261551355815917179777172920433481931688248042005802533222164271799701614";
        }

        // Falls back to "0" if the app's own package cannot be found.
        String version_code;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version_code = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version_code = "0";
        }

        // Null when the launching intent has no log_token, and sent as is.
        String log_token = getIntent().getStringExtra("log_token");

        // A separate variable is needed because matchedHash is reassigned, and an anonymous
        // listener can only capture effectively final locals.
        String expectedHash = matchedHash;

        AndroidNetworking.post(_global_function.API_URL + "sms_api/send_otp/")
                .addBodyParameter("kode_otp",kode_otp)
                .addBodyParameter("no_hp",phoneNumber)
                .addBodyParameter("version_code", version_code)
                .addBodyParameter("target", target)
                .addBodyParameter("log_token", log_token)
                .addBodyParameter("hash_token", matchedHash)
                .addBodyParameter("otp_method", otp_method)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Also runs for the silent first request, where the dialog was never
                        // shown.
                        pDialog.dismiss();
                        try {
                            // Status is compared as the string "true".
                            if(response.getString("status").equals("true")){
                                if(countDownTimer==null){
                                    setCountdown();
                                }
                                if(showToast){
                                    Toast.makeText(getApplicationContext(), "Request Kode OTP Berhasil dikirim", Toast.LENGTH_LONG).show();
                                }

                                String hash = response.getString("otp");
                                // Replies shorter than 425 characters are rejected, and otp_codee
                                // keeps any earlier value.
                                if(hash.length()<425){
                                    Toast.makeText(getApplicationContext(), "Kode OTP tidak valid, silahkan coba lagi", Toast.LENGTH_LONG).show();
                                }else{
                                    // Accepted only when the reply repeats exactly the token this
                                    // call sent. A reply to an older request that arrives late
                                    // fails this check, because each call builds a new token.
                                    if(expectedHash.equals(hash)){
                                        String otp_code = _global_function.getOTP(hash);
                                        otp_codee = otp_code;

                                        String message = response.getString("message");

                                        // The server message is shown only when it is longer than
                                        // 3 characters.
                                        if(message.length()>3){
                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }else{
                                        Toast.makeText(getApplicationContext(), "Kode OTP tidak valid, silahkan coba lagi", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }else{
                                // On a refused request, the resend button is unlocked at once so
                                // the user can try again.
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                resetButton();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            resetButton();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                        resetButton();
                    }
                });
    }

    /**
     * Unlocks resend and clears the timer, so the next setCountdown call creates a new 60-second
     * countdown. This is also the countdown's onFinish action.
     */
    private void resetButton(){
        btnResend.setEnabled(true);
        btnResend.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_blue_mini, null));
        masterText = "Kirim ulang";
        btnResend.setText(masterText);

        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        countDownTimer = null;
    }

    /**
     * The dialog cannot be cancelled, so the screen stays blocked until one of the three response
     * paths dismisses it.
     */
    private void save_login(String phoneNumber, String sdk, String model, String manufaktur, String imei, String real_imei, String latitude, String longitude, String otp_text){
        pDialog.setCancelable(false);
        pDialog.show();

        if(deviceToken==null){
            deviceToken = "-";
        }

        AndroidNetworking.post(_global_function.API_URL + "user_client/json_login_add/")
                .addBodyParameter("phone_number", phoneNumber)
                .addBodyParameter("latitude", latitude)
                .addBodyParameter("longitude", longitude)
                .addBodyParameter("sdk", sdk)
                .addBodyParameter("model", model)
                .addBodyParameter("manufacturer", manufaktur)
                .addBodyParameter("imei", imei)
                .addBodyParameter("real_imei", real_imei)
                .addBodyParameter("device_token", deviceToken)
                .addBodyParameter("otp_method", otp_method)
                .addBodyParameter("otp_text", otp_text)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            // Session stores are written before Dashboard starts, so the next
                            // screen reads the logged-in state. Any missing key throws
                            // JSONException and skips all later writes.
                            if(response.getString("status").equals("true")){

                                String id = response.getString("id");
                                String real_id = response.getString("real_id");
                                String full_name = response.getString("full_name");
                                String email = response.getString("email");
                                String saldo = response.getString("balance");
                                String ispinActive = response.getString("is_pin_active");
                                String pin = response.getString("pin");
                                String banned = response.getString("is_banned");
                                // The phone number and IMEI are the ones sent in this request, not
                                // values from the reply.
                                sessionManager.createUserSession(true, id, real_id, full_name, phoneNumber, email, imei);
                                sessionManager.createBalanceSession(saldo);
                                sessionManager.createIsPinActiveSession(ispinActive, pin);
                                sessionManager.createIsBannedSession(banned);
                                sessionManager.createLocation(latitude, longitude);

                                // Region and service are stored only when the server sends
                                // something other than "-".
                                if(!response.getString("kabupaten").equals("-")){
                                    sessionManager.createKabupaten(response.getString("kabupaten"), response.getString("service"));
                                }

                                session = sessionManager.getSession();

                                // NEW_TASK with CLEAR_TASK removes this screen and the earlier
                                // ones from the back stack, so back from Dashboard does not return
                                // to verification.
                                Intent n = new Intent(getApplicationContext(), Dashboard.class);
                                n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                n.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                startActivity(n);
                            }else{
                                // On a rejected login, the dialog closes and the same code can be
                                // submitted again.
                                Toast.makeText(getApplicationContext(), "Login Gagal", Toast.LENGTH_LONG).show();
                            }
                            pDialog.dismiss();
                        }catch (JSONException e){
                            // A malformed reply closes the dialog with no message to the user.
                            pDialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();

                    }
                });
    }

    /**
     * Sends the edited profile. On success, it rewrites the user session, keeping ID, REAL_ID and
     * IMEI from the old session and taking name, phone and email from the arguments, then returns
     * to the previous screen.
     */
    private void update_user(String id, String full_name, String email, String phone_number, String imei, String is_email_change, String is_number_change, String otp_text){
        pDialog.setCancelable(false);
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "user_client/json_update_user/")
                .addBodyParameter("client_id", id)
                .addBodyParameter("full_name", full_name)
                .addBodyParameter("email", email)
                .addBodyParameter("phone_number", phone_number)
                .addBodyParameter("imei", imei)
                .addBodyParameter("is_email_change", is_email_change)
                .addBodyParameter("is_number_change", is_number_change)
                .addBodyParameter("otp_text", otp_text)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            if(response.getString("status").equals("true")){
                                sessionManager.createUserSession(true, session.get("ID"),
                                        session.get("REAL_ID"), full_name,
                                        phone_number, email, session.get("IMEI"));

                                session = sessionManager.getSession();

                                Toast.makeText(getApplicationContext(), "Profil berhasil diubah", Toast.LENGTH_LONG).show();

                                finish();
                            }else{
                                // On failure, the server message is shown and the screen stays
                                // open for another attempt.
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                            pDialog.dismiss();
                        }catch (JSONException e){
                            Log.e("Query Exception", e.toString());
                            pDialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.offline_message), Toast.LENGTH_LONG).show();

                    }
                });
    }

    /**
     * Returns a device identifier string. With API 26 or above it uses getImei, falling back to
     * ANDROID_ID if that throws; below 26 it uses getDeviceId. Without the phone-state permission
     * it asks for it with code 1010 and returns "-" at once, so a grant only helps a later call.
     */
    private String getImei(){
        String imei;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(Build.VERSION.SDK_INT>=26){
            if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
                imei = "-";
            }else{
                if(telephonyManager!=null){
                    try{
                        imei = telephonyManager.getImei();
                    }catch (Exception e){
                        e.printStackTrace();
                        imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                }else{
                    imei = "-";
                }
            }
        }else{
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
                imei="-";
            }else{
                if(telephonyManager!=null){
                    imei = telephonyManager.getDeviceId();
                }else{
                    imei = "-";
                }
            }
        }

        // Only a null from the telephony calls reaches this point; "-" is kept. The fallback is
        // the MD5 of the build fingerprint.
        if(imei==null){
            imei = _global_function.md5(Build.FINGERPRINT);
        }
        return imei;
    }

    /**
     * Does nothing while a timer exists, so repeated calls never stack countdowns.
     */
    private void setCountdown(){
        if(countDownTimer!=null){
            return;
        }
        // 60 seconds total with a one-second tick. Each tick re-applies the gray background and
        // disables the button.
        countDownTimer = new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnResend.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_gray_mini, null));
                // Integer division of the remaining milliseconds, for example 45300 gives "Kirim
                // ulang : 45".
                masterText = "Kirim ulang : " + (millisUntilFinished/1000);
                btnResend.setText(masterText);
                btnResend.setEnabled(false);
            }

            @Override
            public void onFinish() {
                resetButton();
            }
        }.start();
    }

    /**
     * Hides the soft keyboard using the window token of the activity's content view; no action is
     * taken if that view is absent.
     */
    private void closeKeyboard(Activity activity) {

        View view = activity.findViewById(android.R.id.content);

        if (view != null) {

            InputMethodManager manager
                    = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager
                    .hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
        }
    }

    /**
     * Copies the "otp" extra into the input field. The text watcher then auto-submits when the
     * value has 5 characters; a null extra is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("otp");
            if(message != null){
                txtVerifikasi.setText(message);
            }
        }
    };

    /**
     * Paired with unreg_service_broadcaster in onDestroy, so the receiver cannot touch views after
     * the activity is destroyed.
     */
    private void reg_service_broadcaster(){
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("otp_command"));
    }

    private void unreg_service_broadcaster(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Cancelling the timer stops ticks from updating the resend button after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unreg_service_broadcaster();
        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
