/*
 * Tests donations end to end: each test logs in through StandIns and reaches a campaign's
 * SedekahDetail, either from the Dashboard carousel or from the Sedekah list. It then opens the
 * donate dialog with donate() and checks the screen and the backend store: the balance, campaign
 * totals and donor table. A balance donation is charged at once, while a payment-link donation
 * only creates an unpaid invoice. The refusal tests check that the 150000 balance and the store
 * stay as they were. Rows come through row(), which waits until RecyclerView has a view holder at
 * the position.
 */
package id.miroto.client.sedekah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client.WebViewSite;
import id.miroto.client.sedekah.detail.SedekahDetail;
import id.miroto.client.sedekah.riwayat.SedekahRiwayat;
import standin.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class SedekahTest {

    private static Store store() {
        return StandIns.backend().store();
    }

    /** The row at this position once the list has it (rows are laid out on the main looper). */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition is null until the row is laid out, so the wait comes
        // before the lookup.
        StandIns.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Sedekah, opened from the Dashboard's service grid (a grid of fixed height: scrolled to each cell). */
    private static Sedekah openSedekah(Dashboard dashboard) {
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        // Waits for the menu items to load; the grid's fixed height lays out only some cells at a
        // time.
        StandIns.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Scrolling brings cell i into the layout so row() can reach it; the loop stops at the
            // first cell labelled Sedekah.
            grid.scrollToPosition(i);
            View cell = row(grid, i);
            if (text(cell, R.id.kategori_text).equals("Sedekah")) {
                cell.performClick();
                break;
            }
        }
        return StandIns.next(Sedekah.class);
    }

    /** Opens the donate dialog and types the amount; the name is the session's FULLNAME. */
    private static Dialog donate(SedekahDetail detail, String nominal) {
        detail.findViewById(R.id.btnDonasi).performClick();
        // Right after the tap the donate dialog is the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtDonasi)).setText(nominal);
        return dialog;
    }

    @Test
    public void donatesFromBalanceThroughTheDashboardCarousel() {
        Dashboard dashboard = StandIns.login("081234567890");
        RecyclerView carousel = dashboard.findViewById(R.id.sedekahPager);
        // The carousel holds two campaigns; the one at position 1 is donated to.
        StandIns.idleUntil(() -> carousel.getAdapter().getItemCount() == 2);
        View masjid = row(carousel, 1);
        assertEquals("Renovasi Masjid Al-Ikhlas", text(masjid, R.id.judulSedekah));
        masjid.performClick();

        SedekahDetail detail = StandIns.next(SedekahDetail.class);
        RecyclerView donors = detail.findViewById(R.id.recycler_donatur);
        // One donor before the donation, two after.
        StandIns.idleUntil(() -> donors.getAdapter().getItemCount() == 1);
        Dialog dialog = donate(detail, "50000");
        assertEquals("Kirim donasi sebesar Rp 50,000 untuk Renovasi Masjid Al-Ikhlas atas nama Budi Santoso ?",
                text(dialog.getWindow().getDecorView(), R.id.txtDeskripsi));
        // btnKonfirmasi pays from the balance.
        dialog.findViewById(R.id.btnKonfirmasi).performClick();

        // Waits for the second donor and the new total: 12500000 already collected plus 50000
        // gives 12550000.
        StandIns.idleUntil(() -> donors.getAdapter().getItemCount() == 2
                && text(detail.getWindow().getDecorView(), R.id.donasi_terkumpul).endsWith("12,550,000"));
        assertEquals("Terimakasih atas donasi sedekah anda", ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());
        View newest = row(donors, 0);
        assertEquals("Budi Santoso", text(newest, R.id.txtNama));
        assertEquals("Rp 50,000", text(newest, R.id.txtNominal));
        // 150000 - 50000 = 100000 left on user "1001".
        assertEquals(100000, store().user("1001").balance);
        assertEquals(12550000, store().find("sedekah", "id", "1").optLong("jumlah_terkumpul"));
    }

    @Test
    public void donatesByPaymentLinkWhosePageOpensUnpaid() throws Exception {
        Sedekah sedekah = openSedekah(StandIns.login("081234567890"));
        View beasiswa = row(sedekah.findViewById(R.id.recycler_view_sedekah), 0);
        assertEquals("Beasiswa Anak Yatim", text(beasiswa, R.id.judul));
        beasiswa.performClick();
        SedekahDetail detail = StandIns.next(SedekahDetail.class);

        detail.findViewById(R.id.btnShare).performClick();
        // The share intent is started through the application, so the test waits for it there.
        StandIns.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends in a link id whose deeplinks row points to category "2", the id of
        // the campaign whose total is checked below.
        assertEquals("2", store().find("deeplinks", "link_id", link.substring("https://link.example/".length()))
                .getString("category_id"));

        Dialog dialog = donate(detail, "25000");
        ((EditText) dialog.findViewById(R.id.txtNama)).setText("Hamba Allah");
        // btnKonfirmasiLink takes the payment-link route instead of the balance, under the alias
        // typed into txtNama.
        dialog.findViewById(R.id.btnKonfirmasiLink).performClick();

        WebViewSite page = StandIns.next(WebViewSite.class);
        JSONObject invoice = store().table("invoices").get(0);
        assertEquals("Pembayaran sedekah", text(page.getWindow().getDecorView(), R.id.webTitle));
        // The page loads the backend URL for the first invoice, built from its id.
        assertEquals(StandIns.backend().url() + "invoice/" + invoice.getString("id"),
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("UNPAID", invoice.getString("status"));
        assertEquals("Hamba Allah", invoice.getString("alias"));
        assertEquals(25000, invoice.getLong("nominal"));
        // An unpaid invoice moves no money: the balance and the campaign total of 4750000 stay
        // unchanged.
        assertEquals(150000, store().user("1001").balance);
        assertEquals(4750000, store().find("sedekah", "id", "2").optLong("jumlah_terkumpul"));
    }

    @Test
    public void showsTheHandOverHistoryFromTheSedekahList() {
        Sedekah sedekah = openSedekah(StandIns.login("081234567890"));
        sedekah.findViewById(R.id.history_sedekah).performClick();

        SedekahRiwayat riwayat = StandIns.next(SedekahRiwayat.class);
        RecyclerView list = riwayat.findViewById(R.id.recycler_view_sedekah);
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View sembako = row(list, 0);
        assertEquals("Paket Sembako Ramadhan", text(sembako, R.id.judul));
        assertTrue(text(sembako, R.id.deskripsi).startsWith("164 paket sembako diserahkan"));
        // The history row shows the handed-over campaign with its collected total, comma-grouped.
        assertEquals("Jumlah terkumpul : Rp 8,200,000", text(sembako, R.id.donasi_terkumpul));
    }

    @Test
    public void refusesABalanceDonationAboveTheBalance() {
        Dashboard dashboard = StandIns.login("081234567890");
        RecyclerView carousel = dashboard.findViewById(R.id.sedekahPager);
        StandIns.idleUntil(() -> carousel.getAdapter().getItemCount() == 2);
        row(carousel, 1).performClick();
        SedekahDetail detail = StandIns.next(SedekahDetail.class);

        // One more than the 150000 balance.
        Dialog dialog = donate(detail, "150001");
        View pay = dialog.findViewById(R.id.btnKonfirmasi);
        pay.performClick();
        // The confirm button is disabled while the request runs; once it is enabled again, the
        // refusal has been handled and the checks can follow.
        StandIns.idleUntil(pay::isEnabled);
        assertEquals("Saldo anda tidak mencukupi untuk donasi ini", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(150000, store().user("1001").balance);
        assertEquals(12500000, store().find("sedekah", "id", "1").optLong("jumlah_terkumpul"));
        // The donor table keeps its two rows, so no donor was added.
        assertEquals(2, store().table("sedekah_donatur").size());
    }

    @Test
    public void refusesABalanceDonationWithoutAnActivePin() {
        StandIns.backend().store().user("1001").pinActive = false;
        Sedekah sedekah = openSedekah(StandIns.login("081234567890"));
        row(sedekah.findViewById(R.id.recycler_view_sedekah), 1).performClick();
        SedekahDetail detail = StandIns.next(SedekahDetail.class);

        donate(detail, "10000").findViewById(R.id.btnKonfirmasi).performClick();
        // The toast is read right after the tap, so the refusal comes before any request.
        assertEquals("Saldo anda belum aktif, anda tidak dapat memberikan donasi", ShadowToast.getTextOfLatestToast());
        assertEquals(150000, store().user("1001").balance);
        assertEquals(2, store().table("sedekah_donatur").size());
    }
}
