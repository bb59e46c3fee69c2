/*
 * Opens the beer list SQLite database and runs raw queries, inserts, updates and deletes on its
 * single table. The inner SQLiteOpenHelper creates the table on first use and, for older schema
 * versions, adds the missing columns. The constructor opens a writable database once, and every
 * method uses that handle until close. The name constants and the column index constants both
 * describe the table layout, and SELECT * results are read by those indexes.
 */
package lanrolin.mybeervault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BeerDatabaseHelper {

    public static final String TABLE_NAME = "tblBeerList";
    public static final String DATABASE_NAME = "cellarlist.db";

    /**
     * Raising this number makes the open helper call onUpgrade with the version stored on the
     * device.
     */
    private static final int DATABASE_VERSION = 5;

    // Table item field names
    public static final String BEER_NAME = "beer_name";
    public static final String BEER_ID = "_id";
    public static final String CELLARED_DATE = "cellared_date";
    public static final String BOTTLED_DATE = "bottled_date";
    public static final String BEER_STYLE = "beer_style";
    public static final String BEER_ABV = "beer_abv";
    public static final String BEER_BREWERY = "beer_brewery";
    public static final String BEER_NOTES = "beer_notes";
    public static final String BEER_QUANTITY = "beer_quantity";

    // Table item column numbers
    public static final int BEER_ID_COL = 0;
    public static final int BEER_NAME_COL = 1;
    public static final int CELLARED_DATE_COL = 2;
    public static final int BOTTLED_DATE_COL = 3;
    public static final int BEER_STYLE_COL = 4;
    public static final int BEER_ABV_COL = 5;
    public static final int BEER_BREWERY_COL = 6;
    public static final int BEER_NOTES_COL = 7;
    public static final int BEER_QUANTITY_COL = 8;

    private DatabaseHelper databaseHelper;
    private SQLiteDatabase database;

    public BeerDatabaseHelper(Context context) {
        databaseHelper = new DatabaseHelper(context);
        // onCreate or onUpgrade run here if the database is new or older than DATABASE_VERSION.
        database = databaseHelper.getWritableDatabase();
    }

    // returns a cursor with the filtered and sorted beer data found
    public Cursor getBeerData(String selectionFilter, String sortOrder) {
        // A null filter or sort leaves out its clause; filter "beer_style = 'IPA'" with sort
        // "beer_name" gives "SELECT * FROM tblBeerList WHERE beer_style = 'IPA' ORDER BY beer_name
        // ".
        String qSelect = "SELECT * FROM tblBeerList ";
        String qFilter = (selectionFilter != null) ? "WHERE " + selectionFilter + " " : "";
        String qSort = (sortOrder != null) ? "ORDER BY " + sortOrder + " " : "";
        String query = qSelect + qFilter + qSort;

        return database.rawQuery(query, null);
    }

    // insert the data into the beerlist table
    public long insertData(ContentValues cv) {
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return database.insert(TABLE_NAME, null, cv);
    }

    // returns the id following the last used id of the beer list table
    public long getNextBeerIdAsLong() {
        // Reads the last autoincrement value from SQLite's sequence table; seq 7 returns 8, and a
        // table that never had a row returns 1.
        long lastId = 0;
        Cursor cursor = database.rawQuery("SELECT * FROM SQLITE_SEQUENCE where name = '" + TABLE_NAME + "'", null);
        if (cursor.moveToFirst()) {
            lastId = Long.parseLong(cursor.getString(cursor.getColumnIndex("seq")));
        }
        cursor.close();
        return ++lastId;
    }

    // remove the selected row from the beerlist table
    public int removeRow(String whereClause) {
        // Returns the number of rows removed; a null clause makes SQLiteDatabase.delete remove
        // every row.
        return database.delete(TABLE_NAME, whereClause, null);
    }

    // update table row with id passed to new contentvalue passed in
    public int updateRow(ContentValues cv, String whereClause) {
        return database.update(TABLE_NAME, cv, whereClause, null);
    }

    // closes database access
    public void close() {
        databaseHelper.close();
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns are created in the order that the *_COL index constants assume.
            db.execSQL("create table " + TABLE_NAME + "(" + BEER_ID + " integer primary key autoincrement, "
                    + BEER_NAME + " text not null, " + CELLARED_DATE + " text,"
                    + BOTTLED_DATE + " text, " + BEER_STYLE + " text, " + BEER_ABV + " integer, "
                    + BEER_BREWERY + " text," + BEER_NOTES + " text, " + BEER_QUANTITY + " smallint);");
        }

        // adds the columns missing from the old database version
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("Upgrade", "Upgrading version " + oldVersion);
            // Each case adds every column missing since that version and then breaks; from version
            // 3, for example, beer_notes is added here and beer_quantity after the switch.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BOTTLED_DATE + " text;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_STYLE + " text;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_ABV + " integer;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_BREWERY + " text;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_NOTES + " text;");
                    break;
                case 2:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_STYLE + " text;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_ABV + " integer;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_BREWERY + " text;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_NOTES + " text;");
                    break;
                case 3:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_NOTES + " text;");
                    break;
                case 4:
                    break;
                default:
                    throw new IllegalStateException(
                            "onUpgrade() with unknown oldVersion " + oldVersion);
            }
            // Runs for every known old version from 1 to 4; an unknown version has already thrown.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + BEER_QUANTITY + " smallint;"); // column added in version 5
        }

    }

}
