/*
 * Opens the chat with the driver of the active order. It checks the Firebase tree under
 * chat_order/<order id> in both directions. The customer's presence flag must turn "1" when Chat
 * opens. A sent message must be mirrored under messages/2001/1001 and messages/1001/2001 with one
 * push key, and a "chat" push must reach the driver's token in the backend outbox. The test then
 * writes the driver's presence, typing flag and reply into Firebase. It expects the typing label,
 * the reply as the second list row, and the reply's readstatus set to "1".
 */
package id.miroto.client.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import id.miroto.client.R;
import id.miroto.client.StandIns;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.active_order.ActiveOrderTest;
import standin.backend.Outbox;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Root for this order's chat; status, typings and messages nodes sit under it, keyed by user
     * ids 1001 (customer) and 2001 (driver).
     */
    private static final String CHAT = "chat_order/" + ActiveOrderTest.ORDER_ID;

    @Test
    public void chatsWithTheDriverOfTheActiveOrder() throws Exception {
        ActiveOrder active = ActiveOrderTest.openFromOrderHistory();
        // The chat button is used only once the communication container and the plate number have
        // loaded.
        StandIns.idleUntil(() -> active.findViewById(R.id.communication_container).getVisibility() == View.VISIBLE
                && ((TextView) active.findViewById(R.id.txt_nopol)).getText().toString().equals("BL 4321 AB"));
        active.findViewById(R.id.chat_driver).performClick();
        Chat chat = StandIns.next(Chat.class);
        assertEquals("Rahmat Hidayat", ((TextView) chat.findViewById(R.id.tv_username)).getText().toString());
        // String.valueOf lets the check pass whether the node holds the number 1 or the string
        // "1"; the test itself writes the driver's flag as a number.
        StandIns.idleUntil(() -> "1".equals(String.valueOf(StandIns.firebase().get(CHAT + "/status/1001/status"))));

        // A message sent reaches the driver's side of the chat, and the backend pushes it to him.
        ((EditText) chat.findViewById(R.id.messageArea)).setText("Saya tunggu di depan masjid");
        chat.findViewById(R.id.sendButton).performClick();
        StandIns.idleUntil(() -> StandIns.firebase().get(CHAT + "/messages/2001/1001") != null
                && StandIns.backend().outbox().last("seed-token-driver-2001") != null);
        JSONObject toDriver = (JSONObject) StandIns.firebase().get(CHAT + "/messages/2001/1001");
        // This is the first message in the thread, so its only key is the push key; the same key
        // locates the copy on the customer's side.
        String key = toDriver.keys().next();
        assertEquals("Saya tunggu di depan masjid", toDriver.getJSONObject(key).getString("message"));
        // mobiles holds the sender's id, here the customer 1001.
        assertEquals("1001", toDriver.getJSONObject(key).getString("mobiles"));
        assertEquals("Saya tunggu di depan masjid",
                ((JSONObject) StandIns.firebase().get(CHAT + "/messages/1001/2001/" + key)).getString("message"));
        Outbox.Message push = StandIns.backend().outbox().last("seed-token-driver-2001");
        assertEquals("chat", push.tag());
        assertEquals("Saya tunggu di depan masjid", push.text());

        // The driver is online, types and answers: the answer shows and is marked read.
        StandIns.firebase().set(CHAT + "/status/2001/status", 1);
        // The typing flag is written under typings/1001/2001, the path the open chat is expected
        // to watch for the driver's typing.
        StandIns.firebase().set(CHAT + "/typings/1001/2001/typing", "1");
        TextView status = chat.findViewById(R.id.tv_status);
        StandIns.idleUntil(() -> status.getVisibility() == View.VISIBLE && status.getText().toString().equals("sedang mengetik..."));
        // The reply carries the same fields a sent message has, with readstatus "0" so the later
        // change to "1" can be observed.
        Map<String, String> answer = Map.of("message", "Baik, saya sampai 2 menit lagi", "time", "1714700000",
                "fullname", "Rahmat Hidayat", "mobiles", "2001", "type", "1", "readstatus", "0");
        // The reply is written to both sides under one key, mirroring how the customer's message
        // was stored.
        StandIns.firebase().set(CHAT + "/messages/1001/2001/-Zreply0001", answer);
        StandIns.firebase().set(CHAT + "/messages/2001/1001/-Zreply0001", answer);

        ListView list = chat.findViewById(R.id.chat_list_view);
        // Two rows means the sent message and the reply; row 1 is the reply.
        StandIns.idleUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        // startsWith allows the row text to carry more after the message.
        assertTrue(((TextView) row.findViewById(R.id.textview_message)).getText().toString().startsWith("Baik, saya sampai 2 menit lagi"));
        StandIns.idleUntil(() -> "1".equals(StandIns.firebase().get(CHAT + "/messages/1001/2001/-Zreply0001/readstatus")));
    }
}
