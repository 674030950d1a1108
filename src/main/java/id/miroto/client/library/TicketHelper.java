/*
 * Stores ticket rows in a separate SQLite file, ticket.db, through one shared instance from
 * getInstance. Rows are appended by insert, removed by clearTable, counted by getCount and read
 * back ordered by event date through getCursor. Write methods close the database after each
 * statement.
 */
package id.miroto.client.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TicketHelper extends SQLiteOpenHelper {
    private static TicketHelper sInstance;

    // Database Info
    private static final String DATABASE_NAME = "ticket.db";
    private static final int DATABASE_VERSION = 1;

    private TicketHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // ini buat create table sqlite nya
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    // ini buat increment version database
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public static synchronized TicketHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is stored, and the synchronized method makes concurrent
            // first calls create just one instance.
            sInstance = new TicketHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void createTable(SQLiteDatabase db){

        // There is no primary key or unique constraint, so inserting the same id twice keeps both
        // rows; replacing the stored tickets needs clearTable before inserting again.
        db.execSQL("CREATE TABLE IF NOT EXISTS ticket(id text,client_id text,nama_event text,member text,venue text,tanggal_event text,tanggal_event_desc text,ticket_message text,color text,is_expire text)");
    }

    public Cursor getCursor(){
        SQLiteDatabase db = TicketHelper.this.getReadableDatabase();
        // tanggal_event is text, so rows sort by text comparison, which matches date order only
        // for fixed-width year-first values; the caller must close the returned cursor.
        Cursor cursor = db.rawQuery("SELECT * FROM ticket ORDER BY tanggal_event ASC", null);
        return cursor;
    }

    public void insert(String id, String client_id, String nama_event, String member, String venue, String tanggal_event, String tanggal_event_desc, String ticket_message,String color,String is_expire){
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("INSERT INTO ticket(id,client_id,nama_event,member,venue,tanggal_event,tanggal_event_desc,ticket_message,color,is_expire) values(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, client_id, nama_event, member, venue, tanggal_event, tanggal_event_desc, ticket_message, color, is_expire});

        db.close(); // Closing database connection
    }

    public void clearTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM ticket");

        db.close();
    }

    public void dropTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS ticket");
    }

    public int getCount(){
        SQLiteDatabase db = TicketHelper.this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM ticket", null);
        // The finally block closes the cursor after its count is read, even though the value is
        // returned from inside the try.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
