/*
 * Runs the phone-number login screen. When permissions have been reported granted and the number
 * has at least 9 characters, it posts the number and a stored signature to the check endpoint. On
 * success it opens Otp_Options with device details and the returned log token. Alongside this, it
 * gathers location from two sources, the fused location client and a LocationManager listener.
 * Both hand each fix to setLocationUpdate on a background thread, which stores the coordinates and
 * a geocoded address as session values. permissionGranted is cleared on every resume and set again
 * by the onPermissionGranted callback. Both location sources are removed in onDestroy.
 */
package id.miroto.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import id.miroto.client.library._pDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends _runtimePermission {
    private Button btnLanjutLogin;
    private EditText txtHp;
    private _pDialog pDialog;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;
    /**
     * This flag gates the login button. It is false after each onResume until onPermissionGranted
     * runs, so any tap before then does nothing.
     */
    private boolean permissionGranted = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();
        btnLanjutLogin = (Button) findViewById(R.id.btnLanjutLogin);
        txtHp = (EditText) findViewById(R.id.txtHp);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        btnLanjutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionGranted) {
                    // For example, "08123456" (8 characters) is rejected with a toast, while
                    // "081234567" (9 characters) is accepted.
                    if (txtHp.getText().toString().equals("") || txtHp.length() < 9){
                        Toast.makeText(getApplicationContext(), "Nomor handphone belum valid", Toast.LENGTH_SHORT).show();
                    } else {
                        // Phone login sends the literal string "null" as the email parameter.
                        check_login(txtHp.getText().toString(), "null");
                    }
                }
            }
        });
        // Both location starters are also called here, before any permission result arrives.
        // saveLocation returns when no location permission is held, and network_location swallows
        // any exception.
        network_location();
        saveLocation();

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so the request
        // is skipped on older versions.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},  1);
            }
        }
    }
    
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Location collection is started again here because the calls in onCreate may have run
        // before permission was granted.
        permissionGranted = true;
        network_location();
        saveLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared on every resume, so the button stays inactive until
        // requestAppPermission reports back through onPermissionGranted.
        permissionGranted = false;
        requestAppPermission();
    }

    @Override
    protected void onDestroy() {
        // Both location sources are removed so that neither keeps delivering fixes to a destroyed
        // activity.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallbacks);
        if (locationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        super.onDestroy();
    }
    
    private void check_login(String phone_number, String email) {
        pDialog = new _pDialog(Login.this, "Mohon Tunggu...");
        pDialog.show();
        String signature = _sessionManager.getValue(this, "HASHING");
        // A missing or empty HASHING value is sent as "-", so the signature parameter is never
        // empty.
        if (signature == null || signature.isEmpty()) signature = "-";
        AndroidNetworking.post(_global_function.API_URL+"user_client/json_check/")
        .addBodyParameter("phone_number", phone_number)
        .addBodyParameter("email", email)
        .addBodyParameter("signature", signature)
        .setPriority(Priority.HIGH)
        .build()
        .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject respon) {
                pDialog.dismiss();
                try {
                    if (respon.getString("status").equals("true")){
                        String sdk = String.valueOf(Build.VERSION.SDK_INT);
                        String model = Build.MODEL;
                        String manufacturer = Build.MANUFACTURER;
                        // The value sent as imei is an MD5 of Build.FINGERPRINT, computed by
                        // _global_function.md5.
                        String imei = _global_function.md5(Build.FINGERPRINT);

                        Intent pindah = new Intent(getApplicationContext(), Otp_Options.class);
                        pindah.putExtra("command", "login");
                        pindah.putExtra("phoneNumber", phone_number);
                        pindah.putExtra("email", "");
                        pindah.putExtra("sdk", sdk);
                        pindah.putExtra("model", model);
                        pindah.putExtra("manufacturer", manufacturer);
                        pindah.putExtra("imei", imei);
                        // getString throws a JSONException if log_token is absent, which leads to
                        // the generic error toast below.
                        pindah.putExtra("log_token", respon.getString("log_token"));
                        startActivity(pindah);
                    } else {
                        Toast.makeText(getApplicationContext(), respon.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(ANError error) {
                // The dialog is dismissed on both the success and error paths before any toast is
                // shown.
                pDialog.dismiss();
                Log.e("Query Exception", error.toString());
                Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    //LOCATION//
    private final LocationCallback locationCallbacks = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the latest location in a batch is used. It is processed on a new thread because
            // setLocationUpdate calls Geocoder.getFromLocation, which blocks.
            final Location lastLocation = locationResult.getLastLocation();
            if (lastLocation == null) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setLocationUpdate(lastLocation);
                }
            }).start();
        }
    };

    /**
     * Asks for high-accuracy fixes every 1000 ms, at most every 500 ms, with batching delayed no
     * more than 500 ms. The request is built first, and the method returns before registering if
     * neither fine nor coarse location is granted. The null looper makes callbacks arrive on the
     * calling thread's looper.
     */
    public void saveLocation() {
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        LocationRequest mLocationRequest = new LocationRequest.Builder(
                com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallbacks, null);
    }

    /**
     * This method is synchronized because threads started from both location sources may call it
     * at once. is_getLocation lets only the first fix per activity instance be stored, and later
     * fixes are ignored.
     */
    private synchronized void setLocationUpdate(Location locationToUpdate) {
        if (locationToUpdate != null && !is_getLocation) {
            is_getLocation = true;
            _sessionManager.setValue(Login.this, "LATITUDE", String.valueOf(locationToUpdate.getLatitude()));
            _sessionManager.setValue(Login.this, "LONGITUDE", String.valueOf(locationToUpdate.getLongitude()));
            // Language "id" makes the Geocoder return Indonesian address lines.
            Locale userLocale = new Locale.Builder().setLanguage("id").build();
            try {
                Geocoder addressGeoCoder = new Geocoder(Login.this, userLocale);
                // A limit of 1 asks for at most one address, so only index 0 is read.
                List<Address> addresses = addressGeoCoder.getFromLocation(locationToUpdate.getLatitude(), locationToUpdate.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    String alamat = _global_function.ClearAddress(addresses.get(0).getAddressLine(0));
                    String kabupaten = addresses.get(0).getSubAdminArea();
                    // The address and KABUPATEN are stored only when getSubAdminArea is non-null.
                    // Latitude and longitude are stored even when they are not.
                    if (kabupaten != null) {
                        _sessionManager.setValue(Login.this, "ALAMAT", alamat);
                        _sessionManager.setValue(Login.this, "KABUPATEN", kabupaten);
                    }
                }
            } catch (IOException e) {
                // On IOException the coordinates stay stored without an address, and
                // is_getLocation remains true, so no later fix retries the geocoding.
                e.printStackTrace();
            }
        }
    }

    private void network_location() {
        // The listener is created once and reused, so onDestroy removes the same instance that was
        // registered.
        if (locationListener == null) locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location == null) return;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setLocationUpdate(location);
                    }
                }).start();
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
        // Any exception, including a permission failure on the network request, ends the method
        // silently.
        try {
            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (isGPSEnabled) {
                    if (location == null) {
                        // Asks for GPS fixes every 3000 ms or every 10 m of movement, then reads
                        // the last known GPS fix right away.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            // Because locationManager is set to null here, the network branch
                            // below runs only when the GPS branch was not taken.
                            locationManager = null;
                        }
                    }
                }
            }
            // The network provider is used only when no fix is cached yet and the GPS branch left
            // locationManager set.
            if (location == null && isNetworkEnable) {
                if(locationManager != null){
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        locationManager = null;
                    }
                }
            }
            // This last fallback runs only when neither request branch ran and locationManager is
            // still set.
            if (location == null){
                if (locationManager != null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (Exception e){
        }
    }
    protected LocationManager locationManager;
    /**
     * Holds the last known fix. Once it is non-null, later calls to network_location skip both
     * request branches.
     */
    private Location location;
    boolean isGPSEnabled = false;
    boolean isNetworkEnable = false;
    /**
     * Set by the first fix that setLocationUpdate accepts, and never cleared within this activity
     * instance.
     */
    boolean is_getLocation = false;
    private LocationListener locationListener;
}
