/*
 * Lets the user pick a destination point on a Google map and returns it to the calling activity.
 * The user can either pan the map under a fixed centre marker and press a button that
 * reverse-geocodes the camera target, or choose an autocomplete suggestion that is
 * forward-geocoded before the camera moves there. Once permission is granted, the map loads and
 * two location sources start: LocationManager (GPS or network) and fused location updates. Both
 * feed setLocationUpdate, which keeps the user's position and centres the camera once. The
 * geocoding AsyncTasks write the shared latLngTo and alamatToFull fields, which send_location puts
 * into the result intent.
 */
package id.miroto.client.picker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.androidnetworking.AndroidNetworking;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import id.miroto.client.R;
import id.miroto.client._GpsUtils;
import id.miroto.client._global_function;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client.autocomplete.AutocompleteAdapter;
import id.miroto.client.autocomplete.AutocompleteModel;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;
import id.miroto.client.library._pDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Relies on the superclass's requestAppPermission and its onPermissionGranted(int) callback to
 * start all map and location work.
 */
public class LocationPicker extends _runtimePermission implements
        OnMapReadyCallback,
        OnMapsSdkInitializedCallback
{
    /**
     * Stays null until onMapReady runs; setLocationUpdate ignores every fix while it is null.
     */
    private GoogleMap mMap;
    /**
     * Tracks which map type is showing, so the switchMap button can toggle between normal and
     * satellite.
     */
    private boolean mapTypeNormal = true;
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    /**
     * Set only in onPermissionGranted; onResume keeps requesting permission while it is false.
     */
    private boolean permissionGranted = false;
    /**
     * Shut down in onDestroy; its one task only posts back to the main thread through handler.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    TextView txtTitle;
    TextView alamat_result;
    private _pDialog pDialog;
    private _sessionManager sessionManager;
    private ImageView imageBack;
    /**
     * Read once in onCreate and not reloaded here, so its LATITUDE and LONGITUDE values are the
     * ones stored before this screen opened.
     */
    private HashMap<String, String> session;
    private DelayAutoCompleteTextView txtLokasiTujuan;
    private AutocompleteAdapter autocompleteAdapter;
    private ImageView toMarker;
    /**
     * The same instance is passed to removeLocationUpdates in unregisterForLocationUpdates, so it
     * must stay a single field rather than a new object per request.
     */
    private LocationCallback locationCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult)
        {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            setLocationUpdate(location);
        }
    };
    /**
     * Last known fix found by network_location; once it is non-null, the later provider branches
     * are skipped.
     */
    private Location location;
    private String alamatToFull;
    /**
     * Chosen destination, written by both geocoding tasks on a background thread and read by
     * animateCameraTo and send_location.
     */
    private LatLng latLngTo;
    private Button btnTo;
    /**
     * Becomes true after the first camera animation, so later fixes no longer pull the map away
     * while the user pans.
     */
    private boolean getPreGeocoder_ = false;
    /**
     * Camera target captured at the last camera idle; getGeocoder reverse-geocodes this point. It
     * is null until the camera has come to rest once.
     */
    private LatLng location_picker;
    protected LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * The user's own position, taken from location fixes or from the session; animateCamera
     * centres on it.
     */
    private LatLng latLng;
    boolean isGPSEnabled = false;
    boolean isNetworkEnable = false;
    private String kabupaten;
    private String locationPickerStreetName;
    private String locationPickerStreetNameFull;

    @Override
    protected void onCreate(Bundle savedInstances)
    {
        super.onCreate(savedInstances);
        // Requests the latest map renderer and reports back through onMapsSdkInitialized on this
        // activity.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        setContentView(R.layout.picker_location);

        sessionManager = new _sessionManager(LocationPicker.this);
        session = sessionManager.getSession();
        init();
        // setFind runs after init, which must run first because setFind reads the views init
        // looks up.
        setFind();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                    }
                });
            }
        });
    }
    /**
     * Sets up networking, the edge-to-edge window and the search box. The result panel stays
     * hidden until a geocode has filled it in.
     */
    private void init()
    {
        // A shared OkHttp client with 10-second connect and read timeouts is handed to
        // AndroidNetworking, so its requests use these limits.
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(),okHttpClient);
        // The layout flags let the content draw under the status bar; clearing
        // FLAG_TRANSLUCENT_STATUS is needed for setStatusBarColor to take effect.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setWindowFlag(LocationPicker.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        pDialog = new _pDialog(this, "");
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        alamat_result = (TextView) findViewById(R.id.alamat_result);
        imageBack = (ImageView)findViewById(R.id.imageBack);
        txtLokasiTujuan = (DelayAutoCompleteTextView) findViewById(R.id.txtLokasiTujuan);
        toMarker = (ImageView)findViewById(R.id.toMarker);
        btnTo = (Button)findViewById(R.id.btnTo);
        ArrayList<AutocompleteModel> autocompleteModels = new ArrayList<>();
        autocompleteAdapter = new AutocompleteAdapter(LocationPicker.this, autocompleteModels);
        txtLokasiTujuan.setLoadingIndicator((ProgressBar) findViewById(R.id.txtLokasiTujuanLoading));
        txtLokasiTujuan.setClearButton((ImageView) findViewById(R.id.txtLokasiTujuanClear));
        txtLokasiTujuan.setAdapter(autocompleteAdapter);
        txtLokasiTujuan.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only suggestions with a non-empty id are geocoded. The query is "nama, alamat";
                // for example, a suggestion named "A" with address "B" becomes the query "A, B".
                if(autocompleteAdapter.getCount() > 0 && !"".equals(autocompleteAdapter.getItem(position).getId()))
                {
                    String _alamatShort = autocompleteAdapter.getItem(position).getNama();
                    String _alamatLong = autocompleteAdapter.getItem(position).getNama() + ", " + autocompleteAdapter.getItem(position).getAlamat();
                    new get_place_geocoder("to", _alamatShort, _alamatLong).execute();
                }
            }
        });
    }
    /**
     * Focusing the search box switches back to picking mode: it hides the result panel and shows
     * the pick button and the marker again.
     */
    private void setFind()
    {
        txtLokasiTujuan.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    if(txtLokasiTujuan.getText().length() > 0)
                    {
                        findViewById(R.id.txtLokasiTujuanClear).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.resultContainer).setVisibility(View.GONE);
                    btnTo.setVisibility(View.VISIBLE);
                    toMarker.setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.txtLokasiTujuanClear).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                txtLokasiTujuan.setText("");
                txtLokasiTujuan.requestFocus();
            }
        });
        btnTo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reverse-geocodes the current location_picker, which is the map centre at the
                // last camera idle.
                new getGeocoder("to").execute();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    /**
     * Sets or clears bits in the window's layout flags. Example: flags 0x0C with bits 0x04 and on
     * false gives 0x0C & ~0x04 = 0x08.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }
    private void reset_view()
    {
        txtLokasiTujuan.setText("");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Asking again on each resume means the request is retried when the user comes back to
        // this screen without having granted permission.
        if(!permissionGranted)
        {
            requestAppPermission();
        }
    }

    /**
     * Starts the asynchronous map load, then both location sources. Fixes that arrive before
     * onMapReady are dropped by setLocationUpdate, because mMap is still null.
     */
    @Override
    public void onPermissionGranted(int requestCode)
    {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(LocationPicker.this);
        network_location();
        fused_location_activator();
    }
    /**
     * Requests high-accuracy fixes every 1000 ms, no faster than every 500 ms and batched at most
     * 500 ms. It returns silently when neither fine nor coarse location permission is held.
     */
    private void fused_location_activator()
    {
        final FusedLocationProviderClient _fusedLocationProviderClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000).setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(500)
                .build();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        _fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }
    /**
     * Uses a default request at high priority on the current thread's looper. Because it calls
     * requestLocationUpdates with the shared callback, updates keep coming until
     * unregisterForLocationUpdates removes them.
     */
    private void once_fused_location_activator()
    {
        FusedLocationProviderClient _fusedLocationProviderClient = getFusedLocationProviderClient();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Looper looper = Looper.myLooper();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        _fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, looper);
    }
    /**
     * Created lazily and then reused, so removeLocationUpdates acts on the same client that
     * registered the callback.
     */
    private FusedLocationProviderClient getFusedLocationProviderClient()
    {
        if(fusedLocationProviderClient == null)
        {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationProviderClient;
    }
    /**
     * Zooms to level 15.2 on latLng over 1000 ms; it does nothing while no position is known.
     */
    private void animateCamera()
    {
        if(latLng != null)
        {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.2f), 1000, null);
        }
    }
    /**
     * Needs both mMap and latLngTo to be set; its only caller checks latLngTo first.
     */
    private void animateCameraTo()
    {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngTo, 15.2f), 500, null);
    }

    /**
     * Uses a fix only when its accuracy radius is above 2 m, and then stores that fix in the
     * session. Example: an accuracy of 12.5 gives a new latLng that is saved; an accuracy of 0,
     * which means no accuracy is reported, falls back to the saved session position.
     */
    private void setLocationUpdate(Location _location)
    {
        if(mMap != null)
        {
            if(_location.getAccuracy() > 2)
            {
                double lat = _location.getLatitude();
                double lng = _location.getLongitude();
                latLng = new LatLng(lat, lng);
                String lokasi_latitude = String.valueOf(lat);
                String lokasi_longitude = String.valueOf(lng);
                sessionManager.createLocation(lokasi_latitude, lokasi_longitude);
            }else
            {
                // Fall back to the last position stored in the session
                double lat = Double.parseDouble(session.get("LATITUDE"));
                double lng = Double.parseDouble(session.get("LONGITUDE"));
                latLng = new LatLng(lat, lng);
            }
            // The camera is centred only once, on the first usable position; later fixes update
            // latLng without moving the map.
            if(!getPreGeocoder_)
            {
                if(latLng != null)
                {
                    animateCamera();
                    getPreGeocoder_ = true;
                }
            }
        }
    }
    private void closeKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null)
        {
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * mMap is assigned first, so that setLocationUpdate starts working. Without location
     * permission the activity closes before the map is configured. Zoom is limited to the range
     * 10.9 to 19.5.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            finish();
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMaxZoomPreference(19.5f);
        mMap.setMinZoomPreference(10.9f);
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // getBestProvider with enabledOnly false can name a disabled provider, whose last fix may
        // be null; that case is skipped.
        Location lastLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        if (lastLocation != null)
        {
            double latitude = lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();
            CameraUpdate location = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(14);
            mMap.moveCamera(location);
            // The camera jumps to the last known fix, then zooms to level 14 with a 1 ms
            // animation.
            mMap.animateCamera(zoom, 1, null);
        }
        if(mMap != null)
        {
            // The pick button appears only when the camera is at rest, so location_picker always
            // matches the point under the marker when the button is pressed.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
            {
                @Override
                public void onCameraIdle()
                {
                    location_picker = mMap.getCameraPosition().target;
                    findViewById(R.id.markerContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.loadingContainer).setVisibility(View.GONE);
                    btnTo.setVisibility(View.VISIBLE);
                }
            });
            // While the map moves, the pick button is hidden, the loading indicator is shown and
            // the keyboard is closed.
            mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener()
            {
                @Override
                public void onCameraMove()
                {
                    findViewById(R.id.btnContainer).setVisibility(View.GONE);
                    findViewById(R.id.markerContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
                    btnTo.setVisibility(View.GONE);
                    closeKeyboard();
                }
            });
            // Returning true consumes marker taps, so the map's default behaviour of centring on
            // the marker and opening its info window does not run.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
            {
                @Override
                public boolean onMarkerClick(Marker marker)
                {
                    return true;
                }
            });
            // Seeds latLng from the saved session position, so the my-location button works before
            // any new fix arrives.
            if(session.get("LATITUDE").length() > 1)
            {
                String getLat = session.get("LATITUDE");
                String getLng = session.get("LONGITUDE");
                double lat = Double.parseDouble(getLat);
                double lng = Double.parseDouble(getLng);
                latLng = new LatLng(lat,lng);
            }
        }
        // Toggles between normal and satellite maps; satellite mode uses a white title and back
        // icon, normal mode uses the regular text colour and a black icon.
        findViewById(R.id.switchMap).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mapTypeNormal)
                {
                    mapTypeNormal = false;
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    txtTitle.setTextColor(getResources().getColor(R.color.colorWhite));
                    imageBack.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_back_white, null));
                }else
                {
                    mapTypeNormal = true;
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    txtTitle.setTextColor(getResources().getColor(R.color.colorText));
                    imageBack.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_back_black, null));
                }
            }
        });
        // Recentres on the user's position, or does nothing if none is known yet.
        findViewById(R.id.toMyLocation).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                animateCamera();
            }
        });
    }

    @Override
    public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer)
    {

    }
    /**
     * Removes fused updates only when a client was ever created; the client is created only
     * through getFusedLocationProviderClient.
     */
    private void unregisterForLocationUpdates()
    {
        if(fusedLocationProviderClient != null)
        {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }
    /**
     * Removes both location listeners before the activity is destroyed, so neither keeps calling
     * setLocationUpdate afterwards.
     */
    @Override
    protected void onDestroy()
    {
        unregisterForLocationUpdates();
        if(locationListener != null)
        {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        executor.shutdown();
        super.onDestroy();
    }
    /**
     * For request code 99, both OK and cancel recentre on latLng when it is known; other request
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 99)
        {
            switch (resultCode)
            {
                case RESULT_OK:
                    if(latLng != null)
                    {
                        animateCamera();
                    }
                    break;
                case RESULT_CANCELED:
                    if(latLng != null)
                    {
                        animateCamera();
                    }
                    break;
            }
        }
    }

    /**
     * Returns the address and the point as a "lat,lng" string. For example, latLngTo (-6.2, 106.8)
     * gives "-6.2,106.8". The activity then closes.
     */
    public void send_location(View view)
    {
        setResult(RESULT_OK, new Intent().putExtra("alamat", alamatToFull).putExtra("latlng",latLngTo.latitude + "," + latLngTo.longitude));
        finish();
    }
    /**
     * Reverse-geocodes the map centre into an address. A dialog that cannot be cancelled blocks
     * input while the lookup runs.
     */
    public class getGeocoder extends AsyncTask<Void, Void, Void>
    {
        private String _kabupaten;
        private String direction;
        getGeocoder(String setDirection)
        {
            direction = setDirection;
            _kabupaten = null;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog.setText("Mohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();
            // With no adapter attached, the setText calls in onPostExecute cannot start a
            // suggestion lookup; the adapter is attached again at the end.
            txtLokasiTujuan.setAdapter(null);
        }
        @Override
        protected Void doInBackground(Void... voids)
        {
            // Addresses are requested in Indonesian.
            Locale indonesia = new Locale.Builder().setLanguage("id").build();
            Geocoder geocoder_to = new Geocoder(LocationPicker.this, indonesia);
            try
            {
                // Set before the lookup, so the chosen point is still the camera target even if
                // geocoding fails or finds no address.
                latLngTo = location_picker;
                List<Address> addresses_to = geocoder_to.getFromLocation(location_picker.latitude, location_picker.longitude, 1);
                if(addresses_to.size() > 0)
                {
                    String getToAddress = addresses_to.get(0).getAddressLine(0);
                    getToAddress = _global_function.ClearAddress(getToAddress);
                    // The sub-admin area works as the success flag: address fields are filled only
                    // when it is non-null, and onPostExecute chooses its branch on it.
                    _kabupaten = addresses_to.get(0).getSubAdminArea();
                    if(_kabupaten != null)
                    {
                        locationPickerStreetNameFull = getToAddress;
                        locationPickerStreetName = locationPickerStreetNameFull;
                        alamatToFull = locationPickerStreetNameFull;
                        String[] street = locationPickerStreetNameFull.split(",");
                        // When the address has no comma, the short name is the full address.
                        if(street.length > 1)
                        {
                            // Short name: first part plus the second part when it is not blank
                            locationPickerStreetName = "";
                            // Keeps the first part, a comma, and the second part only if that part
                            // is not blank. Example: "Jl A 1, Kel B, Kota C" gives "Jl A 1, Kel
                            // B"; "X, ,Y" gives "X,".
                            for(int i = 0; i < street.length; i++)
                            {
                                if (i == 0)
                                {
                                    locationPickerStreetName +=  street[i];
                                    locationPickerStreetName += ",";
                                    continue;
                                }
                                if(street[i].trim().length() > 0)
                                {
                                    locationPickerStreetName +=  street[i];
                                }
                                break;
                            }
                            alamatToFull = locationPickerStreetNameFull;
                        }
                    }

                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            closeKeyboard();

            // On success, the search box shows the short name and the result panel shows the full
            // address line.
            if(_kabupaten != null)
            {
                txtLokasiTujuan.setText(locationPickerStreetName);
                txtLokasiTujuan.clearFocus();
                alamat_result.setText(alamatToFull);
                btnTo.setVisibility(View.GONE);
                findViewById(R.id.resultContainer).setVisibility(View.VISIBLE);
            }else
            {
                // On failure, the same label is used as both the address and the search text,
                // while latLngTo still holds the camera target.
                alamatToFull = "Titik Lokasi";
                txtLokasiTujuan.setText(alamatToFull);
                txtLokasiTujuan.clearFocus();
                alamat_result.setText(alamatToFull);
                btnTo.setVisibility(View.GONE);
                findViewById(R.id.resultContainer).setVisibility(View.VISIBLE);
            }
            txtLokasiTujuan.setAdapter(autocompleteAdapter);
            pDialog.dismiss();
        }
    }
    /**
     * Forward-geocodes a suggestion's text into a point and moves the camera there.
     */
    public class get_place_geocoder extends AsyncTask<Void, Void, Void>
    {
        private String _kabupaten;
        private String alamat_short;
        private String alamat_long;
        private String parameter;

        get_place_geocoder(String setParameter, String setShort, String setLong)
        {
            parameter = setParameter;
            alamat_short = setShort;
            alamat_long = setLong;
            _kabupaten = null;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog.setText("Mohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();
            txtLokasiTujuan.setAdapter(null);
        }
        @Override
        protected Void doInBackground(Void... voids)
        {

            Locale indonesia = new Locale.Builder().setLanguage("id").build();
            Geocoder geocoder_ = new Geocoder(LocationPicker.this, indonesia);
            try
            {
                // Looks up only the long "nama, alamat" text and keeps at most one match.
                List<Address> addresses = geocoder_.getFromLocationName(alamat_long, 1);
                if(addresses.size() > 0)
                {
                    _kabupaten = addresses.get(0).getSubAdminArea();
                    double _geocoder_place_lat = addresses.get(0).getLatitude();
                    double _geocoder_place_lng = addresses.get(0).getLongitude();
                    LatLng latLng = new LatLng(_geocoder_place_lat, _geocoder_place_lng);
                    // latLngTo changes only when the match has a sub-admin area; otherwise it
                    // keeps its earlier value.
                    if(_kabupaten != null)
                    {

                        latLngTo = latLng;
                    }

                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            closeKeyboard();
            // On success, the result panel shows the long text and the camera moves to latLngTo.
            // On failure, the search box is cleared.
            if(_kabupaten != null)
            {
                alamatToFull = alamat_long;
                txtLokasiTujuan.clearFocus();
                btnTo.setVisibility(View.GONE);
                findViewById(R.id.resultContainer).setVisibility(View.VISIBLE);
                alamat_result.setText(alamatToFull);
                if(latLngTo != null)
                {
                    animateCameraTo();
                }
            }else
            {
                txtLokasiTujuan.setText("");
            }
            txtLokasiTujuan.setAdapter(autocompleteAdapter);
            pDialog.dismiss();
        }
    }

    /**
     * Registers a LocationManager listener that also feeds setLocationUpdate, with updates every
     * 3000 ms or 10 m. GPS is tried first. After a provider is registered, the locationManager
     * field is set to null, which also keeps the network branch from registering a second time.
     * Any exception ends the method without a report.
     */
    private void network_location()
    {
        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(@NonNull Location _location)
            {
                setLocationUpdate(_location);
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {

            }
            @Override
            public void onProviderEnabled(@NonNull String provider)
            {

            }
            @Override
            public void onProviderDisabled(@NonNull String provider)
            {

            }
        };
        try
        {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {

                if(isGPSEnabled)
                {
                    if(location == null)
                    {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
                        if(locationManager != null)
                        {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            locationManager = null;
                        }
                    }
                }
            }
            // Reached with a usable manager only when GPS was off or lacked permission, so the
            // network provider is used just in that case.
            if(location == null && isNetworkEnable)
            {
                if(locationManager != null)
                {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
                    if(locationManager != null)
                    {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        locationManager = null;
                    }
                }
            }
            // When no fix was found, _GpsUtils.turnGPSOn is called with a listener that ignores
            // the reported status, and then the network provider's last fix is read.
            if (location == null)
            {
                new _GpsUtils(this).turnGPSOn(new _GpsUtils.onGpsListener()
                {
                    @Override
                    public void gpsStatus(boolean isGPSEnable)
                    {

                    }
                });
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) { }
    }
}
