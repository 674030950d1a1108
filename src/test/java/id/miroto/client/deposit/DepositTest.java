/*
 * Tests the Deposit top-up screen opened from the Dashboard's topupSaldo button. It covers a bank
 * transfer with proof upload and cancel, and a QRIS top-up whose payment check fails before the
 * invoice is marked paid and succeeds after. It also covers the 10,000–2,000,000 amount range and
 * a missing bank. A last test checks that one paid invoice raises the balance once. openDeposit
 * waits for the form, topUp fills it and returns the confirm dialog or null, and the store helpers
 * read StandIns.backend()'s tables. The expected balances start user 1001 at 150000.
 */
package id.miroto.client.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;
import standin.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class DepositTest {

    /**
     * JUnit runs this after every test, failed ones included, so screens opened through
     * WalletScreens are closed each time.
     */
    @After
    public void closeScreens() {
        WalletScreens.closeAll();
    }

    /** Dashboard "Isi Saldo" → the top-up form, once the banks are loaded. */
    private static Deposit openDeposit() {
        return openDeposit(StandIns.login("081234567890"));
    }

    private static Deposit openDeposit(Dashboard dashboard) {
        dashboard.findViewById(R.id.topupSaldo).performClick();
        Deposit deposit = WalletScreens.open(Deposit.class);
        // before_deposit is the form shown when no top-up is pending; its turning visible is taken
        // as the sign the banks have loaded.
        StandIns.idleUntil(() -> deposit.findViewById(R.id.before_deposit).getVisibility() == View.VISIBLE);
        return deposit;
    }

    /** Chooses the bank, types the amount and taps "Topup Saldo"; returns the dialog it opens, or null. */
    private static AlertDialog topUp(Deposit deposit, String bank, String nominal) {
        Spinner spinner = deposit.findViewById(R.id.spinnerBank);
        // Selects every item equal to the name, so the last match wins; with no match, such as "",
        // the selection is left as it was.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(bank)) spinner.setSelection(i);
        }
        StandIns.idleUntil(() -> true);
        ((EditText) deposit.findViewById(R.id.txtNominal)).setText(nominal);
        // Dialogs are compared by reference: if the tap opened none, the latest dialog is still
        // the old one and null is returned, as it is for a refused amount.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        deposit.findViewById(R.id.btnDeposit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : dialog;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Deposit deposit, int id) {
        return deposit.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Store store() {
        return StandIns.backend().store();
    }

    /**
     * optString gives "" for a row without client_id, so such rows never match a real id; order
     * follows the table, so the last entry is the newest mutation.
     */
    private static List<JSONObject> mutationsOf(String clientId) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject m : store().table("mutasi_saldo")) if (m.optString("client_id").equals(clientId)) mine.add(m);
        return mine;
    }

    /** Taps "Cek Pembayaran" and confirms; the dialog has no tip field for a top-up. */
    private static void checkPayment(Deposit deposit) {
        deposit.findViewById(R.id.btnCekStatus).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The payment-check dialog is shared with order payment, where the tip field is shown; for
        // a top-up it must be hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_tip).getVisibility());
        dialog.findViewById(R.id.btn_ya).performClick();
    }

    @Test
    public void topsUpByBankTransferSendsTheProofAndCancels() throws Exception {
        Dashboard dashboard = StandIns.login("081234567890");
        Deposit deposit = openDeposit(dashboard);
        AlertDialog confirm = topUp(deposit, "BCA", "50000");
        // "50000" is expected to read "Rp 50,000" in the confirm text.
        assertEquals("Topup saldo miroto sebesar Rp 50,000 via Bank BCA ?", text(confirm, R.id.txt_content));
        confirm.findViewById(R.id.btnYa).performClick();

        StandIns.idleUntil(() -> shown(deposit, R.id.bank_container));
        assertFalse(shown(deposit, R.id.before_deposit));
        assertEquals("BCA : 012-345-6789", text(deposit, R.id.textBankTujuan));
        assertEquals("Rp 50,000", text(deposit, R.id.textNominal));
        assertEquals("PT Miroto Digital Indonesia", text(deposit, R.id.textNamaRekening));
        // find returns the first deposits row for client 1001; each test starts with none, so this
        // is the one just made.
        JSONObject pending = store().find("deposits", "client_id", "1001");
        assertEquals("pending", pending.optString("status"));
        assertEquals(50000, pending.optLong("nominal"));

        // Opened again and closed before the pending top-up is loaded: its answer is dropped.
        dashboard.findViewById(R.id.topupSaldo).performClick();
        // Only create() is run on the second screen before it is destroyed; its loading view is
        // kept so its state can still be read after destruction.
        ActivityController<Deposit> again = Robolectric.buildActivity(Deposit.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
        View loading = again.get().findViewById(R.id.loading);
        again.destroy();
        StandIns.idleUntil(() -> loading.getVisibility() == View.GONE);

        WalletScreens.pickPicture(deposit, R.id.btnKirimBukti);
        StandIns.idleUntil(() -> shown(deposit, R.id.buktiTransfer));
        assertEquals("Bukti transfer berhasil dikirim", ShadowToast.getTextOfLatestToast());
        // The proof file is stored under "deposit/" with the name held in the row's bukti field.
        assertNotNull(store().file("deposit/" + pending.optString("bukti")));

        deposit.findViewById(R.id.btnBatal).performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Batalkan Topup saldo ini ?", text(cancel, R.id.txt_content));
        cancel.findViewById(R.id.btnYa).performClick();
        StandIns.idleUntil(() -> shown(deposit, R.id.before_deposit));
        assertFalse(shown(deposit, R.id.bank_container));
        assertEquals("cancelled", pending.optString("status"));
        // Cancelling an unpaid top-up leaves the balance at its starting 150000.
        assertEquals(150000, store().user("1001").balance);
    }

    @Test
    public void topsUpByQrisShowingTheCodeOfThePayment() throws Exception {
        Deposit deposit = openDeposit();
        AlertDialog confirm = topUp(deposit, "QRIS", "100000");
        confirm.findViewById(R.id.btnYa).performClick();

        StandIns.idleUntil(() -> shown(deposit, R.id.qris_container));
        assertFalse(shown(deposit, R.id.bank_container));
        JSONObject pending = store().find("deposits", "client_id", "1001");
        // qrText reads the payload back from the rendered image, and it must equal the
        // qris_content stored on the deposit row.
        String payload = WalletScreens.qrText(deposit.findViewById(R.id.img_qris));
        assertEquals(pending.optString("qris_content"), payload);
        // The payload is passed as the assertion message so a failure shows it.
        assertTrue(payload, payload.startsWith("000201") && payload.contains("5406100000"));
        assertEquals("Rp 100,000", text(deposit, R.id.txtNominalQRIS));

        // The gateway has not been paid: the check says so and the balance stays.
        checkPayment(deposit);
        // Null is checked first because no toast may have been shown yet when the condition is
        // tested.
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Pembayaran belum"));
        assertTrue(shown(deposit, R.id.btnStatusBelumTerbayar));
        assertEquals(150000, store().user("1001").balance);

        // markPaid returns true when it marks the invoice paid.
        assertTrue(store().markPaid(pending.optString("invoice_id")));
        checkPayment(deposit);
        StandIns.idleUntil(() -> shown(deposit, R.id.btnStatusTerbayar));
        assertFalse(shown(deposit, R.id.btnCekStatus));
        assertFalse(shown(deposit, R.id.btnBatal));
        // 150000 + 100000 = 250000; the newest mutation must be a "+" entry whose saldo equals
        // that new balance.
        assertEquals(250000, store().user("1001").balance);
        List<JSONObject> mutations = mutationsOf("1001");
        JSONObject last = mutations.get(mutations.size() - 1);
        assertEquals("Topup saldo via QRIS", last.optString("deskripsi"));
        assertEquals("+", last.optString("operator"));
        assertEquals(250000, last.optLong("saldo"));
    }

    @Test
    public void refusesTopUpsOutsideTenThousandToTwoMillion() {
        Deposit deposit = openDeposit();
        // 9999 and 2000001 sit one below and one above the limits, so both are refused with a
        // toast and no dialog.
        assertNull(topUp(deposit, "BCA", "9999"));
        assertEquals("Mohon maaf, anda tidak bisa melakukan Topup dibawah nominal Rp 10,000", ShadowToast.getTextOfLatestToast());
        assertNull(topUp(deposit, "BCA", "2000001"));
        assertEquals("Mohon maaf, anda tidak bisa melakukan Topup diatas nominal Rp 2,000,000", ShadowToast.getTextOfLatestToast());
        assertNull(topUp(deposit, "", "50000"));
        assertEquals("Mohon lengkapi pilihan Bank dan Nominal Topup", ShadowToast.getTextOfLatestToast());

        // The exact limits 10000 and 2000000 reach the confirm dialog; btnTidak declines each one,
        // so the deposits table must stay empty.
        AlertDialog lowest = topUp(deposit, "Mandiri", "10000");
        assertEquals("Topup saldo miroto sebesar Rp 10,000 via Bank Mandiri ?", text(lowest, R.id.txt_content));
        lowest.findViewById(R.id.btnTidak).performClick();
        AlertDialog highest = topUp(deposit, "Mandiri", "2000000");
        assertEquals("Topup saldo miroto sebesar Rp 2,000,000 via Bank Mandiri ?", text(highest, R.id.txt_content));
        highest.findViewById(R.id.btnTidak).performClick();
        StandIns.idleUntil(() -> true);
        assertTrue(store().table("deposits").isEmpty());
    }

    @Test
    public void aPaidTopUpRaisesTheBalanceOnce() {
        Dashboard dashboard = StandIns.login("081234567890");
        Deposit deposit = openDeposit(dashboard);
        topUp(deposit, "BCA", "75000").findViewById(R.id.btnYa).performClick();
        StandIns.idleUntil(() -> shown(deposit, R.id.bank_container));
        JSONObject pending = store().find("deposits", "client_id", "1001");
        int before = mutationsOf("1001").size();

        assertTrue(store().markPaid(pending.optString("invoice_id")));
        // A second markPaid on the same invoice returns false, which is why only one mutation is
        // expected below.
        assertFalse(store().markPaid(pending.optString("invoice_id")));
        // The screen's poll finds the payment.
        StandIns.idleUntil(() -> shown(deposit, R.id.btnStatusTerbayar));
        assertFalse(shown(deposit, R.id.btnBatal));
        // 150000 + 75000 = 225000, and the mutation count grows by exactly one.
        assertEquals(225000, store().user("1001").balance);
        assertEquals(before + 1, mutationsOf("1001").size());

        // Paid, it is no longer pending: the screen opens on the form again.
        deposit.findViewById(R.id.btnBack).performClick();
        assertTrue(deposit.isFinishing());
        Deposit again = openDeposit(dashboard);
        // The reopened screen starts on the form, with no bank details shown.
        assertFalse(shown(again, R.id.bank_container));
        assertEquals("paid", pending.optString("status"));
    }
}
