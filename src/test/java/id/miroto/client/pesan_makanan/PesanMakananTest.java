/*
 * Covers three food scenarios: placing an order until a driver accepts, the cart rules (a closed
 * merchant, one restaurant per cart, taking the last item out), and rating a restaurant after
 * delivery. Each test starts from a login and reaches screens by tapping what is visible. The
 * helpers at the bottom search the view tree for a visible TextView with exact text, then tap its
 * nearest clickable ancestor, so the tests go by labels rather than list positions. The cart is
 * read back through SqliteHelper and orders through the backend store, and both are checked
 * against what the screens show.
 */
package id.miroto.client.pesan_makanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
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

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.Map;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.library.SqliteHelper;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;
import id.miroto.client.pesan_makanan.list_kuliner.ListKuliner;
import id.miroto.client.transaksi.riwayat_transaksi.RiwayatTransaksi;

/** Jobs 33 (order food) and 34 (rate the restaurant), and the rules of the food cart. */
@RunWith(RobolectricTestRunner.class)
public class PesanMakananTest {

    @Test
    public void ordersFoodFromARestaurantUntilADriverAccepts() throws Exception {
        PesanMakanan home = openFood();
        // Taps the category by its label, which opens the restaurant list.
        click(home.findViewById(R.id.kategori_recycler_view), "Mie & Bakso");
        ListKuliner list = StandIns.next(ListKuliner.class);
        click(list.findViewById(R.id.list_kuliner_recycler_view), "Mie Aceh Razali");
        DetailKuliner detail = StandIns.next(DetailKuliner.class);

        // Two portions of the noodles at their promo price, then a drink added and taken back to one.
        View mie = menuRow(detail, R.id.list_makanan_recycler_view, "Mie Aceh Kepiting");
        // button_beli puts one portion in the cart and increase_item raises it to two.
        mie.findViewById(R.id.button_beli).performClick();
        mie.findViewById(R.id.increase_item).performClick();
        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(1).select();
        View teh = menuRow(detail, R.id.list_minuman_recycler_view, "Teh Tarik");
        teh.findViewById(R.id.button_beli).performClick();
        // Raising the tea to two and lowering it back checks that decrease_item lowers the
        // quantity by one rather than removing the item.
        teh.findViewById(R.id.increase_item).performClick();
        teh.findViewById(R.id.decrease_item).performClick();
        // Runs pending main-looper work so the cart summary has been updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Checkout 3 Item", text(detail, R.id.sum_item));
        // Worked total: two noodles at the 30000 promo price make 60000, so the single tea adds
        // 6000 for 66000, and the item count is 2 + 1 = 3.
        assertEquals("Rp 66,000", text(detail, R.id.sum_harga));

        detail.findViewById(R.id.floating_chart).performClick();
        PesanMakananCheckout checkout = StandIns.next(PesanMakananCheckout.class);
        StandIns.idleUntil(() -> checkout.findViewById(R.id.btnOrder).getVisibility() == View.VISIBLE);
        assertEquals("Mie Aceh Razali", text(checkout, R.id.txt_kuliner));
        assertEquals("Rp 66,000", text(checkout, R.id.txt_harga_makanan));

        // Advances the main looper clock two seconds before the order tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        checkout.findViewById(R.id.btnOrder).performClick();
        // Waits for both the order row and its customer_request node, because the test reads the
        // first and writes to the second next.
        StandIns.idleUntil(() -> foodOrder() != null && StandIns.firebase().get(request(foodOrder())) != null);
        JSONObject order = foodOrder();
        assertEquals("301", order.getString("kuliner_id"));
        assertEquals("66000", order.getString("jasa_harga"));
        // jasa_desc holds the cart as a JSON array string, in the order the items were added:
        // noodles first, then the tea.
        JSONArray items = new JSONArray(order.getString("jasa_desc"));
        assertEquals(2, items.length());
        assertEquals("Mie Aceh Kepiting", items.getJSONObject(0).getString("nama"));
        assertEquals("2", items.getJSONObject(0).getString("qty"));
        assertEquals("30000", items.getJSONObject(0).getString("harga_promo"));
        assertEquals("1", items.getJSONObject(1).getString("qty"));

        // The driver's app accepts.
        StandIns.firebase().update(request(order), Map.of("confirm_status", "1"));
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_lanjut) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_lanjut).performClick();
        ActiveOrder active = StandIns.next(ActiveOrder.class);
        // The active-order screen receives the order id as the ORDERID extra.
        assertEquals(order.getString("order_id"), active.getIntent().getStringExtra("ORDERID"));
        // The local cart must be empty once the order has gone through.
        assertEquals(0, SqliteHelper.getInstance(active).getCount());
    }

    @Test
    public void cartKeepsOneRestaurantAndAClosedRestaurantIsNotOrdered() {
        PesanMakanan home = openFood();

        // Found by search: the restaurant's hours say open, but its owner has closed it today.
        click(home.getWindow().getDecorView(), "Cari menu atau kuliner");
        PesanMakananCari cari = StandIns.next(PesanMakananCari.class);
        ((EditText) cari.findViewById(R.id.txtCari)).setText("penyet");
        click(cari.findViewById(R.id.cari_recycler), "Ayam Penyet Sambal Ijo");
        DetailKuliner closed = StandIns.next(DetailKuliner.class);
        // status_tutup is waited on so the closed state has loaded before the item is added.
        StandIns.idleUntil(() -> closed.findViewById(R.id.status_tutup).getVisibility() == View.VISIBLE);
        // Adding the item is still allowed while the merchant is closed; the block comes at
        // checkout.
        menuRow(closed, R.id.list_makanan_recycler_view, "Ayam Penyet Sambal Ijo").findViewById(R.id.button_beli).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        closed.findViewById(R.id.floating_chart).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_content)).startsWith("Mohon maaf, saat ini merchant sedang tutup"));
        // No activity may start: checkout is refused with the closed-merchant dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A drink of another restaurant, from the recommendations: the cart is cleared only when the user agrees.
        click(home.findViewById(R.id.rekomended_recycler), "Kopi Sanger");
        DetailKuliner kopi = StandIns.next(DetailKuliner.class);
        View sanger = menuRow(kopi, R.id.list_minuman_recycler_view, "Kopi Sanger");
        sanger.findViewById(R.id.button_beli).performClick();
        // Adding from a second restaurant while the cart holds another one's item raises a confirm
        // dialog instead of adding.
        Dialog replace = ShadowDialog.getLatestDialog();
        assertEquals("Bersihkan keranjang belanja sebelumnya dan tambahkan menu dari kuliner ini ?", text(replace.findViewById(R.id.txt_content)));
        replace.findViewById(R.id.btnTidak).performClick();
        SqliteHelper cart = SqliteHelper.getInstance(kopi);
        // Declining leaves the cart with the closed restaurant's item, id 303.
        assertEquals("303", cart.getKulinerId());
        sanger.findViewById(R.id.button_beli).performClick();
        // Agreeing clears the old cart and adds the drink, so the cart now holds one item from
        // restaurant 302 at 12000.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYa).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("302", cart.getKulinerId());
        assertEquals(1, cart.getCount());
        assertEquals("Checkout 1 Item", text(kopi, R.id.sum_item));
        assertEquals("Rp 12,000", text(kopi, R.id.sum_harga));

        // Taking the only item down from one empties the cart.
        sanger.findViewById(R.id.decrease_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dropping the quantity from 1 removes the row rather than leaving a zero quantity; the
        // buy button comes back and the cart button hides.
        assertEquals(0, cart.getCount());
        assertEquals(View.VISIBLE, sanger.findViewById(R.id.button_beli).getVisibility());
        assertEquals(View.GONE, kopi.findViewById(R.id.floating_chart).getVisibility());
    }

    @Test
    public void ratesTheRestaurantOfAFinishedFoodOrder() throws Exception {
        Dashboard dashboard = StandIns.login("081234567890");
        // An order of two noodles that the driver has delivered.
        JSONObject delivered = new JSONObject()
                .put("id", "9001").put("order_id", "9001").put("client_id", "1001").put("driver_id", "2001")
                .put("category", "2").put("kuliner_id", "301").put("status", "6").put("metode_bayar", "Tunai")
                .put("from_address", "Mie Aceh Razali, Jl. T. Panglima Polem No. 85").put("to_address", "Jl. Teuku Nyak Arief No. 7")
                .put("tarif_final", 9000).put("jasa_harga", 60000).put("order_time", "2024-05-03 12:10:00")
                .put("finish_time", "2024-05-03 12:45:00").put("is_rating_kuliner", "0").put("resi_sent", "1").put("image", "-")
                .put("jasa_desc", "[{\"nama\":\"Mie Aceh Kepiting\",\"qty\":\"2\",\"harga\":\"35000\",\"harga_promo\":\"30000\",\"catatan\":\"\"}]");
        // Seeds a delivered food order (status "6") with is_rating_kuliner "0" straight into the
        // backend orders table, so the history lists a Rating Kuliner action for it.
        StandIns.backend().store().table("orders").add(delivered);

        ((BottomNavigationView) dashboard.findViewById(R.id.nav_view)).setSelectedItemId(R.id.menuTransaksi);
        // The history screen is reached through the Transaksi tab of the bottom navigation.
        dashboard.findViewById(R.id.history_transaksi).performClick();
        RiwayatTransaksi riwayat = StandIns.next(RiwayatTransaksi.class);
        click(riwayat.findViewById(R.id.recycler_view_transaksi), "Rating Kuliner");
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.submitrating) != null);
        Dialog review = ShadowDialog.getLatestDialog();
        assertEquals("Mie Aceh Razali", text(review.findViewById(R.id.nama_kuliner)));

        // No stars yet: the dialog asks for them and sends nothing.
        review.findViewById(R.id.submitrating).performClick();
        // Submitting with zero stars only shows a toast; the order flag below stays "0" until the
        // second submit.
        assertEquals("Silahkan berikan rating kuliner", ShadowToast.getTextOfLatestToast());
        ((RatingBar) review.findViewById(R.id.rating_finish)).setRating(2);
        ((EditText) review.findViewById(R.id.rating_text)).setText("Kuahnya sudah dingin");
        review.findViewById(R.id.submitrating).performClick();
        // Polls the seeded order until the rating submit has set its flag to "1".
        StandIns.idleUntil(() -> "1".equals(delivered.optString("is_rating_kuliner")));
        StandIns.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Terima kasih"));
        // Once rated, the Rating Kuliner action is gone from the list.
        assertNull(find(riwayat.findViewById(R.id.recycler_view_transaksi), "Rating Kuliner"));
        assertEquals("Kuahnya sudah dingin", delivered.getString("rating_text_kuliner"));
        JSONObject razali = StandIns.backend().store().find("kuliner", "id", "301");
        // Restaurant 301's count and average as expected after this 2-star rating is added.
        assertEquals(31, razali.getInt("rating_count"));
        assertEquals("4.6", razali.getString("rating"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Logs in, lets the device report its position (Banda Aceh) and opens mirotoFood from the grid. */
    static PesanMakanan openFood() {
        // Logs in first, because location and session values belong to the dashboard that login
        // opens.
        Dashboard dashboard = StandIns.login("081234567890");
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(5.5483);
        location.setLongitude(95.3238);
        location.setTime(System.currentTimeMillis());
        // Feeds a GPS fix to the shadow LocationManager, as a device would report it.
        shadowOf(locationManager).simulateLocation(location);
        // Waits until the app has stored the simulated longitude (95.3238) in the session, shown
        // by its "95." prefix.
        StandIns.idleUntil(() -> _sessionManager.getValue(dashboard, "LONGITUDE").startsWith("95."));
        // The mirotoFood grid entry may appear only after loading, so it is waited for before the
        // tap.
        StandIns.idleUntil(() -> find(dashboard.findViewById(R.id.recycler_menu), "mirotoFood") != null);
        click(dashboard.findViewById(R.id.recycler_menu), "mirotoFood");
        PesanMakanan home = StandIns.next(PesanMakanan.class);
        // Returns only once the category list shows, so callers can tap categories at once.
        StandIns.idleUntil(() -> find(home.findViewById(R.id.kategori_recycler_view), "Mie & Bakso") != null);
        return home;
    }

    /** The user's newest food order in the backend, or null. */
    static JSONObject foodOrder() {
        // Walks the whole table and keeps the last match, so the newest order is the last one in
        // table order; it stays null when there is none.
        JSONObject last = null;
        for (JSONObject o : StandIns.backend().store().table("orders")) {
            // Category "2" marks food orders; 1001 is the logged-in customer.
            if (o.optString("category").equals("2") && o.optString("client_id").equals("1001")) last = o;
        }
        return last;
    }

    static String request(JSONObject order) {
        // Path of the request node that the driver side confirms, keyed by customer 1001 and order
        // id.
        return "customer_request/1001/" + order.optString("order_id");
    }

    /** The row of a menu tab showing this name, once the tab has loaded. */
    static View menuRow(DetailKuliner detail, int recycler, String name) {
        // Menu tabs fill asynchronously, so this waits for both the recycler and the named entry.
        StandIns.idleUntil(() -> detail.findViewById(recycler) != null && find(detail.findViewById(recycler), name) != null);
        View row = find(detail.findViewById(recycler), name);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    static String text(android.app.Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        // Casts to TextView, so it throws ClassCastException when given any other kind of view.
        return ((TextView) view).getText().toString();
    }

    /** The shown view with this text under root, or null. */
    static View find(View root, String text) {
        // Skips INVISIBLE and GONE views together with everything under them, so only text a user
        // could see is matched.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Needs an exact match on the whole text, not a prefix.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            // Searches depth-first in child order and returns the first hit, so with duplicate
            // labels the earliest one in the tree wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing this text (its clickable row), once it is shown. */
    static void click(View root, String text) {
        // Waits for the text to appear, so taps on lists that are still loading do not fail.
        StandIns.idleUntil(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
