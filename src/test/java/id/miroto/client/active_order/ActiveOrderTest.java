/*
 * Checks that the active-order screen follows changes made on the driver's side.
 * openFromOrderHistory writes an accepted ride into two places: a row in the backend's orders
 * table and a request node plus a driver node in Firebase. It then logs the client in and opens
 * the ride from the Dashboard's history tab. The test then writes Firebase updates as the driver's
 * phone would, and waits on the main looper for the screen's texts and views to follow. The
 * request path REQUEST and the driver id 2001 tie the two stores together.
 */
package id.miroto.client.active_order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ActiveOrderTest {

    public static final String ORDER_ID = "5001";
    /**
     * Firebase path of client 1001's request for this order; it matches the row's client_id and
     * the customer_id under drivers/2001.
     */
    static final String REQUEST = "customer_request/1001/" + ORDER_ID;

    @Test
    public void tracksTheOrderAsTheDriverSideMovesIt() throws Exception {
        ActiveOrder active = openFromOrderHistory();
        // Status and plate come from Firebase asynchronously, so the wait covers both before the
        // other fields are read.
        StandIns.idleUntil(() -> text(active, R.id.status_driver).equals("Sedang dalam proses, driver menuju lokasi jemput")
                && text(active, R.id.txt_nopol).equals("BL 4321 AB"));
        assertEquals("Rahmat Hidayat", text(active, R.id.nama_driver));
        assertEquals("Honda Vario 125 warna Hitam", text(active, R.id.txt_kendaraan));
        assertEquals("Masjid Raya Baiturrahman, Jl. Moh. Jam", text(active, R.id.alamat_jemput));
        assertEquals(View.VISIBLE, active.findViewById(R.id.btn_batal).getVisibility());

        // Calling the driver: the app never asks for CALL_PHONE, so the number opens in the dialer.
        active.findViewById(R.id.btn_call).performClick();
        // The call button first shows a confirmation dialog; only its yes button starts the dial
        // intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYa).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The number comes from the request's driver_telp field.
        assertEquals("tel:085261110001", call.getDataString());

        // The driver's phone reports where he is: his marker appears there.
        StandIns.firebase().update("drivers/2001", Map.of("latitude", "5.5502", "longitude", "95.3191"));
        // A one-element array, because the lambda cannot assign a local variable; the map callback
        // fills it on the main looper.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) active.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // driverMarker idles the looper when the marker is missing, so each poll also lets the map
        // update.
        StandIns.idleUntil(() -> map[0] != null && driverMarker(map[0]) != null);
        // The coordinate was written to Firebase as the string "5.5502"; a 1e-6 tolerance allows
        // for float parsing.
        assertEquals(5.5502, driverMarker(map[0]).getPosition().latitude, 1e-6);

        // He picks the passenger up.
        StandIns.firebase().update(REQUEST, Map.of("confirm_jemput", "1"));
        StandIns.idleUntil(() -> text(active, R.id.status_driver).equals("Sedang dalam proses, driver menuju lokasi tujuan"));
        assertEquals(View.GONE, active.findViewById(R.id.btn_batal).getVisibility());

        // He finishes the ride: the order awaits the rating.
        StandIns.backend().store().find("orders", "order_id", ORDER_ID).put("status", "5");
        StandIns.firebase().update(REQUEST, Map.of("confirm_jemput", "2"));
        StandIns.idleUntil(() -> text(active, R.id.status_driver).equals("Order selesai, berikan rating kepada driver"));
        // Once the ride is finished, the rating section is shown.
        assertEquals(View.VISIBLE, active.findViewById(R.id.finish_container).getVisibility());
    }

    /**
     * A motorbike ride a driver has accepted (as job 19 leaves it: the backend's order row and the
     * request node in Firebase), opened from the Dashboard's "Order History" tab.
     */
    public static ActiveOrder openFromOrderHistory() throws Exception {
        // Status "2" with a driver set marks the order as taken; coordinates are "lat,lng"
        // strings, and the fare is numeric here but a string ("8500") in the request.
        JSONObject row = new JSONObject()
                .put("id", ORDER_ID).put("order_id", ORDER_ID).put("client_id", "1001").put("driver_id", "2001")
                .put("nama_lengkap", "Rahmat Hidayat").put("service_id", "-").put("nama_mitra", "-")
                .put("order_time", "2024-05-03 09:00:00").put("category", "1").put("type", "motor")
                .put("from_address", "Masjid Raya Baiturrahman, Jl. Moh. Jam").put("to_address", "Terminal Batoh")
                .put("from_latlng", "5.5536,95.3172").put("to_latlng", "5.5316,95.3343")
                .put("status", "2").put("searching", "0").put("metode_bayar", "Tunai").put("tarif_final", 8500)
                .put("jasa_harga", 0).put("image", "-").put("ket_batal", "-").put("is_rating_kuliner", "0").put("resi_sent", "0");
        // The row is added straight into the store's table list, so the history list served by the
        // backend includes it.
        StandIns.backend().store().table("orders").add(row);
        Map<String, Object> request = new HashMap<>();
        request.put("vehicle_type", "motor");
        request.put("category", "1");
        request.put("confirm_status", "1");
        request.put("confirm_jemput", "0");
        request.put("order_id", ORDER_ID);
        request.put("order_from_latlng", "5.5536,95.3172");
        request.put("order_to_latlng", "5.5316,95.3343");
        request.put("order_from_address", "Masjid Raya Baiturrahman, Jl. Moh. Jam");
        request.put("order_to_address", "Terminal Batoh");
        request.put("order_points", "_u{`@oswdQnhC{iB");
        request.put("order_metode_bayar", "Tunai");
        request.put("order_tarif", "8500");
        request.put("order_jasa_desc", "-");
        request.put("driver_id", "2001");
        request.put("driver_image", "2001.jpg");
        request.put("driver_nama", "Rahmat Hidayat");
        request.put("driver_telp", "085261110001");
        request.put("driver_merk_kendaraan", "Honda Vario 125");
        request.put("driver_nomor_kendaraan", "BL 4321 AB");
        request.put("driver_warna_kendaraan", "Hitam");
        request.put("driver_avg_rating", "4.8");
        request.put("driver_token", "seed-token-driver-2001");
        request.put("driver_alasan_batal", "-");
        // set replaces the whole node, so no field left from an earlier write remains.
        StandIns.firebase().set(REQUEST, request);
        // This links driver 2001 to client 1001 and this order.
        StandIns.firebase().set("drivers/2001", Map.of("customer_id", "1001", "order_id", ORDER_ID));

        // The phone belongs to client 1001, the id used in the request path.
        Dashboard dashboard = StandIns.login("081234567890");
        dashboard.findViewById(R.id.menuTransaksi).performClick();
        RecyclerView orders = dashboard.findViewById(R.id.recycler_view_transaksi);
        StandIns.idleUntil(() -> orders.getChildCount() > 0);
        // Taps the first row; this relies on the order added above being the one shown first.
        orders.getChildAt(0).findViewById(R.id.layoutContainer).performClick();
        return StandIns.next(ActiveOrder.class);
    }

    /**
     * Matches by marker title; when none matches it runs the looper once and returns null, so a
     * polling loop keeps the map moving.
     */
    private static Marker driverMarker(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            if ("Rahmat Hidayat".equals(marker.getTitle())) return marker;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return null;
    }

    static String text(android.app.Activity screen, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
