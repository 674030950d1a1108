/*
 * Follows one ride through the Dashboard's order-history panel and then the full history screen.
 * Order 503 is seeded already cancelled. The user then logs in, gets a bike quote, orders and has
 * the ride accepted through AntarPenumpangTest's helpers. While the ride runs, it is checked as
 * the panel's only row, and tapping it is checked to start ActiveOrder with the order id and
 * driver id. The test then puts finished-state fields on the ride object and reloads the panel,
 * expecting the finish controls. Last, the full history is checked for the finished ride, the
 * timed-out cancellation and a seeded order 101.
 */
package id.miroto.client.antar_penumpang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.ShadowPlacesGeocoder;
import id.miroto.client.StandIns;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.transaksi.TransaksiTest;
import standin.backend.Store;

/**
 * Job 28: a ride placed through the app (job 19's steps) in the Dashboard's "Order History" panel
 * while it runs, and in the history screen with the user's other orders once the driver finished it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class, qualifiers = "h1500dp")
public class OrderHistoryTest {

    @Test
    public void listsARideWhileItRunsAndEveryOrderInTheHistory() throws Exception {
        // Seeds order 503 with cancel reason "timeout": the running list must not show it, but the
        // full history must show it with that reason in its status line.
        TransaksiTest.order("503", "3", "1", "2003", 0).put("ket_batal", "timeout");
        Dashboard dashboard = StandIns.login("081234567890");
        AntarPenumpang screen = AntarPenumpangTest.quote(dashboard, "mirotoBike");
        JSONObject ride = AntarPenumpangTest.order(screen);
        String id = ride.getString("order_id");
        AntarPenumpangTest.accept(screen, ride);

        RecyclerView active = TransaksiTest.orderHistory(dashboard);
        // The badge is expected at 1 after one accepted ride, with 503 seeded as cancelled.
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.notifications_badge)).getText().toString());
        View running = TransaksiTest.row(active, "#" + id);
        assertEquals("mirotoBike - Rahmat Hidayat", ((TextView) running.findViewById(R.id.txtCategory)).getText().toString());
        // finish_container stays hidden while the ride runs; it is expected to show only after the
        // finish fields are set below.
        assertEquals(View.GONE, running.findViewById(R.id.finish_container).getVisibility());
        assertNull(TransaksiTest.find(active, "#503"));
        running.performClick();
        // getNextStartedActivity takes the intent that the row tap started, so the extras checked
        // are the ones the panel passed; "2001" is the driver id the other tests seed.
        Intent track = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActiveOrder.class.getName(), track.getComponent().getClassName());
        assertEquals(id, track.getStringExtra("ORDERID"));
        assertEquals("2001", track.getStringExtra("TOMOBILE"));

        // The driver side finishes the ride: it awaits the rating.
        ride.put("searching", "0").put("status", "5").put("finish_time", Store.now().format(Store.DATE_TIME));
        // Opening the panel again makes it load the changed ride.
        TransaksiTest.orderHistory(dashboard);
        // The row is looked up afresh on each check rather than held, because the list may rebind
        // its rows after the reload.
        StandIns.idleUntil(() -> TransaksiTest.row(active, "#" + id).findViewById(R.id.finish_container).getVisibility() == View.VISIBLE);

        RecyclerView all = TransaksiTest.history(dashboard);
        View finished = TransaksiTest.row(all, "#" + id);
        // Status 5 with a finish_time gives the "finished, rate the driver" text, and the report
        // button btnLapor shows.
        assertEquals("Order selesai, berikan rating kepada driver", TransaksiTest.status(finished));
        assertEquals(View.VISIBLE, finished.findViewById(R.id.btnLapor).getVisibility());
        assertEquals("Dibatalkan oleh customer (timeout)", TransaksiTest.status(TransaksiTest.row(all, "#503")));
        // The seeded row is found by its whole time-and-id text, not only by "#101".
        View seeded = TransaksiTest.row(all, "2024-05-01 08:15 #101");
        assertEquals("Order selesai. Pembayaran Tunai Rp 45,000", TransaksiTest.status(seeded));
        // Origin and destination are shown joined by " -----> ".
        assertEquals("Masjid Raya Baiturrahman, Banda Aceh -----> Bandara Sultan Iskandar Muda, Aceh Besar",
                ((TextView) seeded.findViewById(R.id.txtAddress)).getText().toString());
    }
}
