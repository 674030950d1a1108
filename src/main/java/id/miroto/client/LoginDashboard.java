/*
 * Serves as the entry screen, with a login button and a register button. Each tap records which
 * flow was chosen and calls setNeedPermission(1). It then requests permissions if they have not
 * been reported granted. Otherwise it asks _GpsUtils to turn GPS on when isGPS is false, or opens
 * Login or Register directly. After a GPS prompt, the target screen is opened either from the
 * gpsStatus callback or from onActivityResult with request code 99; both choose on isLogin. The
 * screen also builds the terms text with two links, and a second back press within 2 seconds sends
 * the task to the background.
 */
package id.miroto.client;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.util.HashMap;

public class LoginDashboard extends _runtimePermission {

    private Button btnMasuk, btnDaftar;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    private _GpsUtils gpsUtils;
    /**
     * isLogin and isRegister record the last button tapped, but only isLogin is read when choosing
     * between Login and Register.
     */
    private boolean isGPS, isLogin, isRegister;
    /**
     * Cleared on every resume and set again only by onPermissionGranted.
     */
    private boolean permissionGranted = false;
    /**
     * Stays true for 2000 ms after the first back press.
     */
    boolean doubleBackToExitPressedOnce = false;
    private TextView term_condition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dashboard);
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        btnMasuk = (Button) findViewById(R.id.btnMasuk);
        btnDaftar = (Button) findViewById(R.id.btnDaftar);
        term_condition = (TextView) findViewById(R.id.term_condition);
        setLinkText(term_condition);

        btnMasuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLogin = true;
                isRegister = false;
                _global_function.setNeedPermission(1);
                // When permission has not been reported yet, a tap only triggers the request, and
                // the user must tap again after it is granted.
                if (!permissionGranted) {
                    requestAppPermission();
                } else {
                    if (!isGPS) {
                        // setGPSOn opens the chosen screen from its callback whatever GPS status
                        // is reported.
                        setGPSOn();
                    } else {
                        Intent pindah = new Intent(getApplicationContext(), Login.class);
                        startActivity(pindah);
                    }
                }
            }
        });
        
        btnDaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLogin = false;
                isRegister = true;
                _global_function.setNeedPermission(1);
                if (!permissionGranted) {
                    requestAppPermission();
                } else {
                    if (!isGPS) {
                        setGPSOn();
                    } else {
                        Intent pindah = new Intent(getApplicationContext(), Register.class);
                        startActivity(pindah);
                    }
                }
            }
        });
        // gpsUtils is created in onCreate, so it exists before any button tap can reach setGPSOn.
        gpsUtils = new _GpsUtils(LoginDashboard.this);
        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);
        appSignatureHelper.getAppSignatures();
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    // A second back press within the window moves the task to the back instead of
                    // finishing the activity.
                    moveTaskToBack(true);
                } else {
                    doubleBackToExitPressedOnce = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Span offsets are taken from the builder length after each append. The prefix is 45
     * characters, so "Ketentuan Layanan" (17) spans 45–62, " dan " (5) spans 62–67, and "Kebijakan
     * Privasi" (17) spans 67–84. Changing any of these strings requires changing the matching
     * offset.
     */
    private void setLinkText(TextView textView){
        SpannableStringBuilder spannableString = new SpannableStringBuilder("Dengan masuk atau mendaftar, Anda menyetujui ");

        spannableString.append("Ketentuan Layanan");
        spannableString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent pindah = new Intent(getApplicationContext(), WebViewSite.class);
                        pindah.putExtra("title", "Ketentuan Layanan");
                        pindah.putExtra("url", _global_function.API_URL+"web_view/ketentuan_layanan");
                        pindah.putExtra("id", "-");
                        startActivity(pindah);
                    }
                },
                spannableString.length() - 17,
                spannableString.length(),
                0
        );
        spannableString.append(" dan ");
        // Colours only the connecting " dan " black, between the two link spans.
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), spannableString.length() - 5, spannableString.length(), 0);
        spannableString.append("Kebijakan Privasi");
        spannableString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent pindah = new Intent(getApplicationContext(), WebViewSite.class);
                        pindah.putExtra("title", "Kebijakan Privasi");
                        pindah.putExtra("url", _global_function.API_URL+"web_view/kebijakan_privasi_miroto");
                        pindah.putExtra("id", "-");
                        startActivity(pindah);
                    }
                },
                spannableString.length() - 17,
                spannableString.length(),
                0
        );
        // Without LinkMovementMethod, the ClickableSpan handlers would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }
    
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionGranted = false;
        // Permission is requested on every resume, so returning from Login or Register repeats the
        // check.
        requestAppPermission();
    }
    
    private void setGPSOn(){
        gpsUtils.turnGPSOn(new _GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                // The chosen screen opens regardless of the isGPSEnable value passed in.
                if (isLogin) {
                    Intent pindah = new Intent(getApplicationContext(), Login.class);
                    startActivity(pindah);
                } else {
                    Intent pindah = new Intent(getApplicationContext(), Register.class);
                    startActivity(pindah);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 99 with RESULT_OK is acted on, opening Login or Register by isLogin.
        // Any other result opens nothing.
        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                if (isLogin) {
                    Intent pindah = new Intent(getApplicationContext(), Login.class);
                    startActivity(pindah);
                } else {
                    Intent pindah = new Intent(getApplicationContext(), Register.class);
                    startActivity(pindah);
                }
            }
        }
    }
}
