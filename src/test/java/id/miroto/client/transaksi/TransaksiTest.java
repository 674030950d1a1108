/*
 * Exercises the user's order history. Orders are written into the backend store's "orders" table
 * with order(). Then either the Dashboard's transaction panel (orderHistory) or the full history
 * screen (history) is opened, and rows are found by title or by their "#id" line through row() and
 * find(). Finishing an order goes through the rating dialog (openRating, then submit). The tests
 * read the outcome from the same JSONObject, the store's balance and "mutasi_saldo" table,
 * StandIns.firebase() entries and _sessionManager values. In these tests an order at status "5"
 * waits for its rating and turns to "6" once it is rated.
 */
package id.miroto.client.transaksi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import id.miroto.client.Dashboard;
import id.miroto.client.LoginVerification;
import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client._sessionManager;
import id.miroto.client.detail_image.DetailImage;
import id.miroto.client.library.AutoScrollViewPager;
import id.miroto.client.transaksi.riwayat_transaksi.RiwayatTransaksi;
import standin.backend.Store;

/**
 * Jobs 29-32 (finishing an order with rating and tip, report, receipt, delivery photos) from the
 * Dashboard's "Order History" panel, and the rules of the order rows; job 28 is
 * antar_penumpang.OrderHistoryTest. The orders are put into the backend's store as the driver side
 * leaves them. A tall screen shows every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class TransaksiTest {

    @Test
    public void finishesAnOrderWithFiveStarsAndATip() throws Exception {
        // Status "5", category "5", driver 2002: a finished order waiting for its rating, which
        // the panel lists.
        JSONObject order = order("502", "5", "5", "2002", 0);
        Dashboard dashboard = StandIns.login("081234567890");
        // The realtime entries, which finishing must later remove, are written only after the
        // session holds its FIREBASE_SERVER address.
        StandIns.idleUntil(() -> _sessionManager.getValue(dashboard, "FIREBASE_SERVER").startsWith("http"));
        StandIns.firebase().set("customer_request/1001/502", Map.of("order_id", "502", "confirm_status", "1"));
        StandIns.firebase().set("chat_order/502/status/2002/status", 1);
        RecyclerView active = orderHistory(dashboard);

        Dialog rating = openRating(active, "mirotoCar - Teuku Fadli");
        ((RatingBar) rating.findViewById(R.id.rating_finish)).setRating(5);
        ((EditText) rating.findViewById(R.id.rating_text)).setText("Sopan dan tepat waktu");
        // tip4 is the 10000 tip, as tip_nominal and the 140000 balance below show.
        rating.findViewById(R.id.tip4).performClick();
        submit(rating);

        // The store changes the same object order() returned, so the new status shows on it.
        StandIns.idleUntil(() -> "6".equals(order.optString("status")));
        // Finishing deletes both the request entry and the order's chat node.
        StandIns.idleUntil(() -> StandIns.firebase().get("customer_request/1001/502") == null
                && StandIns.firebase().get("chat_order/502") == null);
        assertEquals("Terimakasih telah menggunakan layanan kami", ShadowToast.getTextOfLatestToast());
        assertFalse(rating.isShowing());
        assertEquals(5, order.getLong("rating_driver"));
        assertEquals("Sopan dan tepat waktu", order.getString("rating_text_driver"));
        assertEquals(10000, order.getLong("tip_nominal"));
        // 150000 - 10000 tip = 140000.
        assertEquals(140000, StandIns.backend().store().user("1001").balance);
        List<JSONObject> mutasi = StandIns.backend().store().table("mutasi_saldo");
        // The tip is the latest balance mutation, with "-" as its operator.
        JSONObject tip = mutasi.get(mutasi.size() - 1);
        assertEquals("Tip driver order #502", tip.getString("deskripsi"));
        assertEquals("-", tip.getString("operator"));
        // The row goes at once; the badge when the list comes back empty.
        StandIns.idleUntil(() -> active.getAdapter().getItemCount() == 0
                && dashboard.findViewById(R.id.notifications_badge).getVisibility() == View.GONE);
        // Five stars: the app asks for its own rating; not now.
        StandIns.idleUntil(() -> ratingPrompt(dashboard) != null);
        ratingPrompt(dashboard).findViewById(R.id.goback).performClick();
        // Dismissing the prompt stores RATING_APP as "0".
        assertEquals("0", _sessionManager.getValue(dashboard, "RATING_APP"));
    }

    @Test
    public void reportsAProblemWithAFinishedOrder() throws Exception {
        // Finished three hours ago, inside the two-day report window, so the report button shows.
        JSONObject order = finishedHoursAgo(order("504", "6", "1", "2001", 0), 3);
        RecyclerView all = history(StandIns.login("081234567890"));

        // "#504" matches the row's time line, which ends with the id.
        row(all, "#504").findViewById(R.id.btnLapor).performClick();
        Dialog report = reportDialog();
        EditText text = report.findViewById(R.id.txt_laporan);
        // A first report starts empty.
        assertEquals("", text.getText().toString());
        text.setText("Driver meminta ongkos tambahan");
        report.findViewById(R.id.btnKirim).performClick();
        StandIns.idleUntil(() -> "Laporan anda telah terkirim, terima kasih".equals(ShadowToast.getTextOfLatestToast()));
        // The text sent is stored on the order as report_text.
        assertEquals("Driver meminta ongkos tambahan", order.getString("report_text"));

        // A second report starts from the one sent.
        row(all, "#504").findViewById(R.id.btnLapor).performClick();
        assertEquals("Driver meminta ongkos tambahan",
                ((EditText) reportDialog().findViewById(R.id.txt_laporan)).getText().toString());
    }

    @Test
    public void emailsTheReceiptOfAFinishedOrder() {
        // Finished, with no resi_sent yet, so the email button is offered.
        JSONObject order = finishedHoursAgo(order("504", "6", "5", "2002", 0), 3);
        RecyclerView all = history(StandIns.login("081234567890"));

        row(all, "#504").findViewById(R.id.btnEMail).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm text carries the address from the user's profile.
        assertEquals("Kirim bukti transaksi ini ke email : budi.santoso@example.com ?",
                ((TextView) confirm.findViewById(R.id.txt_content)).getText().toString());
        confirm.findViewById(R.id.btnYa).performClick();

        // Sending marks resi_sent "1" on the order.
        StandIns.idleUntil(() -> "1".equals(order.optString("resi_sent")));
        StandIns.idleUntil(() -> "Bukti transaksi telah dikirim ke budi.santoso@example.com".equals(ShadowToast.getTextOfLatestToast()));
        String mail = StandIns.backend().outbox().last("budi.santoso@example.com").text();
        // The mail must name the order, the driver and a total matching tarif_final 30000, written
        // with dot grouping.
        assertTrue(mail, mail.contains("No. Order: 504") && mail.contains("Driver: Teuku Fadli") && mail.contains("Total: Rp 30.000"));
    }

    @Test
    public void showsTheDeliveryPhotosOfAMultiSendOrder() throws Exception {
        // Finished 60 hours ago, past the report window, so btnLapor is gone.
        finishedHoursAgo(order("505", "6", "31", "2001", 0), 60).put("resi_sent", "1");
        List<JSONObject> photos = StandIns.backend().store().table("order_multisend");
        photos.add(new JSONObject().put("order_id", "505").put("image", "505_1.jpg").put("deskripsi_barang", "Paket untuk Ibu Rina"));
        // An image of "-" counts as none, so only two of the three rows become pages.
        photos.add(new JSONObject().put("order_id", "505").put("image", "-").put("deskripsi_barang", "Belum difoto"));
        photos.add(new JSONObject().put("order_id", "505").put("image", "505_3.jpg").put("deskripsi_barang", "Dokumen ke Kantor Camat"));
        RecyclerView all = history(StandIns.login("081234567890"));

        View row = row(all, "mirotoExpress - Rahmat Hidayat");
        assertEquals(View.GONE, row.findViewById(R.id.btnLapor).getVisibility());
        row.findViewById(R.id.btnDokumentasi).performClick();
        DetailImage photosScreen = StandIns.next(DetailImage.class);
        AutoScrollViewPager pager = photosScreen.findViewById(R.id.adsPager);
        // The pager shows once the photos have loaded, and the loading view is then gone.
        StandIns.idleUntil(() -> pager.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, photosScreen.findViewById(R.id.loading).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // The pager turns to the next photo by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Seven seconds of idle time move the pager from page 0 to page 1.
        assertEquals(1, pager.getCurrentItem());
        // find() walks the pages for the caption; clicking the caption's parent opens the
        // full-size image dialog.
        View page = find(pager, "Dokumen ke Kantor Camat");
        ((View) page.getParent()).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertTrue(full.findViewById(R.id.full_image) != null);
    }

    @Test
    public void historyRowsShowTheirButtonsByStatusAndTheTwoDayReportWindow() throws Exception {
        // Finish times 47 and 49 hours ago fall on either side of the two-day window: 601 keeps
        // btnLapor, 602 loses it.
        finishedHoursAgo(order("601", "6", "1", "2001", 0), 47).put("resi_sent", "1");
        finishedHoursAgo(order("602", "6", "1", "2001", 0), 49).put("resi_sent", "1");
        finishedHoursAgo(order("603", "5", "1", "2001", 0), 49);
        order("604", "4", "1", "2001", 0).put("ket_batal", "Ditolak driver");
        finishedHoursAgo(order("605", "6", "3", "2001", 0), 49).put("resi_sent", "1").put("image", "605.jpg");
        RecyclerView all = history(StandIns.login("081234567890"));

        View recent = row(all, "#601");
        assertEquals(View.VISIBLE, recent.findViewById(R.id.btnLapor).getVisibility());
        // resi_sent "1" hides the email button.
        assertEquals(View.GONE, recent.findViewById(R.id.btnEMail).getVisibility());
        // With neither report nor email left, 602 hides its whole button container.
        assertEquals(View.GONE, row(all, "#602").findViewById(R.id.btnContainer).getVisibility());
        // Status "5" without resi_sent: no report button, but email offered.
        View awaitingRating = row(all, "#603");
        assertEquals(View.GONE, awaitingRating.findViewById(R.id.btnLapor).getVisibility());
        assertEquals(View.VISIBLE, awaitingRating.findViewById(R.id.btnEMail).getVisibility());
        View cancelled = row(all, "#604");
        // The cancellation status appends ket_batal in parentheses.
        assertEquals("Dibatalkan oleh driver (Ditolak driver)", status(cancelled));
        assertEquals(View.GONE, cancelled.findViewById(R.id.btnContainer).getVisibility());
        // The driver's photo of a delivery opens in place.
        View delivered = row(all, "#605");
        assertEquals(View.GONE, delivered.findViewById(R.id.btnLapor).getVisibility());
        // With an image on the order, category "3" opens the photo in a dialog instead of
        // DetailImage.
        delivered.findViewById(R.id.btnDokumentasi).performClick();
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing() && photo.findViewById(R.id.container_image) != null);
    }

    @Test
    public void theAppRatingPromptFollowsOnlyAFiveStarRatingUntilTheAppIsRated() {
        // Three orders awaiting rating, placed 30, 29 and 28 minutes ago, rated one by one.
        order("701", "5", "1", "2001", 0);
        order("702", "5", "5", "2002", 1);
        order("703", "5", "1", "2003", 2);
        Dashboard dashboard = StandIns.login("081234567890");
        RecyclerView active = orderHistory(dashboard);

        rate(active, "mirotoBike - Rahmat Hidayat", 4);
        // A four-star rating leaves RATING_APP empty and shows no prompt.
        assertEquals("", _sessionManager.getValue(dashboard, "RATING_APP"));
        assertNull(ratingPrompt(dashboard));

        rate(active, "mirotoCar - Teuku Fadli", 5);
        // Five stars set RATING_APP to "1" and bring up the prompt.
        assertEquals("1", _sessionManager.getValue(dashboard, "RATING_APP"));
        StandIns.idleUntil(() -> ratingPrompt(dashboard) != null);
        // The user rates the app in the store (job 9); then five stars ask no more.
        ratingPrompt(dashboard).findViewById(R.id.submitrating).performClick();
        // submitrating sets hasRated on the backend user, and RATING_APP becomes "0".
        StandIns.idleUntil(() -> StandIns.backend().store().user("1001").hasRated);
        assertEquals("0", _sessionManager.getValue(dashboard, "RATING_APP"));

        rate(active, "mirotoBike - Zulkifli Ahmad", 5);
        // Once it is "0", another five-star rating leaves it there.
        assertEquals("0", _sessionManager.getValue(dashboard, "RATING_APP"));
    }

    @Test
    public void aTipLowersTheBalanceOnlyWhenTheBackendTakesIt() {
        Store.User user = StandIns.backend().store().user("1001");
        // Cut to 20000 so the tip6 amount is refused while tip5, at 15000, fits.
        user.balance = 20000;
        JSONObject order = order("801", "5", "1", "2001", 0);
        // The login as StandIns.login does it, keeping the Dashboard's controller to bring it back later.
        LoginVerification verification = StandIns.openLoginVerification("081234567890");
        ((EditText) verification.findViewById(R.id.txtVerifikasi)).setText(StandIns.awaitOtp(verification, "081234567890"));
        // Verification starts the Dashboard through the application; the intent is taken here and
        // built with a controller, so the Dashboard can be paused and resumed later.
        StandIns.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class, started).setup();
        Dashboard dashboard = controller.get();
        RecyclerView active = orderHistory(dashboard);
        // The mutation count before rating, to show that the refused tip adds none.
        int mutations = StandIns.backend().store().table("mutasi_saldo").size();

        Dialog rating = openRating(active, "mirotoBike - Rahmat Hidayat");
        ((RatingBar) rating.findViewById(R.id.rating_finish)).setRating(4);
        rating.findViewById(R.id.tip6).performClick();
        submit(rating);
        StandIns.idleUntil(() -> "Saldo anda tidak cukup untuk memberi tip".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rating.isShowing());
        // The refusal keeps the dialog open and the order at status "5".
        assertEquals("5", order.optString("status"));
        assertEquals(20000, user.balance);
        assertEquals(mutations, StandIns.backend().store().table("mutasi_saldo").size());

        // A second tap on the chosen tip takes it back; another one fits the balance.
        rating.findViewById(R.id.tip6).performClick();
        // tip5 is 15000: 20000 - 15000 = 5000 left.
        rating.findViewById(R.id.tip5).performClick();
        submit(rating);
        StandIns.idleUntil(() -> "6".equals(order.optString("status")));
        assertEquals(15000, order.optLong("tip_nominal"));
        assertEquals(5000, user.balance);
        // The app shows the balance the backend reports when the Dashboard comes back.
        assertEquals("20000", _sessionManager.getValue(dashboard, "BALLANCE"));
        // The session's BALLANCE still holds 20000; pausing and resuming reloads it from the
        // backend.
        controller.pause().resume();
        StandIns.idleUntil(() -> "5000".equals(_sessionManager.getValue(dashboard, "BALLANCE")));
        // Shown with comma grouping.
        assertEquals("Rp 5,000", ((TextView) dashboard.findViewById(R.id.txtSaldo)).getText().toString());
    }

    @Test
    public void aRowTitleOffersToBlockOnlyADriverAndWantsAReason() throws Exception {
        // The block itself (a reason given, the Blocked list) is AccountTest's job 11.
        order("901", "6", "1", "2001", 0);
        // Category "6" with a partner name: the title shows nama_mitra instead of a driver.
        order("902", "6", "6", "-", 1).put("nama_mitra", "Laundry Bersih");
        // Status "3" with driver "-" gets the broadcast title.
        order("903", "3", "1", "-", 2);
        RecyclerView all = history(StandIns.login("081234567890"));

        row(all, "Laundry - Laundry Bersih").findViewById(R.id.txtCategory).performClick();
        // Tapping a laundry title only shows a toast.
        assertEquals("Opsi tidak berlaku untuk layanan Laundry", ShadowToast.getTextOfLatestToast());
        Dialog before = ShadowDialog.getLatestDialog();
        row(all, "mirotoBike - Broadcast order").findViewById(R.id.txtCategory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast row opens no dialog: the latest dialog is still the earlier one.
        assertEquals(before, ShadowDialog.getLatestDialog());

        row(all, "#901").findViewById(R.id.txtCategory).performClick();
        // The block dialog is told apart by its txt_note field.
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_note) != null);
        Dialog block = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) block.findViewById(R.id.txt_content)).getText().toString().startsWith("Blokir driver Rahmat Hidayat?"));
        block.findViewById(R.id.btnYa).performClick();
        // Confirming without a reason only shows a toast: the dialog stays, nothing is blocked and
        // no screen starts.
        StandIns.idleUntil(() -> "Tuliskan alasan memblokir driver ini".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(block.isShowing());
        assertTrue(StandIns.backend().store().table("blocked_drivers").isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /**
     * An order of user 1001 as the driver side leaves it, placed 30 - n minutes ago (a higher n is
     * newer; the lists show the newest first). driverId "-" = no driver took it.
     */
    public static JSONObject order(String id, String status, String category, String driverId, int n) {
        try {
            // order_time and finish_time both get this time; finishedHoursAgo moves finish_time
            // alone.
            String time = Store.now().minusMinutes(30 - n).format(Store.DATE_TIME);
            JSONObject o = new JSONObject().put("id", id).put("order_id", id).put("client_id", "1001")
                    .put("driver_id", driverId).put("category", category).put("status", status)
                    .put("from_address", "Jl. T. Nyak Arief No. " + id).put("to_address", "Pasar Aceh")
                    .put("metode_bayar", "Tunai").put("tarif_final", 30000).put("jasa_harga", 0)
                    .put("order_time", time).put("finish_time", time);
            // The object itself goes into the store, so tests see the backend's changes to it
            // through the returned reference.
            StandIns.backend().store().table("orders").add(o);
            return o;
        } catch (Exception e) {
            // put throws a checked JSONException; it fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    static JSONObject finishedHoursAgo(JSONObject order, int hours) {
        try {
            // Overwrites finish_time only and returns the same order, so further puts can chain.
            return order.put("finish_time", Store.now().minusHours(hours).format(Store.DATE_TIME));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens (again) the Dashboard's "Order History" panel, which loads the running orders; its list. */
    public static RecyclerView orderHistory(Dashboard dashboard) {
        BottomNavigationView nav = dashboard.findViewById(R.id.nav_view);
        // Selecting the dashboard item first makes the transaction item a new selection, so the
        // panel reloads even when it was already shown.
        nav.setSelectedItemId(R.id.menuDashboard);
        nav.setSelectedItemId(R.id.menuTransaksi);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_transaksi);
        // Waits for at least one laid-out row, so callers need an order in the store that the
        // panel lists.
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /** From the "Order History" panel to the full history screen; its list once loaded. */
    public static RecyclerView history(Dashboard dashboard) {
        ((BottomNavigationView) dashboard.findViewById(R.id.nav_view)).setSelectedItemId(R.id.menuTransaksi);
        dashboard.findViewById(R.id.history_transaksi).performClick();
        RecyclerView list = StandIns.next(RiwayatTransaksi.class).findViewById(R.id.recycler_view_transaksi);
        // Waits for at least one laid-out row.
        StandIns.idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** Taps the finished order's row of the panel; the rating dialog it opens. */
    static Dialog openRating(RecyclerView active, String title) {
        row(active, title).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // tip1 belongs only to the rating dialog, which tells it from other dialogs.
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.tip1) != null);
        return dialog;
    }

    /** Sends the rating dialog, past the screen's guard against double taps. */
    static void submit(Dialog rating) {
        // Two seconds of idle time get past the double-tap guard before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rating.findViewById(R.id.submitrating).performClick();
    }

    /** Rates a finished order without a tip and waits until the panel dropped it. */
    static void rate(RecyclerView active, String title, int stars) {
        Dialog dialog = openRating(active, title);
        ((RatingBar) dialog.findViewById(R.id.rating_finish)).setRating(stars);
        submit(dialog);
        // The row is gone once find() no longer sees the title anywhere in the list.
        StandIns.idleUntil(() -> !dialog.isShowing() && find(active, title) == null);
    }

    /** This Dashboard's "rate the app" prompt, if it is shown (Dashboards of earlier tests still get the broadcasts). */
    static Dialog ratingPrompt(Dashboard dashboard) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Unwraps ContextWrapper layers until the Dashboard or a plain context is reached;
            // only prompts owned by this Dashboard count.
            Context owner = dialog.getContext();
            while (owner != dashboard && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            // The prompt is recognised by a shown text ending in its label.
            if (owner == dashboard && dialog.isShowing() && find(dialog.getWindow().getDecorView(), "Beri Penilaian") != null) {
                return dialog;
            }
        }
        return null;
    }

    static Dialog reportDialog() {
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_laporan) != null);
        return ShadowDialog.getLatestDialog();
    }

    public static String status(View row) {
        return ((TextView) row.findViewById(R.id.txtStatus)).getText().toString();
    }

    /** The row of a list showing this title, or a "… #id" time line ending with it. */
    public static View row(RecyclerView list, String text) {
        StandIns.idleUntil(() -> find(list, text) != null);
        // Climbs from the matched text view up to the list's direct child, which is the whole row.
        View view = find(list, text);
        while (view.getParent() != list) view = (View) view.getParent();
        return view;
    }

    /** The shown text view under root whose text is, or ends with, this text; or null. */
    public static View find(View root, String text) {
        // Hidden or gone views and everything under them are skipped, so text inside a hidden
        // button container is not matched.
        if (root.getVisibility() != View.VISIBLE) return null;
        // endsWith lets "#504" match a longer time line; the first match in depth-first order
        // wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().endsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
