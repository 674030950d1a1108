package id.miroto.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Makes sure the GPS provider is on. When it is, gpsStatus(true) is called at once. When it is
 * not, the location settings are opened so the user can switch it on; from an activity they are
 * opened for result with request code 99 (the caller's onActivityResult sees it), and the
 * listener is not called.
 */
public class _GpsUtils {

    private static final int GPS_REQUEST = 99;

    private final Context context;
    private final LocationManager locationManager;

    public _GpsUtils(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void turnGPSOn(onGpsListener onGpsListener) {
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (onGpsListener != null) {
                onGpsListener.gpsStatus(true);
            }
            return;
        }

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing()) return;
                Toast.makeText(activity, "Aktifkan GPS / lokasi untuk melanjutkan", Toast.LENGTH_LONG).show();
                activity.startActivityForResult(intent, GPS_REQUEST);
            } else {
                Toast.makeText(context, "Aktifkan GPS / lokasi untuk melanjutkan", Toast.LENGTH_LONG).show();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }
}
