/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived first reloads
 * the session map and then calls showNotification. That method reads title, message, type and
 * sound from the data payload and picks a target screen and a request code from the type, and for
 * "info" from keywords in the text. It wraps the target in a PendingIntent and hands it to
 * create_notification. create_notification picks the channel from the sound name, builds the
 * notification with either the channel-aware or the legacy builder, and posts it under the given
 * id, so a repeated id replaces the earlier notification. The "command" type posts nothing and
 * only rewrites the session.
 */
package id.miroto.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.chat.Chat;
import id.miroto.client.chat.Draivcare_Chat;
import id.miroto.client.chat.UserDetail;
import id.miroto.client.draivcare.MirotoCare;
import id.miroto.client.event.ticket.Ticket;

import java.util.HashMap;
import java.util.Random;

public class _firebaseMessagingService extends FirebaseMessagingService {

    /**
     * Recreated on every received message in onMessageReceived.
     */
    _sessionManager sessionManager;
    /**
     * Filled in onMessageReceived before showNotification runs; the "info" and "command" branches
     * read it, so calling showNotification directly without that step leaves it unset.
     */
    HashMap<String,String> session;
    /**
     * Resolved when the service object is created. It is applied only on the pre-O branch, because
     * on O and later the channel's own sound is used.
     */
    Uri notifySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Holds the last notification built by create_notification; every call overwrites it.
     */
    Notification notification;

    /**
     * Only delegates to the superclass; the new token is not stored or sent from here.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A fresh manager and map for each message, so a session change saved earlier, such as by
        // the logout command, is seen by the next message.
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        showNotification(remoteMessage);
    }

    public void showNotification(RemoteMessage remoteMessage) {
        // Only the data payload is read. A message with just a notification payload gives a null
        // title or message and posts nothing.
        String message = remoteMessage.getData().get("message");
        String title = remoteMessage.getData().get("title");
        String type_notify = remoteMessage.getData().get("type");
        String soundName = remoteMessage.getData().get("sound");
        // A missing sound key becomes "default", which create_notification maps to the default
        // channel; only "freshmind.wav" selects the other channel.
        if(soundName == null){
            soundName = "default";
        }

        Random random = new Random();
        int m = random.nextInt(900);
        // Title, type and message must all be present or nothing is shown. A type value that
        // matches no case also passes through the switch with no effect.
        if(title != null){
            if(type_notify != null && message != null) {
                Log.e("notify_type", type_notify);

                switch (type_notify) {
                    case "chat_draivcare":
                        String orderid = remoteMessage.getData().get("ORDERID");
                        String to_name = remoteMessage.getData().get("FROMNAME");
                        String to_mobile = remoteMessage.getData().get("FROMMOBILE");
                        String to_phone = remoteMessage.getData().get("FROMPHONENUMBER");
                        String to_device_token = remoteMessage.getData().get("FROMDEVICE_TOKEN");

                        // The notification is suppressed only when the stored ORDERID equals this
                        // message's order id and the value stored under key "0" is "1"; any other
                        // combination posts it.
                        if (UserDetail.getValue(getApplicationContext(), "ORDERID").equals(orderid) && UserDetail.getValue(getApplicationContext(), "0").equals("1")) {

                        } else {
                            Intent intentS = new Intent(this, Draivcare_Chat.class);
                            intentS.putExtra("ORDERID", orderid);
                            // PUSKESMASID receives the sender's mobile value, the same value as
                            // TOMOBILE.
                            intentS.putExtra("PUSKESMASID", to_mobile);
                            intentS.putExtra("TONAME", to_name);
                            intentS.putExtra("TOMOBILE", to_mobile);
                            intentS.putExtra("TOPHONENUMBER", to_phone);
                            intentS.putExtra("TODEVICE_TOKEN", to_device_token);
                            // NEW_TASK is needed because the activity is started from a service
                            // context. CLEAR_TOP reuses an open instance of the chat activity and
                            // removes the activities above it.
                            intentS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // A fixed request code and notification id means each new message of
                            // this type replaces the previous one, whatever its order id.
                            int Unique_Integer_Number = 1123;
                            // CANCEL_CURRENT drops an earlier PendingIntent with this code, so the
                            // new extras reach the chat screen. IMMUTABLE is required from Android
                            // 12 on.
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, Unique_Integer_Number, intentS, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            create_notification(Unique_Integer_Number, title, message, soundName, pendingIntent);
                        }
                        break;
                    case "info":
                        String URL;
                        Intent intent = null;
                        int Unique_Integer_Number = 0; // This is the integer that you can use to cancel the notification, if you wish.
                        // Each branch sets a code that serves as both the PendingIntent request
                        // code and the notification id, so each category keeps one notification
                        // slot that newer messages replace. Branches are tested in order and the
                        // first match wins: a message that mentions both "pulsa" and "ticket"
                        // opens the pulsa page under 1101.
                        if(message.toLowerCase().contains("pulsa")){
                            Unique_Integer_Number = 1101;
                            URL = "https://admin.ryde.example/pulsa/";
                            intent = new Intent(this, WebViewSite.class);
                            intent.putExtra("title","Pulsa & Voucher");
                            intent.putExtra("url",URL);
                            intent.putExtra("id",_sessionManager.getValue(this,"ID"));

                        }else if(title.toLowerCase().contains("pulsa") && (title.toLowerCase().contains("history") || title.toLowerCase().contains("riwayat"))){
                            // Reached only when the message lacks "pulsa". The title must contain
                            // "pulsa" plus "history" or "riwayat". The tohistory extra marks this
                            // case, which shares code 1101 with the branch above.
                            Unique_Integer_Number = 1101;
                            intent = new Intent(this, WebViewSite.class);
                            intent.putExtra("title","Pulsa & Voucher");
                            intent.putExtra("url","https://admin.ryde.example/pulsa/");
                            intent.putExtra("tohistory","1");
                            intent.putExtra("id",_sessionManager.getValue(this,"ID"));

                        }else if(title.toLowerCase().contains("topup")){
                            Unique_Integer_Number = 1102;
                            intent = new Intent(this, Dashboard.class);

                            // Besides posting the notification, this tells the dashboard at once,
                            // through a local broadcast, to reload the balance without waiting for
                            // a tap. Only receivers inside this app process get it.
                            Intent intents = new Intent("dashboard_command");
                            intents.putExtra("command", "");
                            intents.putExtra("balance", "reload");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intents);
                        }else if(message.toLowerCase().contains("ticket") || message.toLowerCase().contains("tiket")){
                            Unique_Integer_Number = 1103;
                            intent = new Intent(this, Ticket.class);

                            // Same pattern for tickets: a reload command goes to in-process
                            // receivers right away.
                            Intent intents = new Intent("ticket_command");
                            intents.putExtra("command", "reload");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intents);
                        }else if(message.toLowerCase().contains("sedekah")){
                            Unique_Integer_Number = 1104;
                            intent = new Intent(this, WebViewSite.class);
                            intent.putExtra("title","Riwayat penyerahan sedekah");
                            intent.putExtra("url","https://admin.ryde.example/web_view/penyerahan_sedekah");
                            intent.putExtra("id",_sessionManager.getValue(getApplicationContext(),"ID"));

                        }else if(message.toLowerCase().contains("draivcare")){
                            Unique_Integer_Number = 1105;
                            intent = new Intent(this,MirotoCare.class);
                        }else if(message.toLowerCase().contains("tripedia")){
                            Unique_Integer_Number = 1106;
                            intent = new Intent(this, WebViewSite.class);
                            intent.putExtra("title","Tripedia - Tour & Travel");
                            intent.putExtra("url","https://tripedia.id/");
                            // This branch and the two after it read the id from the session map
                            // loaded in onMessageReceived, while the earlier branches ask
                            // _sessionManager.getValue directly.
                            intent.putExtra("id",session.get("ID"));
                        }else if(message.toLowerCase().contains("loundry") || message.toLowerCase().contains("laundry")){
                            Unique_Integer_Number = 1107;
                            intent = new Intent(this, WebViewSite.class);
                            intent.putExtra("title","LoundryGo");
                            intent.putExtra("url","https://laundry.ryde.example/app/loundrygo/");
                            intent.putExtra("id",session.get("ID"));

                        }else if(message.toLowerCase().contains("rentcar") || message.toLowerCase().contains("sewa mobil")){
                            Unique_Integer_Number = 1108;
                            intent = new Intent(this, WebViewSite.class);
                            intent.putExtra("title","RydeRentCar - Sewa Mobil");
                            intent.putExtra("url","https://admin.ryde.example/web_view/rentcar");
                            intent.putExtra("id",session.get("ID"));
                        }else{
                            // Any other info text opens the dashboard under code 9999.
                            Unique_Integer_Number = 9999;
                            intent = new Intent(this, Dashboard.class);
                        }
                        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this code but
                        // swaps in the new extras, so an older notification of the same category
                        // also opens the latest target.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, Unique_Integer_Number, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        create_notification(Unique_Integer_Number, title, message, soundName, pendingIntent);

                        break;
                    case "chat":
                        String orderid2 = remoteMessage.getData().get("ORDERID");
                        String to_name2 = remoteMessage.getData().get("FROMNAME");
                        String to_mobile2 = remoteMessage.getData().get("FROMMOBILE");
                        String to_phone2 = remoteMessage.getData().get("FROMPHONENUMBER");
                        String to_device_token2 = remoteMessage.getData().get("FROMDEVICE_TOKEN");

                        if (UserDetail.getValue(getApplicationContext(), "ORDERID").equals(orderid2) && UserDetail.getValue(getApplicationContext(), "0").equals("1")) {

                        } else {
                            Intent intentS = new Intent(this, Chat.class);
                            intentS.putExtra("ORDERID", orderid2);
                            intentS.putExtra("TONAME", to_name2);
                            intentS.putExtra("TOMOBILE", to_mobile2);
                            intentS.putExtra("TOPHONENUMBER", to_phone2);
                            intentS.putExtra("TODEVICE_TOKEN", to_device_token2);
                            intentS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // The request code and notification id come from the last nine
                            // characters of the sender's phone. For example, "000123456789" gives
                            // 123456789, so each sender gets its own notification slot, and nine
                            // digits always fit in an int. A phone shorter than nine characters,
                            // or one with non-digits in those places, throws out of
                            // showNotification.
                            int Unique_Integer_Number2 = Integer.parseInt(to_phone2.substring(to_phone2.length() - 9));
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, Unique_Integer_Number2, intentS, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            create_notification(Unique_Integer_Number2, title, message, soundName, pendingIntent2);
                        }
                        break;
                    case "order":
                        String orderid3 = remoteMessage.getData().get("ORDERID");
                        String to_mobile3 = remoteMessage.getData().get("FROMMOBILE");
                        Intent intents = new Intent(this, ActiveOrder.class);
                        intents.putExtra("ORDERID", orderid3);
                        intents.putExtra("TOMOBILE", to_mobile3);

                        // Request code 0 with FLAG_UPDATE_CURRENT and the fixed notification id 4
                        // mean that a new order message replaces the earlier one, and its tap
                        // opens ActiveOrder with the newest ORDERID.
                        PendingIntent pendingIntents = PendingIntent.getActivity(this, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        create_notification(4, title, message, soundName, pendingIntents);
                        break;
                    case "command":
                        // Only the exact text "logout" acts. The session is written back through
                        // createUserSession with false as the first argument and every other
                        // argument taken from the current session map, which onMessageReceived
                        // must have filled.
                        if (message.equals("logout")) {
                            sessionManager.createUserSession(false,
                                    session.get("ID"),
                                    session.get("REAL_ID"),
                                    session.get("FULLNAME"),
                                    session.get("PHONENUMBER"),
                                    session.get("EMAIL"),
                                    session.get("IMEI"));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Posts one notification under unique_integer_number; reusing an id updates the notification
     * already shown under it.
     */
    private void create_notification(int unique_integer_number, String title, String message, String soundName, PendingIntent pendingIntent) {
        // "freshmind.wav" goes to the channel created with the bundled freshmind sound, and
        // anything else to the default channel. On O and later the channel, not this method,
        // decides the sound.
        String channelName = _global_function.CHANNEL_DEFAULT;
        if(soundName.equals("freshmind.wav")){
            channelName = _global_function.CHANNEL_MIROTO;
        }
        // The channel-aware builder is reached through NotificationApiHelper, so the API 26
        // constructor is only touched after this check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            notification = NotificationApiHelper
                    .createBuilder(this, channelName)
                    // Set the Notification Title
                    .setContentTitle(title)
                    // Set the Notification Message
                    .setContentText(message)
                    // Set the Stat Bar Icon Here.
                    .setSmallIcon(R.drawable.icon_small_transparent)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    // Set the Large Icon here.
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    // PendingIntent that starts the next activity.
                    .setContentIntent(pendingIntent)
                    // Sets the big view "big text" style; the second call replaces the first,
                    // so the expanded notification shows the message.
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(title))
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(message))
                    .build();
        }
        else{

            // Before O there are no channels, so the sound is set on the notification itself,
            // always the default notification sound whatever soundName says.
            notification = new Notification.Builder(this)

                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.icon_small_transparent)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                    .setContentIntent(pendingIntent)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(title))
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(message))
                    .setSound(notifySound)
                    .build();
        }
        // notify with an id that is already shown replaces that notification instead of adding a
        // second one.
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(unique_integer_number, notification);
    }
}
