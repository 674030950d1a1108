/*
 * Application class that installs MultiDex, creates the two notification channels the messaging
 * service posts to, and keeps process-wide settings in public static fields with setters. It also
 * gathers static helpers: date strings cut at fixed character positions, rupiah, coin and plain
 * number formatting, distance and duration conversions, an MD5 hex digest, dp-to-pixel conversion
 * and a digit-summing code taken from a token. SendPush is an AsyncTask that posts a data message
 * to the push endpoint, using the same title, message and type keys the messaging service reads
 * from incoming data.
 */
package id.miroto.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

public class _global_function extends MultiDexApplication {

    /**
     * Channel ids shared with the messaging service. If either string changes here without
     * matching create calls, notifications go to a channel that was never created.
     */
    public static final String CHANNEL_DEFAULT = "defaultNotification";
    public static final String CHANNEL_MIROTO = "mirotoNotification";

    /**
     * SendPush sends this value in the Authorization header after a "key=" prefix.
     */
    public static String SERVER_PUSH_KEY = "YOUR_FCM_SERVER_KEY";


    /**
     * SendPush reads this each time a task runs, so a changed value applies to later pushes.
     */
    public static String PUSH_URL = "https://fcm.googleapis.com/fcm/send";
    public static String FIREBASE_URL = "https://ryde-project.example/";


    // Settings: the system properties miroto.api_url and miroto.api_care_url point the app at another backend.
    public static String API_URL = System.getProperty("miroto.api_url", "https://admin.ryde.example/");
    public static String API_CARE_URL = System.getProperty("miroto.api_care_url", "https://care.ryde.example/");
    // Image hosts of the draivevent screens; the system properties miroto.ticket_host and miroto.app_host point them elsewhere.
    public static String TICKET_HOST = System.getProperty("miroto.ticket_host", "https://ticket-host.example/");
    public static String APP_HOST = System.getProperty("miroto.app_host", "https://app-host.example/");

    public static String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";

    /**
     * These static flags and their setters below live only as long as the process; after a restart
     * they return to these defaults.
     */
    public static int NEED_PERMISSIOIN =0;
    public static String BIAYAQRIS = "Tambahan biaya 3% saat scan QRIS";
    public static String ISJEMPUT = "0";
    public static String NOMOR_HANDPHONE_PULSA;
    public static  String AUUTOCOMPLETE_CATEGORY ="0";

    /**
     * Set at the end of onCreate, so getInstance returns null before the application has been
     * created.
     */
    private static _global_function sInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Channels must exist before the first notification on O and later. Creating them on every
        // start is allowed: for an existing id the system keeps the user's settings and updates
        // only the name and description.
        super.onCreate();
        // Create the notification channels owner App;
                createDefaultNotificationChannel();
                createMirotoNotificationChannel();


        sInstance = this;
    }

    public static _global_function getInstance(){
        return sInstance;
    }

    public static void setISJEMPUT(String JEMPUT){
        ISJEMPUT = JEMPUT;
    }

    public static void setBIAYAQRIS(String Biaya){
        BIAYAQRIS = Biaya;
    }

    public static String getBIAYAQRIS(){
        return BIAYAQRIS;
    }

    public static void setNeedPermission(int Izin){
        NEED_PERMISSIOIN = Izin;
    }

    public static void setNomorHandphonePulsa(String NOMOR){
        NOMOR_HANDPHONE_PULSA = NOMOR;

    }

    public static void setAuutocompleteCategory(String HAKAKSES){
        AUUTOCOMPLETE_CATEGORY = HAKAKSES;
    }

    /**
     * Expects yyyy-MM-dd at the start, with the year at characters 0-3, the month at 5-6 and the
     * day at 8-9. It returns day, Indonesian month name and year separated by spaces. A month code
     * outside 01-12 stays as its two digits, and input shorter than ten characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String IndonesiaTglLong(String TANGGAL){
        String tanggal, bulan, tahun, gabungan;

        tanggal = TANGGAL.substring(8,10);
        bulan = TANGGAL.substring(5,7);
        tahun = TANGGAL.substring(0,4);

        switch (bulan){
            case "01": bulan = "Januari"; break;
            case "02": bulan = "Februari"; break;
            case "03": bulan = "Maret"; break;
            case "04": bulan = "April"; break;
            case "05": bulan = "Mei"; break;
            case "06": bulan = "Juni"; break;
            case "07": bulan = "Juli"; break;
            case "08": bulan = "Agustus"; break;
            case "09": bulan = "September"; break;
            case "10": bulan = "Oktober"; break;
            case "11": bulan = "November"; break;
            case "12": bulan = "Desember"; break;
            default: break;
        }

        gabungan = tanggal + " " + bulan + " " + tahun;
        return gabungan;
    }

    /**
     * Same layout and rules as IndonesiaTglLong, with English month names.
     */
    public static String EnglishTglLong(String TANGGAL){
        String tanggal, bulan, tahun, gabungan;

        tanggal = TANGGAL.substring(8,10);
        bulan = TANGGAL.substring(5,7);
        tahun = TANGGAL.substring(0,4);

        switch (bulan){
            case "01": bulan = "January"; break;
            case "02": bulan = "February"; break;
            case "03": bulan = "March"; break;
            case "04": bulan = "April"; break;
            case "05": bulan = "May"; break;
            case "06": bulan = "June"; break;
            case "07": bulan = "July"; break;
            case "08": bulan = "August"; break;
            case "09": bulan = "September"; break;
            case "10": bulan = "October"; break;
            case "11": bulan = "November"; break;
            case "12": bulan = "December"; break;
            default: break;
        }

        gabungan = tanggal + " " + bulan + " " + tahun;
        return gabungan;
    }

    /**
     * Reorders yyyy-MM-dd into dd-MM-yyyy without renaming the month.
     */
    public static String IndonesiaTglShort(String TANGGAL){
        String tanggal = TANGGAL.substring(8,10);
        String bulan = TANGGAL.substring(5,7);
        String tahun = TANGGAL.substring(0,4);

        return tanggal+"-"+bulan+"-"+tahun;
    }

    /**
     * Needs the full yyyy-MM-dd HH:mm:ss layout, at least 19 characters; the time from characters
     * 11-18 is appended after the reordered date.
     */
    public static String IndonesiaTglTime(String TANGGAL){
        String waktu = TANGGAL.substring(11,19);
        String tanggal = TANGGAL.substring(8,10);
        String bulan = TANGGAL.substring(5,7);
        String tahun = TANGGAL.substring(0,4);

        return tanggal+"-"+bulan+"-"+tahun+" "+ waktu;
    }

    /**
     * Keeps only hours and minutes (characters 11-15) and uses slashes, giving dd/MM/yyyy HH:mm.
     */
    public static String IndonesiaTglTimeShort(String TANGGAL){
        String waktu = TANGGAL.substring(11,16);
        String tanggal = TANGGAL.substring(8,10);
        String bulan = TANGGAL.substring(5,7);
        String tahun = TANGGAL.substring(0,4);

        return tanggal+"/"+bulan+"/"+tahun+" "+ waktu;
    }


    /**
     * Null counts as zero. The "#,###" pattern drops decimals with half-even rounding and groups
     * thousands with the default locale's separator. So 1500000 gives "Rp 1,500,000" under an
     * English locale and "Rp 1.500.000" under an Indonesian one, and 2.5 gives "Rp 2". Non-numeric
     * text throws NumberFormatException.
     */
    public static String FormatRupiah(String HARGA){
        if(HARGA == null){HARGA = "0";}

        NumberFormat formatter = new DecimalFormat("#,###");
        double b = Double.parseDouble(HARGA);
        String price_converted = formatter.format(b);
        price_converted = "Rp " + price_converted;

        return price_converted;
    }


    /**
     * The plural "s" is added only above one: 1 gives "1 coin", 0 gives "0 coin" and 1200 gives
     * "1,200 coins" with English grouping.
     */
    public static String FormatCoin(String COINS){
        if(COINS == null){COINS = "0";}

        NumberFormat formatter = new DecimalFormat("#,###");
        double b = Double.parseDouble(COINS);
        String sisk = "";
        if(b > 1){sisk ="s";}
        String price_converted = formatter.format(b);
        price_converted = price_converted + " coin"+ sisk;

        return price_converted;
    }

    /**
     * Parses with Integer.parseInt first, so text with a decimal point or beyond the int range
     * throws, unlike FormatRupiah; no currency prefix is added.
     */
    public static String FormatUang(String HARGA){
        if(HARGA == null){HARGA = "0";}
        int AMOUNTS = Integer.parseInt(HARGA);

        NumberFormat formatter = new DecimalFormat("#,###");
        double b = AMOUNTS;
        String price_converted = formatter.format(b);

        return price_converted;
    }

    /**
     * Turns FormatRupiah-style text back into bare digits: "Rp 1.500.000" becomes "1500000".
     * Because commas are removed too, "1.500,50" becomes "150050".
     */
    public static String getNumberCurrency (String HARGA){
        if(HARGA == null){HARGA = "0";}

        // Remove the currency symbol
        String inputString = HARGA.replace("Rp", "");

        // Remove any space
        inputString = inputString.replace(" ", "");

        // Remove the thousand separator
        inputString = inputString.replace(".", "");

        // Remove the decimal separator
        inputString = inputString.replace(",", "");

        return inputString;
    }

    /**
     * Removes every backslash, not only escaping ones, so a doubled backslash disappears
     * completely.
     */
    public static String Stripslashes(String STRING){
        return STRING.replace("\\","");
    }

    /**
     * Only the first comma splits the text. When the part before it contains "+", that part is
     * dropped, so "AB12+CD, Main Road, Town" becomes "Main Road, Town". Text with no comma, or
     * with no "+" in its first part, is returned as given.
     */
    public static String ClearAddress(String ALAMAT){
        String ALAMATS = ALAMAT;

        String output[]=ALAMAT.split(",",2);
        if(output.length>1){
            if(output[0].contains("+")){
                ALAMATS = output[1].trim();
            }
        }

        return ALAMATS;
    }

    /**
     * Converts meters to kilometers with one decimal, rounded half up: "1250" gives "1.3".
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    public static String DistanceKilometer(String METER){
        float fromMeter = Float.parseFloat(METER);
        float fromKilometer = fromMeter / 1000;
        String hasil = String.format("%.1f", fromKilometer);

        return hasil;
    }

    /**
     * Only rounds an existing kilometer value to one decimal, under the same locale rule.
     */
    public static String DistanceRoundKilometer(String KILOMETER){
        float fromKilometer = Float.parseFloat(KILOMETER);
        String hasil = String.format("%.1f", fromKilometer);

        return hasil;
    }

    /**
     * Converts seconds to whole minutes, rounded half up: "90" gives "2" and "29" gives "0".
     */
    public static String DurationMenit(String SECOND){
        float fromSecond = Float.parseFloat(SECOND);
        float fromMenit = fromSecond / 60;
        String hasil = String.format("%.0f", fromMenit);

        return hasil;
    }


    private void createDefaultNotificationChannel() {
        // Android Oreo Notification
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) { //buildversion above oreo / 8
            // Create the channel object with the unique ID CHANNEL_ID
            NotificationChannel notificationChannel = NotificationApiHelper.createChannel(CHANNEL_DEFAULT, "DefaultNotification", NotificationManager.IMPORTANCE_DEFAULT);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            // On O and later this sound applies to every notification posted on the channel,
            // whatever the sender asked for.
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,attributes);


            // customize if necessary
            notificationChannel.enableVibration(true);

            // notification manager
            NotificationManager manager = getSystemService(NotificationManager.class);

            //Effectively creates the notification channels
            manager.createNotificationChannel(notificationChannel);
        }

    }

    private void createMirotoNotificationChannel() {
        // Android Oreo Notification
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) { //buildversion above oreo / 8
            // Create the channel object with the unique ID CHANNEL_ID
            NotificationChannel notificationChannel = NotificationApiHelper.createChannel(CHANNEL_MIROTO, "RydeNotification", NotificationManager.IMPORTANCE_DEFAULT);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            // The sound URI is built from the android.resource scheme, the package name and the
            // raw resource id of the bundled freshmind file. Once a channel exists the app cannot
            // change its sound, so a different sound needs a new channel id.
            notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.freshmind),attributes);


            // customize if necessary
            notificationChannel.enableVibration(true);

            // notification manager
            NotificationManager manager = getSystemService(NotificationManager.class);

            //Effectively creates the notification channels
            manager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * Hashes the string's bytes in the platform default charset (UTF-8 on Android) and returns 32
     * lowercase hex digits, or an empty string if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer MD5Hash = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Two hex digits a byte, so bytes below 0x10 keep their leading zero
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                if (h.length() < 2) MD5Hash.append('0');
                MD5Hash.append(h);
            }
            return MD5Hash.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the system display density and truncates: 3 dp at density 2.625 gives 7 px, not 8.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    /**
     * Needs a token of at least 402 characters whose characters at the read positions are digits,
     * or it throws. Five pairs of single digits are summed, each sum between 0 and 18, and the
     * character at 401 feeds two of them. The sums are joined as text and cut to five characters:
     * sums 7, 12, 3, 9 and 15 join to "71239915" and return "71239".
     */
    public static String getOTP(String TOKEN){
        String  OTP = TOKEN;
        int PO1,PO2,PO3,PO4,PO5;

        PO1 = Integer.parseInt(OTP.substring(219,220)) + Integer.parseInt(OTP.substring(218,219));
        PO2 = Integer.parseInt(OTP.substring(89,90)) + Integer.parseInt(OTP.substring(401,402));
        PO3 = Integer.parseInt(OTP.substring(401,402)) + Integer.parseInt(OTP.substring(12,13));
        PO4 = Integer.parseInt(OTP.substring(147,148)) + Integer.parseInt(OTP.substring(146,147));
        PO5 = Integer.parseInt(OTP.substring(301,302)) + Integer.parseInt(OTP.substring(0,1));

        OTP = "" + PO1+ PO2 + PO3 + PO4 + PO5;
        OTP = OTP.substring(0,5);

        return OTP;
    }


    /**
     * Sends one data message to a single device token. No sound key is sent, so the receiving
     * service uses the default channel. Start it with execute, so doInBackground runs off the main
     * thread, where Android forbids network calls.
     */
    public static class SendPush extends AsyncTask<Void, Void, Void> {
        private final String TODEVICE_TOKEN;
        private final String type;
        private final String message;
        private final String title;

        public SendPush(String TODEVICE_TOKEN, String type, String message, String title) {
            this.TODEVICE_TOKEN = TODEVICE_TOKEN;
            this.type = type;
            this.message = message;
            this.title = title;
        }

        @Override
        protected Void doInBackground(Void... params) {

            String PUSH_SERVER_KEY = SERVER_PUSH_KEY;
            String PUSH_URL_API = PUSH_URL;

            HttpURLConnection conn = null;
            try {
                URL url = new URL(PUSH_URL_API);
                conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "key=" + PUSH_SERVER_KEY);
                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject json = new JSONObject();

                json.put("to", TODEVICE_TOKEN);
                JSONObject info = new JSONObject();
                info.put("title", title); // Notification title

                info.put("message", message); // Notification body
                info.put("type", type);

                json.put("data",info);

                // The writer is flushed and closed before getResponseCode, which sends the request
                // and waits for the status.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(json.toString());
                wr.flush();
                wr.close();
                Log.e("Response push",String.valueOf(conn.getResponseCode()));

                // getInputStream throws IOException for HTTP error statuses; that exception lands
                // in the catch below after the status has been logged.
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                String output;
                StringBuffer response = new StringBuffer();
                while ((output = br.readLine()) != null) {
                    response.append(output);
                }
                br.close();

            } catch ( Exception e ){
                // Any failure, including JSON and network errors, is only printed; the task
                // returns null either way, so the caller gets no result.
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, releasing the connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }
    }

}
