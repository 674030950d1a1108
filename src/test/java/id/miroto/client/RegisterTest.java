/*
 * Drives a new user's registration through the real screens: the register button, the details
 * form, the PIN keypad, the WhatsApp OTP choice and the code screen. The test checks that a wrong
 * code is refused and creates no user, and that the right code creates the user with the chosen
 * PIN and a zero balance. It also checks that the right code opens the Dashboard with a logged-in
 * session. typePin is the keypad helper the test shares.
 */
package id.miroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Indexed by digit value, so KEYS[4] must be the key labelled 4; the array order has to follow
     * 0 to 9.
     */
    private static final int[] KEYS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
            R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};

    /** Taps the keypad keys of a PIN screen, one per digit, then lets its 500 ms step pass. */
    static void typePin(Activity screen, String digits) {
        // d - '0' turns '2' into index 2; any character outside 0 to 9 gives an index outside the
        // array and throws.
        for (char d : digits.toCharArray()) screen.findViewById(KEYS[d - '0']).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void registersWithPinAndOtpRefusingAWrongCode() {
        // Called first so the app's URLs point at fresh servers before any screen is built.
        StandIns.backend();
        StandIns.grantPermissions();
        Robolectric.buildActivity(LoginDashboard.class).setup().get().findViewById(R.id.btnDaftar).performClick();

        Register register = StandIns.next(Register.class);
        ((EditText) register.findViewById(R.id.txtNamaLengkap)).setText("Rina Marlina");
        ((EditText) register.findViewById(R.id.txtEmail)).setText("rina.marlina@example.com");
        ((EditText) register.findViewById(R.id.txtHp)).setText("085277778888");
        register.findViewById(R.id.btnLanjutDaftar).performClick();

        PIN pin = StandIns.next(PIN.class);
        // Typed twice with the same digits before saving; the stored user's pin is checked against
        // this value at the end.
        typePin(pin, "246810");
        typePin(pin, "246810");
        pin.findViewById(R.id.btnSimpanPIN).performClick();

        StandIns.next(Otp_Options.class).findViewById(R.id.btnWhatsapp).performClick();
        PhoneVerification verification = StandIns.next(PhoneVerification.class);
        String code = StandIns.awaitOtp(verification, "085277778888");
        // Only the WhatsApp button was tapped, so the last message to this phone must carry the
        // channel "wa".
        assertEquals("wa", StandIns.backend().outbox().last("085277778888").channel());

        EditText field = verification.findViewById(R.id.txtVerifikasi);
        // Always differs from the real code: if the real code is 00000 it types 11111, otherwise
        // 00000.
        field.setText(code.equals("00000") ? "11111" : "00000");
        assertEquals("Kode OTP salah", ShadowToast.getTextOfLatestToast());
        // The refused attempt must leave no user row for this phone.
        assertNull(StandIns.backend().store().userByPhone("085277778888"));

        // No button is tapped: setting the text is enough, since the next started screen is the
        // Dashboard.
        field.setText(code);
        Dashboard dashboard = StandIns.next(Dashboard.class);
        Store.User user = StandIns.backend().store().userByPhone("085277778888");
        assertEquals("Rina Marlina", user.fullName);
        assertEquals("246810", user.pin);
        assertEquals(0, user.balance);
        // The session saved at registration must already count as logged in, with this user's id
        // and the PIN flag set to "1".
        assertTrue(new _sessionManager(dashboard).checkLogin());
        assertEquals(user.id, _sessionManager.getValue(dashboard, "ID"));
        assertEquals("1", _sessionManager.getValue(dashboard, "IS_PIN_ACTIVE"));
    }
}
