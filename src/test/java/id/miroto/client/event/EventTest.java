/*
 * Robolectric tests of the event features: the reservation list and detail screens, and the ticket
 * list with its QR codes and SQLite copy kept by `TicketHelper`. They also cover saving a
 * purchased ticket's QR to MediaStore. `openEvents` scrolls the dashboard grid until the Event
 * cell is laid out and taps it, and `openReservations` goes one step further to the `Event` list.
 * Tests then check what the screens show, what the backend store holds and what the local ticket
 * table keeps.
 */
package id.miroto.client.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.Dashboard;
import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.draivevent.EventDashboard;
import id.miroto.client.draivevent.EventInfo;
import id.miroto.client.draivevent.Event_TicketInfo;
import id.miroto.client.draivevent.QRScreen;
import id.miroto.client.event.detail.EventDetail;
import id.miroto.client.event.ticket.Ticket;
import id.miroto.client.library.TicketHelper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * A reservation picks a level and a note in the dialog. After confirming, the test checks the
     * backend ticket row, and the local copy, now two tickets long with the new one last. Finally
     * the OK button must open the `Ticket` screen.
     */
    @Test
    public void reservesAPlaceAndStoresTheTickets() {
        Event event = openReservations();
        RecyclerView list = event.findViewById(R.id.recycler_view);
        StandIns.idleUntil(() -> list.getChildCount() == 4);
        assertEquals("Kajian Akbar Ramadhan", text(list.getChildAt(0), R.id.nama_event));
        // Taps the container of the second event, the one reserved below.
        list.getChildAt(1).findViewById(R.id.container).performClick();

        EventDetail detail = StandIns.next(EventDetail.class);
        detail.findViewById(R.id.btnReservasi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(1);
        ((EditText) dialog.findViewById(R.id.txt_note)).setText("Kaos L");
        dialog.findViewById(R.id.btnYa).performClick();

        // Waits for the result dialog, recognised by its OK button, since the reservation request
        // completes later.
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnOk) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Pendaftaran berhasil. Tunjukkan QR tiket saat mengambil race pack.", text(done.getWindow().getDecorView(), R.id.txt_content));
        JSONObject ticket = StandIns.backend().store().find("event_tickets", "event_id", "1");
        // The chosen radio becomes `level`, and the note becomes `note_text`.
        assertEquals("1001", ticket.optString("client_id"));
        assertEquals("10K", ticket.optString("level"));
        assertEquals("Kaos L", ticket.optString("note_text"));
        // The stored copy now holds the new ticket (with its code) and the older one.
        Cursor stored = TicketHelper.getInstance(detail).getCursor();
        assertEquals(2, stored.getCount());
        stored.moveToLast();
        // Column 1 holds the ticket's code as "<ticket id>::<client id>", the same form the ticket
        // list's QR encodes. Column 2 holds the event name.
        assertEquals(ticket.optString("id") + "::1001", stored.getString(1));
        assertEquals("Aceh Fun Run", stored.getString(2));
        stored.close();

        done.findViewById(R.id.btnOk).performClick();
        StandIns.next(Ticket.class);
    }

    /**
     * The ticket list shows one row with event, member and venue. A past event's name is struck
     * through, and the QR text joins ticket id and client id with "::". Loading also leaves one
     * ticket in the local table.
     */
    @Test
    public void showsMyTicketsWithTheirQr() throws Exception {
        openReservations().findViewById(R.id.btnTiketBox).performClick();
        Ticket tickets = StandIns.next(Ticket.class);
        RecyclerView list = tickets.findViewById(R.id.recycler_view);
        StandIns.idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Seminar UMKM Digital", text(row, R.id.nama_event).trim());
        assertEquals("Budi Santoso", text(row, R.id.member));
        assertEquals("Hotel Hermes Palace, Banda Aceh", text(row, R.id.venue));
        // The event has passed: its name is struck through.
        assertTrue((((TextView) row.findViewById(R.id.nama_event)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        Bitmap qr = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        // Copies every pixel as ARGB ints, with the bitmap width as row stride, into the layout
        // `decodeQr` takes.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("3001::1001", decodeQr(qr.getWidth(), qr.getHeight(), pixels));
        assertEquals(1, TicketHelper.getInstance(tickets).getCount());
    }

    /**
     * Covers the bookings list, the ticket info with its package and quantity, and saving the QR
     * from `QRScreen` into MediaStore as a JPEG.
     */
    @Test
    public void savesThePurchasedTicketQr() throws Exception {
        EventDashboard events = openEvents();
        events.findViewById(R.id.img_bookings).performClick();
        EventDashboard bookings = StandIns.next(EventDashboard.class);
        RecyclerView list = bookings.findViewById(R.id.rv_events);
        StandIns.idleUntil(() -> list.getChildCount() == 1);
        assertEquals(_global_function.FormatRupiah("300000"), text(list.getChildAt(0), R.id.tv_price));
        list.getChildAt(0).performClick();

        Event_TicketInfo info = StandIns.next(Event_TicketInfo.class);
        assertEquals("VIP", text(info.findViewById(android.R.id.content), R.id.tv_title_package));
        assertEquals("2", text(info.findViewById(android.R.id.content), R.id.tv_sd_qty_value));
        info.findViewById(R.id.img_qr_code).performClick();
        QRScreen screen = StandIns.next(QRScreen.class);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(screen.getContentResolver());
        // The next insert id and the stream registered for id 1 must line up: the test relies on
        // the screen's insert yielding that URI, so the written bytes land in `saved`.
        resolver.setNextDatabaseIdForInserts(0);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("QR successfully saved", ShadowToast.getTextOfLatestToast());
        // The save ends with one update, asserted below to set `IS_PENDING` to 0 after the bytes
        // are written.
        StandIns.idleUntil(() -> resolver.getUpdateStatements().size() == 1);
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("draivevent", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // The saved picture is the QR of the booking's code.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(saved.toByteArray()));
        int w = image.getWidth(), h = image.getHeight();
        // `getRGB` returns packed ARGB ints row by row, the same layout `decodeQr` takes.
        assertEquals("KOPI5001", decodeQr(w, h, image.getRGB(0, 0, w, h, null, 0, w)));
    }

    /**
     * Destroying `EventInfo` while its details still load must not stop the late reply from hiding
     * the loading view, and nothing may throw.
     */
    @Test
    public void anEventClosedBeforeItsDetailsArriveDropsThem() {
        EventDashboard events = openEvents();
        RecyclerView list = events.findViewById(R.id.rv_events);
        StandIns.idleUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only `create`, not `setup`, so the screen is destroyed while still loading.
        ActivityController<EventInfo> info = Robolectric.buildActivity(EventInfo.class, intent).create();
        View loading = info.get().findViewById(R.id.loading);
        info.destroy(); // back pressed while the details load
        StandIns.idleUntil(() -> loading.getVisibility() == View.GONE);
    }

    /**
     * For an event reserved before, the detail dialog offers "Order Lagi" and "Lihat Tiket". The
     * first makes a new ticket. The second opens the ticket list with all three tickets, which are
     * also kept locally.
     */
    @Test
    public void secondReservationOffersOrderAgainOrTickets() throws Exception {
        // Budi reserved the Kajian before.
        StandIns.backend().store().table("event_tickets").add(new JSONObject()
                .put("id", "3002").put("event_id", "4").put("client_id", "1001").put("level", "-").put("note_text", "-"));
        RecyclerView list = openReservations().findViewById(R.id.recycler_view);
        StandIns.idleUntil(() -> list.getChildCount() == 4);
        list.getChildAt(0).findViewById(R.id.container).performClick();
        EventDetail detail = StandIns.next(EventDetail.class);

        // Until cek_reservasi has answered, a tap still opens the plain confirmation.
        StandIns.idleUntil(() -> {
            // Each retry taps again, so several dialogs may have been opened; only the newest is
            // checked.
            detail.findViewById(R.id.btnReservasi).performClick();
            return "Order Lagi".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnYa));
        });
        Dialog twice = ShadowDialog.getLatestDialog();
        assertEquals("Lihat Tiket", text(twice.getWindow().getDecorView(), R.id.btnTidak));
        twice.findViewById(R.id.btnYa).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Daftar untuk Kajian Akbar Ramadhan?", text(confirm.getWindow().getDecorView(), R.id.txt_content));
        confirm.findViewById(R.id.btnYa).performClick();
        // Three rows in `event_tickets` mean the new reservation was stored.
        StandIns.idleUntil(() -> StandIns.backend().store().table("event_tickets").size() == 3);
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnOk) != null);
        // Dismissed so that the dialog from the next tap is the newest.
        ShadowDialog.getLatestDialog().dismiss();

        detail.findViewById(R.id.btnReservasi).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTidak).performClick();
        Ticket screen = StandIns.next(Ticket.class);
        RecyclerView tickets = screen.findViewById(R.id.recycler_view);
        // Waits on the adapter's item count rather than on laid-out children, which may be fewer.
        StandIns.idleUntil(() -> tickets.getAdapter().getItemCount() == 3);
        assertEquals(3, TicketHelper.getInstance(screen).getCount());
    }

    /**
     * An inactive balance blocks the reservation with a toast. Then a missing level and a note
     * under three letters are each refused. That makes three toasts in all, with the dialog still
     * open and no ticket row stored.
     */
    @Test
    public void reservationNeedsActiveBalanceAndTheLevelAndNoteItAsksFor() {
        Event event = openReservations();
        RecyclerView list = event.findViewById(R.id.recycler_view);
        StandIns.idleUntil(() -> list.getChildCount() == 4);

        // `IS_PIN_ACTIVE` "0" in the session is what makes the balance count as inactive.
        _sessionManager.setValue(event, "IS_PIN_ACTIVE", "0");
        Dialog dialog = openReservationDialog(list.getChildAt(1));
        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(0);
        ((EditText) dialog.findViewById(R.id.txt_note)).setText("Kaos M");
        dialog.findViewById(R.id.btnYa).performClick();
        assertEquals("Saldo anda belum aktif", ShadowToast.getTextOfLatestToast());

        _sessionManager.setValue(event, "IS_PIN_ACTIVE", "1");
        dialog = openReservationDialog(list.getChildAt(1));
        RadioGroup levels = dialog.findViewById(R.id.radioGroup);
        EditText note = dialog.findViewById(R.id.txt_note);
        // This event offers two levels, and the note's hint names what to write.
        assertEquals(2, levels.getChildCount());
        assertEquals("Ukuran kaos (S/M/L/XL)", note.getHint().toString());
        note.setText("Kaos M");
        dialog.findViewById(R.id.btnYa).performClick();
        assertEquals("Data belum lengkap", ShadowToast.getTextOfLatestToast());
        // A note shorter than three letters is refused as well.
        levels.check(0);
        note.setText("M");
        dialog.findViewById(R.id.btnYa).performClick();
        // One toast for the balance, one for the missing level and one for the short note.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(dialog.isShowing());
        // A second of looper time lets any delayed request run before checking that nothing was
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(StandIns.backend().store().find("event_tickets", "event_id", "1"));
    }

    /**
     * After an online load has stored one ticket, a stopped backend still shows it with no
     * empty-state view. With the table cleared, the failed load shows the empty state and no
     * items.
     */
    @Test
    public void ticketsShowTheStoredCopyWhenTheServerIsUnreachable() {
        StandIns.login("081234567890");
        Ticket online = Robolectric.buildActivity(Ticket.class).setup().get();
        StandIns.idleUntil(() -> TicketHelper.getInstance(online).getCount() == 1);
        online.finish();

        StandIns.backend().stop();
        Ticket offline = Robolectric.buildActivity(Ticket.class).setup().get();
        RecyclerView list = offline.findViewById(R.id.recycler_view);
        StandIns.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Seminar UMKM Digital", text(list.getChildAt(0), R.id.nama_event).trim());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second after the failed request, the stored row still keeps the empty-state view
        // hidden.
        assertEquals(View.GONE, offline.findViewById(R.id.no_riwayat).getVisibility());
        offline.finish();

        // With nothing stored, the failed load says there are no tickets.
        TicketHelper.getInstance(offline).clearTable();
        // The table was cleared above, so this screen has neither the server nor a stored copy to
        // show.
        Ticket empty = Robolectric.buildActivity(Ticket.class).setup().get();
        StandIns.idleUntil(() -> empty.findViewById(R.id.no_riwayat).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** Opens the event of a row of the reservation list and taps its reservation button. */
    private static Dialog openReservationDialog(View row) {
        row.findViewById(R.id.container).performClick();
        StandIns.next(EventDetail.class).findViewById(R.id.btnReservasi).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * ZXing decode of packed ARGB pixels; it throws if no QR code is found.
     */
    private static String decodeQr(int w, int h, int[] pixels) throws Exception {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static EventDashboard openEvents() {
        Dashboard dashboard = StandIns.login("081234567890");
        RecyclerView grid = dashboard.findViewById(R.id.recycler_menu);
        StandIns.idleUntil(() -> grid.getAdapter().getItemCount() > 0);
        // The grid is taller than the screen: scroll it as a user would until the cell shows.
        for (int i = 0; cell(grid, "Event") == null && i < grid.getAdapter().getItemCount(); i++) {
            // Each step scrolls to the next position and idles so the RecyclerView lays out the
            // new cells. The loop stops once the cell is found or every position has been tried;
            // if it was never found, the click below throws `NullPointerException`.
            grid.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        cell(grid, "Event").performClick();
        return StandIns.next(EventDashboard.class);
    }

    private static Event openReservations() {
        EventDashboard events = openEvents();
        events.findViewById(R.id.rl_event).performClick();
        return StandIns.next(Event.class);
    }

    /**
     * Searches only laid-out children, hence the scrolling in `openEvents`. Returns the matching
     * cell's container, which is the view the test clicks.
     */
    private static View cell(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (title.equals(text(child, R.id.kategori_text))) return child.findViewById(R.id.container);
        }
        return null;
    }

    /**
     * Assumes the id exists under the parent and is a `TextView`; otherwise this throws.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
