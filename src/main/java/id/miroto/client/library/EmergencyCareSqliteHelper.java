/*
 * Caches a list of nearby health facilities in its own SQLite file. Each row is keyed by a text id
 * and holds a name, address, phone number, distance and location, all stored as text. A single
 * helper per process comes from getInstance, onCreate creates the table, and callers fill it with
 * insert_item, count it, clear it or drop it. insert_item and clearTable close the shared
 * connection afterwards, and later get*Database calls reopen it.
 */
package id.miroto.client.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EmergencyCareSqliteHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "emergencycare.db";
    private final static int DATABASE_VERSION = 1;
    /**
     * Lazily created under the class lock in getInstance, so the whole process shares one helper.
     */
    private static EmergencyCareSqliteHelper sInstance;

    /**
     * Private so that instances come only from getInstance.
     */
    private EmergencyCareSqliteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static synchronized EmergencyCareSqliteHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new EmergencyCareSqliteHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The id column is the primary key, so ids must be unique. IF NOT EXISTS keeps a second call
     * from failing on an existing table.
     */
    public void createTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS emergemcycare(id text primary key," +
                "nama_puskesmas text," +
                "alamat text," +
                "no_telp text," +
                "distance text," +
                "location text)");
    }

    /**
     * Counts rows by running a query on the key column and reading the cursor size. The cursor is
     * closed in finally before the value reaches the caller.
     */
    public int getCount(){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT id FROM emergemcycare";
        Cursor cursor =db.rawQuery(query, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The parameter order (distance and location before no_telp) differs from the table's column
     * order. The INSERT names its columns explicitly, so each value still lands in the right
     * column.
     */
    public void insert_item(String id,
                            String nama_puskesmas,
                            String alamat,
                            String distance,
                            String location,
                            String no_telp){
        SQLiteDatabase db= getWritableDatabase();

        String query = "INSERT INTO emergemcycare(id,"+
                "nama_puskesmas,"+
                "alamat,"+
                "distance,"+
                "location,"+
                "no_telp) " +
                "values(?,?,?,?,?,?)";

        // Reusing an existing id breaks the primary key, and execSQL then throws an SQLException
        // instead of replacing the row.
        db.execSQL(query, new Object[]{id, nama_puskesmas, alamat, distance, location, no_telp});
        db.close();
    }

    public void clearTable(){
        SQLiteDatabase db= getWritableDatabase();
        // Removes all rows but keeps the table, so inserts keep working without calling
        // createTable.
        db.execSQL("DELETE FROM emergemcycare");
        db.close();
    }

    public void dropTable(){
        SQLiteDatabase db= getWritableDatabase();
        // After this, insert_item fails until createTable is called again, because onCreate does
        // not run on an existing database file.
        db.execSQL("DROP TABLE IF EXISTS emergemcycare");
    }
}
