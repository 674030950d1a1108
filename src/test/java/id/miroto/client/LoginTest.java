/*
 * Walks the phone-and-code login through the verification screen. A wrong code is refused with a
 * toast, then the code the backend sent logs the user in, and the session holds the user's ID and
 * balance.
 */
package id.miroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInWithPhoneAndOtpRefusingAWrongCode() {
        LoginVerification verification = StandIns.openLoginVerification("081234567890");
        String code = StandIns.backend().outbox().lastOtp("081234567890");
        EditText field = verification.findViewById(R.id.txtVerifikasi);
        // Picks a code sure to differ from the real one. The toast follows setText alone, so the
        // screen checks the code as it is typed.
        field.setText(code.equals("00000") ? "11111" : "00000");
        assertEquals("Kode OTP salah", ShadowToast.getTextOfLatestToast());

        field.setText(code);
        Dashboard dashboard = StandIns.next(Dashboard.class);
        assertTrue(new _sessionManager(dashboard).checkLogin());
        assertEquals("1001", _sessionManager.getValue(dashboard, "ID"));
        assertEquals("150000", _sessionManager.getValue(dashboard, "BALLANCE"));
    }
}
