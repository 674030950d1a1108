package id.miroto.client;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Base activity for the screens that need the device location. requestAppPermission() asks for
 * the permissions the app needs at runtime and calls onPermissionGranted(requestCode) once the
 * location may be read: straight away when it was granted before, otherwise from the answer of
 * the system dialog. Subclasses override onPermissionGranted and call super.
 *
 * Location counts as granted with either fine or coarse, like the location code of every
 * subclass. POST_NOTIFICATIONS (API 33+) and READ_PHONE_STATE (device id at login) are asked in
 * the same dialog but are not required.
 *
 * Subclasses ask again on every resume. After a refusal the request is not repeated on resume
 * (it would open the system dialog over and over), only when a tap sets
 * _global_function.NEED_PERMISSIOIN to 1; a refusal after such a tap offers the app settings.
 */
public class _runtimePermission extends AppCompatActivity {

    private static final int REQUEST_APP_PERMISSION = 1001;

    private boolean permissionRequested = false;
    private boolean permissionDenied = false;

    public void requestAppPermission() {
        if (isLocationGranted()) {
            permissionDenied = false;
            onPermissionGranted(REQUEST_APP_PERMISSION);
            return;
        }

        // The system dialog is already open; its answer comes in onRequestPermissionsResult.
        if (permissionRequested) return;

        // Refused before: only an explicit tap asks again.
        if (permissionDenied && _global_function.NEED_PERMISSIOIN != 1) return;

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!isGranted(Manifest.permission.READ_PHONE_STATE)) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        permissionRequested = true;
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_APP_PERMISSION);
    }

    public void onPermissionGranted(int requestCode) {
        _global_function.setNeedPermission(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other codes belong to the screen itself (storage, contacts, notifications...).
        if (requestCode != REQUEST_APP_PERMISSION) return;

        permissionRequested = false;
        // An empty answer means the request was interrupted (e.g. another dialog was open):
        // the next resume asks again.
        if (grantResults.length == 0) return;

        if (isLocationGranted()) {
            permissionDenied = false;
            onPermissionGranted(requestCode);
        } else {
            permissionDenied = true;
            if (_global_function.NEED_PERMISSIOIN == 1) {
                _global_function.setNeedPermission(0);
                open_permission_settings();
            }
        }
    }

    private boolean isLocationGranted() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /* izin ditolak: tawarkan pengaturan aplikasi */
    private void open_permission_settings() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("Izin diperlukan")
                .setMessage("Aplikasi membutuhkan akses lokasi. Buka pengaturan untuk memberi izin ?")
                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Tidak", null)
                .show();
    }
}
