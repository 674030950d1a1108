/*
 * Robolectric tests drive the multi-stop goods screen, KirimBarangMulti, from the Dashboard grid
 * until a driver accepts the order. open() logs in and opens the screen with the phone fixed at
 * one position, stop() types one destination row, and fare() enters a price through the fare
 * dialog. The first test checks that the order the backend stores and the request written to
 * Firebase carry the same stop list, then follows the accepted order into its detail screen. The
 * second checks how stops are counted, dropped, kept after the screen closes and reset; it reuses
 * the dashboard field that open() sets to reopen the screen.
 */
package id.miroto.client.kirim_barang;

import static id.miroto.client.OrderSteps.accept;
import static id.miroto.client.OrderSteps.deviceAt;
import static id.miroto.client.OrderSteps.newestOrder;
import static id.miroto.client.OrderSteps.openFromGrid;
import static id.miroto.client.OrderSteps.ordered;
import static id.miroto.client.OrderSteps.tapLater;
import static id.miroto.client.OrderSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.ShadowPlacesGeocoder;
import id.miroto.client.StandIns;
import id.miroto.client._global_function;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.active_order.DetailMultiSend;

/**
 * ShadowPlacesGeocoder takes the place of the geocoder class it shadows for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class KirimBarangMultiTest {

    @Test
    public void job22_sendsGoodsToTwoAddressesForATypedFare() throws Exception {
        KirimBarangMulti screen = open();
        stop(screen, 0, "081311112222", "Rina Marlina", "Jl. T. Nyak Arief No. 7", "Dokumen kontrak");
        screen.findViewById(R.id.increase_item).performClick();
        stop(screen, 1, "085277778888", "Hasan Basri", "Jl. Diponegoro No. 3", "Sekotak kue");
        // Both rows are filled, so the counter reads 2.
        assertEquals("Destinasi : 2 tujuan", text(screen, R.id.txtJumlahTujuan));

        fare(screen, "25000");
        // The typed amount is shown in the same Rupiah format that _global_function.FormatRupiah
        // gives for "25000".
        assertEquals(_global_function.FormatRupiah("25000"), text(screen, R.id.txtTarif));
        // The voucher is checked against the fare just typed.
        screen.findViewById(R.id.btnVoucher).performClick();
        // The voucher form is the dialog opened last, by the tap on btnVoucher.
        Dialog voucher = ShadowDialog.getLatestDialog();
        ((EditText) voucher.findViewById(R.id.txt_voucher)).setText("HEMAT5");
        voucher.findViewById(R.id.btnCheck).performClick();
        // The voucher check finishes asynchronously, so the test waits for the button label to
        // begin with "Disc" before reading the fare.
        StandIns.idleUntil(() -> text(screen, R.id.btnVoucher).startsWith("Disc"));
        // Worked number: 25000 typed, 20000 shown after HEMAT5, so the voucher takes 5000 off.
        assertEquals(_global_function.FormatRupiah("20000"), text(screen, R.id.txtTarif));

        // The newest order id before the tap lets ordered() wait for an order that is not this
        // one.
        String before = newestOrder().optString("order_id");
        tapLater(screen.findViewById(R.id.btnOrder));
        JSONObject order = ordered(before);
        assertEquals("31", order.getString("category"));
        // tarif keeps the fare as typed, and tarif_final keeps it after the voucher.
        assertEquals("25000", order.getString("tarif"));
        assertEquals("20000", order.getString("tarif_final"));
        // With several stops, to_address holds the stop-count label instead of a single street
        // address.
        assertEquals("Destinasi : 2 tujuan", order.getString("to_address"));
        assertTrue(order.getString("from_address").startsWith("Masjid Raya Baiturrahman"));
        // jasa_desc is a JSON array in string form, one object per stop in the order they were
        // entered, so index 1 is the second stop.
        JSONArray stops = new JSONArray(order.getString("jasa_desc"));
        assertEquals(2, stops.length());
        assertEquals("Hasan Basri", stops.getJSONObject(1).getString("nama_penerima"));
        assertEquals("Jl. Diponegoro No. 3", stops.getJSONObject(1).getString("alamat"));
        // The request is stored under customer_request/1001/<order_id>, and its order_jasa_desc
        // must equal the stored order's jasa_desc string exactly.
        JSONObject request = (JSONObject) StandIns.firebase().get("customer_request/1001/" + order.getString("order_id"));
        assertEquals(order.getString("jasa_desc"), request.getString("order_jasa_desc"));

        ActiveOrder active = accept(order);
        // The stops are cleared once a driver has the order.
        assertEquals("Destinasi : 0 tujuan", text(screen, R.id.txtJumlahTujuan));
        // ActiveOrder fills its views asynchronously, so the test waits for both the category
        // label and the visible details button.
        StandIns.idleUntil(() -> text(active, R.id.txtCategory).equals("mirotoExpress")
                && active.findViewById(R.id.btn_details).getVisibility() == View.VISIBLE);
        active.findViewById(R.id.btn_details).performClick();
        DetailMultiSend detail = StandIns.next(DetailMultiSend.class);
        RecyclerView rows = detail.findViewById(R.id.recycler);
        // The detail list lays out its rows later, so the test waits for two children before
        // reading the second one.
        StandIns.idleUntil(() -> rows.getChildCount() == 2);
        assertEquals("Sekotak kue", ((TextView) rows.getChildAt(1).findViewById(R.id.deskripsi)).getText().toString());
    }

    @Test
    public void stopsAreKeptUntilResetAndOrderingWithoutAFareAsksForOne() throws Exception {
        KirimBarangMulti screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The only stop cannot be removed; a stop left blank is not counted.
        list.getChildAt(0).findViewById(R.id.btn_remove_item).performClick();
        assertEquals("Item tidak dapat di hapus.", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.increase_item).performClick();
        // The main looper is idled so the row added by the tap is laid out before the children are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        // Two rows exist, but both are blank, so none is counted.
        assertEquals("Destinasi : 0 tujuan", text(screen, R.id.txtJumlahTujuan));

        // Only the second row is filled; the first stays blank.
        stop(screen, 1, "081311112222", "Rina Marlina", "Jl. T. Nyak Arief No. 7", "Dokumen kontrak");
        // Adding a row saves the list, which drops the blank first row, moves the filled stop to
        // position 0 and appends a new blank row titled "Tujuan 2".
        screen.findViewById(R.id.increase_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving drops the blank stop: the filled one becomes the first.
        assertEquals("Rina Marlina", ((TextView) list.getChildAt(0).findViewById(R.id.txtNama)).getText().toString());
        assertEquals("Tujuan 2", ((TextView) list.getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Destinasi : 1 tujuan", text(screen, R.id.txtJumlahTujuan));

        // No fare typed yet: the backend refuses the order and the fare form opens.
        ShadowToast.reset();
        // With no fare set, the order is refused with a toast mentioning "harga" and the fare
        // dialog opens.
        tapLater(screen.findViewById(R.id.btnOrder));
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("harga"));
        Dialog fare = ShadowDialog.getLatestDialog();
        ((EditText) fare.findViewById(R.id.txt_harga)).setText("25rb");
        // "25rb" is not a plain number, so it is refused with a toast and the dialog stays open.
        fare.findViewById(R.id.btnOk).performClick();
        assertEquals("Harga tidak valid. Silahkan perbaiki inputan harga", ShadowToast.getTextOfLatestToast());
        assertTrue(fare.isShowing());

        // The stops outlive the screen, until the user resets them.
        screen.finish();
        // The screen is finished and opened again through the dashboard saved by open(); the saved
        // stop is still counted.
        KirimBarangMulti again = openFromGrid(dashboard, "mirotoExpress", KirimBarangMulti.class);
        assertEquals("Destinasi : 1 tujuan", text(again, R.id.txtJumlahTujuan));
        again.findViewById(R.id.btn_reset).performClick();
        // Reset asks for confirmation first; btnYa confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYa).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cleared = again.findViewById(R.id.recycler_view);
        // After the reset, one blank row is left and the counter is back to 0.
        assertEquals(1, cleared.getChildCount());
        assertEquals("", ((TextView) cleared.getChildAt(0).findViewById(R.id.txtNama)).getText().toString());
        assertEquals("Destinasi : 0 tujuan", text(again, R.id.txtJumlahTujuan));
    }

    /**
     * Set by open() and reused to reopen the screen from the same dashboard.
     */
    private Dashboard dashboard;

    /** From the grid with the phone at the Masjid Raya, which becomes the pick-up point. */
    private KirimBarangMulti open() {
        dashboard = StandIns.login("081234567890");
        // The Dashboard sends the phone's position; the area's services then include mirotoExpress.
        deviceAt(5.5536, 95.3172);
        KirimBarangMulti screen = openFromGrid(dashboard, "mirotoExpress", KirimBarangMulti.class);
        // The fix is given again once the screen is open, so the screen also gets a position for
        // the pick-up text that the next line waits for.
        deviceAt(5.5536, 95.3172);
        StandIns.idleUntil(() -> text(screen, R.id.txt_jemput).startsWith("Masjid Raya Baiturrahman"));
        return screen;
    }

    /** Fills one stop as a user types it: number, name, address, then the goods. */
    private static void stop(KirimBarangMulti screen, int row, String phone, String name, String address, String goods) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The row may not be laid out yet, so the test waits until the list has more children than
        // the row index.
        StandIns.idleUntil(() -> list.getChildCount() > row);
        View stop = list.getChildAt(row);
        ((EditText) stop.findViewById(R.id.txtNoHp)).setText(phone);
        ((EditText) stop.findViewById(R.id.txtNama)).setText(name);
        ((EditText) stop.findViewById(R.id.txtAlamat)).setText(address);
        ((EditText) stop.findViewById(R.id.txtDeskripsi)).setText(goods);
        // The main looper is idled so that work the text fields post runs before the caller reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fare(KirimBarangMulti screen, String amount) {
        // Tapping the fare text opens the fare dialog, which is then the latest dialog.
        screen.findViewById(R.id.txtTarif).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_harga)).setText(amount);
        dialog.findViewById(R.id.btnOk).performClick();
    }
}
