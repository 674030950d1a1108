/*
 * Opens the balance history from the dashboard's user menu and checks its two rows: the newest
 * entry first, a transfer with a red minus amount and the balance after it, then a top-up shown in
 * green with a plus sign.
 */
package id.miroto.client.mutasi_saldo;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MutasiSaldoTest {

    /**
     * Relies on findViewById's generic return type to hand back the view as a TextView with no
     * explicit cast.
     */
    private static TextView field(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void listsTheBalanceMutationsNewestFirst() {
        Dashboard dashboard = StandIns.login("081234567890");
        dashboard.findViewById(R.id.menuUser).performClick();
        dashboard.findViewById(R.id.riwayatMutasiSaldo).performClick();
        MutasiSaldo mutasi = StandIns.next(MutasiSaldo.class);
        RecyclerView rows = mutasi.findViewById(R.id.recycler_view_transaksi);
        // Waits for both two items and a bound holder at position 1, since
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out
        // yet.
        StandIns.idleUntil(() -> rows.getAdapter().getItemCount() == 2 && rows.findViewHolderForAdapterPosition(1) != null);
        // Once rows have loaded, both the loading shimmer and the empty-state view must be hidden.
        assertEquals(View.GONE, mutasi.findViewById(R.id.recyclerShimmerOrder).getVisibility());
        assertEquals(View.GONE, mutasi.findViewById(R.id.no_transaction).getVisibility());

        // Position 0 must be the newer entry, the transfer.
        View transfer = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("22/04/2024 18:30", field(transfer, R.id.txtTanggal).getText().toString());
        assertEquals("Transfer saldo ke 082198765432 (Siti Aminah)", field(transfer, R.id.txtDeskripsi).getText().toString());
        // Amounts use comma grouping ("Rp 50,000"), and outgoing money carries a leading minus.
        assertEquals("-Rp 50,000", field(transfer, R.id.txtNominal).getText().toString());
        assertEquals(Color.parseColor("#BD0E2E"), field(transfer, R.id.txtNominal).getCurrentTextColor());
        assertEquals("Rp 150,000", field(transfer, R.id.txtSaldo).getText().toString());

        View topup = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Topup saldo via BCA", field(topup, R.id.txtDeskripsi).getText().toString());
        assertEquals("+Rp 200,000", field(topup, R.id.txtNominal).getText().toString());
        // Incoming money is shown green with a plus sign, against the red used for the transfer
        // above.
        assertEquals(Color.parseColor("#00A65A"), field(topup, R.id.txtNominal).getCurrentTextColor());
    }
}
