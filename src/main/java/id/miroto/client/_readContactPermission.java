package id.miroto.client;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Returns true only when READ_CONTACTS is already granted. Otherwise it may show the system
 * dialog and still returns false (the caller then offers the app settings); the answer arrives
 * later in the activity with request code 1, like the storage permission helpers.
 */
public class _readContactPermission {
    public static boolean permission(Activity activity) {
        if (checkPermission(activity)) {
            return true;
        } else {
            return requestPermission(activity);
        }
    }

    // The Adroid check for permission
    private static boolean checkPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    //    Android requests permission
    private static boolean requestPermission(Activity activity) {
        // When a rationale should be shown, nothing is requested and the caller gets false.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {

        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
        return false;
    }
}
