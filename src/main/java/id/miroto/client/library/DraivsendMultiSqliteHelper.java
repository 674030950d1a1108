/*
 * Keeps a local SQLite list of delivery recipients. Each row holds a phone number, recipient name,
 * address and description, and gets an auto-increment key. getInstance hands out one helper per
 * process, and onCreate builds the table the first time the database file is made. Callers add
 * rows with insert_item, read the row total with getCount, and empty or drop the table. The write
 * methods close the shared connection when they finish, and the next get*Database call opens it
 * again.
 */
package id.miroto.client.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DraivsendMultiSqliteHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "draivsendmulti.db";
    private final static int DATABASE_VERSION = 1;
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still produce
     * a single helper.
     */
    private static DraivsendMultiSqliteHelper sInstance;

    /**
     * Private so that getInstance is the only way to get a helper.
     */
    private DraivsendMultiSqliteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static synchronized DraivsendMultiSqliteHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DraivsendMultiSqliteHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * IF NOT EXISTS makes a repeat call on an existing database a no-op that leaves rows
     * untouched.
     */
    public void createTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS draivsendmulti(id_increment integer primary key autoincrement," +
                "no_hp text," +
                "nama_penerima text," +
                "alamat text," +
                "deskripsi text)");
    }

    /**
     * Reads only the key column and returns the cursor's row count, which is 0 for an empty table.
     * The finally block closes the cursor even though the value is returned from inside try.
     */
    public int getCount(){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT id_increment FROM draivsendmulti";
        Cursor cursor =db.rawQuery(query, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public void insert_item(String no_hp,
                            String nama_penerima,
                            String alamat,
                            String deskripsi){
        SQLiteDatabase db= getWritableDatabase();

        String query = "INSERT INTO draivsendmulti(no_hp,"+
                "nama_penerima,"+
                "alamat,"+
                "deskripsi) " +
                "values(?,?,?,?)";

        // Values are bound to the ? placeholders in the order of the column list, so text is
        // stored exactly as given.
        db.execSQL(query, new Object[]{no_hp, nama_penerima, alamat, deskripsi});
        // Closes the helper's shared connection, and a later getReadableDatabase or
        // getWritableDatabase reopens it.
        db.close();
    }

    public void clearTable(){
        SQLiteDatabase db= getWritableDatabase();
        // Deleting every row does not reset AUTOINCREMENT, so new rows continue numbering after
        // the highest id ever used.
        db.execSQL("DELETE FROM draivsendmulti");
        db.close();
    }


    public void dropTable(){
        SQLiteDatabase db= getWritableDatabase();
        // Once the table is dropped, inserts fail until createTable runs again, because onCreate
        // only runs when the database file is first created.
        db.execSQL("DROP TABLE IF EXISTS draivsendmulti");
    }
}
