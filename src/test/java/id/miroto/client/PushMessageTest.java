/*
 * Hands push payloads straight to the app's messaging service and checks what follows: the
 * notification posted, its id and channel, and the intent its content PendingIntent would start.
 * The payloads are plain string maps built by data() and order(), carrying type, title and message
 * plus chat or order fields. Some tests then act on what was posted. They build the screen from
 * the saved intent, send backend requests as another device or the payment gateway would, or cycle
 * the Dashboard through its lifecycle.
 */
package id.miroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.chat.Chat;
import id.miroto.client.chat.UserDetail;
import id.miroto.client.event.ticket.Ticket;
import id.miroto.client.pulsa.riwayat.RiwayatPulsa;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.backend.Outbox;

/**
 * Push messages (jobs.md §0 "FCM"), delivered to the app's messaging service as the platform does,
 * each followed to the notification it posts and the screen that notification opens. The push to
 * a midwife's chat and the one about draivcare are in MirotoCareTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void chatPushOpensTheChatWithTheDriverUnlessThatChatIsOnScreen() {
        StandIns.login("081234567890");
        // The FROM fields describe the driver, and ORDERID ties the message to order 101.
        Map<String, String> chat = data("chat", "Rahmat", "Saya sudah di depan pagar, Pak");
        chat.put("sound", "freshmind.wav");
        chat.put("ORDERID", "101");
        chat.put("FROMNAME", "Rahmat Hidayat");
        chat.put("FROMMOBILE", "2001");
        chat.put("FROMPHONENUMBER", "081377712345");
        chat.put("FROMDEVICE_TOKEN", "seed-token-driver-2001");
        deliver(chat);

        // Notified under the last nine digits of the driver's phone, on the app's own sound channel.
        Notification notification = notifications().getNotification(377712345);
        // The id 377712345 is the last nine digits of 081377712345.
        assertEquals("mirotoNotification", notification.getChannelId());
        assertEquals("Saya sudah di depan pagar, Pak", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Chat.class.getName(), opens.getComponent().getClassName());
        assertEquals("101", opens.getStringExtra("ORDERID"));
        // The sender's fields come back renamed for the chat screen: FROMMOBILE as TOMOBILE and
        // FROMNAME as TONAME.
        assertEquals("2001", opens.getStringExtra("TOMOBILE"));
        assertEquals("Rahmat Hidayat", opens.getStringExtra("TONAME"));

        // While the chat of that order is on screen (as Chat marks it), a message is not notified.
        app().getSystemService(NotificationManager.class).cancel(377712345);
        UserDetail.setValue(app(), "ORDERID", "101");
        UserDetail.setValue(app(), "0", "1");
        deliver(chat);
        // No notification at all, not just none under that id, so the message was dropped while
        // its chat was shown.
        assertEquals(0, notifications().size());
    }

    @Test
    public void orderPushOpensThatOrder() {
        StandIns.login("081234567890");
        deliver(order("101"));
        // The second order push goes to the same id 4, replacing the first, so the check below
        // sees order 102.
        deliver(order("102"));
        Intent opens = shadowOf(notifications().getNotification(4).contentIntent).getSavedIntent();
        assertEquals(ActiveOrder.class.getName(), opens.getComponent().getClassName());
        assertEquals("102", opens.getStringExtra("ORDERID"));
        assertEquals("2001", opens.getStringExtra("TOMOBILE"));
        assertEquals("defaultNotification", notifications().getNotification(4).getChannelId());
    }

    @Test
    public void infoPushesOpenThePagesTheyTellOf() {
        StandIns.login("081234567890");
        deliver(data("info", "Promo Tripedia", "Liburan ke Sabang bersama tripedia"));
        deliver(data("info", "LoundryGo", "Cuci kiloan diantar pulang dengan laundry kami"));
        deliver(data("info", "Sewa mobil", "Sewa mobil untuk mudik sudah dibuka"));
        deliver(data("info", "Sedekah", "Sedekah anda telah diserahkan kepada penerima"));
        deliver(data("info", "Promo", "Beli pulsa hari ini dapat cashback"));
        // The url extras carry the page address without the user ID. The id extra 1001 travels
        // separately and is added when the page loads, as checked further down.
        assertPage(1106, "Tripedia - Tour & Travel", "https://tripedia.id/");
        assertPage(1107, "LoundryGo", "https://laundry.ryde.example/app/loundrygo/");
        assertPage(1108, "RydeRentCar - Sewa Mobil", "https://admin.ryde.example/web_view/rentcar");
        assertPage(1104, "Riwayat penyerahan sedekah", "https://admin.ryde.example/web_view/penyerahan_sedekah");
        assertPage(1101, "Pulsa & Voucher", "https://admin.ryde.example/pulsa/");

        // About a purchase: the credit shop, and leaving it shows the purchase history.
        deliver(data("info", "Riwayat pulsa", "Transaksi anda berhasil"));
        // Same id 1101 as the promo push, which this one replaces. Its intent is kept so the shop
        // can be opened for real.
        Intent history = assertPage(1101, "Pulsa & Voucher", "https://admin.ryde.example/pulsa/");
        // Builds the web screen from the saved intent, the way tapping the notification would.
        WebViewSite shop = Robolectric.buildActivity(WebViewSite.class, history).setup().get();
        assertEquals("https://admin.ryde.example/pulsa/?id=1001",
                shadowOf((WebView) shop.findViewById(R.id.webView)).getLastLoadedUrl());
        shop.findViewById(R.id.btnBack).performClick();
        // Back from a shop opened by this push starts the purchase history screen.
        assertEquals(RiwayatPulsa.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoPushesOpenTheDashboardReloadingTheBalanceAfterATopUp() throws Exception {
        Dashboard dashboard = StandIns.login("081234567890");
        // A top-up of Rp 50,000 that the payment gateway reports paid.
        post("deposit/add_deposit/", "client_id", "1001", "nama_client", "Budi Santoso", "status_client", "-",
                "nama_bank", "BCA", "nominal", "50000");
        // Acting as the gateway: the deposit row the request created is found by client, and its
        // invoice is marked paid.
        StandIns.backend().store().markPaid(StandIns.backend().store().find("deposits", "client_id", "1001").optString("invoice_id"));

        deliver(data("info", "Topup saldo berhasil", "Saldo anda bertambah Rp 50.000"));
        assertEquals(Dashboard.class.getName(), opens(1102).getComponent().getClassName());
        TextView saldo = dashboard.findViewById(R.id.txtSaldo);
        // 150,000 from login plus the 50,000 top-up makes 200,000, which means the Dashboard has
        // fetched the new balance.
        StandIns.idleUntil(() -> saldo.getText().toString().equals("Rp 200,000"));
        // The Dashboard has taken the news in: the notification is gone.
        assertNull(notifications().getNotification(1102));

        deliver(data("info", "Selamat datang", "Terima kasih telah menggunakan aplikasi kami"));
        // A general info push is posted under id 9999 and also opens the Dashboard.
        Intent general = opens(9999);
        assertEquals(Dashboard.class.getName(), general.getComponent().getClassName());
        // Building the Dashboard from the notification's intent is what clears that notification.
        Robolectric.buildActivity(Dashboard.class, general).setup();
        assertNull(notifications().getNotification(9999));
    }

    @Test
    public void ticketPushOpensTheTickets() {
        StandIns.login("081234567890");
        deliver(data("info", "Event", "Tiket Festival Kopi Aceh anda sudah terbit"));
        // The ticket news is posted under id 1103 and opens the Ticket screen.
        assertEquals(Ticket.class.getName(), opens(1103).getComponent().getClassName());
    }

    @Test
    public void logoutCommandFromAnotherDeviceEndsTheSession() throws Exception {
        // This test keeps its own client and hands it to AndroidNetworking, so it can wait below
        // until every request the app started has finished.
        OkHttpClient network = new OkHttpClient();
        AndroidNetworking.initialize(app(), network);
        // Logs in through the code screen by hand, so the test owns the Dashboard's
        // ActivityController and can drive its lifecycle later.
        LoginVerification verification = StandIns.openLoginVerification("081234567890");
        ((EditText) verification.findViewById(R.id.txtVerifikasi)).setText(StandIns.backend().outbox().lastOtp("081234567890"));
        StandIns.idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class, shadowOf(app()).getNextStartedActivity()).setup();
        // Once the Dashboard has loaded, on the user's tablet: "log out of all devices".
        StandIns.idleUntil(() -> network.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Sent as another device would send it, with its own IMEI, through a separate HTTP client.
        post("user_client/json_logout_all_device/", "client_id", "1001", "imei", "356938035643809");
        // The backend pushes the command to this phone.
        Outbox.Message sent = StandIns.backend().outbox().last(FirebaseMessaging.getInstance().getToken().getResult());
        deliver(data(sent.tag(), sent.subject(), sent.text()));

        assertFalse(new _sessionManager(app()).checkLogin());
        // The logout command ends the session without posting any notification.
        assertEquals(0, notifications().size());
        // Back in the app, the Dashboard asks to log in again.
        dashboard.pause().stop().restart().start().resume();
        // Returning to the foreground makes the Dashboard check the session again and start the
        // login screen.
        StandIns.next(LoginDashboard.class);
        assertTrue(dashboard.get().isFinishing());
        dashboard.pause().stop().destroy();
        // Puts AndroidNetworking back on a default client instead of the one this test created.
        AndroidNetworking.initialize(app());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Map<String, String> data(String type, String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", title);
        data.put("message", message);
        return data;
    }

    private static Map<String, String> order(String orderId) {
        Map<String, String> order = data("order", "Driver menuju lokasi", "Driver sedang menuju lokasi penjemputan");
        order.put("ORDERID", orderId);
        order.put("FROMMOBILE", "2001");
        return order;
    }

    /** Hands the message to the app's messaging service, as the platform does when a push arrives. */
    private static void deliver(Map<String, String> data) {
        // Robolectric creates a new service instance for each message, and the call runs on the
        // test thread.
        Robolectric.setupService(_firebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The screen the notification with this id opens. */
    private static Intent opens(int id) {
        // The intent saved inside the notification's PendingIntent, read without starting
        // anything.
        return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
    }

    private static Intent assertPage(int id, String title, String url) {
        Intent page = opens(id);
        assertEquals(WebViewSite.class.getName(), page.getComponent().getClassName());
        assertEquals(title, page.getStringExtra("title"));
        assertEquals(url, page.getStringExtra("url"));
        // Every page intent carries the logged-in user's ID as a separate extra.
        assertEquals("1001", page.getStringExtra("id"));
        return page;
    }

    /** A request another device or the gateway makes to the backend. */
    private static void post(String path, String... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // params alternate name and value. An odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < params.length; i += 2) form.add(params[i], params[i + 1]);
        // Sent synchronously on a fresh client, so the backend has handled the request before the
        // next line runs. The response is closed unread.
        new OkHttpClient().newCall(new Request.Builder().url(StandIns.backend().url() + path).post(form.build()).build())
                .execute().close();
    }
}
