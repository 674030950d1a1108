/*
 * Drives ride orders from the Dashboard's service grid to a driver's acceptance. quote opens a
 * service, gives the phone a GPS fix at the pick-up and picks the destination from the
 * autocomplete suggestions, then waits for the fare. order taps Order and waits for three things:
 * a new backend row, its Firebase request and the searching dialog. accept writes confirm_status
 * "1" as a driver would and confirms the dialog that follows. The tests share the backend's orders
 * table: newestOrder returns its last row. Because those rows are the store's own objects, a row
 * fetched earlier also shows later status changes, as the first, cancelled and attempt rows do.
 */
package id.miroto.client.antar_penumpang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.ShadowPlacesGeocoder;
import id.miroto.client.StandIns;
import id.miroto.client._global_function;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.autocomplete.AutocompleteModel;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class AntarPenumpangTest {

    @Test
    public void ordersAMotorbikeRideFromTheGridUntilADriverAccepts() throws Exception {
        AntarPenumpang screen = quote(StandIns.login("081234567890"), "mirotoBike");
        assertEquals("Masjid Raya Baiturrahman, Jl. Moh. Jam", text(screen, R.id.txtLokasiJemput));
        // Comparing against FormatRupiah keeps the test free of the currency formatting's exact
        // spelling.
        assertEquals(_global_function.FormatRupiah("8500"), text(screen, R.id.txtTarif));
        assertEquals("Jarak : 3.1 Km", text(screen, R.id.txtJarakTempuh));

        JSONObject order = order(screen);
        assertEquals("2001", order.getString("driver_id"));
        assertEquals("Saldo", order.getString("metode_bayar"));
        assertEquals("8500", order.getString("tarif_final"));
        JSONObject request = (JSONObject) StandIns.firebase().get("customer_request/1001/" + order.getString("order_id"));
        // "-" means no driver has answered yet; accept later writes "1" here.
        assertEquals("-", request.getString("confirm_status"));
        assertTrue(request.getString("order_to_address").startsWith("Terminal Batoh, "));
        // The driver's node carries the new order id, which is how driver 2001 learns about it.
        assertEquals(order.getString("order_id"), ((JSONObject) StandIns.firebase().get("drivers/2001")).getString("order_id"));

        ActiveOrder active = accept(screen, order);
        StandIns.idleUntil(() -> text(active, R.id.status_driver).equals("Sedang dalam proses, driver menuju lokasi jemput"));
        assertEquals("Rahmat Hidayat", text(active, R.id.nama_driver));
        assertEquals("BL 4321 AB", text(active, R.id.txt_nopol));
        assertEquals("mirotoBike", text(active, R.id.txtCategory));
        // The order screen finishes itself after handing over to ActiveOrder.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ordersACarOfTheChosenSize() throws Exception {
        AntarPenumpang screen = quote(StandIns.login("081234567890"), "mirotoCar");
        View sizes = screen.findViewById(R.id.carSizeContainer);
        // For mirotoCar the size selector is shown, and the base fare is 20500.
        assertEquals(View.VISIBLE, sizes.getVisibility());
        assertEquals(_global_function.FormatRupiah("20500"), text(screen, R.id.txtTarif));

        ((Spinner) screen.findViewById(R.id.txtCarSize)).setSelection(1);
        // The fare is recalculated asynchronously, so the test waits instead of reading it at
        // once.
        StandIns.idleUntil(() -> text(screen, R.id.txtTarif).equals(_global_function.FormatRupiah("26500")));

        JSONObject order = order(screen);
        assertEquals("xl", order.getString("car_size"));
        assertEquals("mobil", order.getString("type"));
        assertEquals("26500", order.getString("tarif_final"));
        assertEquals("2002", order.getString("driver_id"));

        ActiveOrder active = accept(screen, order);
        StandIns.idleUntil(() -> text(active, R.id.nama_driver).equals("Teuku Fadli"));
        assertEquals("mirotoCar", text(active, R.id.txtCategory));
    }

    @Test
    public void voucherAndCoinsLowerTheFareTheServerCharges() throws Exception {
        StandIns.backend().store().user("1001").coin = 2700;
        AntarPenumpang screen = quote(StandIns.login("081234567890"), "mirotoBike");

        // Coins are spent in steps of 500.
        screen.findViewById(R.id.btnCoin).performClick();
        assertEquals(_global_function.FormatRupiah("6000"), text(screen, R.id.txtTarif));

        voucher(screen, "LEBARAN24");
        // The refused voucher leaves the fare at 6000.
        assertEquals("Voucher LEBARAN24 sudah tidak berlaku", ShadowToast.getTextOfLatestToast());
        assertEquals(_global_function.FormatRupiah("6000"), text(screen, R.id.txtTarif));

        voucher(screen, "hemat5");
        assertEquals("Disc : " + _global_function.FormatRupiah("5000"), text(screen, R.id.btnVoucher));
        // 8500 - 5000 voucher - 2500 coins = 1000; the struck-through price keeps the original
        // 8500.
        assertEquals(_global_function.FormatRupiah("1000"), text(screen, R.id.txtTarif));
        assertEquals(_global_function.FormatRupiah("8500"), text(screen, R.id.txtTarifStrike));

        JSONObject order = order(screen);
        // The server stores each part of the discount separately, so it charges the reduced fare
        // itself.
        assertEquals("8500", order.getString("tarif"));
        assertEquals("5000", order.getString("diskon_voucher"));
        assertEquals("2500", order.getString("potongan_coin"));
        assertEquals("1000", order.getString("tarif_final"));
        assertEquals("HEMAT5", order.getString("kode_voucher"));
    }

    @Test
    public void aDeclinedRequestGoesToAnotherDriver() throws Exception {
        AntarPenumpang screen = quote(StandIns.login("081234567890"), "mirotoBike");
        JSONObject first = order(screen);
        String firstRequest = "customer_request/1001/" + first.getString("order_id");

        // "0" is a decline from driver 2001.
        StandIns.firebase().update(firstRequest, Map.of("confirm_status", "0"));
        // A node appearing for driver 2003 shows that the app has sent the request on to another
        // driver.
        StandIns.idleUntil(() -> StandIns.firebase().get("drivers/2003") != null);
        JSONObject second = newestOrder();
        assertEquals("2003", second.getString("driver_id"));
        // The new order excludes the driver who declined.
        assertEquals("2001", second.getString("driver_exception"));
        // first was fetched before the decline and now reads "4", because it is the store's own
        // row.
        assertEquals("4", first.getString("status"));
        assertNull(StandIns.firebase().get(firstRequest));
        // accept updates this request, so it must exist first.
        StandIns.idleUntil(() -> StandIns.firebase().get("customer_request/1001/" + second.optString("order_id")) != null);

        ActiveOrder active = accept(screen, second);
        StandIns.idleUntil(() -> text(active, R.id.nama_driver).equals("Zulkifli Ahmad"));
    }

    @Test
    public void cancellingWhileSearchingAndAfterTheCountdown() throws Exception {
        AntarPenumpang screen = quote(StandIns.login("081234567890"), "mirotoBike");
        JSONObject cancelled = order(screen);
        searchDialog().findViewById(R.id.btn_batal).performClick();
        String request = "customer_request/1001/" + cancelled.getString("order_id");
        // A cancel shows as three things: the toast, the driver's order_id replaced by
        // "cancelled", and the request node removed.
        StandIns.idleUntil(() -> "Order dibatalkan".equals(ShadowToast.getTextOfLatestToast())
                && "cancelled".equals(((JSONObject) StandIns.firebase().get("drivers/2001")).optString("order_id"))
                && StandIns.firebase().get(request) == null);
        assertEquals("3", cancelled.getString("status"));
        assertEquals("in request", cancelled.getString("ket_batal"));

        // Nobody answers: two more attempts, the third a broadcast, then the search times out.
        JSONObject attempt = order(screen);
        // The broadcast_order value each attempt must carry: the first two go to one driver, the
        // third is broadcast.
        for (String broadcast : List.of("0", "0", "1")) {
            assertEquals(broadcast, attempt.getString("broadcast_order"));
            String id = attempt.getString("order_id");
            // Moves the paused looper's clock 31 seconds without real waiting, so the attempt's
            // wait for an answer runs out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            // After the broadcast attempt no new order is made; the search ends with the timeout
            // checked below.
            if (broadcast.equals("1")) break;
            // The next attempt counts only once it has a new order id and its request is in
            // Firebase.
            StandIns.idleUntil(() -> !newestOrder().optString("order_id").equals(id)
                    && StandIns.firebase().get("customer_request/1001/" + newestOrder().optString("order_id")) != null);
            // The attempt that ran out is marked "3", the same status a cancel gives.
            assertEquals("3", attempt.getString("status"));
            attempt = newestOrder();
        }
        String last = "customer_request/1001/" + attempt.getString("order_id");
        // On timeout the toast shows, and both the driver node and the last request are removed.
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Timeout, tidak ada respon dari driver")
                && StandIns.firebase().get("drivers/2001") == null && StandIns.firebase().get(last) == null);
        assertEquals("timeout", attempt.getString("ket_batal"));
    }

    @Test
    public void saldoPaymentBeyondTheBalanceIsRefused() throws Exception {
        // A balance of 5000 is below the 8500 fare.
        StandIns.backend().store().user("1001").balance = 5000;
        AntarPenumpang screen = quote(StandIns.login("081234567890"), "mirotoBike");
        Spinner payment = screen.findViewById(R.id.txtMetodeBayar);
        assertEquals("Tunai", payment.getSelectedItem());

        // The second method is the balance payment that the refusal toast names.
        payment.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int orders = StandIns.backend().store().table("orders").size();
        // Cleared so that the wait below can only be met by a toast from this tap.
        ShadowToast.reset();
        screen.findViewById(R.id.btnOrder).performClick();
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saldo anda tidak mencukupi untuk order ini, silahkan pilih metode pembayaran lain",
                ShadowToast.getTextOfLatestToast());
        assertEquals(orders, StandIns.backend().store().table("orders").size());
    }

    // ---- the steps the tests share ----------------------------------------------------------

    /**
     * Opens the service from the Dashboard grid with the phone at the Masjid Raya (the pick-up
     * fills in from the location), searches "terminal batoh" as the destination, picks the
     * suggestion and waits for the quote.
     */
    static AntarPenumpang quote(Dashboard dashboard, String service) {
        AntarPenumpang screen = openFromGrid(dashboard, service);
        // The fix is at the pick-up place's coordinates; the geocoder answers points within 1 km
        // of a place.
        deviceAt(5.5536, 95.3172);
        StandIns.idleUntil(() -> text(screen, R.id.txtLokasiJemput).startsWith("Masjid Raya Baiturrahman"));

        DelayAutoCompleteTextView tujuan = screen.findViewById(R.id.txtLokasiTujuan);
        tujuan.requestFocus();
        tujuan.setText("terminal batoh");
        // Advances the looper past the field's typing delay so that the suggestion search starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // Exactly one suggestion, for Terminal Batoh, must have arrived.
        StandIns.idleUntil(() -> tujuan.getAdapter().getCount() == 1
                && ((AutocompleteModel) tujuan.getAdapter().getItem(0)).getNama().equals("Terminal Batoh"));
        // The listener is called directly with position 0 and no parent or view, so it has to work
        // from the position alone.
        tujuan.getOnItemClickListener().onItemClick(null, null, 0, 0);

        // The Order button appears only once the quote has arrived.
        StandIns.idleUntil(() -> screen.findViewById(R.id.btnOrder).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Taps the Dashboard's service grid cell with this title; returns the order screen it opens. */
    static AntarPenumpang openFromGrid(Dashboard dashboard, String title) {
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        // Cells appear after the grid's data loads; only laid-out children are searched, so a cell
        // not on screen is not found.
        StandIns.idleUntil(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.kategori_text)).getText().toString().equals(title)) {
                cell.findViewById(R.id.container).performClick();
                return StandIns.next(AntarPenumpang.class);
            }
        }
        // Fails the test when no visible cell carries the title.
        throw new AssertionError("no grid cell " + title);
    }

    /** A GPS fix, as the phone's location service gives it. */
    static void deviceAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the app's location listeners, and the idle that
        // follows delivers any work it posted.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Order; returns the order the backend stored, once its request is in Firebase. */
    static JSONObject order(AntarPenumpang screen) {
        // The newest order id before the tap; the wait below needs a different one.
        String before = newestOrder().optString("order_id");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.btnOrder).performClick();
        // An order counts as placed only when the new row, its Firebase request and the searching
        // dialog all exist.
        StandIns.idleUntil(() -> !newestOrder().optString("order_id").equals(before)
                && StandIns.firebase().get("customer_request/1001/" + newestOrder().optString("order_id")) != null
                && searchDialog() != null);
        return newestOrder();
    }

    /** The driver side accepts; the user confirms the driver-found dialog. */
    static ActiveOrder accept(AntarPenumpang screen, JSONObject order) {
        // Written as driver 2001's phone would answer.
        StandIns.firebase().update("customer_request/1001/" + order.optString("order_id"), Map.of("confirm_status", "1"));
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_lanjut) != null);
        // The driver-found dialog must show the driver's name from the order row.
        assertEquals(order.optString("nama_lengkap"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nama_driver)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_lanjut).performClick();
        return StandIns.next(ActiveOrder.class);
    }

    /** The "searching for a driver" dialog, if it is showing. */
    static Dialog searchDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The searching dialog is recognised by its cancel button and counts only while it is
        // showing.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_batal) != null ? dialog : null;
    }

    static void voucher(AntarPenumpang screen, String code) {
        screen.findViewById(R.id.btnVoucher).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_voucher)).setText(code);
        // Cleared so that the wait below sees the toast from this check and not an earlier one.
        ShadowToast.reset();
        dialog.findViewById(R.id.btnCheck).performClick();
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    static JSONObject newestOrder() {
        // Locks the store object so that the size and the last element are read from the same
        // state of the list.
        synchronized (StandIns.backend().store()) {
            List<JSONObject> orders = StandIns.backend().store().table("orders");
            // Throws if the orders table is empty.
            return orders.get(orders.size() - 1);
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
