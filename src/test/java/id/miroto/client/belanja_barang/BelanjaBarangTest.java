/*
 * Walks a shopping order from the Dashboard grid to a driver's acceptance using the OrderSteps
 * helpers. The device position fills the destination, and a place picked from the autocomplete
 * sets the pickup. Once the order button shows, the fare and item field are checked. A
 * one-character list is refused with a toast, and the newest order id is unchanged afterwards. The
 * full list is then checked in the order row (category "4", jasa_desc) and in the Firebase
 * customer_request entry. After acceptance, ActiveOrder's details button opens DetailBelanja with
 * the list and the shop address.
 */
package id.miroto.client.belanja_barang;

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

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import id.miroto.client.R;
import id.miroto.client.ShadowPlacesGeocoder;
import id.miroto.client.StandIns;
import id.miroto.client._global_function;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.active_order.DetailBelanja;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class BelanjaBarangTest {

    /**
     * One comma-separated list, compared verbatim in the backend order, the Firebase request and
     * the detail screen.
     */
    private static final String LIST = "2 kg beras, 1 liter minyak goreng, 1 papan telur";

    @Test
    public void job23_ordersShoppingWithItsListUntilADriverAccepts() throws Exception {
        BelanjaBarang screen = openFromGrid(StandIns.login("081234567890"), "mirotoShop", BelanjaBarang.class);
        // The phone is at home by the Museum Tsunami: that is where the shopping goes.
        deviceAt(5.5477, 95.3152);
        // The destination is filled from the device position, so the test waits on the field's
        // text rather than reading it at once.
        StandIns.idleUntil(() -> text(screen, R.id.txtLokasiTujuan).startsWith("Museum Tsunami Aceh"));
        // Types "pasar aceh" and picks the "Pasar Aceh" suggestion; the stored from_address then
        // begins with "Pasar Aceh, ", so the chosen place carries more text after its name.
        pick((DelayAutoCompleteTextView) screen.findViewById(R.id.txtLokasiJemput), "pasar aceh", "Pasar Aceh");
        StandIns.idleUntil(() -> screen.findViewById(R.id.btnOrder).getVisibility() == View.VISIBLE);
        // The expected fare goes through the app's own FormatRupiah, so the check follows whatever
        // format that produces for 8000.
        assertEquals(_global_function.FormatRupiah("8000"), text(screen, R.id.txtTarif));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_item).getVisibility());

        // A list too short to shop by is refused before anything is sent.
        ((EditText) screen.findViewById(R.id.txt_item)).setText("-");
        // Records the newest order id before the refused tap, so the later equality shows the tap
        // created no order.
        String before = newestOrder().optString("order_id");
        tapLater(screen.findViewById(R.id.btnOrder));
        assertEquals("Pastikan item belanja kamu sudah benar", ShadowToast.getTextOfLatestToast());
        assertEquals(before, newestOrder().optString("order_id"));

        ((EditText) screen.findViewById(R.id.txt_item)).setText(LIST);
        tapLater(screen.findViewById(R.id.btnOrder));
        // Given the earlier id, ordered returns the order this tap produced.
        JSONObject order = ordered(before);
        assertEquals("4", order.getString("category"));
        assertEquals(LIST, order.getString("jasa_desc"));
        assertTrue(order.getString("from_address").startsWith("Pasar Aceh, "));
        assertTrue(order.getString("to_address").startsWith("Museum Tsunami Aceh"));
        // The Firebase request sits under customer_request/<client 1001>/<order id> and carries
        // the list as order_jasa_desc.
        JSONObject request = (JSONObject) StandIns.firebase().get("customer_request/1001/" + order.getString("order_id"));
        assertEquals(LIST, request.getString("order_jasa_desc"));

        ActiveOrder active = accept(order);
        // Waits for both the category text and the details button, since the details tap below
        // needs the button visible.
        StandIns.idleUntil(() -> text(active, R.id.txtCategory).equals("mirotoShop")
                && active.findViewById(R.id.btn_details).getVisibility() == View.VISIBLE);
        active.findViewById(R.id.btn_details).performClick();
        DetailBelanja detail = StandIns.next(DetailBelanja.class);
        assertEquals("Item Belanja", text(detail, R.id.title));
        assertEquals(LIST, text(detail, R.id.txt_item));
        // The detail screen labels the pickup as the place to shop from and shows its address.
        assertEquals("Belanja Dari", text(detail, R.id.from_text));
        assertTrue(text(detail, R.id.txt_alamat).startsWith("Pasar Aceh, "));
    }
}
