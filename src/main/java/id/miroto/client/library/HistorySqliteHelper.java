/*
 * Records places a user has looked at in a local SQLite history table. Each row has an
 * auto-increment key plus text fields for id, name, address, distance, coordinates, district and
 * category. insert_history first calls getCursor to see whether a row with the same name and
 * category already exists, and adds the new row only if none does. The single shared helper comes
 * from getInstance. Write methods close the connection at the end, and the next get*Database call
 * reopens it.
 */
package id.miroto.client.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistorySqliteHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "history.db";
    private final static int DATABASE_VERSION = 1;
    /**
     * One helper per process, built lazily inside the synchronized getInstance.
     */
    private static HistorySqliteHelper sInstance;

    /**
     * Private so that callers must go through getInstance.
     */
    private HistorySqliteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static synchronized HistorySqliteHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new HistorySqliteHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void createTable(SQLiteDatabase db){
        // Coordinates and distance are kept as text columns, so they compare and sort as strings
        // rather than numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS history(id_increment integer primary key autoincrement," +
                "id text," +
                "nama text," +
                "alamat text," +
                "distance text, " +
                "latitude text," +
                "longitude text,"+
                "kabupaten text," +
                "category text)");
    }

    /**
     * Returns an open cursor over every row matching both name and category. The caller owns it
     * and must close it. String.valueOf turns a null argument into the text "null", so a null name
     * only matches rows stored with that literal.
     */
    public Cursor getCursor(String nama, String category){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM history WHERE nama = ? AND category = ?";
        Cursor cursor =db.rawQuery(query, new String[]{String.valueOf(nama), String.valueOf(category)});
        return cursor;
    }

    public void insert_history(String id,
                            String nama,
                            String alamat,
                            String distance,
                            String latitude,
                            String longitude,
                            String kabupaten,
                            String category){
        // Dedup check. If ("Puskesmas A","x") is already stored, count is 1 and nothing is
        // inserted. ("Puskesmas A","y") gives 0 and is added. The cursor is closed before the
        // write connection is opened.
        Cursor cursor = getCursor(nama,category);
        int count = cursor.getCount();
        cursor.close();
        SQLiteDatabase db= getWritableDatabase();

        if(count<=0) {
            String query = "INSERT INTO history(" +
                    "id," +
                    "nama," +
                    "alamat," +
                    "distance," +
                    "latitude," +
                    "longitude," +
                    "kabupaten," +
                    "category) " +
                    "values(?,?,?,?,?,?,?,?)";

            // Each value goes through String.valueOf, so a null argument is stored as the
            // four-letter text "null" rather than SQL NULL.
            db.execSQL(query, new Object[]{
                    String.valueOf(id),
                    String.valueOf(nama),
                    String.valueOf(alamat),
                    String.valueOf(distance),
                    String.valueOf(latitude),
                    String.valueOf(longitude),
                    String.valueOf(kabupaten),
                    String.valueOf(category)});
        }
        // Runs whether or not a row was inserted, so the shared connection is closed on both
        // paths.
        db.close();
    }

    public void clearTable(){
        SQLiteDatabase db= getWritableDatabase();
        // Clears all rows, which also wipes the dedup history. AUTOINCREMENT keeps counting from
        // the highest id used before.
        db.execSQL("DELETE FROM history");
        db.close();
    }

    public void dropTable(){
        SQLiteDatabase db= getWritableDatabase();
        // After a drop, inserts and lookups fail until createTable runs again, since onCreate only
        // fires when the database file is created.
        db.execSQL("DROP TABLE IF EXISTS history");
        db.close();
    }
}
