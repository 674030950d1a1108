/*
 * Robolectric tests drive the single-destination goods screen, KirimBarang. quote() opens it from
 * the Dashboard grid, sets the pick-up from the phone's position and the destination from an
 * autocomplete suggestion, and returns once the Order button shows. The tests then fill the goods
 * dialog that opens with the quote. The first test follows the order into the backend, into
 * Firebase and into the accepted order's detail screen. The second test routes contact picking
 * through the nested Contacts provider and pickContact(), then checks that an order without the
 * item name is never sent.
 */
package id.miroto.client.kirim_barang;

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

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import id.miroto.client.R;
import id.miroto.client.ShadowPlacesGeocoder;
import id.miroto.client.StandIns;
import id.miroto.client._global_function;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.active_order.DetailBarang;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;

/**
 * ShadowPlacesGeocoder is installed for both tests, as in the multi-stop tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class KirimBarangTest {

    @Test
    public void job21_sendsGoodsToOneAddressUntilADriverAccepts() throws Exception {
        KirimBarang screen = quote();
        // The quote for this pick-up and destination is 8500, shown in FormatRupiah format.
        assertEquals(_global_function.FormatRupiah("8500"), text(screen, R.id.txtTarif));

        // The goods form opens with the quote.
        Dialog goods = ShadowDialog.getLatestDialog();
        type(goods, R.id.nama_barang, "Dokumen kontrak");
        type(goods, R.id.nama_pengirim, "Budi Santoso");
        type(goods, R.id.kontak_pengirim, "081234567890");
        type(goods, R.id.nama_penerima, "Rina Marlina");
        type(goods, R.id.kontak_penerima, "081399990000");
        goods.findViewById(R.id.btnSelesai).performClick();
        // Once the form is finished, the item name appears on the ordering screen.
        assertEquals("Dokumen kontrak", text(screen, R.id.barang_text));

        String before = newestOrder().optString("order_id");
        tapLater(screen.findViewById(R.id.btnOrder));
        JSONObject order = ordered(before);
        // The backend stores category "3", type "motor" and driver_id "2001" for this order.
        assertEquals("3", order.getString("category"));
        assertEquals("motor", order.getString("type"));
        assertEquals("2001", order.getString("driver_id"));
        // Even with one destination, jasa_desc is a JSON array in string form; its single object
        // holds the recipient fields typed in the form.
        JSONObject item = new JSONArray(order.getString("jasa_desc")).getJSONObject(0);
        assertEquals("Rina Marlina", item.getString("nama_penerima"));
        assertEquals("081399990000", item.getString("kontak_penerima"));
        JSONObject request = (JSONObject) StandIns.firebase().get("customer_request/1001/" + order.getString("order_id"));
        assertEquals(order.getString("jasa_desc"), request.getString("order_jasa_desc"));
        // The Firebase request's destination begins with the suggestion's name followed by a comma
        // and the rest of the address.
        assertTrue(request.getString("order_to_address").startsWith("Terminal Batoh, "));

        ActiveOrder active = accept(order);
        // The test waits until ActiveOrder shows the mirotoSend category and a visible details
        // button before tapping it.
        StandIns.idleUntil(() -> text(active, R.id.txtCategory).equals("mirotoSend")
                && active.findViewById(R.id.btn_details).getVisibility() == View.VISIBLE);
        active.findViewById(R.id.btn_details).performClick();
        DetailBarang detail = StandIns.next(DetailBarang.class);
        assertEquals("Dokumen kontrak", text(detail, R.id.nama_barang));
        assertEquals("Budi Santoso", text(detail, R.id.nama_pengirim));
        // The detail screen shows the values typed in the goods form.
        assertEquals("081399990000", text(detail, R.id.kontak_penerima));
    }

    @Test
    public void contactsFillTheSenderOrTheRecipientAndTheGoodsAreNeededToOrder() throws Exception {
        // Registering Contacts under the ContactsContract authority sends the screen's query for
        // the picked contact to this class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        KirimBarang screen = quote();
        Dialog goods = ShadowDialog.getLatestDialog();
        type(goods, R.id.nama_pengirim, "Budi Santoso");
        type(goods, R.id.kontak_pengirim, "081234567890");

        // The recipient's contact fills only the recipient, the number in local form.
        pickContact(screen, goods.findViewById(R.id.kontakPenerimaImg), 1004, "7");
        assertEquals("Rina Marlina", text(goods, R.id.nama_penerima));
        assertEquals("081399990000", text(goods, R.id.kontak_penerima));
        assertEquals("Budi Santoso", text(goods, R.id.nama_pengirim));
        // The sender's contact replaces the sender only.
        pickContact(screen, goods.findViewById(R.id.kontakPengirimImg), 1003, "8");
        assertEquals("Teuku Umar", text(goods, R.id.nama_pengirim));
        assertEquals("085260001234", text(goods, R.id.kontak_pengirim));
        assertEquals("Rina Marlina", text(goods, R.id.nama_penerima));

        // Without the item name the form stays open, and the order asks for the goods again.
        goods.findViewById(R.id.btnSelesai).performClick();
        // Finishing the form without nama_barang shows "Mohon dilengkapi" and keeps the form open.
        assertEquals("Mohon dilengkapi", ShadowToast.getTextOfLatestToast());
        assertTrue(goods.isShowing());
        goods.findViewById(R.id.goback).performClick();
        // The orders table is counted before the tap, so the final assertion can prove that
        // nothing was stored.
        int orders = StandIns.backend().store().table("orders").size();
        tapLater(screen.findViewById(R.id.btnOrder));
        Dialog again = ShadowDialog.getLatestDialog();
        // Ordering without goods opens a new goods form, a different dialog from the one left
        // through goback.
        assertTrue(again != goods && again.isShowing() && again.findViewById(R.id.nama_barang) != null);
        assertEquals(orders, StandIns.backend().store().table("orders").size());
    }

    /** The phone's contacts: rows of the contacts provider's data table by id. */
    public static class Contacts extends ContentProvider {
        /**
         * The keys are contact data ids, matched against the last path segment of the queried URI.
         */
        private static final Map<String, String[]> ROWS = Map.of(
                "7", new String[]{"Rina Marlina", "+62 813-9999-0000"},
                "8", new String[]{"Teuku Umar", "0852 6000 1234"});

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor always has the display-name and phone-number columns, whatever projection
            // was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            String[] row = ROWS.get(uri.getLastPathSegment());
            // An unknown id gives an empty cursor instead of null.
            if (row != null) cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    /** Taps a contact button and picks the contact with this data id in the phone's picker. */
    private static void pickContact(KirimBarang screen, View button, int requestCode, String id) {
        button.performClick();
        // The picker must be the next activity started for a result, with ACTION_PICK and the
        // request code for the button tapped.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        // The picker returns the contact as a user's choice would: RESULT_OK with Data.CONTENT_URI
        // plus the id, which reaches Contacts.query.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, id)));
        // The main looper is idled so the result is handled and the form fields are filled before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From the grid with the phone at the Masjid Raya: the pick-up is where the map centres on
     * the phone ("Jemput barang di sini"), the destination the suggestion for "terminal batoh".
     */
    static KirimBarang quote() {
        // The screen is opened first and the fix given afterwards, so the screen's own location
        // request receives it.
        KirimBarang screen = openFromGrid(StandIns.login("081234567890"), "mirotoSend", KirimBarang.class);
        deviceAt(5.5536, 95.3172);
        // toMyLocation moves the map to the phone, and the looper clock is advanced one second so
        // delayed work posted by the map runs.
        screen.findViewById(R.id.toMyLocation).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // btnFrom sets the pick-up at the map's current centre, which the line after it waits to
        // see as the place name.
        screen.findViewById(R.id.btnFrom).performClick();
        StandIns.idleUntil(() -> text(screen, R.id.txtLokasiJemput).startsWith("Masjid Raya Baiturrahman"));
        // pick() types "terminal batoh" into the autocomplete field and chooses the suggestion
        // named "Terminal Batoh".
        pick((DelayAutoCompleteTextView) screen.findViewById(R.id.txtLokasiTujuan), "terminal batoh", "Terminal Batoh");
        // The Order button becoming visible is the sign that the quote is ready and the goods form
        // has opened.
        StandIns.idleUntil(() -> screen.findViewById(R.id.btnOrder).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }
}
