/*
 * Keeps a local SQLite store of menu rows with quantity, price and promo data (kuliner) and of a
 * shop record (kuliner_lapak), reached through one shared instance from getInstance. Tables are
 * created by onCreate when the database file is first made. Write methods open the writable
 * database and close it when finished, while read methods return counts, sums or open cursors. sum
 * totals quantity and price across all menu rows, taking the promo price while a promotion has not
 * ended.
 */
package id.miroto.client.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {
    private static SqliteHelper sInstance;

    // Database Info
    private static final String DATABASE_NAME = "kuliner.db";
    private static final int DATABASE_VERSION = 1;

    private SqliteHelper(Context context) {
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

    /**
     * Synchronized so concurrent first calls build only one instance; the application context is
     * stored rather than the caller's context.
     */
    public static synchronized SqliteHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SqliteHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void createTable(SQLiteDatabase db){

        // Numeric values are stored in text columns, and sum and getQty rely on SQLite converting
        // that text to numbers; id is unique, which is what insert_menu keys its insert-or-update
        // on.
        db.execSQL("CREATE TABLE IF NOT EXISTS kuliner(id_increment integer primary key autoincrement,id integer unique,kuliner_id integer,nama text,qty text, harga text,harga_promo text,timestamp_tgl_sekarang text,timestamp_promo_berakhir text,image text, catatan text)");

        db.execSQL("CREATE TABLE IF NOT EXISTS kuliner_lapak(title text,kuliner_id integer unique, nama_kuliner text,alamat text,hari_kerja text,jam_buka text,jam_tutup text,distance text,location text,image text,rating text,kabupaten text)");
    }

    public int getCount(){
        SQLiteDatabase db = SqliteHelper.this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM kuliner", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public String getQty(){
        SQLiteDatabase db = SqliteHelper.this.getReadableDatabase();
        // SUM over an empty table still yields one row holding NULL, so the result is null then;
        // rows with qty "2" and "3" give "5".
        Cursor cursor = db.rawQuery("SELECT SUM(qty) as sum_qty FROM kuliner", null);
        cursor.moveToFirst();
        String sum_qty = null;

        if(cursor.getCount()>0) {
            cursor.moveToPosition(0);
            sum_qty  = cursor.getString(0);
        }

        cursor.close();
        return sum_qty;
    }

    /**
     * The cursor is returned open and the caller must close it.
     */
    public Cursor getCursor(String id){
        SQLiteDatabase db = SqliteHelper.this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM kuliner WHERE id = ?", new String[]{String.valueOf(id)});
        return cursor;
    }

    public Cursor getCursor_lapak(String kuliner_id){
        SQLiteDatabase db = SqliteHelper.this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM kuliner_lapak WHERE kuliner_id = ?", new String[]{String.valueOf(kuliner_id)});
        return cursor;
    }

    /**
     * Returns the kuliner_id of the first row the query yields, or null when the table is empty;
     * there is no ORDER BY, so with several differing values which one comes back is not fixed.
     */
    public String getKulinerId(){
        SQLiteDatabase db = SqliteHelper.this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT kuliner_id FROM kuliner", null);

        String kuliner_id = null;

        if(cursor.getCount()>0) {
            cursor.moveToPosition(0);
            kuliner_id = cursor.getString(0);
        }

        cursor.close();
        return kuliner_id;
    }

    public void insert_lapak(String title,String kuliner_id, String nama_kuliner,String alamat,String hari_kerja,String jam_buka,String jam_tutup,String distance,String location,String image,String rating,String kabupaten){
        SQLiteDatabase db = this.getWritableDatabase();

        // Deleting every row first means the table holds at most one shop, and each call replaces
        // the previous one.
        db.execSQL("DELETE FROM kuliner_lapak");

        db.execSQL("INSERT INTO kuliner_lapak(title,kuliner_id, nama_kuliner,alamat,hari_kerja,jam_buka,jam_tutup,distance,location,image,rating,kabupaten) values(?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{title, kuliner_id, nama_kuliner, alamat, hari_kerja, jam_buka, jam_tutup, distance, location, image, rating, kabupaten});

        db.close(); // Closing database connection
    }

    public void insert_menu(String id, String kuliner_id, String nama, String qty, String harga, String harga_promo, String timestamp_tgl_sekarang, String timestamp_promo_berakhir, String image,String catatan) {
        // The lookup cursor is closed before the writable database is opened; a count of 0 inserts
        // a new row, otherwise every column of the existing row with that id is overwritten.
        Cursor lookup = getCursor(id);
        int count = lookup.getCount();
        lookup.close();

        SQLiteDatabase db = this.getWritableDatabase();
        if(count <= 0){
            db.execSQL("INSERT INTO kuliner(id, kuliner_id, nama,qty,harga,harga_promo,timestamp_tgl_sekarang,timestamp_promo_berakhir,image,catatan) values(?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{id, kuliner_id, nama, qty, harga, harga_promo, timestamp_tgl_sekarang, timestamp_promo_berakhir, image, catatan});
        }else{
            db.execSQL("UPDATE kuliner SET kuliner_id = ?,nama = ?,qty = ?,harga = ?,harga_promo = ?,timestamp_tgl_sekarang = ?,timestamp_promo_berakhir = ?,image = ?,catatan = ? WHERE id = ?",
                    new Object[]{kuliner_id, nama, qty, harga, harga_promo, timestamp_tgl_sekarang, timestamp_promo_berakhir, image, catatan, id});
        }
        db.close();
    }

    public void updateQty(String id,String qty){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE kuliner SET qty = ? WHERE id = ?", new Object[]{qty, id});
        db.close();
    }

    public void updateCatatan(String id,String catatan){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE kuliner SET catatan = ? WHERE id = ?", new Object[]{catatan, id});
        db.close();
    }

    public void deleteById(String id){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM kuliner WHERE id = ?", new Object[]{id});
        db.close();
    }

    /**
     * Empties only the menu table; the shop row in kuliner_lapak remains.
     */
    public void clearTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM kuliner");

        db.close();
    }

    /**
     * Both tables are removed; onCreate runs only for a new database file, so they come back only
     * when createTable is called again.
     */
    public void dropTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS kuliner");
        db.execSQL("DROP TABLE IF EXISTS kuliner_lapak");
    }

    public String[] sum() {

        // Select All Query
        SQLiteDatabase db = SqliteHelper.this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT qty,harga,harga_promo,timestamp_tgl_sekarang,timestamp_promo_berakhir,kuliner_id FROM kuliner", null);
        cursor.moveToFirst();

        long sum_qty = 0;
        long sum_harga = 0;
        String kuliner_id = null;

        // looping through all rows
        if(cursor.getCount()>0) {
            // kuliner_id is read from the first row only, with the cursor already on it after
            // moveToFirst.
            kuliner_id = cursor.getString(5);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                long qty = cursor.getLong(0);
                long harga = cursor.getLong(1);
                long harga_promo = cursor.getLong(2);
                long timestamp_tgl_sekarang = cursor.getLong(3);
                long timestamp_promo_berakhir = cursor.getLong(4);

                sum_qty = sum_qty + qty;

                // Promo price applies when the current timestamp is not past the end and the promo
                // price is positive: qty 2, harga 15000, harga_promo 12000, now 100, end 200 adds
                // 24000; with end 90 it adds 30000 instead.
                if (timestamp_tgl_sekarang <= timestamp_promo_berakhir && harga_promo > 0) {
                    sum_harga = sum_harga + (harga_promo * qty);
                } else {
                    sum_harga = sum_harga + (harga * qty);
                }
            }
        } else {
            cursor.close();
            // An empty table yields a two-element array of nulls, while rows yield three elements
            // (total quantity, total price, kuliner_id), so index 2 exists only in the non-empty
            // case.
            return new String[]{null, null};
        }

        cursor.close();
        return new String[]{String.valueOf(sum_qty), String.valueOf(sum_harga),kuliner_id};
    }
}
