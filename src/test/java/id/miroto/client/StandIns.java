package id.miroto.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.client.Firebase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;
import standin.firebase.FirebaseServer;

/**
 * The stand-in servers for the tests, fresh for each test, with the app's URLs pointed at them;
 * and waiting for the app's asynchronous work on the paused main looper.
 */
public final class StandIns {
    private static BackendServer backend;
    private static FirebaseServer firebase;
    private static Object application;

    private StandIns() {
    }

    /** The backend of this test: each test gets fresh servers with the seed data. */
    public static synchronized BackendServer backend() {
        if (application != RuntimeEnvironment.getApplication()) {
            if (backend != null) {
                Firebase.goOffline();
                backend.stop();
                firebase.stop();
            }
            application = RuntimeEnvironment.getApplication();
            // LocalBroadcastManager is a static singleton: without this the screens of earlier
            // tests would still receive this test's broadcasts.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            firebase = FirebaseServer.start();
            backend = BackendServer.start(firebase.url());
        }
        _global_function.API_URL = backend.url();
        _global_function.API_CARE_URL = backend.careUrl();
        _global_function.TICKET_HOST = backend.url();
        _global_function.APP_HOST = backend.url();
        return backend;
    }

    public static FirebaseServer firebase() {
        backend();
        return firebase;
    }

    /** The permissions a user grants when the app asks. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
    }

    /** Starts the screen the app asked for last, as Android would, after checking it is the expected one. */
    public static <T extends Activity> T next(Class<T> screen) {
        Intent intent;
        do { // other apps' screens (the permission dialog, a gallery picker) are not the app's
            idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent.getComponent() == null);
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent + ", not " + screen.getName());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Goes through LoginDashboard, Login and Otp_Options (SMS) to the code screen of a login. */
    public static LoginVerification openLoginVerification(String phone) {
        backend();
        grantPermissions();
        Robolectric.buildActivity(LoginDashboard.class).setup().get().findViewById(R.id.btnMasuk).performClick();
        Login login = next(Login.class);
        ((EditText) login.findViewById(R.id.txtHp)).setText(phone);
        login.findViewById(R.id.btnLanjutLogin).performClick();
        next(Otp_Options.class).findViewById(R.id.btnSMS).performClick();
        LoginVerification verification = next(LoginVerification.class);
        awaitOtp(verification, phone);
        return verification;
    }

    /**
     * Waits until a code screen (LoginVerification, PhoneVerification) has the answer to its OTP
     * request, and returns the code sent to the phone. The stand-in writes the message before it
     * answers, and the screen ignores a code typed before the answer came.
     */
    public static String awaitOtp(Activity screen, String phone) {
        idleUntil(() -> backend().outbox().lastOtp(phone) != null
                && ReflectionHelpers.getField(screen, "otp_codee") != null);
        return backend().outbox().lastOtp(phone);
    }

    /** Logs in through the real screens with the code the backend sent; returns the Dashboard it opens. */
    public static Dashboard login(String phone) {
        LoginVerification verification = openLoginVerification(phone);
        ((EditText) verification.findViewById(R.id.txtVerifikasi)).setText(backend().outbox().lastOtp(phone));
        return next(Dashboard.class);
    }

    /** Runs the main looper until the condition holds, failing after thirty seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
