/*
 * Pays a running bike order by QRIS from the customer app. runningQrisOrder seeds backend order
 * 301 (status "2", QRIS, tariff 25000) and the matching Firebase customer_request entry. The test
 * opens the Dashboard transactions list, taps row #301, then ActiveOrder's pay button to reach
 * QrisOrder. There it checks the QR payload against the invoice for order 301 and uploads a proof.
 * It runs a payment check before and after the invoice is marked paid, the second with a 5000 tip.
 * Back on ActiveOrder, the pay button must disappear after a pause and resume.
 */
package id.miroto.client.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client.active_order.ActiveOrder;
import standin.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class QrisOrderTest {

    @After
    public void closeScreens() {
        WalletScreens.closeAll();
    }

    /** A running bike order of user 1001 paid by QRIS, as the order screens leave it. */
    private static void runningQrisOrder() throws Exception {
        // The backend row and the Firebase request below describe the same order; they share order
        // id 301, driver 2001 and QRIS payment.
        StandIns.backend().store().table("orders").add(new JSONObject()
                .put("id", "301").put("order_id", "301").put("client_id", "1001").put("driver_id", "2001")
                .put("category", "1").put("status", "2").put("metode_bayar", "QRIS")
                .put("tarif_final", 25000).put("jasa_harga", 0)
                .put("from_address", "Masjid Raya Baiturrahman").put("to_address", "Pantai Lampuuk")
                .put("order_time", Store.now().format(Store.DATE_TIME)));
        Map<String, Object> request = new HashMap<>();
        request.put("order_id", "301");
        request.put("category", "1");
        request.put("driver_id", "2001");
        request.put("driver_nama", "Rahmat Hidayat");
        request.put("order_from_address", "Masjid Raya Baiturrahman");
        request.put("order_to_address", "Pantai Lampuuk");
        request.put("order_metode_bayar", "QRIS");
        request.put("order_tarif", "25000");
        // The request goes under customer_request/<client 1001>/<order id>.
        StandIns.firebase().set("customer_request/1001/301", request);
    }

    /** The row of the Dashboard's order list whose time and id line ends with the text, or null. */
    private static View row(RecyclerView orders, String end) {
        for (int i = 0; i < orders.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a position not laid out, so such
            // rows are skipped; the caller's wait keeps checking until the row appears.
            RecyclerView.ViewHolder holder = orders.findViewHolderForAdapterPosition(i);
            // txtTimeID holds the time followed by "#<id>", so matching on the end finds a row by
            // its id alone.
            if (holder != null && ((TextView) holder.itemView.findViewById(R.id.txtTimeID)).getText().toString().endsWith(end)) {
                return holder.itemView;
            }
        }
        return null;
    }

    private static boolean shown(android.app.Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps "Cek Pembayaran", types the tip and confirms. */
    private static void checkPayment(QrisOrder qris, String tip) {
        qris.findViewById(R.id.btnCekStatus).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_tip)).setText(tip);
        dialog.findViewById(R.id.btn_ya).performClick();
    }

    @Test
    public void paysARunningOrderByQris() throws Exception {
        runningQrisOrder();
        Dashboard dashboard = StandIns.login("081234567890");
        dashboard.findViewById(R.id.menuTransaksi).performClick();
        RecyclerView orders = dashboard.findViewById(R.id.recycler_view_transaksi);
        StandIns.idleUntil(() -> row(orders, "#301") != null);
        row(orders, "#301").performClick();

        ActiveOrder order = WalletScreens.open(ActiveOrder.class);
        StandIns.idleUntil(() -> shown(order, R.id.button_bayar));
        order.findViewById(R.id.button_bayar).performClick();
        QrisOrder qris = WalletScreens.open(QrisOrder.class);
        StandIns.idleUntil(() -> shown(qris, R.id.qris_container));

        Store store = StandIns.backend().store();
        // The invoice is found by purpose_id, the order id; its own id must appear inside the QR
        // payload.
        JSONObject invoice = store.find("invoices", "purpose_id", "301");
        String payload = WalletScreens.qrText(qris.findViewById(R.id.img_qris));
        assertTrue(payload, payload.startsWith("000201") && payload.contains("540525000") && payload.contains(invoice.optString("id")));
        assertEquals("Rp 25,000", ((TextView) qris.findViewById(R.id.txtNominalQRIS)).getText().toString());
        assertTrue(shown(qris, R.id.btnStatusBelumTerbayar));

        WalletScreens.pickPicture(qris, R.id.btnKirimBuktiQRIS);
        StandIns.idleUntil(() -> shown(qris, R.id.buktiTransferQRIS));
        JSONObject row = store.find("orders", "order_id", "301");
        // The proof is stored under "deposit/" as for top-ups, with its name kept on the order row
        // as qris_bukti.
        assertNotNull(store.file("deposit/" + row.optString("qris_bukti")));

        // Not paid at the gateway yet.
        checkPayment(qris, "");
        // String.valueOf turns a missing toast into "null", so startsWith needs no separate null
        // check.
        StandIns.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Pembayaran belum"));
        assertFalse(shown(qris, R.id.btnStatusTerbayar));

        assertTrue(store.markPaid(invoice.optString("id")));
        checkPayment(qris, "5000");
        StandIns.idleUntil(() -> shown(qris, R.id.btnStatusTerbayar));
        assertFalse(shown(qris, R.id.btnCekStatus));
        // The 5000 tip from the second check is recorded on order 301 as qris_tip.
        assertEquals(5000, row.optLong("qris_tip"));

        // Back on the order, the pay button is gone.
        qris.findViewById(R.id.btnBack).performClick();
        // Cycles ActiveOrder through pause and resume, after which its pay button is expected to
        // hide.
        WalletScreens.controllerOf(order).pause().resume();
        StandIns.idleUntil(() -> !shown(order, R.id.button_bayar));
    }
}
