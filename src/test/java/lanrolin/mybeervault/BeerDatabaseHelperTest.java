/*
 * Tests BeerDatabaseHelper both through the provider and directly: raw SQL filtering, sorting and
 * deletion, the next-id rule, and opening databases left by older schema versions. For the upgrade
 * cases, the test builds the file by hand with the older column set and version number. It then
 * opens the file with the helper and checks that the columns come back at indices 0 to 8 in the
 * listed order.
 */
package lanrolin.mybeervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeerDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ContentValues beer(String name, int quantity) {
        ContentValues cv = new ContentValues();
        cv.put(BeerDatabaseHelper.BEER_NAME, name);
        cv.put(BeerDatabaseHelper.BEER_QUANTITY, quantity);
        return cv;
    }

    @Test
    public void providerFiltersSortsAndDeletesByWhereClause() {
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(BeerListProvider.CONTENT_URI, beer("Porter", 2));
        resolver.insert(BeerListProvider.CONTENT_URI, beer("Lager", 1));
        resolver.insert(BeerListProvider.CONTENT_URI, beer("Gose", 3));

        // The quantities are 2, 1 and 3, so quantity > 1 keeps Porter and Gose, and sorting by
        // name puts Gose first.
        Cursor c = resolver.query(BeerListProvider.CONTENT_URI, null,
                BeerDatabaseHelper.BEER_QUANTITY + " > 1", null, BeerDatabaseHelper.BEER_NAME);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Gose", c.getString(BeerDatabaseHelper.BEER_NAME_COL));
        c.moveToNext();
        assertEquals("Porter", c.getString(BeerDatabaseHelper.BEER_NAME_COL));
        c.close();

        // The delete reports one removed row, leaving two.
        assertEquals(1, resolver.delete(BeerListProvider.CONTENT_URI,
                BeerDatabaseHelper.BEER_NAME + " = 'Lager'", null));
        c = resolver.query(BeerListProvider.CONTENT_URI, null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void nextBeerIdFollowsLastInsertedId() {
        BeerDatabaseHelper database = new BeerDatabaseHelper(context);
        // An empty table gives 1, and after two inserts the answer is 3, one past the last id
        // inserted.
        assertEquals(1, database.getNextBeerIdAsLong());
        database.insertData(beer("Stout", 1));
        database.insertData(beer("Saison", 1));
        assertEquals(3, database.getNextBeerIdAsLong());
        database.close();
    }

    @Test
    public void oldVersionsUpgradeKeepingRowsAndColumnOrder() {
        // Columns after _id and beer_name, in the order each version added them.
        String[] columns = {"cellared_date text", "bottled_date text", "beer_style text",
                "beer_abv integer", "beer_brewery text", "beer_notes text"};
        // The index is the version and the value is how many of the columns above that version
        // had. Index 0 is unused, so version 3 runs up to beer_brewery and version 4 up to
        // beer_notes.
        int[] columnsInVersion = {0, 1, 2, 5, 6};
        for (int version = 1; version <= 4; version++) {
            // No version has beer_quantity, so the assertions below pass only if opening the file
            // adds every missing column after the old ones.
            createDatabase(version, columnsInVersion[version], columns);
            BeerDatabaseHelper database = new BeerDatabaseHelper(context);
            Cursor c = database.getBeerData(null, null);
            String[] names = {BeerDatabaseHelper.BEER_ID, BeerDatabaseHelper.BEER_NAME,
                    BeerDatabaseHelper.CELLARED_DATE, BeerDatabaseHelper.BOTTLED_DATE,
                    BeerDatabaseHelper.BEER_STYLE, BeerDatabaseHelper.BEER_ABV,
                    BeerDatabaseHelper.BEER_BREWERY, BeerDatabaseHelper.BEER_NOTES,
                    BeerDatabaseHelper.BEER_QUANTITY};
            for (int i = 0; i < names.length; i++) {
                // The message names the version, so a failing case shows which one broke.
                assertEquals("version " + version, i, c.getColumnIndex(names[i]));
            }
            c.moveToFirst();
            // The hand-made row survives the upgrade.
            assertEquals("Old Ale", c.getString(BeerDatabaseHelper.BEER_NAME_COL));
            c.close();
            database.close();
        }

        createDatabase(-1, 6, columns);
        // A version number of -1 is refused when the helper is constructed.
        assertThrows(IllegalStateException.class, () -> new BeerDatabaseHelper(context));
    }

    private void createDatabase(int version, int columnCount, String[] columns) {
        // Deleting first makes each version start from a new, empty file.
        context.deleteDatabase(BeerDatabaseHelper.DATABASE_NAME);
        SQLiteDatabase db = context.openOrCreateDatabase(BeerDatabaseHelper.DATABASE_NAME, 0, null);
        StringBuilder sql = new StringBuilder("create table " + BeerDatabaseHelper.TABLE_NAME
                + "(_id integer primary key autoincrement, beer_name text not null");
        for (int i = 0; i < columnCount; i++) {
            sql.append(", ").append(columns[i]);
        }
        db.execSQL(sql + ");");
        // One named row is enough to show that data survives; the name goes in as a bound
        // argument.
        db.execSQL("insert into " + BeerDatabaseHelper.TABLE_NAME + "(beer_name) values (?)",
                new Object[]{"Old Ale"});
        // setVersion writes the database's user_version, so the helper sees this file as that
        // schema version.
        db.setVersion(version);
        db.close();
    }
}
