/*
 * Checks for READ_EXTERNAL_STORAGE together with WRITE_EXTERNAL_STORAGE, with no split by API
 * level. permission() returns true only if both are granted. If either is missing, it requests
 * both in one call with request code 1 and returns false, leaving the outcome to the activity's
 * onRequestPermissionsResult.
 */
package id.miroto.client;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class _storageReadWritePermission {
    public static boolean permission(Activity activity) {
        if (checkPermission(activity)) {
            return true;
        } else {
            return requestPermission(activity);
        }
    }
    // The Adroid check for permission
    private static boolean checkPermission(Activity activity) {
        int read_storage = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int write_storage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both are required: one granted and one denied counts as not granted, and then both are
        // requested again.
        if (read_storage == PackageManager.PERMISSION_GRANTED && write_storage == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    //    Android requests permission
    private static boolean requestPermission(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 1);
        }
        return false;
    }
}
