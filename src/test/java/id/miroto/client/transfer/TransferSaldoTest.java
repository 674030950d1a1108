/*
 * Robolectric tests of the balance-transfer screen, reached from the dashboard through the deposit
 * screen. The first test picks a number from a fake contacts provider, confirms a transfer of
 * 25000, checks both users' balances and the recipient's mutation row in the backend store, then
 * follows "Lihat Mutasi" to the history list. The second test checks that an empty amount, an
 * unregistered number and an amount above the balance each end in a toast and leave balances and
 * mutation rows unchanged. The helpers type and submit the form, wait for either a question dialog
 * or a toast, and read rows back from the store.
 */
package id.miroto.client.transfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client.deposit.Deposit;
import id.miroto.client.mutasi_saldo.MutasiSaldo;
import standin.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class TransferSaldoTest {

    /** The phone's contacts: one entry, Siti, saved in the international form. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so Robolectric can register it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Whatever URI, projection or selection is asked for, one row comes back with only the
            // NUMBER column; the test expects the screen to turn "+62 821-9876-5432" into
            // "082198765432".
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+62 821-9876-5432"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing here: insert gives null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Dashboard "Isi Saldo" → Deposit "Transfer Saldo". */
    private static TransferSaldo openTransfer() {
        // Each call logs in again as 081234567890, the sender whose balance the tests check as
        // user 1001.
        StandIns.login("081234567890").findViewById(R.id.topupSaldo).performClick();
        StandIns.next(Deposit.class).findViewById(R.id.transfer_saldo).performClick();
        return StandIns.next(TransferSaldo.class);
    }

    /** The newest dialog on screen with a "Ya" button (not the loading one), or null. */
    private static Dialog question() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks backward so the newest showing dialog wins; dismissed dialogs stay in
        // getShownDialogs, hence the isShowing check, and the loading dialog has no btnYa.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.btnYa) != null) return shown.get(i);
        }
        return null;
    }

    /** Types the amount and taps "Kirim"; returns the dialog it opened, if any, once the lookup answered. */
    private static Dialog send(TransferSaldo transfer, String phone, String nominal) {
        // A null phone keeps whatever txtCari already holds, such as a number picked from
        // contacts.
        if (phone != null) ((EditText) transfer.findViewById(R.id.txtCari)).setText(phone);
        ((EditText) transfer.findViewById(R.id.txtNominal)).setText(nominal);
        // Clears earlier toasts so the wait below ends only on one raised by this click.
        ShadowToast.reset();
        transfer.findViewById(R.id.btnKirim).performClick();
        // When the outcome is only a toast, question() below gives null, which the second test
        // asserts.
        StandIns.idleUntil(() -> question() != null || ShadowToast.getLatestToast() != null);
        return question();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Store store() {
        return StandIns.backend().store();
    }

    private static JSONObject lastMutationOf(String clientId) {
        List<JSONObject> all = store().table("mutasi_saldo");
        // Scans from the end so the latest row of that client is returned; null when it has none.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).optString("client_id").equals(clientId)) return all.get(i);
        return null;
    }

    @Test
    public void transfersToAContactAndShowsTheMutation() {
        // Registering under ContactsContract.AUTHORITY routes the screen's query for the picked
        // URI to Contacts.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        TransferSaldo transfer = openTransfer();
        transfer.findViewById(R.id.getContact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(transfer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The id "7" does not matter, since Contacts.query ignores the URI.
        shadowOf(transfer).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("082198765432", ((EditText) transfer.findViewById(R.id.txtCari)).getText().toString());

        // Passing null keeps the number filled in from the contact pick.
        Dialog confirm = send(transfer, null, "25000");
        // The amount is shown with comma grouping, so 25000 reads "Rp 25,000", and the name comes
        // from the user lookup.
        assertEquals("Transfer saldo Miroto sebesar Rp 25,000 ke pengguna : 082198765432 atas nama Siti Aminah ?",
                text(confirm, R.id.txt_content));
        confirm.findViewById(R.id.btnYa).performClick();
        // Waits for the next question dialog, the success one whose btnYa reads "Lihat Mutasi".
        StandIns.idleUntil(() -> question() != null);
        // Sender 1001 goes from 150000 to 125000 and recipient 1002 from 50000 to 75000, the
        // starting values the second test asserts stay unchanged.
        assertEquals(125000, store().user("1001").balance);
        assertEquals(75000, store().user("1002").balance);
        JSONObject received = lastMutationOf("1002");
        assertEquals("+", received.optString("operator"));
        assertEquals(25000, received.optLong("nominal"));
        assertEquals(75000, received.optLong("saldo"));

        Button lihatMutasi = question().findViewById(R.id.btnYa);
        assertEquals("Lihat Mutasi", lihatMutasi.getText().toString());
        lihatMutasi.performClick();
        MutasiSaldo mutasi = StandIns.next(MutasiSaldo.class);
        RecyclerView rows = mutasi.findViewById(R.id.recycler_view_transaksi);
        // The history list fills asynchronously, so the wait lasts until row 0 has a view holder.
        StandIns.idleUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
        // Row 0 is the newest entry and shows the sender's side: a minus amount and the balance
        // left, 125,000.
        View newest = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Transfer saldo ke 082198765432 (Siti Aminah)", ((TextView) newest.findViewById(R.id.txtDeskripsi)).getText().toString());
        assertEquals("-Rp 25,000", ((TextView) newest.findViewById(R.id.txtNominal)).getText().toString());
        assertEquals("Rp 125,000", ((TextView) newest.findViewById(R.id.txtSaldo)).getText().toString());
    }

    @Test
    public void refusesAnUnknownNumberAndAnAmountAboveTheBalance() {
        TransferSaldo transfer = openTransfer();
        // Counted up front so the end can prove that no refused attempt added a mutation row.
        int mutations = store().table("mutasi_saldo").size();

        assertEquals(null, send(transfer, "082198765432", ""));
        assertEquals("Mohon lengkapi data", ShadowToast.getTextOfLatestToast());
        assertEquals(null, send(transfer, "089900001111", "25000"));
        assertEquals("Nomor HP tidak terdaftar sebagai pengguna Miroto", ShadowToast.getTextOfLatestToast());

        // 150001 is one more than the sender's 150000, yet a confirmation still opens, so the
        // refusal only arrives after tapping Ya.
        send(transfer, "082198765432", "150001").findViewById(R.id.btnYa).performClick();
        // Clears the toast state so the wait ends on the refusal raised after this tap.
        ShadowToast.reset();
        StandIns.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Saldo anda tidak mencukupi", ShadowToast.getTextOfLatestToast());
        // No success dialog follows the refusal.
        assertEquals(null, question());
        assertEquals(150000, store().user("1001").balance);
        assertEquals(50000, store().user("1002").balance);
        assertEquals(mutations, store().table("mutasi_saldo").size());
    }
}
