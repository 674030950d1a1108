/*
 * Robolectric tests of the laundry service. One path orders from the Dashboard grid through
 * category, partner list, partner detail and checkout until the courier accepts. The other path
 * opens an existing laundry order from the Order History tab to pay by balance, call, chat, ask
 * for delivery back, rate, cancel, and see the bill worked out from the partner's catalogue. The
 * static helpers at the end are shared. laundryAtPartner() and partnerSide() change the backend
 * store under its lock, as the partner's side would. order() taps Order and waits until the
 * backend and Firebase both hold the request. The other helpers open screens and read views.
 */
package id.miroto.client.mirotoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;

@RunWith(RobolectricTestRunner.class)
public class MirotoWashTest {

    @Test
    public void ordersLaundryWithPickupUntilTheCourierAccepts() throws Exception {
        // The phone at the Masjid Raya: the partners are listed by their distance from it.
        Dashboard dashboard = StandIns.login("081234567890");
        // The fix is given before opening, so the partner distances are measured from this point.
        deviceAt(5.5536, 95.3172);
        MirotoWash wash = openFromGrid(dashboard);
        RecyclerView kategori = wash.findViewById(R.id.kategori_recycler_view);
        // The category list loads asynchronously; the test waits for its four entries.
        StandIns.idleUntil(() -> kategori.getAdapter().getItemCount() == 4);
        View kiloan = row(kategori, 0);
        assertEquals("Kiloan", text(kiloan, R.id.kategori_text));
        kiloan.performClick();

        MirotoWashKategori list = StandIns.next(MirotoWashKategori.class);
        assertEquals("KILOAN", text(list, R.id.list_title));
        RecyclerView partners = list.findViewById(R.id.list_recycler_view);
        // Three partners are listed, nearest first, so the second row is the partner 1.1 Km away.
        StandIns.idleUntil(() -> partners.getAdapter().getItemCount() == 3);
        assertEquals("Dobi Express Peunayong", text(row(partners, 0), R.id.nama_mitra));
        View partner = row(partners, 1);
        assertEquals("Laundry Bersih Kilat", text(partner, R.id.nama_mitra));
        // The distance is shown with one decimal followed by "Km".
        assertEquals("1.1 Km", text(partner, R.id.location));
        assertEquals(View.VISIBLE, partner.findViewById(R.id.status_buka).getVisibility());
        partner.performClick();

        MirotoWashDetail detail = StandIns.next(MirotoWashDetail.class);
        RecyclerView katalog = detail.findViewById(R.id.list_katalog);
        StandIns.idleUntil(() -> katalog.getAdapter().getItemCount() == 5);
        // A catalogue row shows the name, price per unit and days to finish.
        assertEquals("# Cuci Kering Setrika : Rp 7.000 / kg (selesai 2 hari)", text(row(katalog, 0), R.id.txtKatalog));
        ((EditText) detail.findViewById(R.id.txtCatatan)).setText("3 kg pakaian, 1 bed cover");
        // With a description typed and the partner open, confirming goes on to the checkout.
        detail.findViewById(R.id.btnOrderConfirm).performClick();

        // The checkout takes the pick-up from the phone's next fix.
        MirotoWashCheckout checkout = StandIns.next(MirotoWashCheckout.class);
        // The fix must come after the checkout is open, because the checkout takes its pick-up
        // from the next fix it receives.
        deviceAt(5.5536, 95.3172);
        StandIns.idleUntil(() -> checkout.findViewById(R.id.btnOrder).getVisibility() == View.VISIBLE);
        assertEquals("3 kg pakaian, 1 bed cover", text(checkout, R.id.txt_jasa_desc));
        // The checkout fare is 8000, in FormatRupiah format.
        assertEquals(_global_function.FormatRupiah("8000"), text(checkout, R.id.txtTarif));

        JSONObject order = order(checkout);
        assertEquals("61", order.getString("category"));
        assertEquals("501", order.getString("service_id"));
        // is_draivwash_jemput "0" marks a first order, not a delivery back from the partner.
        assertEquals("0", order.getString("is_draivwash_jemput"));
        assertEquals("3 kg pakaian, 1 bed cover", order.getString("jasa_desc"));
        // The destination is the partner's address and coordinates; the pick-up is the phone's
        // position.
        assertEquals("Laundry Bersih Kilat, Jl. Teuku Umar No. 21, Setui, Banda Aceh", order.getString("to_address"));
        assertEquals("5.545,95.312", order.getString("to_latlng"));
        assertEquals("2001", order.getString("driver_id"));

        // Setting confirm_status to "1" under the request is what the screen takes as acceptance,
        // and it then shows the driver's dialog.
        StandIns.firebase().update("customer_request/1001/" + order.getString("order_id"), Map.of("confirm_status", "1"));
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_lanjut) != null);
        assertEquals("Rahmat Hidayat", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nama_driver)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_lanjut).performClick();
        // Continuing opens ActiveOrder for the same order id and finishes the checkout.
        ActiveOrder active = StandIns.next(ActiveOrder.class);
        assertEquals(order.getString("order_id"), active.getIntent().getStringExtra("ORDERID"));
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void managesALaundryOrderFromOrderHistory() throws Exception {
        // Worked number: 3 kg of 5011 at 7000 plus 1 pcs of 5014 at 25000 gives 21000 + 25000 =
        // 46000, the bill shown below.
        JSONObject laundry = laundryAtPartner("2", item("5011", 3), item("5014", 1));
        String orderId = laundry.getString("order_id");
        // One chat row in the backend and one unread Firebase message make the screen show the
        // chat text and an unread count of 1.
        StandIns.backend().store().table("chat").add(new JSONObject(Map.of("order_id", orderId, "client_id", "1001",
                "title", "Laundry Bersih Kilat", "content", "Cucian sudah kami terima", "sender", "m")));
        StandIns.firebase().set("chat_order/" + orderId + "/messages/1001/501/m1", Map.of("message", "Cucian sudah kami terima",
                "time", "1714630000", "fullname", "Laundry Bersih Kilat", "mobiles", "501", "type", "1", "readstatus", "0"));
        Dashboard dashboard = StandIns.login("081234567890");

        id.miroto.client.active_order.MirotoWash screen = openFromOrderHistory(dashboard, "mirotoWash - Laundry Bersih Kilat");
        // The screen fills asynchronously, so the test waits for the status, the chat text and the
        // unread count together.
        StandIns.idleUntil(() -> text(screen, R.id.txtStatus).equals("Sedang diproses")
                && text(screen, R.id.txt_chat).length() > 0 && text(screen, R.id.tv_unread).equals("1"));
        assertEquals("- Laundry Bersih Kilat : Cucian sudah kami terima\n", text(screen, R.id.txt_chat));
        assertEquals(_global_function.FormatRupiah("46000"), text(screen, R.id.tarif));

        // Pay by balance, the button tapped twice before the first answer: the bill is taken once.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.btn_bayar_saldo).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals("Bayar tagihan menggunakan saldo miroto sebesar " + _global_function.FormatRupiah("46000") + " ?",
                    text(confirm, R.id.txt_content));
            confirm.findViewById(R.id.btnYa).performClick();
        }
        // The second payment is answered with the "already paid" toast, and the balance button is
        // then hidden.
        StandIns.idleUntil(() -> ShadowToast.showedToast("Tagihan order ini sudah dibayar menggunakan saldo")
                && screen.findViewById(R.id.btn_bayar_saldo).getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast("Bayar saldo berhasil"));
        assertEquals("Pembayaran : Saldo", text(screen, R.id.metode_pembayaran));
        // Worked number: 150000 - 46000 = 104000, the bill taken once.
        assertEquals(104000, StandIns.backend().store().user("1001").balance);

        // Call and chat with the partner.
        button(screen, "Telepon").performClick();
        Dialog call = ShadowDialog.getLatestDialog();
        assertEquals("Hubungi via telepon ke 085277001501 ?", text(call, R.id.txt_content));
        call.findViewById(R.id.btnYa).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction()); // CALL_PHONE is never asked for
        assertEquals("tel:085277001501", dial.getDataString());
        // The chat screen receives the order id and, as TOMOBILE, the order's service_id 501.
        button(screen, "Chat").performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("id.miroto.client.chat.Chat", chat.getComponent().getClassName());
        assertEquals(orderId, chat.getStringExtra("ORDERID"));
        assertEquals("501", chat.getStringExtra("TOMOBILE"));

        // The laundry is ready: ask for it to be delivered back.
        partnerSide(laundry, "delivery_status", "3");
        id.miroto.client.active_order.MirotoWash ready = openFromOrderHistory(dashboard, "mirotoWash - Laundry Bersih Kilat");
        StandIns.idleUntil(() -> ready.findViewById(R.id.jemput_cucian).getVisibility() == View.VISIBLE);
        ready.findViewById(R.id.jemput_cucian).performClick();
        MirotoWashCheckout jemput = StandIns.next(MirotoWashCheckout.class);
        StandIns.idleUntil(() -> jemput.findViewById(R.id.btnOrder).getVisibility() == View.VISIBLE);
        // The delivery back uses the first order's to_address as its pick-up, with a note that it
        // was the earlier pick-up address.
        assertEquals("Masjid Raya Baiturrahman (Alamat penjemputan cucian sebelumnya)", text(jemput, R.id.txt_jemput));
        JSONObject delivery = order(jemput);
        assertEquals("1", delivery.getString("is_draivwash_jemput"));
        // The delivery order refers to the laundry order through draivwash_jemput_id and starts at
        // the partner.
        assertEquals(orderId, delivery.getString("draivwash_jemput_id"));
        assertEquals("Laundry Bersih Kilat, Jl. Teuku Umar No. 21, Setui, Banda Aceh", delivery.getString("from_address"));
        // jasa_desc joins the laundry description, the user's name and the payment method.
        assertEquals("Jemput cucian : 3 kg pakaian, 1 bed cover atas nama Budi Santoso, telah di bayar menggunakan saldo",
                delivery.getString("jasa_desc"));

        // Delivered: the order asks for the rating, which closes it.
        partnerSide(laundry, "delivery_status", "4");
        partnerSide(laundry, "status", "5");
        id.miroto.client.active_order.MirotoWash done = openFromOrderHistory(dashboard, "mirotoWash - Laundry Bersih Kilat");
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.submitrating) != null);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((android.widget.RatingBar) rating.findViewById(R.id.rating_finish)).setRating(5);
        ((EditText) rating.findViewById(R.id.rating_text)).setText("Wangi dan rapi");
        rating.findViewById(R.id.submitrating).performClick();
        // Submitting closes the order: the status becomes "6", the rating is stored on the order,
        // RATING_APP is saved in the session, and the order's chat node is removed from Firebase.
        StandIns.idleUntil(done::isFinishing);
        assertEquals("6", laundry.getString("status"));
        assertEquals(5, laundry.getInt("rating_driver"));
        assertEquals("1", _sessionManager.getValue(done, "RATING_APP"));
        StandIns.idleUntil(() -> StandIns.firebase().get("chat_order/" + orderId) == null);
    }

    @Test
    public void cancelsALaundryOrderWithAReasonAndGetsThePaymentBack() throws Exception {
        // Worked number: 2 kg of 5011 at 7000 = 14000, so paying leaves 150000 - 14000 = 136000.
        JSONObject laundry = laundryAtPartner("2", item("5011", 2));
        id.miroto.client.active_order.MirotoWash screen =
                openFromOrderHistory(StandIns.login("081234567890"), "mirotoWash - Laundry Bersih Kilat");
        StandIns.idleUntil(() -> screen.findViewById(R.id.btn_bayar_saldo).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_bayar_saldo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYa).performClick();
        StandIns.idleUntil(() -> text(screen, R.id.metode_pembayaran).equals("Pembayaran : Saldo"));
        assertEquals(136000, StandIns.backend().store().user("1001").balance);

        button(screen, "Batalkan Order").performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        ((EditText) cancel.findViewById(R.id.cancel_text)).setText("ok");
        cancel.findViewById(R.id.cancel_btn).performClick();
        // The reason "ok" is refused with a prompt for a reason, and the order keeps status "2".
        assertEquals("Berikan alasan pembatalan kamu...", text(ShadowDialog.getLatestDialog(), R.id.txt_content));
        assertEquals("2", laundry.getString("status"));

        ((EditText) cancel.findViewById(R.id.cancel_text)).setText("Salah pilih mitra");
        // An accepted reason cancels the order with status "3", stores the reason in ket_batal and
        // returns the 14000 to the balance.
        cancel.findViewById(R.id.cancel_btn).performClick();
        StandIns.idleUntil(screen::isFinishing);
        assertEquals("Order dibatalkan", ShadowToast.getTextOfLatestToast());
        assertEquals("3", laundry.getString("status"));
        assertEquals("Salah pilih mitra", laundry.getString("ket_batal"));
        assertEquals(150000, StandIns.backend().store().user("1001").balance);
    }

    @Test
    public void aClosedPartnerOrAnOrderWithoutDescriptionIsRefused() {
        Dashboard dashboard = StandIns.login("081234567890");
        deviceAt(5.5536, 95.3172);
        // On the laundry screen, R.id.list lists the partners directly, without going through a
        // category.
        RecyclerView partners = openFromGrid(dashboard).findViewById(R.id.list);
        // The partners of the user's zone only (not the one in Pidie), the nearest first.
        StandIns.idleUntil(() -> partners.getAdapter().getItemCount() == 3);
        View dobi = row(partners, 0);
        assertEquals("Dobi Express Peunayong", text(dobi, R.id.nama_mitra));
        // This partner is marked closed in the list already.
        assertEquals(View.VISIBLE, dobi.findViewById(R.id.status_tutup).getVisibility());

        // Its hours say open; the server's check closes it.
        dobi.performClick();
        MirotoWashDetail closed = StandIns.next(MirotoWashDetail.class);
        // The detail screen waits for the server's check, which marks the partner closed even
        // though its hours say open.
        StandIns.idleUntil(() -> closed.findViewById(R.id.status_tutup).getVisibility() == View.VISIBLE);
        ((EditText) closed.findViewById(R.id.txtCatatan)).setText("2 kg pakaian");
        closed.findViewById(R.id.btnOrderConfirm).performClick();
        assertEquals("Mohon maaf, saat ini kami sedang tutup. Silahkan order kembali saat buka", ShadowToast.getTextOfLatestToast());
        // No activity is started, so the order stops at the toast.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        row(partners, 1).performClick();
        MirotoWashDetail open = StandIns.next(MirotoWashDetail.class);
        assertEquals(View.VISIBLE, open.findViewById(R.id.status_buka).getVisibility());
        open.findViewById(R.id.btnOrderConfirm).performClick();
        assertEquals("Silahkan masukkan deskripsi cucian", ShadowToast.getTextOfLatestToast());
        // An open partner still refuses an order with an empty description.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void theBillIsCountedFromThePartnersCatalogue() throws Exception {
        // With no items counted yet, the bill is 0 and payment is refused.
        JSONObject laundry = laundryAtPartner("2");
        // The balance is set below the bill that follows, so the second payment fails.
        StandIns.backend().store().user("1001").balance = 30000;
        Dashboard dashboard = StandIns.login("081234567890");
        id.miroto.client.active_order.MirotoWash screen = openFromOrderHistory(dashboard, "mirotoWash - Laundry Bersih Kilat");
        StandIns.idleUntil(() -> screen.findViewById(R.id.btn_bayar_saldo).getVisibility() == View.VISIBLE);
        assertEquals(_global_function.FormatRupiah("0"), text(screen, R.id.tarif));
        payExpectingRefusal(screen, "Tagihan belum tersedia, mitra belum menghitung cucian anda");

        // The partner counts the laundry; an entry of another partner's catalogue does not count.
        partnerSide(laundry, "items", new JSONArray(List.of(item("5011", 2.5), item("5014", 2), item("5021", 4))));
        id.miroto.client.active_order.MirotoWash counted = openFromOrderHistory(dashboard, "mirotoWash - Laundry Bersih Kilat");
        StandIns.idleUntil(() -> text(counted, R.id.tarif).equals(_global_function.FormatRupiah("67500")));
        assertEquals("Cuci Kering Setrika 2.5 kg x Rp 7.000 = Rp 17.500\nBed Cover 2 pcs x Rp 25.000 = Rp 50.000",
                text(counted, R.id.catatan_service));
        // The balance of 30000 is less than 67500, so payment is refused, the balance is
        // unchanged, and metode_bayar stays "Tunai".
        payExpectingRefusal(counted, "Saldo anda tidak mencukupi untuk membayar tagihan Rp 67.500");
        assertEquals(30000, StandIns.backend().store().user("1001").balance);
        assertEquals("Tunai", laundry.getString("metode_bayar"));
    }

    // ---- the steps the tests share ----------------------------------------------------------

    /**
     * The laundry order the partner's side writes once the courier has brought the laundry of
     * user 1001 from the Masjid Raya to Laundry Bersih Kilat, with the partner's count of it.
     */
    static JSONObject laundryAtPartner(String deliveryStatus, JSONObject... items) throws Exception {
        // The store is locked while the order is built and added, the same lock newestOrder() and
        // partnerSide() take.
        synchronized (StandIns.backend().store()) {
            // One id from nextId() serves as both id and order_id.
            String id = StandIns.backend().store().nextId();
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("order_id", id);
            o.put("client_id", "1001");
            o.put("driver_id", "-");
            o.put("service_id", "501");
            o.put("nama_mitra", "Laundry Bersih Kilat");
            o.put("category", "6");
            o.put("order_time", "2024-05-02 08:00:00");
            o.put("from_address", "Laundry Bersih Kilat, Jl. Teuku Umar No. 21, Setui, Banda Aceh");
            o.put("from_latlng", "5.545,95.312");
            o.put("to_address", "Masjid Raya Baiturrahman");
            o.put("to_latlng", "5.5536,95.3172");
            o.put("kabupaten", "Banda Aceh");
            o.put("jasa_desc", "3 kg pakaian, 1 bed cover");
            o.put("metode_bayar", "Tunai");
            o.put("status", "2");
            o.put("delivery_status", deliveryStatus);
            // The varargs become the items array; with no items it is empty, which gives a bill of
            // 0.
            o.put("items", new JSONArray(List.of(items)));
            StandIns.backend().store().table("orders").add(o);
            return o;
        }
    }

    /** Taps "Bayar Saldo", confirms, and waits for the refusal toast. */
    static void payExpectingRefusal(Activity screen, String message) {
        // The toast record is reset so that the wait below stops on the refusal, not on an earlier
        // toast.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_bayar_saldo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYa).performClick();
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** A change the partner's (or the courier's) side makes to an order. */
    static void partnerSide(JSONObject order, String key, Object value) throws Exception {
        // The order is the same object the store's table holds, so the change is seen the next
        // time the order is read.
        synchronized (StandIns.backend().store()) {
            order.put(key, value);
        }
    }

    static JSONObject item(String katalogId, double qty) throws Exception {
        return new JSONObject().put("katalog_id", katalogId).put("qty", qty);
    }

    /** Opens the Dashboard's Order History tab and taps the row with this title. */
    static id.miroto.client.active_order.MirotoWash openFromOrderHistory(Dashboard dashboard, String title) {
        // menuTransaksi switches the Dashboard to the Order History tab.
        dashboard.findViewById(R.id.menuTransaksi).performClick();
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_transaksi);
        // The history loads asynchronously; the test waits until a row with the title is laid out,
        // then taps its container.
        StandIns.idleUntil(() -> rowTitled(list, title) != null);
        rowTitled(list, title).findViewById(R.id.layoutContainer).performClick();
        return StandIns.next(id.miroto.client.active_order.MirotoWash.class);
    }

    /**
     * Only laid-out children are searched, and null means no row has this title yet.
     */
    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.txtCategory).equals(title)) return row;
        }
        return null;
    }

    /** The button showing this text. */
    static View button(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The first Button among the matches is returned; any other matching view is skipped.
        for (View v : found) if (v instanceof android.widget.Button) return v;
        throw new AssertionError("no button " + label);
    }

    /** Taps the Dashboard's mirotoWash grid cell. */
    static MirotoWash openFromGrid(Dashboard dashboard) {
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        // The grid fills asynchronously, so the test waits for at least one cell before searching
        // by label.
        StandIns.idleUntil(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (text(cell, R.id.kategori_text).equals("mirotoWash")) {
                cell.findViewById(R.id.container).performClick();
                return StandIns.next(MirotoWash.class);
            }
        }
        throw new AssertionError("no mirotoWash in the grid");
    }

    /** A GPS fix, as the phone's location service gives it. */
    static void deviceAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix uses the GPS provider, 10 m accuracy and the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        // The main looper is idled so the location listeners run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Order; returns the order the backend stored, once its request is in Firebase. */
    static JSONObject order(MirotoWashCheckout checkout) {
        // The newest order id before the tap lets the wait below recognise the new order.
        String before = newestOrder().optString("order_id");
        // The clock is advanced two seconds before the tap so that delayed work the checkout
        // posted has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        checkout.findViewById(R.id.btnOrder).performClick();
        // The wait ends only when a new order exists, its Firebase request exists, and the waiting
        // dialog with btn_batal is showing.
        StandIns.idleUntil(() -> !newestOrder().optString("order_id").equals(before)
                && StandIns.firebase().get("customer_request/1001/" + newestOrder().optString("order_id")) != null
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_batal) != null);
        return newestOrder();
    }

    /**
     * The table is read under the store's lock; an empty orders table would throw
     * IndexOutOfBoundsException.
     */
    static JSONObject newestOrder() {
        synchronized (StandIns.backend().store()) {
            List<JSONObject> orders = StandIns.backend().store().table("orders");
            return orders.get(orders.size() - 1);
        }
    }

    /** The row at this position once the list has laid it out. */
    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until that position is laid out, hence the
        // wait.
        StandIns.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The three text() overloads read the text of a TextView from a view, a dialog or an activity.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
