/*
 * Drives the pickup-truck order flow end to end under Robolectric, from the dashboard grid through
 * to the screens a customer sees once a driver accepts. The pickup point comes from the device
 * location and the destination from autocomplete, and the goods text is typed into txt_item. After
 * the order is placed, the test checks the backend order record, the customer_request entry, the
 * active-order screen and the goods detail screen. Each step needs the one before it: the fare is
 * read only once btnOrder shows, and the new order is found by comparing against the newest order
 * id taken before the tap.
 */
package id.miroto.client.miroto_pickup;

import static id.miroto.client.OrderSteps.accept;
import static id.miroto.client.OrderSteps.deviceAt;
import static id.miroto.client.OrderSteps.newestOrder;
import static id.miroto.client.OrderSteps.openFromGrid;
import static id.miroto.client.OrderSteps.ordered;
import static id.miroto.client.OrderSteps.pick;
import static id.miroto.client.OrderSteps.tapLater;
import static id.miroto.client.OrderSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import id.miroto.client.R;
import id.miroto.client.ShadowPlacesGeocoder;
import id.miroto.client.StandIns;
import id.miroto.client._global_function;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.active_order.DetailBelanja;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;

/**
 * The geocoder shadow supplies the address lookups that the pickup field is waited on for below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class MirotoPickupTest {

    private static final String GOODS = "1 lemari, 2 kasur dan 5 kardus pakaian";

    @Test
    public void job24_ordersAPickupTruckUntilADriverAccepts() throws Exception {
        // Logs in with the shared test number, taps the "mirotoPickup" grid entry and gets back
        // the opened MirotoPickup activity.
        MirotoPickup screen = openFromGrid(StandIns.login("081234567890"), "mirotoPickup", MirotoPickup.class);
        // The goods are loaded where the phone is (the map centred on it), and go to the campus.
        deviceAt(5.5536, 95.3172);
        // Recentres the map on the device; idling the main looper for one second lets delayed work
        // from that run before btnFrom reads the position.
        screen.findViewById(R.id.toMyLocation).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.btnFrom).performClick();
        // Polls until the pickup address, filled in after btnFrom, carries the geocoded place
        // name.
        StandIns.idleUntil(() -> text(screen, R.id.txtLokasiJemput).startsWith("Masjid Raya Baiturrahman"));
        pick((DelayAutoCompleteTextView) screen.findViewById(R.id.txtLokasiTujuan), "syiah kuala", "Universitas Syiah Kuala");
        // btnOrder is waited on before anything is read, so the fare shown in txtTarif belongs to
        // the chosen route.
        StandIns.idleUntil(() -> screen.findViewById(R.id.btnOrder).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.keteranganContainer).getVisibility());
        // getNumberCurrency turns the displayed fare into the form checked against the order's
        // stored tarif below.
        String tarif = _global_function.getNumberCurrency(text(screen, R.id.txtTarif));

        ((EditText) screen.findViewById(R.id.txt_item)).setText(GOODS);
        // Taking the newest order id before the tap lets ordered(before) tell the order this tap
        // creates apart from any older one.
        String before = newestOrder().optString("order_id");
        tapLater(screen.findViewById(R.id.btnOrder));
        JSONObject order = ordered(before);
        assertEquals("8", order.getString("category"));
        assertEquals("pickup", order.getString("type"));
        // Driver 2005 is the driver expected to receive this request.
        assertEquals("2005", order.getString("driver_id"));
        assertEquals(tarif, order.getString("tarif"));
        assertEquals(GOODS, order.getString("jasa_desc"));
        // The request sits under the customer id 1001 and the order id; it must carry the driver's
        // vehicle make and the same goods text as the order.
        JSONObject request = (JSONObject) StandIns.firebase().get("customer_request/1001/" + order.getString("order_id"));
        assertEquals("Mitsubishi L300", request.getString("driver_merk_kendaraan"));
        assertEquals(GOODS, request.getString("order_jasa_desc"));

        ActiveOrder active = accept(order);
        // Both the category label and the details button are awaited, so the plate number is read
        // only after the accepted order has loaded.
        StandIns.idleUntil(() -> text(active, R.id.txtCategory).equals("mirotoPickup")
                && active.findViewById(R.id.btn_details).getVisibility() == View.VISIBLE);
        assertEquals("BL 8899 GH", text(active, R.id.txt_nopol));
        active.findViewById(R.id.btn_details).performClick();
        // The details tap opens DetailBelanja, which must show the goods as its item list and the
        // pickup address.
        DetailBelanja detail = StandIns.next(DetailBelanja.class);
        assertEquals("Item Barang", text(detail, R.id.title));
        assertEquals(GOODS, text(detail, R.id.txt_item));
        assertTrue(text(detail, R.id.txt_alamat).startsWith("Masjid Raya Baiturrahman"));
    }
}
