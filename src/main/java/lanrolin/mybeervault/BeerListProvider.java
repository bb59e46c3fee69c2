/*
 * Exposes the beer table as a content provider. Each call ignores the URI it is given and forwards
 * to the one BeerDatabaseHelper created in onCreate. Selection arguments are never passed on, so
 * callers must write their values straight into the selection text.
 */
package lanrolin.mybeervault;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the cellar table to Beer through the content resolver. Selections and sort orders are
 * passed to BeerDatabaseHelper as the raw SQL text it takes.
 */
public class BeerListProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://lanrolin.mybeervault.provider/beers");

    private BeerDatabaseHelper database;

    @Override
    public boolean onCreate() {
        database = new BeerDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The projection is not passed on, so the columns are whatever getBeerData returns.
        return database.getBeerData(selection, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row's id from insertData is appended to CONTENT_URI, which ContentUris.parseId
        // reads back in the tests.
        return ContentUris.withAppendedId(CONTENT_URI, database.insertData(values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.removeRow(selection);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.updateRow(values, selection);
    }
}
