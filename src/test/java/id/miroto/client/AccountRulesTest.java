/*
 * Checks two account rules through the real screens. The OTP screen stays open through three wrong
 * codes and closes at the fourth, both at login and at a phone change from the profile editor. A
 * device that the server has marked logged out loses its session the next time the Dashboard
 * starts.
 */
package id.miroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import id.miroto.client.user_edit.UserEdit;
import standin.backend.Store;

/** The rules the account jobs rest on: the OTP retry limit and the session ending. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /** Types wrong codes; the screen must stay open for three and close at the fourth. */
    private static void refuseFourWrongCodes(LoginVerification verification, String phone) {
        // The real code is fetched only so that a different value can be typed: whichever of the
        // two fixed codes is not equal to it gets entered, so every entry is wrong.
        String code = StandIns.awaitOtp(verification, phone);
        EditText field = verification.findViewById(R.id.txtVerifikasi);
        for (int i = 1; i <= 4; i++) {
            // No button is pressed and nothing is awaited; each text change must submit and count
            // at once, so the check before each entry sees the state after the previous one.
            assertFalse("closed after " + (i - 1) + " wrong codes", verification.isFinishing());
            field.setText(code.equals("00000") ? "11111" : "00000");
        }
        assertTrue("open after 4 wrong codes", verification.isFinishing());
    }

    @Test
    public void loginAndPhoneChangeAllowTheSameWrongOtpTries() {
        refuseFourWrongCodes(StandIns.openLoginVerification("081234567890"), "081234567890");

        AccountTest.akun(StandIns.login("081234567890")).findViewById(R.id.editUser).performClick();
        PINClient pin = StandIns.next(PINClient.class);
        RegisterTest.typePin(pin, "123456");
        pin.findViewById(R.id.btnAktifkan).performClick();
        UserEdit edit = StandIns.next(UserEdit.class);
        ((EditText) edit.findViewById(R.id.txtHpEdit)).setText("081311112222");
        edit.findViewById(R.id.btnSimpanProfil).performClick();
        LoginVerification verification = StandIns.next(LoginVerification.class);
        // The codes go to the current number, and after four wrong ones the stored number is
        // unchanged.
        refuseFourWrongCodes(verification, "081234567890");
        assertEquals("081234567890", StandIns.backend().store().user("1001").phone);
    }

    @Test
    public void sessionEndsWhenTheServerSignedTheDeviceOut() {
        Dashboard dashboard = StandIns.login("081234567890");
        // The device is found by the IMEI that the app saved in its session.
        Store.Device device = StandIns.backend().store().user("1001").device(_sessionManager.getValue(dashboard, "IMEI"));
        assertTrue(device.loggedIn);

        // Logged out from another device (json_logout_all_device there): the app opens again.
        device.loggedIn = false;
        Robolectric.buildActivity(Dashboard.class).setup();
        StandIns.next(LoginDashboard.class);
        // The relaunch clears the shared session, so it reads as logged out through any context.
        assertFalse(new _sessionManager(dashboard).checkLogin());
        assertEquals("", _sessionManager.getValue(dashboard, "ID"));

        // Without a session the launcher goes straight to the login choice.
        Robolectric.buildActivity(Dashboard.class).setup();
        StandIns.next(LoginDashboard.class);
    }
}
