package id.miroto.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.autocomplete.AutocompleteModel;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;

/** The steps the order-screen tests share: the service grid, the phone's position, address search, the driver's answer. */
public final class OrderSteps {

    private OrderSteps() {
    }

    /** Taps the Dashboard's service grid cell with this title (scrolling the grid to it); returns the screen it opens. */
    public static <T extends Activity> T openFromGrid(Dashboard dashboard, String title, Class<T> screen) {
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        StandIns.idleUntil(() -> cell(grid, title) != null);
        cell(grid, title).findViewById(R.id.container).performClick();
        T started = StandIns.next(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** The grid's cell with this title, or null (scrolls the grid through its cells). */
    static View cell(RecyclerView grid, String title) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            if (holder != null && ((TextView) holder.itemView.findViewById(R.id.kategori_text)).getText().toString().equals(title)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** A GPS fix, as the phone's location service gives it. */
    public static void deviceAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a search into an address field and picks its first suggestion, which must be the named place. */
    public static void pick(DelayAutoCompleteTextView field, String search, String place) {
        field.requestFocus();
        field.setText(search);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        StandIns.idleUntil(() -> field.getAdapter().getCount() > 0
                && ((AutocompleteModel) field.getAdapter().getItem(0)).getNama().equals(place));
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Lets the order screens' double-tap guard pass, then taps. */
    public static void tapLater(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
    }

    /** Waits until the backend has a new order and the app wrote its request to Firebase; returns the order. */
    public static JSONObject ordered(String before) {
        StandIns.idleUntil(() -> !newestOrder().optString("order_id").equals(before)
                && StandIns.firebase().get(request(newestOrder())) != null && searching() != null);
        return newestOrder();
    }

    /** The driver side accepts the request; the user confirms the driver-found dialog. */
    public static ActiveOrder accept(JSONObject order) {
        StandIns.firebase().update(request(order), Map.of("confirm_status", "1"));
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_lanjut) != null);
        Dialog found = ShadowDialog.getLatestDialog();
        assertEquals(order.optString("nama_lengkap"), ((TextView) found.findViewById(R.id.nama_driver)).getText().toString());
        found.findViewById(R.id.btnOK_lanjut).performClick();
        return StandIns.next(ActiveOrder.class);
    }

    /** The request node of an order: customer_request/<client>/<order>. */
    public static String request(JSONObject order) {
        return "customer_request/" + order.optString("client_id") + "/" + order.optString("order_id");
    }

    /** The "searching for a driver" dialog, if it is showing. */
    public static Dialog searching() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_batal) != null ? dialog : null;
    }

    public static JSONObject newestOrder() {
        synchronized (StandIns.backend().store()) {
            List<JSONObject> orders = StandIns.backend().store().table("orders");
            return orders.isEmpty() ? new JSONObject() : orders.get(orders.size() - 1);
        }
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
