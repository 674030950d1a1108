/*
 * Robolectric tests of the pregnancy-care features, run against the StandIns backend and Firebase.
 * Each test logs in, places the phone with the location shadow, and opens `MirotoCare` by
 * delivering an info push and sending its notification. Helpers then follow the screens in the
 * order the app starts them, with `StandIns.next` taking each started activity, and read list rows
 * as joined text. Tests check both what the screens show and what the backend store and
 * `_sessionManager` hold afterwards. The chat tests also write to and read Firebase paths keyed by
 * the registration code to play the midwife's side.
 */
package id.miroto.client.draivcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client.WebViewSite;
import id.miroto.client._firebaseMessagingService;
import id.miroto.client._sessionManager;
import id.miroto.client.chat.Draivcare_Chat;
import id.miroto.client.draivcare.emergency.EmergencyCare;
import id.miroto.client.library.EmergencyCareSqliteHelper;
import standin.backend.Store;

/** Jobs 45–48: MirotoCare (emergency puskesmas, health info, pregnant-mother registration, midwife chat). */
@RunWith(RobolectricTestRunner.class)
public class MirotoCareTest {

    /** Registered at Puskesmas Kuta Alam (301) at the counter, not yet linked to an account. */
    private static final String NIK_NUR_AINI = "1171014101950001";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs the seeded user in, puts the phone in central Banda Aceh and opens MirotoCare the way
     * the program does: through the "info" push about draivcare and its notification.
     */
    private static MirotoCare openMirotoCare() throws Exception {
        StandIns.login("081234567890");
        // A fresh GPS fix stamped with the current time. The distances asserted in the emergency
        // tests are measured from this point.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(5.5483);
        here.setLongitude(95.3238);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Idling the main looper delivers the simulated fix to listeners registered so far.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> push = new HashMap<>();
        push.put("type", "info");
        push.put("title", "mirotoCare");
        push.put("message", "Konsultasi kehamilan dengan bidan kini ada di draivcare");
        // Calls `onMessageReceived` on a service built by Robolectric, so the notification the app
        // builds is the one the test opens.
        Robolectric.setupService(_firebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's `PendingIntent` starts the screen it targets. The id must
        // match the one the service posts for an info push; otherwise `getNotification` returns
        // null and this line throws.
        shadowOf(notifications).getNotification(1105).contentIntent.send();
        return StandIns.next(MirotoCare.class);
    }

    /** The texts of one TextView id in the rows a list shows, top to bottom, once it shows some. */
    private static String rows(ViewGroup list, int id) {
        // Waits only for the first row, since lists fill after a reply. It then reads whatever
        // rows are laid out at that moment, which need not be every item of the adapter.
        StandIns.idleUntil(() -> list.getChildCount() > 0);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without the id are skipped, so no empty segment appears between separators.
            if (text == null) continue;
            // The separator goes only between texts: three rows give "a | b | c".
            if (texts.length() > 0) texts.append(" | ");
            texts.append(text.getText().toString().trim());
        }
        return texts.toString();
    }

    /** From MirotoCare through the puskesmas list's "already registered" link to the NIK check. */
    private static MirotoCare_IbuHamil openNikCheck(MirotoCare care) {
        // Two starts in turn: the puskesmas search, then the NIK check reached from its
        // `textlogin` link.
        care.findViewById(R.id.cardBidan).performClick();
        StandIns.next(MirotoCareCariPuskesmas.class).findViewById(R.id.textlogin).performClick();
        return StandIns.next(MirotoCare_IbuHamil.class);
    }

    /**
     * Types the NIK and taps check. `StandIns.next` expects the chat as the next started screen,
     * so use this only for NIKs that open a chat.
     */
    private static Draivcare_Chat checkNik(MirotoCare_IbuHamil check, String nik) {
        ((EditText) check.findViewById(R.id.txtCari)).setText(nik);
        check.findViewById(R.id.btn_cek).performClick();
        return StandIns.next(Draivcare_Chat.class);
    }

    /**
     * Reads the patient row for a NIK straight from the backend's store, without going through the
     * app.
     */
    private static JSONObject pasien(String nik) {
        return StandIns.backend().store().find("pasien", "nik", nik);
    }

    /**
     * The emergency list's names and distances are checked as two strings that pair up row by row,
     * nearest first. Tapping the first row and confirming must start a direct `ACTION_CALL`.
     */
    @Test
    public void job45_emergencyPuskesmasNearestFirstAndCall() throws Exception {
        MirotoCare care = openMirotoCare();
        care.findViewById(R.id.cardEmergencyCall).performClick();
        EmergencyCare emergency = StandIns.next(EmergencyCare.class);

        RecyclerView list = emergency.findViewById(R.id.list);
        // Meuraxa takes no emergencies and Sigli is 75 km away.
        assertEquals("Puskesmas Baiturrahman | Puskesmas Kuta Alam | Puskesmas Ulee Kareng", rows(list, R.id.nama));
        // Distances are shown with one decimal and a "Km" suffix.
        assertEquals("0.8 Km | 2.7 Km | 4.2 Km", rows(list, R.id.location));

        list.getChildAt(0).performClick();
        // Confirming in the app's own dialog is what starts the call; the tap on the row alone
        // does not.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYa).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:065122002", call.getDataString());
    }

    /**
     * The category list and the slider are filled from the backend. A tapped article opens in
     * `WebViewSite` with its id in the URL, and the info card opens the overview page.
     */
    @Test
    public void job46_healthInfoListAndArticlePage() throws Exception {
        MirotoCare care = openMirotoCare();
        RecyclerView info = care.findViewById(R.id.info_recycler_view);
        assertEquals("Gizi Seimbang untuk Ibu Hamil | Tanda Bahaya Kehamilan | Imunisasi Dasar Lengkap",
                rows(info, R.id.kategori_text));
        assertEquals("Kelas Ibu Hamil setiap Sabtu | Posyandu Balita bulan ini",
                rows(care.findViewById(R.id.slider_recycler), R.id.judul));

        // Row index 1 is the second article, whose page is expected at `id=2`.
        info.getChildAt(1).performClick();
        WebViewSite article = StandIns.next(WebViewSite.class);
        // The shadow records the URL the screen loaded without fetching it. The next assertion
        // fetches it itself to check the page content.
        String url = shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(StandIns.backend().careUrl() + "info_sehat/info_sehat_detail?id=2", url);
        assertTrue(read(url).contains("<h1>Tanda Bahaya Kehamilan</h1>"));

        care.findViewById(R.id.cardInfo).performClick();
        WebViewSite all = StandIns.next(WebViewSite.class);
        assertEquals(StandIns.backend().careUrl() + "info_sehat/info_sehat?id=1001",
                shadowOf((WebView) all.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * A blocking read of the whole response, decoded as UTF-8. It throws if the server answers
     * with an error status.
     */
    private static String read(String url) throws Exception {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The search list also shows a puskesmas that the emergency list leaves out. The form refuses
     * to send without a KTP photo. A sent form opens the chat with the chosen puskesmas and stores
     * the patient row, its uploaded photo and the `DC_*` session keys.
     */
    @Test
    public void job47_registerAsPregnantMotherWithKtpPhoto() throws Exception {
        // Granted before the flow so picking from the gallery is not held up by a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MirotoCare care = openMirotoCare();
        care.findViewById(R.id.cardBidan).performClick();
        MirotoCareCariPuskesmas search = StandIns.next(MirotoCareCariPuskesmas.class);
        RecyclerView list = search.findViewById(R.id.list);
        // Four rows here against three in the emergency list, because this list includes Meuraxa.
        assertEquals("Puskesmas Baiturrahman | Puskesmas Kuta Alam | Puskesmas Meuraxa | Puskesmas Ulee Kareng",
                rows(list, R.id.nama));

        list.getChildAt(0).performClick();
        MirotoCareRegister form = StandIns.next(MirotoCareRegister.class);
        assertEquals("Daftar sebagai ibu hamil di Puskesmas Baiturrahman", ((TextView) form.findViewById(R.id.txtCaption)).getText().toString());
        ((EditText) form.findViewById(R.id.txtNIK)).setText("1171016202960003");
        ((EditText) form.findViewById(R.id.txtNama)).setText("Rina Marlina");
        ((EditText) form.findViewById(R.id.txtAlamat)).setText("Jl. Hasan Dek No. 7, Banda Aceh");

        form.findViewById(R.id.btnDaftar).performClick();
        // The first tap without a photo only shows a toast and stays on the form.
        assertEquals("Silahkan pilih foto KTP", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.btnUpload).performClick();
        // Item 0 of the chooser is taken as the gallery. The intent it starts is then answered
        // with a file Uri, as a gallery pick would be.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ktpPhoto())));
        assertEquals("Foto/Gambar KTP berhasil di pilih", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.btnDaftar).performClick();
        Draivcare_Chat chat = StandIns.next(Draivcare_Chat.class);
        assertEquals("Puskesmas Baiturrahman", ((TextView) chat.findViewById(R.id.tv_username)).getText().toString());

        JSONObject pasien = pasien("1171016202960003");
        String kodeReg = pasien.getString("kode_reg");
        assertEquals("Rina Marlina", pasien.getString("nama_ktp"));
        // The row records the chosen puskesmas and the account, and the photo must exist among the
        // store's files under the name the row gives.
        assertEquals("1001", pasien.getString("client_id"));
        assertEquals("302", pasien.getString("id_puskesmas"));
        assertNotNull(StandIns.backend().store().file(pasien.getString("ktp_image")));
        // The session has to agree with the stored row: `DC_ORDERID` holds the new registration
        // code.
        assertEquals(kodeReg, _sessionManager.getValue(app(), "DC_ORDERID"));
        assertEquals("302", _sessionManager.getValue(app(), "DC_PUSKESMASID"));
        assertEquals("Puskesmas Baiturrahman", _sessionManager.getValue(app(), "DC_NAMA_PUSKESMAS"));
    }

    /**
     * Writes a blank 40x25 PNG into the cache dir. The test only needs a readable image file here,
     * not any particular content.
     */
    private static File ktpPhoto() throws Exception {
        File file = new File(app().getCacheDir(), "ktp.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 25, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The mother's message must show and reach the midwife's push outbox. The midwife's reply
     * written to Firebase must show and be marked read. Leaving must end the consultation both on
     * the phone and in the backend.
     */
    @Test
    public void job48_chatWithMidwifeBothWaysThenLeave() throws Exception {
        Draivcare_Chat chat = checkNik(openNikCheck(openMirotoCare()), NIK_NUR_AINI);
        // The seeded patient's registration code. `room` is the Firebase root for its messages.
        String kodeReg = "DC9001";
        String room = "draivcare_chat/" + kodeReg + "/messages/";
        View list = chat.findViewById(R.id.chat_list_view);
        // The consultation opens with the mother's greeting.
        StandIns.idleUntil(() -> rows((ViewGroup) list, R.id.textview_message).startsWith("Assalamualaikum Bidan, saya Nur Aini"));

        ((EditText) chat.findViewById(R.id.messageArea)).setText("Bolehkah saya minum kopi?");
        chat.findViewById(R.id.sendButton).performClick();
        StandIns.idleUntil(() -> rows((ViewGroup) list, R.id.textview_message).contains("Bolehkah saya minum kopi?"));
        // The outbox keeps the backend's pushes per device token. Waiting for the last entry to
        // carry this text proves the send reached the midwife's token.
        StandIns.idleUntil(() -> StandIns.backend().outbox().last("seed-token-bidan-402") != null
                && StandIns.backend().outbox().last("seed-token-bidan-402").text().equals("Bolehkah saya minum kopi?"));

        // The midwife of Puskesmas Kuta Alam (301) answers, writing both copies as the app does.
        Map<String, Object> reply = new HashMap<>();
        reply.put("message", "Sebaiknya dibatasi satu cangkir sehari, Bu.");
        reply.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        reply.put("fullname", "Bidan Rahmi Yusuf");
        reply.put("mobiles", "301");
        reply.put("type", "1");
        reply.put("readstatus", "0");
        // Of the two paths, the one with the registration code first is the one whose `readstatus`
        // the app is expected to flip, as the wait below shows.
        StandIns.firebase().set(room + kodeReg + "/301/r1", reply);
        StandIns.firebase().set(room + "301/" + kodeReg + "/r1", reply);
        StandIns.idleUntil(() -> rows((ViewGroup) list, R.id.textview_message).contains("Sebaiknya dibatasi satu cangkir sehari, Bu."));
        // `readstatus` goes from "0" to "1" once the app has shown the reply.
        StandIns.idleUntil(() -> "1".equals(StandIns.firebase().get(room + kodeReg + "/301/r1/readstatus")));

        chat.findViewById(R.id.btn_opsi).performClick();
        View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The ambulance option stays hidden in this chat. In the ambulance order test, for another
        // puskesmas, it appears.
        assertEquals(View.GONE, options.findViewById(R.id.btn_ambulance).getVisibility());
        options.findViewById(R.id.btn_keluar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYa).performClick();
        // Leaving completes after the confirmation, so the test waits for the activity to finish
        // before checking its effects.
        StandIns.idleUntil(chat::isFinishing);
        assertEquals("Konsultasi dengan Puskesmas Kuta Alam telah diakhiri", ShadowToast.getTextOfLatestToast());
        // "-" is the session's empty value for `DC_ORDERID`, and the backend marks `konsultasi` as
        // "0".
        assertEquals("-", _sessionManager.getValue(app(), "DC_ORDERID"));
        assertEquals("0", pasien(NIK_NUR_AINI).getString("konsultasi"));
    }

    /**
     * An unknown NIK and a NIK registered under another account each only show a toast. Neither
     * starts a screen, and both leave the session and the other account's row unchanged.
     */
    @Test
    public void nikCheckOpensOnlyARegistrationOfThisAccount() throws Exception {
        MirotoCare_IbuHamil check = openNikCheck(openMirotoCare());
        EditText nik = check.findViewById(R.id.txtCari);

        nik.setText("1171019999990009");
        check.findViewById(R.id.btn_cek).performClick();
        StandIns.idleUntil(() -> "NIK 1171019999990009 belum terdaftar, silahkan daftar di puskesmas terdekat".equals(ShadowToast.getTextOfLatestToast()));

        // Siti's registration belongs to her own account.
        nik.setText("1171024506950002");
        check.findViewById(R.id.btn_cek).performClick();
        StandIns.idleUntil(() -> "NIK 1171024506950002 terdaftar pada akun lain".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open and no activity was queued, so the refusal opened no chat.
        assertFalse(check.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("-", new _sessionManager(app()).getSession().get("DC_ORDERID"));
        // The owner in the store is still the other account.
        assertEquals("1002", pasien("1171024506950002").getString("client_id"));
    }

    /**
     * After the consultation is closed on the backend, the phone still holds its `DC_*` keys until
     * the mother goes back through the bidan card. The reopened chat then finishes with a toast
     * and resets all three keys.
     */
    @Test
    public void consultationClosedByTheMidwifeResetsTheSessionOnReturn() throws Exception {
        MirotoCare care = openMirotoCare();
        Draivcare_Chat chat = checkNik(openNikCheck(care), NIK_NUR_AINI);
        assertEquals("DC9001", _sessionManager.getValue(app(), "DC_ORDERID"));
        assertEquals("301", _sessionManager.getValue(app(), "DC_PUSKESMASID"));
        // Backs out of the chat so the backend can be changed in between.
        chat.findViewById(R.id.img_back).performClick();

        // The midwife closes the consultation; the mother's way back to it ends it on the phone too.
        Store store = StandIns.backend().store();
        // Locks the store while the row is changed, so the update does not interleave with other
        // code that locks it.
        synchronized (store) {
            store.find("pasien", "kode_reg", "DC9001").put("konsultasi", "0");
        }
        care.findViewById(R.id.cardBidan).performClick();
        // With a registration in the session, the search screen opens and then starts the chat on
        // its own.
        StandIns.next(MirotoCareCariPuskesmas.class);
        Draivcare_Chat reopened = StandIns.next(Draivcare_Chat.class);
        StandIns.idleUntil(reopened::isFinishing);
        assertEquals("Konsultasi anda telah selesai", ShadowToast.getTextOfLatestToast());
        assertEquals("-", _sessionManager.getValue(app(), "DC_ORDERID"));
        assertEquals("-", _sessionManager.getValue(app(), "DC_PUSKESMASID"));
        assertEquals("-", _sessionManager.getValue(app(), "DC_NAMA_PUSKESMAS"));
    }

    /**
     * A chat push carrying the registration code opens the chat addressed to the puskesmas in
     * `FROMMOBILE`, and a reply sent from it reaches that midwife's token.
     */
    @Test
    public void midwifesPushReopensTheChatAddressedToHerPuskesmas() throws Exception {
        MirotoCare_IbuHamil check = openNikCheck(openMirotoCare());
        ((EditText) check.findViewById(R.id.txtCari)).setText(NIK_NUR_AINI);
        check.findViewById(R.id.btn_cek).performClick();
        StandIns.idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // The mother leaves the chat screen, once its opening requests have been answered.
        ActivityController<Draivcare_Chat> first = Robolectric.buildActivity(Draivcare_Chat.class, shadowOf(app()).getNextStartedActivity()).setup();
        // `idleUntil` keeps running the looper until the wall clock passes this mark, 2000 ms from
        // now.
        long settled = System.currentTimeMillis() + 2000;
        StandIns.idleUntil(() -> System.currentTimeMillis() > settled);
        first.pause().stop().destroy();

        Map<String, String> push = new HashMap<>();
        push.put("type", "chat_draivcare");
        push.put("title", "Bidan Rahmi Yusuf");
        push.put("message", "Bagaimana kabar ibu hari ini?");
        push.put("ORDERID", "DC9001");
        push.put("FROMNAME", "Puskesmas Kuta Alam");
        push.put("FROMMOBILE", "301");
        push.put("FROMPHONENUMBER", "-");
        push.put("FROMDEVICE_TOKEN", "-");
        Robolectric.setupService(_firebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat push is posted under a different notification id than the info push.
        shadowOf(notifications).getNotification(1123).contentIntent.send();
        Draivcare_Chat chat = StandIns.next(Draivcare_Chat.class);

        ((EditText) chat.findViewById(R.id.messageArea)).setText("Alhamdulillah baik, Bu Bidan.");
        chat.findViewById(R.id.sendButton).performClick();
        // The reply reaches the same token as in the two-way chat test.
        StandIns.idleUntil(() -> StandIns.backend().outbox().last("seed-token-bidan-402") != null
                && StandIns.backend().outbox().last("seed-token-bidan-402").text().equals("Alhamdulillah baik, Bu Bidan."));
    }

    /**
     * Once the emergency list has been copied to SQLite, stopping the backend still leaves all
     * three rows on screen with distances and a working call.
     */
    @Test
    public void emergencyListComesFromTheOfflineCopyWhenTheNetworkFails() throws Exception {
        MirotoCare care = openMirotoCare();
        // MirotoCare keeps a copy of the emergency list on the phone.
        StandIns.idleUntil(() -> EmergencyCareSqliteHelper.getInstance(app()).getCount() == 3);
        StandIns.backend().stop();

        care.findViewById(R.id.cardEmergencyCall).performClick();
        ViewGroup list = StandIns.next(EmergencyCare.class).findViewById(R.id.list);
        // Row order is not asserted here, only membership, so the loop finds the row by its name.
        String shown = rows(list, R.id.nama);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.nama)).getText().toString().equals("Puskesmas Ulee Kareng")) {
                assertEquals("4.2 Km", ((TextView) list.getChildAt(i).findViewById(R.id.location)).getText().toString());
                // The tap opens the confirmation dialog, which is confirmed after the loop.
                list.getChildAt(i).performClick();
            }
        }
        assertTrue(shown, shown.contains("Puskesmas Baiturrahman") && shown.contains("Puskesmas Kuta Alam"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYa).performClick();
        // The number expected for this row is the one from the copy kept on the phone.
        assertEquals("tel:065122003", shadowOf(app()).getNextStartedActivity().getDataString());
    }
}
