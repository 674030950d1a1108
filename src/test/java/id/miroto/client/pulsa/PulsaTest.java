/*
 * Drives the phone-credit screens end to end under Robolectric. Each test logs in through
 * StandIns, taps the Pulsa cell of the Dashboard grid, opens one card of the Pulsa hub, types a
 * number and buys a product. It then reads the result back from the backend store: the balance of
 * user "1001" and the "pulsa_transaksi" table. open() sets the hub field that openCard() taps, so
 * openCard() works only after open(). Every wait goes through StandIns.idleUntil, and the expected
 * balances assume user "1001" starts at 150000.
 */
package id.miroto.client.pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client.pulsa.games.cod.COD;
import id.miroto.client.pulsa.games.free_fire.FreeFire;
import id.miroto.client.pulsa.games.mobile_legends.MobileLegends;
import id.miroto.client.pulsa.pulsa_biasa.PulsaBiasa;
import id.miroto.client.pulsa.pulsa_data.PulsaData;
import id.miroto.client.pulsa.pulsa_listrik.PulsaListrik;
import id.miroto.client.pulsa.pulsa_telepon.PulsaTelepon;
import id.miroto.client.pulsa.riwayat.RiwayatPulsa;
import standin.backend.Store;

/** Jobs 37–42: phone credit, packages, PLN tokens and game credit bought from the balance, and their history. */
@RunWith(RobolectricTestRunner.class)
public class PulsaTest {

    private static final String BUDI = "081234567890";

    /**
     * Set by open() and read by openCard(), so a test can go back to the same hub and open another
     * card after closing one screen.
     */
    private Pulsa hub;

    @Test
    public void buysPhoneCreditAndSeesItInTheHistory() {
        PulsaBiasa screen = open(R.id.cardPulsaBiasa, PulsaBiasa.class);
        type(screen, "081298765432");
        buy(screen, "Telkomsel 10.000");
        Dialog done = successDialog();
        // The 10.000 credit is charged at 11500, the product's sale price, leaving 150000 - 11500
        // = 138500.
        assertEquals(150000 - 11500, budi().balance);

        // The success dialog's confirm button leads on to the history screen, where the purchase
        // shows with its number and product.
        done.findViewById(R.id.btnYa).performClick();
        RiwayatPulsa history = StandIns.next(RiwayatPulsa.class);
        assertEquals(List.of("081298765432 (Telkomsel 10.000)"), texts(history, R.id.txtA));
        assertEquals("status : Sukses", texts(history, R.id.txtC).get(0));
    }

    @Test
    public void buysDataPackage() {
        PulsaData screen = open(R.id.cardPaketData, PulsaData.class);
        type(screen, "085612345678");
        // For this number a single data product is offered, so the list is checked in full before
        // buying.
        assertEquals(List.of("Indosat Freedom 3 GB / 30 Hari"), texts(screen, R.id.product_name));
        buy(screen, "Indosat Freedom 3 GB / 30 Hari");
        successDialog();
        assertEquals(150000 - 30000, budi().balance);
        assertEquals("085612345678", purchases().get(0).optString("customer_no"));
    }

    @Test
    public void buysCallPackageForAPickedContact() {
        PulsaTelepon screen = open(R.id.cardPaketTelepon, PulsaTelepon.class);
        // Registers the Contacts provider under the contacts authority, so the screen's lookup of
        // the picked phone row reaches it.
        Robolectric.buildContentProvider(Contacts.class).create(providerInfo());
        screen.findViewById(R.id.getContact).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands back a phone data URI as the picker's result; the screen looks it up and fills the
        // number field.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));

        // The provider returns the number with +62, spaces and dashes; the field holds it with a
        // leading 0 and digits only, so the screen rewrites the number before searching.
        assertEquals("085712345678", ((EditText) screen.findViewById(R.id.txtCari)).getText().toString());
        buy(screen, "Indosat Nelpon 60 Menit");
        successDialog();
        assertEquals(150000 - 8000, budi().balance);
        assertEquals("Indosat Nelpon 60 Menit", purchases().get(0).optString("nama_produk"));
    }

    @Test
    public void buysElectricityToken() {
        PulsaListrik screen = open(R.id.cardPulsaListrik, PulsaListrik.class);
        type(screen, "532100012345");
        buy(screen, "Token PLN 20.000");
        successDialog();
        assertEquals(150000 - 21500, budi().balance);
        JSONObject purchase = purchases().get(0);
        assertEquals("532100012345", purchase.optString("customer_no"));
        // The token serial must be five groups of four digits joined by dashes, twenty digits in
        // all.
        assertTrue(purchase.optString("sn").matches("\\d{4}(-\\d{4}){4}"));
    }

    @Test
    public void buysGameCredit() {
        MobileLegends legends = open(R.id.cardMobileLegend, MobileLegends.class);
        type(legends, "12345678");
        buy(legends, "Mobile Legends 86 Diamonds");
        successDialog();
        assertEquals(150000 - 22000, budi().balance);
        assertEquals("12345678", purchases().get(0).optString("customer_no"));

        // Closing the game screen returns to the hub kept in the field; openCard() then opens the
        // other two game cards from it, and only their product lists are checked.
        legends.finish();
        FreeFire freeFire = openCard(R.id.cardFreeFire, FreeFire.class);
        type(freeFire, "998877665");
        assertEquals(List.of("Free Fire 70 Diamonds", "Free Fire 140 Diamonds"), texts(freeFire, R.id.product_name));
        COD cod = openCard(R.id.cardCOD, COD.class);
        type(cod, "6677889900");
        assertEquals(List.of("Call of Duty MOBILE 31 CP", "Call of Duty MOBILE 62 CP"), texts(cod, R.id.product_name));
    }

    @Test
    public void historyListsOnlyTheUsersPurchasesNewestFirst() {
        Pulsa pulsa = openPulsa();
        // Rows go straight into the store: two of user "1001" and one of "1002", the third row
        // carrying the latest time.
        List<JSONObject> rows = StandIns.backend().store().table("pulsa_transaksi");
        rows.add(purchase("1001", "081211112222", "Telkomsel 5.000", 6500, "Gagal", "2024-05-01 09:00:00"));
        rows.add(purchase("1002", "082198765432", "Telkomsel 25.000", 25900, "Sukses", "2024-05-02 10:00:00"));
        rows.add(purchase("1001", "532100012345", "Token PLN 50.000", 51500, "Sukses", "2024-05-03 11:00:00"));

        pulsa.findViewById(R.id.history_transaksi).performClick();
        RiwayatPulsa history = StandIns.next(RiwayatPulsa.class);
        // Only the two rows of "1001" come back, the later one first, so the history filters by
        // user and sorts by time, newest on top.
        assertEquals(List.of("532100012345 (Token PLN 50.000)", "081211112222 (Telkomsel 5.000)"), texts(history, R.id.txtA));
        assertEquals(List.of("status : Sukses", "status : Gagal"), texts(history, R.id.txtC));
    }

    @Test
    public void refusesAPurchaseTheBalanceDoesNotCover() {
        PulsaListrik screen = open(R.id.cardPulsaListrik, PulsaListrik.class);
        type(screen, "532100012345");
        buy(screen, "Token PLN 500.000");
        // The token costs more than the 150000 balance; after the toast nothing may be charged or
        // recorded.
        StandIns.idleUntil(() -> "Saldo anda tidak mencukupi untuk transaksi ini".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(150000, budi().balance);
        assertTrue(purchases().isEmpty());
    }

    @Test
    public void refusesAPurchaseWithoutAnActivePin() {
        StandIns.backend().store().user("1001").pinActive = false;
        PulsaBiasa screen = open(R.id.cardPulsaBiasa, PulsaBiasa.class);
        type(screen, "081298765432");
        buy(screen, "Telkomsel 5.000");
        // The toast is read right after the tap without idling, so the refusal comes at once; the
        // one-second idle afterwards lets any queued work run before the store is checked.
        assertEquals("Saldo anda belum aktif, anda tidak dapat melakukan transaksi ini", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(150000, budi().balance);
        assertTrue(purchases().isEmpty());
    }

    @Test
    public void phoneProductsFollowTheNumbersFirstFourDigits() {
        PulsaBiasa screen = open(R.id.cardPulsaBiasa, PulsaBiasa.class);
        type(screen, "081298765432");
        // A number starting 0812 gets one operator's four products.
        assertEquals(List.of("Telkomsel 5.000", "Telkomsel 10.000", "Telkomsel 25.000", "Telkomsel 50.000"),
                texts(screen, R.id.product_name));
        type(screen, "0812");
        // The prefix alone yields an empty list, which texts() cannot check because it waits for
        // at least one row, so the item count is read instead.
        assertEquals(0, rows(screen).getAdapter().getItemCount());
        // Another prefix, 0818, switches to a different operator's two products.
        type(screen, "081898765432");
        assertEquals(List.of("XL 10.000", "XL 25.000"), texts(screen, R.id.product_name));

        // The field is cleared first; a number with the 62 country code instead of a leading 0
        // then gets the format toast and no products.
        type(screen, "");
        type(screen, "6281298765432");
        assertEquals("Format nomor salah", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(screen).getAdapter().getItemCount());
    }

    @Test
    public void electricityProductsComeOnlyAfterMoreThanTenDigits() {
        PulsaListrik screen = open(R.id.cardPulsaListrik, PulsaListrik.class);
        ((EditText) screen.findViewById(R.id.txtCari)).setText("5321000123");
        // Ten digits are set directly and the looper idled for a second: no products load and the
        // loading view stays gone, while the eleven digits typed next bring the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, rows(screen).getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());

        type(screen, "53210001234");
        // Electricity rows put only the amount in their title view.
        assertEquals(List.of("20.000", "50.000", "100.000", "500.000"), texts(screen, R.id.title));
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static Store.User budi() {
        return StandIns.backend().store().user("1001");
    }

    private static List<JSONObject> purchases() {
        // The tests expect one row here per product bought, read at index 0, and none after a
        // refused purchase.
        return StandIns.backend().store().table("pulsa_transaksi");
    }

    private static JSONObject purchase(String clientId, String number, String product, long price, String status, String time) {
        try {
            // The fields the history reads: price goes in as price_jual, the serial is "-" and the
            // time is order_timezone.
            return new JSONObject().put("client_id", clientId).put("customer_no", number).put("nama_produk", product)
                    .put("price_jual", price).put("status", status).put("sn", "-").put("order_timezone", time);
        } catch (Exception e) {
            // JSONObject.put throws a checked JSONException; it is rethrown as an AssertionError
            // so the test fails.
            throw new AssertionError(e);
        }
    }

    /** Logs in, taps "Pulsa" in the Dashboard's service grid and returns the hub it opens. */
    private static Pulsa openPulsa() {
        Dashboard dashboard = StandIns.login(BUDI);
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        // The grid loads after login, so the test waits until a laid-out cell carries the "Pulsa"
        // label before tapping it.
        StandIns.idleUntil(() -> cell(grid, R.id.kategori_text, "Pulsa") != null);
        cell(grid, R.id.kategori_text, "Pulsa").performClick();
        return StandIns.next(Pulsa.class);
    }

    /** From the start through the grid to the hub, then the card's screen. */
    private <T extends Activity> T open(int card, Class<T> screen) {
        hub = openPulsa();
        return openCard(card, screen);
    }

    /** Taps a card of the hub that open() went through. */
    private <T extends Activity> T openCard(int card, Class<T> screen) {
        // Uses the hub that open() stored; called before open() this throws a
        // NullPointerException.
        hub.findViewById(card).performClick();
        return StandIns.next(screen);
    }

    /** Types the number (replacing the field) and waits for the product list to settle. */
    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.txtCari)).setText(text);
        // The product search runs after typing, and a gone loading view marks the list as settled;
        // if loading never shows, the condition already holds.
        StandIns.idleUntil(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    /** Taps the product row and confirms the purchase in its dialog. */
    private static void buy(Activity screen, String product) {
        RecyclerView list = rows(screen);
        // cell() sees only rows laid out as children of the list, so the test waits for the
        // product's row to appear.
        StandIns.idleUntil(() -> cell(list, R.id.product_name, product) != null);
        cell(list, R.id.product_name, product).findViewById(R.id.container).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Checks that the confirm dialog describes the product before the confirm button is
        // pressed.
        assertTrue(((TextView) confirm.findViewById(R.id.txtDeskripsi)).getText().toString().contains(product));
        confirm.findViewById(R.id.btnYa).performClick();
    }

    /** Waits for the "transaction succeeded" dialog. */
    private static Dialog successDialog() {
        // The confirm dialog also has btnYa but shows txtDeskripsi; requiring txtDeskripsi to be
        // absent picks the success dialog that follows it.
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnYa) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtDeskripsi) == null);
        return ShadowDialog.getLatestDialog();
    }

    private static RecyclerView rows(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    /** The laid-out row of the list whose text view shows the text, or null. */
    private static View cell(RecyclerView list, int textId, String text) {
        // Only laid-out children are scanned, so a row outside the visible area is not found and
        // null comes back.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && label.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The texts of one view of every row, once the list has loaded. */
    private static List<String> texts(Activity screen, int textId) {
        RecyclerView list = rows(screen);
        // Waits until there is at least one item and every item is laid out as a child, so the
        // texts cover the whole list; an empty list never meets this.
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static ProviderInfo providerInfo() {
        ProviderInfo info = new ProviderInfo();
        // Robolectric attaches the provider under this authority, the one the picked contacts URI
        // uses.
        info.authority = ContactsContract.AUTHORITY;
        return info;
    }

    /** The phone's contacts: one entry, the number as a contact app stores it. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One phone-number column with one row, whatever uri, projection or selection is asked
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+62 857-1234-5678"});
            return cursor;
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
}
