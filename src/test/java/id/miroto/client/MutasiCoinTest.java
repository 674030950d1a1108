/*
 * Opens the coin history from the Dashboard's user menu and checks that the web screen shows its
 * title and loads the backend's mutasi_coin page for the user.
 */
package id.miroto.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MutasiCoinTest {

    @Test
    public void opensTheCoinHistoryPageOfTheUser() {
        Dashboard dashboard = StandIns.login("081234567890");
        dashboard.findViewById(R.id.menuUser).performClick();
        dashboard.findViewById(R.id.riwayatMutasiCoin).performClick();
        WebViewSite page = StandIns.next(WebViewSite.class);
        assertEquals("Mutasi coinMiroto", ((TextView) page.findViewById(R.id.webTitle)).getText().toString());
        WebView web = page.findViewById(R.id.webView);
        // The expected URL is the test backend's base address plus the page path and the id 1001
        // that the login stored.
        assertEquals(StandIns.backend().url() + "web_view/mutasi_coin?id=1001", shadowOf(web).getLastLoadedUrl());
    }
}
