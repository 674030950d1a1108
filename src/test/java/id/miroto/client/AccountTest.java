/*
 * Drives the account features through the real screens under Robolectric. Each test logs user 1001
 * in with StandIns.login, moves from screen to screen by clicking views and taking each started
 * activity from StandIns.next, then checks toasts, rows in the StandIns backend store and session
 * values read through _sessionManager. Server replies arrive later, so every check that depends on
 * one first waits with StandIns.idleUntil. The static helpers akun, dialogWith and tapInDialog are
 * also called from other tests in the package, such as AccountRulesTest.
 */
package id.miroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import id.miroto.client.driverBlocked.Blocked;
import id.miroto.client.masukan_saran.MasukanSaran;
import id.miroto.client.riwayat_perangkat.RiwayatPerangkat;
import id.miroto.client.transaksi.riwayat_transaksi.RiwayatTransaksi;
import id.miroto.client.user_edit.UserEdit;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import standin.backend.Store;

/** The account jobs, each from the Dashboard of a user who logged in (jobs.md 3–12). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The Akun panel of the Dashboard, opened from the bottom bar. */
    static Dashboard akun(Dashboard dashboard) {
        // The bottom-bar item switches the Dashboard to its user fragment; asserting that it is
        // visible makes a broken switch fail here rather than as a null view in a later
        // findViewById.
        dashboard.findViewById(R.id.menuUser).performClick();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.fragment_user).getVisibility());
        return dashboard;
    }

    /** Waits for a shown dialog that has this view. */
    static Dialog dialogWith(int viewId) {
        // Only the latest dialog is examined, and it must both be showing and contain the view,
        // which tells apart dialogs of different layouts, such as the update prompt with btnYa and
        // the block question with txt_note.
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog with this view and taps it. */
    static void tapInDialog(int viewId) {
        // Clicks the view inside the found dialog, not in the activity, because the yes buttons of
        // these dialogs belong to the dialog's own layout.
        dialogWith(viewId).findViewById(viewId).performClick();
    }

    /**
     * Goes through the store on every call instead of keeping the user in a field, so each
     * assertion reads the store after the server has written to it.
     */
    private static Store.User budi() {
        return StandIns.backend().store().user("1001");
    }

    @Test
    public void opensTermsAndPrivacyPages() {
        Dashboard dashboard = akun(StandIns.login("081234567890"));
        dashboard.findViewById(R.id.ketentuan_layanan).performClick();
        WebViewSite terms = StandIns.next(WebViewSite.class);
        assertEquals("Ketentuan Layanan", ((TextView) terms.findViewById(R.id.webTitle)).getText().toString());
        // The shadow WebView records the last URL passed to it; the page URL carries the logged-in
        // user's id as its id query parameter.
        assertEquals(StandIns.backend().url() + "web_view/ketentuan_layanan?id=1001",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());

        dashboard.findViewById(R.id.kebijakan_privasi).performClick();
        WebViewSite privacy = StandIns.next(WebViewSite.class);
        assertEquals("Kebijakan Privasi", ((TextView) privacy.findViewById(R.id.webTitle)).getText().toString());
        assertEquals(StandIns.backend().url() + "web_view/kebijakan_privasi_miroto?id=1001",
                shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void editsProfileWithPinAndChangesPhoneByOtp() {
        // The profile editor opens only behind the PIN screen; 123456 is the PIN that the seeded
        // user passes in these tests.
        akun(StandIns.login("081234567890")).findViewById(R.id.editUser).performClick();
        PINClient pin = StandIns.next(PINClient.class);
        RegisterTest.typePin(pin, "123456");
        pin.findViewById(R.id.btnAktifkan).performClick();

        UserEdit edit = StandIns.next(UserEdit.class);
        ((EditText) edit.findViewById(R.id.txtNamaEdit)).setText("Budi S. Wibowo");
        ((EditText) edit.findViewById(R.id.txtEmailEdit)).setText("budi.wibowo@example.com");
        ((EditText) edit.findViewById(R.id.txtHpEdit)).setText("081311112222");
        // A new phone number makes saving go through an OTP check instead of saving at once.
        edit.findViewById(R.id.btnSimpanProfil).performClick();

        LoginVerification verification = StandIns.next(LoginVerification.class);
        // The code is sent to the number currently on the account, not to the new one, and its
        // outbox tag marks it as the edit flow's message.
        String code = StandIns.awaitOtp(verification, "081234567890");
        assertEquals("EditC", StandIns.backend().outbox().last("081234567890").tag());
        ((EditText) verification.findViewById(R.id.txtVerifikasi)).setText(code);
        // Typing the code is enough to submit it; the screen finishes once the server has accepted
        // the edit.
        StandIns.idleUntil(verification::isFinishing);

        assertEquals("Profil berhasil diubah", ShadowToast.getTextOfLatestToast());
        // All three edited fields reach the store together only after the OTP, and the session
        // copy of the phone number and the name is updated as well.
        assertEquals("081311112222", budi().phone);
        assertEquals("Budi S. Wibowo", budi().fullName);
        assertEquals("budi.wibowo@example.com", budi().email);
        assertEquals("081311112222", _sessionManager.getValue(verification, "PHONENUMBER"));
        assertEquals("Budi S. Wibowo", _sessionManager.getValue(verification, "FULLNAME"));
    }

    @Test
    public void activatesBalanceWithPinRefusingAWrongOne() {
        // Set before login so that the Dashboard starts with the balance-activation container
        // visible.
        StandIns.backend().store().user("1001").pinActive = false;
        Dashboard dashboard = StandIns.login("081234567890");
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.pin_non_active_container).getVisibility());
        dashboard.findViewById(R.id.btnAktifkanSaldo).performClick();

        PINClient pin = StandIns.next(PINClient.class);
        RegisterTest.typePin(pin, "654321");
        pin.findViewById(R.id.btnAktifkan).performClick();
        // 654321 is not the user's PIN, so the server refuses it and the toast is awaited.
        StandIns.idleUntil(() -> "PIN salah".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(pin.isFinishing());
        // A refused PIN leaves the screen open with its field cleared, and neither the store nor
        // the session marks the balance active.
        assertEquals(0, ((TextView) pin.findViewById(R.id.txtPIN)).length());
        assertFalse(budi().pinActive);
        assertEquals("0", _sessionManager.getValue(pin, "IS_PIN_ACTIVE"));

        RegisterTest.typePin(pin, "123456");
        pin.findViewById(R.id.btnAktifkan).performClick();
        StandIns.idleUntil(pin::isFinishing);
        assertEquals("Saldo aktif", ShadowToast.getTextOfLatestToast());
        assertTrue(budi().pinActive);
        assertEquals("1", _sessionManager.getValue(pin, "IS_PIN_ACTIVE"));
        // On success the session also takes the balance from the server, here the seeded 150000.
        assertEquals("150000", _sessionManager.getValue(pin, "BALLANCE"));
    }

    @Test
    public void resetsPinAfterTheEmailConfirmation() {
        Dashboard dashboard = akun(StandIns.login("081234567890"));
        // The first tap only asks, in a confirmation dialog, whether to send the reset
        // verification to the account's email.
        dashboard.findViewById(R.id.resetPIN).performClick();
        tapInDialog(R.id.btnYa);
        StandIns.idleUntil(() -> "Verifikasi reset PIN telah terkirim".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(StandIns.backend().outbox().last("budi.santoso@example.com"));

        // The same item now opens the PIN screen instead of the dialog, once the verification has
        // been sent.
        dashboard.findViewById(R.id.resetPIN).performClick();
        PIN pin = StandIns.next(PIN.class);
        RegisterTest.typePin(pin, "112233");
        // Twelve digits are typed: the first six fill the PIN and the next six its confirmation,
        // so these two differ and saving is refused.
        RegisterTest.typePin(pin, "445566");
        pin.findViewById(R.id.btnSimpanPIN).performClick();
        assertEquals("Konfirmasi PIN Salah. PIN dan Konfimasi PIN harus sama", ShadowToast.getTextOfLatestToast());
        // A single clear followed by six digits is enough to save, so the test expects clear to
        // empty only the confirmation and keep the first PIN.
        pin.findViewById(R.id.t9_key_clear).performClick();
        RegisterTest.typePin(pin, "112233");
        pin.findViewById(R.id.btnSimpanPIN).performClick();
        StandIns.idleUntil(pin::isFinishing);
        assertEquals("Reset PIN berhasil", ShadowToast.getTextOfLatestToast());
        assertEquals("112233", budi().pin);
        assertEquals("112233", _sessionManager.getValue(pin, "PIN"));
    }

    @Test
    public void listsConnectedDevicesAndLogsOutOfAll() {
        Dashboard dashboard = akun(StandIns.login("081234567890"));
        dashboard.findViewById(R.id.riwayatPerangkatTerhubung).performClick();
        RiwayatPerangkat devices = StandIns.next(RiwayatPerangkat.class);
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        // Robolectric runs no layout pass by itself; the explicit measure and layout make the
        // RecyclerView create and bind its rows, without which getChildAt returns null.
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        String rows = ((TextView) list.getChildAt(0).findViewById(R.id.txtStatus)).getText() + " | "
                + ((TextView) list.getChildAt(1).findViewById(R.id.txtStatus)).getText();
        // The row of this device comes first and carries the Perangkat Saya label, the other
        // device's row the Perangkat Lain label.
        assertEquals("Status : Online (Perangkat Saya) | Status : Online (Perangkat Lain)", rows);

        devices.findViewById(R.id.btnLogoutAll).performClick();
        tapInDialog(R.id.btnYa);
        StandIns.next(LoginDashboard.class);
        // Logging out of all devices marks every device of the user as logged out, and the other
        // device's push token receives a logout message.
        for (Store.Device d : budi().devices) assertFalse(d.imei, d.loggedIn);
        assertEquals("logout", StandIns.backend().outbox().last("seed-token-budi-tablet").text());
        // The session is cleared as well, so checkLogin fails and the stored ID reads as empty.
        assertFalse(new _sessionManager(devices).checkLogin());
        assertEquals("", _sessionManager.getValue(devices, "ID"));
    }

    @Test
    public void logsOutThisDevice() {
        Dashboard dashboard = akun(StandIns.login("081234567890"));
        String imei = _sessionManager.getValue(dashboard, "IMEI");
        dashboard.findViewById(R.id.btnKeluar).performClick();
        tapInDialog(R.id.btnYa);

        // Logging out here ends only this device's login; the user's other seeded device stays
        // logged in.
        StandIns.next(LoginDashboard.class);
        assertTrue(dashboard.isFinishing());
        assertFalse(budi().device(imei).loggedIn);
        assertTrue(budi().device("356938035643809").loggedIn);
        assertFalse(new _sessionManager(dashboard).checkLogin());
        assertEquals("", _sessionManager.getValue(dashboard, "ID"));
    }

    @Test
    public void ratesTheAppFromTheMenuAndThePrompt() {
        Dashboard dashboard = akun(StandIns.login("081234567890"));
        dashboard.findViewById(R.id.penilaian).performClick();
        // The rating item opens the app's store page through a market URI.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=id.miroto.client"), store.getData());

        // A 5-star driver rating sets RATING_APP; the Dashboard asks when the app opens again.
        _sessionManager.setValue(dashboard, "RATING_APP", "1");
        Robolectric.buildActivity(Dashboard.class).setup();
        tapInDialog(R.id.submitrating);
        assertEquals(Uri.parse("market://details?id=id.miroto.client"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        // Submitting opens the store page, and the server is told the user has rated, after which
        // the flag is reset to "0".
        StandIns.idleUntil(() -> budi().hasRated);
        assertEquals("0", _sessionManager.getValue(dashboard, "RATING_APP"));
    }

    @Test
    public void offersTheUpdateInADialogAndInTheServiceGrid() throws Exception {
        // A last_version above the installed version makes the Dashboard show the update prompt
        // with update_text as its content.
        StandIns.backend().store().app().put("last_version", 2); // the installed app is version 1
        StandIns.backend().store().app().put("link_update", "play.example/store/id.miroto.client");
        StandIns.backend().store().app().put("update_text", "Versi baru tersedia, perbarui sekarang ?");
        Dashboard dashboard = StandIns.login("081234567890");
        Dialog prompt = dialogWith(R.id.btnYa);
        assertEquals("Versi baru tersedia, perbarui sekarang ?",
                ((TextView) prompt.findViewById(R.id.txt_content)).getText().toString());
        prompt.findViewById(R.id.btnYa).performClick();

        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://play.example/store/id.miroto.client"), browser.getData());
        assertFalse(prompt.isShowing());

        // The area's own service list then carries the update cell, which opens the store page.
        OrderSteps.deviceAt(5.5536, 95.3172);
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        StandIns.idleUntil(() -> OrderSteps.cell(grid, "Update") != null);
        OrderSteps.cell(grid, "Update").findViewById(R.id.container).performClick();
        assertEquals(Uri.parse("market://details?id=id.miroto.client"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void anUpToDateAppGetsNoUpdatePromptNorCell() throws Exception {
        StandIns.backend().store().app().put("link_update", "play.example/store/id.miroto.client");
        Dashboard dashboard = StandIns.login("081234567890");
        OrderSteps.deviceAt(5.5536, 95.3172);
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        // Waiting for both a loaded service cell and cek_update equal to 1, read from the
        // Dashboard's private field, ensures the update check has run, so the missing Update cell
        // and prompt below are results and not just early checks.
        StandIns.idleUntil(() -> OrderSteps.cell(grid, "mirotoExpress") != null
                && (int) ReflectionHelpers.getField(dashboard, "cek_update") == 1);
        assertNull(OrderSteps.cell(grid, "Update"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnYa) != null);
    }

    @Test
    public void sendsFeedbackWithAPhoto() throws Exception {
        akun(StandIns.login("081234567890")).findViewById(R.id.masukanSaran).performClick();
        MasukanSaran form = StandIns.next(MasukanSaran.class);
        Spinner kategori = form.findViewById(R.id.txtKategori);
        // The categories come from the server, so the spinner is awaited until all six entries are
        // loaded; index 2 is the driver-service category.
        StandIns.idleUntil(() -> kategori.getAdapter().getCount() == 6);
        kategori.setSelection(2);
        assertEquals("Layanan Driver", kategori.getSelectedItem());
        ((EditText) form.findViewById(R.id.txtSaran)).setText("Driver ramah dan tepat waktu");

        // The embedded bytes are written to a file in the cache directory so that the picker
        // result points at a file that exists.
        File photo = new File(form.getCacheDir(), "foto.png");
        Files.write(photo.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mM4gwMwDC0JAMg9mQGdaa52AAAAAElFTkSuQmCC"));
        form.findViewById(R.id.btnUploadGambar).performClick();
        // The upload button starts an activity for a result; the test answers it with RESULT_OK
        // and the file's Uri, as if the file had been picked.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        form.findViewById(R.id.btnKirim).performClick();

        StandIns.idleUntil(form::isFinishing);
        assertEquals("Terima kasih atas feedback anda", ShadowToast.getTextOfLatestToast());
        // The first row of masukan_saran holds the user id, the chosen category and the text, and
        // its image column names a file stored under masukan_saran/.
        JSONObject row = StandIns.backend().store().table("masukan_saran").get(0);
        assertEquals("1001", row.getString("user_client_id"));
        assertEquals("Layanan Driver", row.getString("kategori"));
        assertEquals("Driver ramah dan tepat waktu", row.getString("saran"));
        assertNotNull(StandIns.backend().store().file("masukan_saran/" + row.getString("image")));
    }

    @Test
    public void blocksADriverFromTheOrderHistoryAndUnblocksHim() {
        Dashboard dashboard = StandIns.login("081234567890");
        dashboard.findViewById(R.id.menuTransaksi).performClick();
        dashboard.findViewById(R.id.history_transaksi).performClick();
        RiwayatTransaksi history = StandIns.next(RiwayatTransaksi.class);
        RecyclerView orders = history.findViewById(R.id.recycler_view_transaksi);
        StandIns.idleUntil(() -> orders.getAdapter().getItemCount() == 1);
        orders.measure(0, 0);
        orders.layout(0, 0, 1000, 2000);
        // Tapping the category text of the only order asks, in a dialog with a note field, whether
        // to block that order's driver.
        orders.getChildAt(0).findViewById(R.id.txtCategory).performClick();
        Dialog question = dialogWith(R.id.txt_note);
        assertTrue(((TextView) question.findViewById(R.id.txt_content)).getText().toString()
                .startsWith("Blokir driver Rahmat Hidayat?"));
        ((EditText) question.findViewById(R.id.txt_note)).setText("Ugal-ugalan");
        question.findViewById(R.id.btnYa).performClick();

        // Blocking opens the Blocked screen; the test closes it and checks the stored block row of
        // driver 2001 for the client id and the typed note.
        StandIns.next(Blocked.class).finish();
        JSONObject block = StandIns.backend().store().find("blocked_drivers", "driver_id", "2001");
        assertEquals("1001", block.optString("client_id"));
        assertEquals("Ugal-ugalan", block.optString("blocked_note"));

        // The Akun panel's blocked-driver item opens the same Blocked screen, now listing the one
        // blocked driver with the note.
        akun(dashboard).findViewById(R.id.blocked_driver).performClick();
        RecyclerView list = StandIns.next(Blocked.class).findViewById(R.id.list_recycler_view);
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Rahmat Hidayat", ((TextView) list.getChildAt(0).findViewById(R.id.nama_driver)).getText().toString());
        assertEquals("Ugal-ugalan", ((TextView) list.getChildAt(0).findViewById(R.id.blocked_note)).getText().toString());

        // Tapping the row asks whether to unblock; after yes the list is reloaded empty, a toast
        // confirms it and the blocked_drivers table has no rows left.
        list.getChildAt(0).findViewById(R.id.container).performClick();
        Dialog unblock = dialogWith(R.id.txt_note);
        assertTrue(((TextView) unblock.findViewById(R.id.txt_content)).getText().toString()
                .startsWith("Buka blokir driver Rahmat Hidayat?"));
        unblock.findViewById(R.id.btnYa).performClick();
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 0
                && "Blokir driver Rahmat Hidayat telah dibuka".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(StandIns.backend().store().table("blocked_drivers").isEmpty());
    }
}
