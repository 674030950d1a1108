/*
 * Keeps the app's session state in one private SharedPreferences file named APP_SESSIONS, with
 * each value stored under one of the string constants declared below. An instance opens the file
 * once and reuses a single Editor. Each create method puts one or more values and then flushes
 * them, logout clears every key, and getSession copies the current values into a new HashMap,
 * filling a default for each missing key. The static getValue, setValue and boolean helpers reach
 * the same file without an instance, so writes made either way are visible to the other. Their
 * missing-key defaults ("" and false) differ from those in getSession.
 */
package id.miroto.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Every value except the login flag is stored as a string, including numeric ones such as balance,
 * coin and coordinates, so readers get text and convert numbers themselves.
 */
public class _sessionManager {

    // Shared Preferences
    SharedPreferences sharedPreferences;

    // Editor for Shared preferences
    public SharedPreferences.Editor editor;

    // Context
    public Context context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREF_NAME = "APP_SESSIONS";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IS_LOGIN";

    // User Session Variable
    public static final String ID = "ID";
    public static final String REAL_ID = "REAL_ID";
    public static final String FULLNAME = "FULLNAME";
    public static final String PHONENUMBER = "PHONENUMBER";
    public static final String EMAIL = "EMAIL";
    /**
     * The stored key text is "BALLANCE", not "BALANCE"; pass this constant rather than a literal
     * to getValue or setValue, or the lookup misses and returns "".
     */
    public static final String BALANCE = "BALLANCE";
    public static final String COIN = "COIN";
    /**
     * The key text here is "SEWA MOBIL", which differs from the constant's name;
     * createMirotoRentCaption and getSession both go through the constant, so they agree.
     */
    public static final String DRAIVRENT_CAPTION = "SEWA MOBIL";
    public static final String IMEI = "IMEI";
    public static final String ISPINACTIVE = "IS_PIN_ACTIVE";
    public static final String PIN = "PIN";
    public static final String ISBANNED = "ISBANNED";
    public static final String ALAMAT = "ALAMAT";
    public static final String KABUPATEN = "KABUPATEN";
    public static final String SERVICE = "SERVICE";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    /**
     * RATING_APP, UPDATE_AVAILABLE, IS_BENTOR, RELOAD_SEDEKAH, RELOAD_DASHBOARD_BANNER and
     * HASHING, like ALAMAT, have no create method in this class; getSession reads them with
     * defaults, so they hold data only once written through setValue or another editor of this
     * file.
     */
    public static final String RATING_APP = "RATING_APP";
    public static final String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
    public static final String IS_BENTOR = "IS_BENTOR";
    public static final String RELOAD_SEDEKAH = "RELOAD_SEDEKAH";
    public static final String RELOAD_DASHBOARD_BANNER = "RELOAD_DASHBOARD_BANNER";
    public static final String HASHING = "HASHING";
    public static final String FIREBASE_SERVER = "FIREBASE_SERVER";
    public static final String ISMULTISENDOPEN = "ISMULTISENDOPEN";
    public static final String LASTHARGAMULTISEND = "LASTHARGAMULTISEND";
    /**
     * The DC_ keys are written by createDraivcareSession and createDraivcareSearchMode and read
     * back by getSession with "-" when unset, or "1" for the search mode.
     */
    public static final String DC_ORDERID = "DC_ORDERID";
    public static final String DC_PUSKESMASID = "DC_PUSKESMASID";
    public static final String DC_NAMA_PUSKESMAS = "DC_NAMA_PUSKESMAS";
    public static final String DC_SEARCHMODE = "DC_SEARCHMODE";
    public static final String FITURLIST = "FITURLIST";
    /**
     * When UPLOAD_PATH was never stored, getSession falls back to the API base URL from
     * _global_function with "uploads/" appended.
     */
    public static final String UPLOAD_PATH = "UPLOAD_PATH";

    // Constructor
    public _sessionManager(Context context) {
        // Opening the file here means every method of this instance works on the same
        // SharedPreferences object.
        this.context = context;
        // PRIVATE_MODE is 0, the same value as Context.MODE_PRIVATE used by the static helpers, so
        // both paths open the file in the same mode.
        sharedPreferences = this.context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One Editor serves every write of this instance; because each create method and logout
        // ends with apply or commit, pending puts do not carry over from one method into the next.
        editor = sharedPreferences.edit();
    }
    ///====================================================================================
    public void createUploadPath(String upload_path) {
        // Storing upload path in pref
        editor.putString(UPLOAD_PATH, upload_path);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read in this process right after already sees the new path.
        editor.apply();
    }
    //====================================================================================
    public void createUserSession(boolean isLogin, String id, String real_id, String fullname, String phonenumber, String email, String imei) {
        // Storing login state
        editor.putBoolean(IS_LOGIN, isLogin);

        // Storing id in pref
        editor.putString(ID, id);

        // Storing realid in pref
        editor.putString(REAL_ID, real_id);

        // Storing name in pref
        editor.putString(FULLNAME, fullname);

        // Storing phonenumber in pref
        editor.putString(PHONENUMBER, phonenumber);

        // Storing email in pref
        editor.putString(EMAIL, email);

        //Storing IMEI in Pref
        editor.putString(IMEI, imei);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createDraivcareSession(String dc_orderid, String dc_puskesmas_id, String dc_nama_puskesmas) {
        // Storing dc_ordierid in pref
        editor.putString(DC_ORDERID, dc_orderid);

        // Storing dc_puskesmas_id in pref
        editor.putString(DC_PUSKESMASID, dc_puskesmas_id);

        // Storing dc_nama_puskesmas in pref
        editor.putString(DC_NAMA_PUSKESMAS, dc_nama_puskesmas);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createDraivcareSearchMode(String dc_searchmode) {
        // Storing dc_searchmode in pref
        editor.putString(DC_SEARCHMODE, dc_searchmode);
        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createBalanceSession(String balance) {
        // Storing balance in pref
        editor.putString(BALANCE, balance);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createCoinSession(String coin) {
        // Storing coin in pref
        editor.putString(COIN, coin);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createMirotoRentCaption(String draivrent_caption) {
        // Storing draivrent caption in pref
        editor.putString(DRAIVRENT_CAPTION, draivrent_caption);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createIsPinActiveSession(String ispinactive, String pin) {
        // Storing pin state and pin in pref
        editor.putString(ISPINACTIVE, ispinactive);
        // Unlike the other setters this one uses commit, which writes to disk synchronously on the
        // calling thread and returns whether it succeeded.
        editor.putString(PIN, pin);
        // commit changes
        editor.commit();
    }
    //====================================================================================
    public void createIsBannedSession(String isBanned) {
        // Storing banned stasus in pref
        editor.putString(ISBANNED, isBanned);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createFitur(String fitur) {
        // Storing form fitur in pref
        editor.putString(FITURLIST, fitur);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createLocation(String latitude, String longitude) {
        // Storing latitude in pref
        editor.putString(LATITUDE, latitude);

        // Storing longitude in pref
        editor.putString(LONGITUDE, longitude);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createKabupaten(String kabupaten, String service) {
        // Storing kabupaten in pref
        editor.putString(KABUPATEN, kabupaten);

        // Storing service in pref
        editor.putString(SERVICE, service);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createFirebaseServer(String server_fb) {
        // Storing server fb firebase in pref
        editor.putString(FIREBASE_SERVER, server_fb);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createIsMultisendOpen(String isopen) {
        // Storing multisend open state in pref
        editor.putString(ISMULTISENDOPEN, isopen);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    public void createLastHargaMultisend(String last_harga) {
        // Storing last multisend price in pref
        editor.putString(LASTHARGAMULTISEND, last_harga);

        // commit changes
        editor.apply();
    }
    //====================================================================================
    /**
     * Get Login State
     */
    private boolean isLoggin() {
        // The login flag is stored as a boolean; a missing key, as after logout, reads as false.
        return sharedPreferences.getBoolean(IS_LOGIN, false);
    }
    //====================================================================================
    boolean checkLogin() {
        // Package-private wrapper around isLoggin; it returns true once createUserSession has
        // stored isLogin as true, until logout clears the file.
        return isLoggin();
    }
    //====================================================================================
    /**
     * Clear session details
     */
    public void logout() {
        // clear removes every key of APP_SESSIONS, not only the user identity, so the upload path,
        // feature list, location and DC values also revert to getSession's defaults afterwards.
        editor.clear();
        editor.apply();
    }
    //====================================================================================
    /**
     * Get stored session data
     */
    public HashMap<String, String> getSession() {
        // A fresh map is built on each call from the values stored at that moment; later writes do
        // not change a map already handed out, so a holder must call getSession again to see them.
        HashMap<String, String> session = new HashMap<>();
        // user id
        session.put(ID, sharedPreferences.getString(ID, null));
        // user real id
        session.put(REAL_ID, sharedPreferences.getString(REAL_ID, null));
        // user full name
        session.put(FULLNAME, sharedPreferences.getString(FULLNAME, null));
        // user phonenumber
        session.put(PHONENUMBER, sharedPreferences.getString(PHONENUMBER, null));
        //user email
        session.put(EMAIL, sharedPreferences.getString(EMAIL, null));
        //user balance
        session.put(BALANCE, sharedPreferences.getString(BALANCE, "0"));
        //user coin
        session.put(COIN, sharedPreferences.getString(COIN, "0"));
        //miroto rent caption
        session.put(DRAIVRENT_CAPTION, sharedPreferences.getString(DRAIVRENT_CAPTION, "-"));
        // user imei
        session.put(IMEI, sharedPreferences.getString(IMEI, null));
        // user ISPINACTIVE
        session.put(ISPINACTIVE, sharedPreferences.getString(ISPINACTIVE, "1"));
        // user PIN
        session.put(PIN, sharedPreferences.getString(PIN, null));
        // user ISBANNED
        session.put(ISBANNED, sharedPreferences.getString(ISBANNED, null));
        // user ALAMAT
        session.put(ALAMAT, sharedPreferences.getString(ALAMAT, null));
        // user KABUPATEN
        session.put(KABUPATEN, sharedPreferences.getString(KABUPATEN, null));
        // user SERVICE
        session.put(SERVICE, sharedPreferences.getString(SERVICE, "default"));
        // user LATITUDE
        session.put(LATITUDE, sharedPreferences.getString(LATITUDE, "0"));
        // user LONGTITUDE
        session.put(LONGITUDE, sharedPreferences.getString(LONGITUDE, "0"));
        // user RATING_APP
        session.put(RATING_APP, sharedPreferences.getString(RATING_APP, "0"));
        // user UPDATE_AVAILABLE
        session.put(UPDATE_AVAILABLE, sharedPreferences.getString(UPDATE_AVAILABLE, "0"));
        // user IS_BENTOR
        session.put(IS_BENTOR, sharedPreferences.getString(IS_BENTOR, "0"));
        // user RELOAD_SEDEKAH
        session.put(RELOAD_SEDEKAH, sharedPreferences.getString(RELOAD_SEDEKAH, "0"));
        // user RELOAD_DASHBOARD_BANNER
        session.put(RELOAD_DASHBOARD_BANNER, sharedPreferences.getString(RELOAD_DASHBOARD_BANNER, "0"));
        // user HASHING
        session.put(HASHING, sharedPreferences.getString(HASHING, null));
        // user FIREBASE_SERVER
        session.put(FIREBASE_SERVER, sharedPreferences.getString(FIREBASE_SERVER, null));
        // user ISMULTISENDOPEN
        session.put(ISMULTISENDOPEN, sharedPreferences.getString(ISMULTISENDOPEN, "0"));
        // user LASTHARGAMULTISEND
        session.put(LASTHARGAMULTISEND, sharedPreferences.getString(LASTHARGAMULTISEND, "0"));
        // user DC ORDERID
        session.put(DC_ORDERID, sharedPreferences.getString(DC_ORDERID, "-"));
        // user DC PUSKESMASID
        session.put(DC_PUSKESMASID, sharedPreferences.getString(DC_PUSKESMASID, "-"));
        // user DC NAMA PUSKESMAS
        session.put(DC_NAMA_PUSKESMAS, sharedPreferences.getString(DC_NAMA_PUSKESMAS, "-"));
        // user DC SEARCHMODE
        session.put(DC_SEARCHMODE, sharedPreferences.getString(DC_SEARCHMODE, "1"));
        // user FITURLIST
        session.put(FITURLIST, sharedPreferences.getString(FITURLIST, "-"));
        // user UPLOAD_PATH
        session.put(UPLOAD_PATH, sharedPreferences.getString(UPLOAD_PATH, _global_function.API_URL + "uploads/"));

        // With an empty file the map holds null for the identity fields, PIN, ISBANNED, ALAMAT,
        // KABUPATEN, HASHING and FIREBASE_SERVER; "0" for balance, coin, coordinates and the
        // flag-like keys; "-" for the caption, DC and feature values; "1" for ISPINACTIVE and
        // DC_SEARCHMODE; and "default" for SERVICE.
        return session;
    }
    //====================================================================================

    public static String getValue(Context context, String key) {
        // Opens APP_SESSIONS by name on each call, so it reads whatever any _sessionManager
        // instance has applied.
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns "" for a missing key rather than getSession's defaults: with COIN unset this
        // gives "" while getSession gives "0". The IS_LOGIN key holds a boolean, so reading it
        // here makes getString throw ClassCastException.
        return sharedPref.getString(key, "");
    }

    public static void setValue(Context context, String key, String val) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Each call makes its own editor and applies at once, independent of any instance's shared
        // editor.
        sharedPref.edit().putString(key, val).apply();
    }

    public static boolean getBooleanValue(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the key is absent; it reads values stored with putBoolean, not
        // string flags such as ISPINACTIVE.
        return sharedPref.getBoolean(key, false);
    }

    public static void setBooleanValue(Context context, String key, boolean val) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The value is stored as a boolean, so it must be read back with getBooleanValue, not
        // getValue.
        sharedPref.edit().putBoolean(key, val).apply();
    }

}
