/*
 * Robolectric test of ordering an ambulance from the midwife chat, built on the `OrderSteps`
 * helpers and a geocoder shadow. `openFromChat` logs in an account registered at a puskesmas with
 * an ambulance. It then reaches the chat through the info push, the NIK check and the chat's
 * options dialog. The test checks the fare and moves the pick-up with `LocationPicker`. After
 * ordering, it inspects the backend order and the Firebase request, then plays a driver's
 * acceptance.
 */
package id.miroto.client.draivcare;

import static id.miroto.client.OrderSteps.accept;
import static id.miroto.client.OrderSteps.deviceAt;
import static id.miroto.client.OrderSteps.newestOrder;
import static id.miroto.client.OrderSteps.ordered;
import static id.miroto.client.OrderSteps.pick;
import static id.miroto.client.OrderSteps.tapLater;
import static id.miroto.client.OrderSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import id.miroto.client.R;
import id.miroto.client.ShadowPlacesGeocoder;
import id.miroto.client.StandIns;
import id.miroto.client._firebaseMessagingService;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.autocomplete.DelayAutoCompleteTextView;
import id.miroto.client.chat.Draivcare_Chat;
import id.miroto.client.picker.LocationPicker;

/**
 * Installs `ShadowPlacesGeocoder` for this class, so address lookups and place search during the
 * test go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class OrderAmbulanceTest {

    @Test
    public void job25_ordersAnAmbulanceFromTheMidwifeChatUntilADriverAccepts() throws Exception {
        OrderAmbulance screen = openFromChat();
        // The fare is the puskesmas' minimum for an ambulance (Puskesmas Baiturrahman); the
        // pick-up is where the phone is.
        assertEquals(_global_function.FormatRupiah("75000"), text(screen, R.id.txtTarif));
        // Sets the device location again after the screen is open, so the pick-up field resolves
        // from this fix.
        deviceAt(5.5577, 95.3222);
        StandIns.idleUntil(() -> text(screen, R.id.txt_jemput).startsWith("Pasar Aceh"));

        // The patient is elsewhere: the pick-up is moved with the location picker.
        screen.findViewById(R.id.txt_jemput).performClick();
        // Tapping the pick-up starts the picker for a result. Building the picker from that intent
        // keeps the request it must answer.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        LocationPicker picker = Robolectric.buildActivity(LocationPicker.class, request.intent).setup().get();
        // Idles so the picker's setup work runs before typing.
        shadowOf(Looper.getMainLooper()).idle();
        pick((DelayAutoCompleteTextView) picker.findViewById(R.id.txtLokasiTujuan), "museum tsunami", "Museum Tsunami Aceh");
        StandIns.idleUntil(() -> picker.findViewById(R.id.resultContainer).getVisibility() == View.VISIBLE);
        ((ViewGroup) picker.findViewById(R.id.resultContainer)).getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's own result code and intent back to the order screen, as the framework
        // would after `finish`.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(text(screen, R.id.txt_jemput).startsWith("Museum Tsunami Aceh, "));

        // The newest order id before tapping is passed to `ordered`, as the order the new one must
        // come after.
        String before = newestOrder().optString("order_id");
        tapLater(screen.findViewById(R.id.btnOrder));
        JSONObject order = ordered(before);
        assertEquals("53", order.getString("category"));
        assertEquals("mobil", order.getString("type"));
        assertEquals("75000", order.getString("tarif"));
        // `from_latlng` holds the picked place, not the phone's fix set earlier.
        assertEquals("5.5477,95.3152", order.getString("from_latlng"));
        assertEquals("1002", order.getString("client_id"));
        assertEquals("2002", order.getString("driver_id"));
        // The Firebase request node is keyed by client id and then order id.
        JSONObject request1 = (JSONObject) StandIns.firebase().get("customer_request/1002/" + order.getString("order_id"));
        assertEquals("Tunai", request1.getString("order_metode_bayar"));
        assertEquals("75000", request1.getString("order_tarif"));

        // `accept` returns the `ActiveOrder` screen the acceptance opens. Its labels fill in
        // later, hence the wait.
        ActiveOrder active = accept(order);
        StandIns.idleUntil(() -> text(active, R.id.txtCategory).equals("Ambulance Dering")
                && text(active, R.id.status_driver).equals("Sedang dalam proses, driver menuju lokasi jemput"));
        assertEquals("Teuku Fadli", text(active, R.id.nama_driver));
        // The order screen must have finished by the time the active order shows.
        assertTrue(screen.isFinishing());
    }

    /**
     * Siti (registered at Puskesmas Baiturrahman, which has an ambulance), at home in Banda Aceh,
     * opens MirotoCare from its push, finds her registration by NIK, and picks the ambulance in the chat's options.
     */
    private static OrderAmbulance openFromChat() throws Exception {
        StandIns.login("082198765432");
        deviceAt(5.5577, 95.3222);
        Map<String, String> push = Map.of("type", "info", "title", "mirotoCare",
                "message", "Konsultasi kehamilan dengan bidan kini ada di draivcare");
        Robolectric.setupService(_firebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(1105).contentIntent.send();
        MirotoCare care = StandIns.next(MirotoCare.class);
        // An account with a registration goes straight to the NIK check.
        StandIns.idleUntil(() -> _sessionManager.getValue(care, "DC_SEARCHMODE").equals("0"));
        care.findViewById(R.id.cardBidan).performClick();
        MirotoCare_IbuHamil check = StandIns.next(MirotoCare_IbuHamil.class);
        ((EditText) check.findViewById(R.id.txtCari)).setText("1171024506950002");
        check.findViewById(R.id.btn_cek).performClick();
        Draivcare_Chat chat = StandIns.next(Draivcare_Chat.class);

        // The ambulance button can show only after the chat has loaded, so each attempt opens the
        // options dialog. If the button is still hidden, the attempt dismisses the dialog and
        // retries.
        StandIns.idleUntil(() -> {
            chat.findViewById(R.id.btn_opsi).performClick();
            View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            if (options.findViewById(R.id.btn_ambulance).getVisibility() == View.VISIBLE) return true;
            ShadowDialog.getLatestDialog().dismiss();
            return false;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ambulance).performClick();
        return StandIns.next(OrderAmbulance.class);
    }
}
