package id.miroto.client.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The state of the open chat, kept in its own SharedPreferences file apart from the session.
 * Chat and Draivcare_Chat write ORDERID, FROMMOBILE and TOMOBILE when they open; the adapters read
 * them to build the Firebase message paths. Key "0" is the chat-screen-open flag: "1" after the
 * chat resumes, "0" after it pauses. _firebaseMessagingService shows no notification for a chat
 * message whose ORDERID matches while the flag is "1".
 */
public class UserDetail {

    private static final String PREF_NAME = "USER_DETAIL";

    /**
     * An absent key yields "", never null, so callers can compare with equals directly.
     */
    public static String getValue(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    /**
     * apply() updates the in-memory copy at once, so a getValue right after this call (as in
     * updateStatus followed by addstatusRead) already sees the new value.
     */
    public static void setValue(Context context, String key, String val) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sharedPref.edit().putString(key, val).apply();
    }
}
