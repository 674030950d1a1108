/*
 * Drives the app through links and banners and checks which screen each one starts. Links arrive
 * as VIEW intents aimed at Dashboard, either as its launch intent or through onNewIntent after
 * login. The tests then read the recorded start requests, the pages of the banner pager and the
 * cells of the service grid, and compare titles, extras and loaded URLs with the rows seeded in
 * the test backend. started() consumes each recorded start in turn, so the order of calls to it
 * matters.
 */
package id.miroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.miroto.client.antar_penumpang.AntarPenumpang;
import id.miroto.client.pesan_makanan.PesanMakanan;
import id.miroto.client.pesan_makanan.detail_kuliner.DetailKuliner;
import id.miroto.client.pesan_makanan.list_kuliner.ListKuliner;
import id.miroto.client.sedekah.detail.SedekahDetail;

/**
 * Jobs 52 (open a shared link, tap a promo banner), 53 (share a restaurant; the campaign's share is
 * in SedekahTest) and 54 (partner web services), and the rules of links.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void job52_theAppOpenedWithALinkShowsTheCampaign() {
        StandIns.login("081234567890");
        // The link is the Dashboard's launch intent, so the path sedekah-masjid is handled as the
        // Dashboard starts.
        Robolectric.buildActivity(Dashboard.class, link("https://link.example/sedekah-masjid")).setup();
        SedekahDetail detail = StandIns.next(SedekahDetail.class);
        assertEquals("Renovasi Masjid Al-Ikhlas", text(detail.findViewById(R.id.judul)));
    }

    @Test
    public void aLinkWithoutAPathOnlyOpensTheDashboard() {
        StandIns.login("081234567890");
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, link("https://link.example")).setup().get();
        // Nothing was recorded as started, so a link with no path leaves the user on the
        // Dashboard.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void aBannerWithoutAnExpiryDateIsStillListed() throws Exception {
        // Adds a third banner with an empty expire_date before login, so the Dashboard loads it
        // with the seeded ones.
        StandIns.backend().store().table("dashboard_banner").add(new JSONObject().put("id", "3").put("link", "-")
                .put("jenis", "1").put("expire_date", "").put("image_ads", "promo_bike.jpg").put("kabupaten", "-"));
        ViewPager banners = StandIns.login("081234567890").findViewById(R.id.adsPager);
        // Three pages, one more than the two seen in the next test, means the row with no date was
        // kept.
        StandIns.idleUntil(() -> banners.getAdapter().getCount() == 3);
    }

    @Test
    public void job52_promoBannersOpenTheServiceTheyNameOrTheirPicture() {
        Dashboard dashboard = StandIns.login("081234567890");
        ViewPager banners = dashboard.findViewById(R.id.adsPager);
        StandIns.idleUntil(() -> banners.getAdapter().getCount() == 2);

        // The first banner names a service, so it starts the bike order screen with category 1 and
        // vehicle type motor.
        page(banners, 0).performClick();
        Intent bike = started();
        assertEquals(AntarPenumpang.class.getName(), bike.getComponent().getClassName());
        assertEquals("1", bike.getStringExtra("category"));
        assertEquals("motor", bike.getStringExtra("vehicle_type"));

        // The second banner shows its picture in a dialog, and that dialog's link button hands the
        // banner's address to a browser.
        page(banners, 1).performClick();
        Dialog picture = ShadowDialog.getLatestDialog();
        picture.findViewById(R.id.btn_link).performClick();
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/info-miroto", browser.getDataString());
    }

    @Test
    public void job52_foodBannerOpensTheRestaurant() {
        PesanMakanan food = openFromGrid(StandIns.login("081234567890"), "mirotoFood", PesanMakanan.class);
        ViewPager ads = food.findViewById(R.id.adsPager);
        StandIns.idleUntil(() -> ads.getAdapter().getCount() == 2);
        page(ads, 0).performClick();
        // The food screen's own banner pager opens restaurant 301 directly.
        DetailKuliner razali = StandIns.next(DetailKuliner.class);
        assertEquals("301", razali.getIntent().getStringExtra("KULINER_ID"));
        assertEquals("Mie Aceh Razali", text(razali.findViewById(R.id.nama_kuliner)));
    }

    @Test
    public void job53_aSharedRestaurantsLinkOpensItAgain() {
        Dashboard dashboard = StandIns.login("081234567890");
        PesanMakanan food = openFromGrid(dashboard, "mirotoFood", PesanMakanan.class);
        // Reaches a restaurant the way a user does: category, then restaurant row, then the share
        // button.
        click(food.findViewById(R.id.kategori_recycler_view), "Nasi & Lauk");
        click(StandIns.next(ListKuliner.class).findViewById(R.id.list_kuliner_recycler_view), "Ayam Penyet Pak Ulis");
        StandIns.next(DetailKuliner.class).findViewById(R.id.btnShare).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sent, sent.startsWith("https://link.shortener.example/"));
        // The part after the shortener prefix is the link_id of a deeplinks row that the backend
        // saved, and that row records restaurant 303.
        assertEquals("303", StandIns.backend().store().find("deeplinks", "link_id",
                sent.substring("https://link.shortener.example/".length())).optString("category_id"));

        // Whoever gets the message opens the app with it.
        dashboard.onNewIntent(link(sent));
        // The short link alone reopens the same restaurant, by the id 303 stored in that row.
        DetailKuliner opened = StandIns.next(DetailKuliner.class);
        assertEquals("303", opened.getIntent().getStringExtra("KULINER_ID"));
        assertEquals("Ayam Penyet Pak Ulis", text(opened.findViewById(R.id.nama_kuliner)));
    }

    @Test
    public void job54_partnerServicesOpenTheirPagesForTheUser() {
        Dashboard dashboard = StandIns.login("081234567890");
        // Each partner page gets the user's ID 1001 appended as its id parameter.
        WebViewSite tripedia = openFromGrid(dashboard, "Tripedia", WebViewSite.class);
        assertPage(tripedia, "Tripedia - Tour & Travel", "https://travel-partner.example/?id=1001");

        // The same pages also open from links, where the path names the service, such as loundrygo
        // or sewa-mobil.
        dashboard.onNewIntent(link("https://link.example/loundrygo"));
        assertPage(StandIns.next(WebViewSite.class), "LoundryGo", "https://laundry.ridehub.example/app/loundrygo/?id=1001");
        dashboard.onNewIntent(link("https://link.example/pulsa-voucher"));
        assertPage(StandIns.next(WebViewSite.class), "Pulsa & Voucher", "https://admin.ridehub.example/pulsa/?id=1001");
        dashboard.onNewIntent(link("https://link.example/sewa-mobil"));
        assertPage(StandIns.next(WebViewSite.class), "MirotoRentCar - Sewa Mobil",
                "https://admin.ridehub.example/web_view/rentcar?id=1001");
    }

    @Test
    public void job54_theCarScreenOffersTheRentalPage() throws Exception {
        // Sets the caption in the backend's app settings before login, and the car screen then
        // shows this text in its rental entry.
        StandIns.backend().store().app().put("draivrent_caption", "Sewa mobil harian dengan sopir");
        AntarPenumpang car = openFromGrid(StandIns.login("081234567890"), "mirotoCar", AntarPenumpang.class);
        assertEquals("Sewa mobil harian dengan sopir", text(car.findViewById(R.id.mirotoRentText)));
        car.findViewById(R.id.mirotoRentContainer).performClick();
        assertPage(StandIns.next(WebViewSite.class), "MirotoRentCar - Sewa Mobil",
                "https://admin.rideapp.example/web_view/rentcar?id=1001");
    }

    @Test
    public void anUnknownLinkIsRefusedWithTheServersMessage() {
        Dashboard dashboard = StandIns.login("081234567890");
        dashboard.onNewIntent(link("https://link.example/promo-kadaluarsa"));
        // The refusal is the backend's own message shown as a toast, and waiting for it lets the
        // lookup finish.
        StandIns.idleUntil(() -> "Link tidak ditemukan atau sudah tidak berlaku".equals(ShadowToast.getTextOfLatestToast()));
        // No screen may be started for a link the server does not know.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theSameLinkDeliveredAgainIsNotOpenedTwice() {
        Dashboard dashboard = StandIns.login("081234567890");
        // The first delivery starts the bike screen, and started() removes that request from the
        // record.
        dashboard.onNewIntent(link("https://link.example/promo-bike"));
        assertEquals(AntarPenumpang.class.getName(), started().getComponent().getClassName());

        dashboard.onNewIntent(link("https://link.example/promo-bike"));
        dashboard.onNewIntent(link("https://link.example/sedekah-masjid"));
        // Only the new link opens a screen.
        assertEquals(SedekahDetail.class.getName(), started().getComponent().getClassName());
        // Nothing else was recorded, so the repeated promo-bike link started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** What Android hands the app when the user taps a link the app opens. */
    private static Intent link(String url) {
        // Explicitly aimed at Dashboard, the activity that receives links in these tests.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(RuntimeEnvironment.getApplication(),
                Dashboard.class.getName());
    }

    /** The next screen or app the app asked for (recorded, not started). */
    private static Intent started() {
        // peek leaves the request in place while waiting, and the get below removes it, so each
        // call returns the next start in order and never the same one twice.
        StandIns.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The page of a pager at this position, swiped to as a user would. */
    private static View page(ViewPager pager, int position) {
        // Without a smooth scroll, the pager jumps straight to the page.
        pager.setCurrentItem(position, false);
        // Waits until the scroll offset equals the page index times the content width. For
        // example, page 1 of a 1080-pixel pager with no padding needs scrollX 1080.
        StandIns.idleUntil(() -> pager.getScrollX() == position * (pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight()));
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The shown page is the child whose left edge, less the left padding, sits at the
            // scroll offset. If no child does, null is returned.
            if (child.getLeft() - pager.getPaddingLeft() == pager.getScrollX()) shown = child;
        }
        return shown;
    }

    /** Taps the service grid's cell with this label (the grid has a fixed height: scrolled to each cell). */
    private static <T extends Activity> T openFromGrid(Dashboard dashboard, String label, Class<T> screen) {
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        // The grid is filled from a backend request, so cells exist only once the adapter has
        // items.
        StandIns.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // A RecyclerView binds only the cells in view, so each position is scrolled to and
            // waited for before its label can be read.
            grid.scrollToPosition(i);
            final int position = i;
            StandIns.idleUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            if (text(cell.findViewById(R.id.kategori_text)).equals(label)) {
                cell.findViewById(R.id.container).performClick();
                return StandIns.next(screen);
            }
        }
        // Reached only when every cell was checked and none had this exact label.
        throw new AssertionError("no " + label + " in the service grid");
    }

    /** The shown view with this text under root, or null. */
    private static View find(View root, String text) {
        // A hidden or gone view is skipped along with its whole subtree, so text that appears only
        // on invisible views never matches.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The match is exact, and the depth-first walk returns the first match in child order.
        if (root instanceof TextView && text((TextView) root).equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row showing this text, once it is shown. */
    private static void click(View list, String text) {
        StandIns.idleUntil(() -> find(list, text) != null);
        // The click listener sits on the row, not on its text, so the walk climbs to the nearest
        // ancestor that has one.
        View view = find(list, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static void assertPage(WebViewSite page, String title, String url) {
        assertEquals(title, text(page.findViewById(R.id.webTitle)));
        // Robolectric's WebView shadow records each URL it is asked to load instead of fetching
        // the page.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
