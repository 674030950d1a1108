/*
 * Tests the cart that SqliteHelper keeps in SQLite, through the instance getInstance gives for the
 * application. setUp empties the table, so each test starts from an empty cart. The tests check
 * the totals sum() returns, the rule that a promotional price counts only while the promotion
 * runs, that inserting the same menu id replaces the row, and that only the newest stall is kept.
 */
package id.miroto.client.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {
    private SqliteHelper cart;

    @Before
    public void setUp() {
        cart = SqliteHelper.getInstance(RuntimeEnvironment.getApplication());
        // The cart is cleared so that rows left by an earlier test cannot change the counts.
        cart.clearTable();
    }

    @Test
    public void emptyCartHasNoTotals() {
        assertEquals(0, cart.getCount());
        assertNull(cart.getQty());
        assertNull(cart.getKulinerId());
        // On an empty cart, sum() gives two nulls instead of zeros.
        assertArrayEquals(new String[]{null, null}, cart.sum());
    }

    @Test
    public void promoPriceCountsUntilItEndsAndSameMenuIsUpdatedNotAdded() {
        // promo 8000 still running (now <= end), counted twice
        cart.insert_menu("1", "7", "Nasi", "2", "10000", "8000", "100", "100", "", "");
        // promo ended (now > end): the normal price counts
        cart.insert_menu("2", "7", "Teh", "1", "5000", "3000", "200", "100", "", "");
        // Worked number: 2 × 8000 + 1 × 5000 = 21000, quantity 2 + 1 = 3, and 7 is the id both
        // rows share.
        assertArrayEquals(new String[]{"3", "21000", "7"}, cart.sum());

        // Inserting menu id "1" again replaces the row: the count stays 2, the quantity becomes 4
        // + 1 = 5, and the new note is stored.
        cart.insert_menu("1", "7", "Nasi", "4", "10000", "8000", "100", "100", "", "pedas");
        assertEquals(2, cart.getCount());
        assertEquals("5", cart.getQty());
        Cursor row = cart.getCursor("1");
        row.moveToFirst();
        assertEquals("pedas", row.getString(row.getColumnIndexOrThrow("catatan")));

        cart.updateQty("2", "3");
        cart.deleteById("1");
        // With Nasi deleted and Teh at 3, the total is 3 × 5000 = 15000.
        assertArrayEquals(new String[]{"3", "15000", "7"}, cart.sum());
    }

    @Test
    public void onlyTheLatestStallIsKept() {
        cart.insert_lapak("A", "7", "Warung A", "", "", "", "", "", "", "", "", "");
        cart.insert_lapak("B", "8", "Warung B", "", "", "", "", "", "", "", "", "");
        // The second insert_lapak replaces the first stall, so id "7" now finds no row.
        assertEquals(0, cart.getCursor_lapak("7").getCount());
        assertEquals(1, cart.getCursor_lapak("8").getCount());
    }
}
