/*
 * Checks for, and when needed requests, the runtime permission to read images from shared storage:
 * READ_MEDIA_IMAGES on API 33 and above, READ_EXTERNAL_STORAGE below. permission() returns true
 * only when the permission is already granted. Otherwise it asks and returns false, because the
 * user's answer arrives later in the activity's onRequestPermissionsResult with request code 1, so
 * the caller has to try again after that.
 */
package id.miroto.client;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class _storageReadPermission {
    public static boolean permission(Activity activity) {
        if (checkPermission(activity)) {
            return true;
        } else {
            return requestPermission(activity);
        }
    }

    // The Adroid check for permission
    private static boolean checkPermission(Activity activity) {
        // This API-level split matches the one in requestPermission, so the permission checked is
        // the same one that gets requested.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    //    Android requests permission
    private static boolean requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES)) {

            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
        return false;
    }
}
