/*
 * Holds one beer record for the edit screen and moves it between the screen and the beer content
 * provider. The constructor reads the new-beer flag and id from the Intent; an existing beer is
 * loaded from its row by column index, and a new one gets today's date as its cellared date. A
 * BeerImage built for the same id supplies the stored and temporary image locations. save packs
 * the fields into ContentValues, handles any pending image deletion and the image save, then
 * inserts a new row or updates the row with this id. cleanUp deletes the temporary image.
 */
package lanrolin.mybeervault;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.text.DateFormat;
import java.util.Date;

public class Beer {

    Context context;

    /**
     * Intent extra keys; a missing NEW_BEER counts as a new beer and a missing BEER_ID gives -99.
     */
    public static final String NEW_BEER = "new_beer";
    public static final String BEER_ID = "beerID";

    private boolean isNewBeer;
    /**
     * Set from the delete-image dialog and acted on only in save.
     */
    private boolean deleteBeerImage;
    private long id;
    private String name;
    private String cellaredDate;
    private String bottledDate;
    private String beerStyle;
    /**
     * -99.0 marks a beer with no ABV: getBeerAbvAsString returns null for it, and packageBeer
     * stores -99.0 when no ABV was ever given.
     */
    private Double beerAbv = -99.0;
    private String beerBrewery;
    private String beerNotes;
    private BeerImage beerImage;
    /**
     * Stays 1 for a new beer, or when the stored quantity column is null.
     */
    private int beerQuantity = 1;

    public Beer(Context context, Intent intent) {
        this.context = context;
        isNewBeer = intent.getBooleanExtra(NEW_BEER, true);
        id = intent.getLongExtra(BEER_ID, -99);

        // A new beer passes the id -99 here, since its real row id only exists after the insert.
        beerImage = new BeerImage(this.context, id);

        setBeerFromId();
    }

    private void setBeerFromId() {
        if (!isNewBeer) {
            Cursor c = getBeerCursorWithId();
            extractBeerFromCursor(c);
            c.close();
        } else {
            setCellaredDate(DateFormat.getDateInstance().format(new Date()));
        }
    }

    /**
     * Columns are read by position, so the *_COL constants must follow the table's column order;
     * ABV and quantity replace the defaults only when the column is not null.
     */
    private void extractBeerFromCursor(Cursor cursor) {
        cursor.moveToFirst();
        setName(cursor.getString(BeerDatabaseHelper.BEER_NAME_COL));
        setCellaredDate(cursor.getString(BeerDatabaseHelper.CELLARED_DATE_COL));
        setBottledDate(cursor.getString(BeerDatabaseHelper.BOTTLED_DATE_COL));
        setBeerStyle(cursor.getString(BeerDatabaseHelper.BEER_STYLE_COL));
        setBeerBrewery(cursor.getString(BeerDatabaseHelper.BEER_BREWERY_COL));
        if (!cursor.isNull(BeerDatabaseHelper.BEER_ABV_COL)) {
            beerAbv = cursor.getDouble(BeerDatabaseHelper.BEER_ABV_COL);
        }
        setBeerNotes(cursor.getString(BeerDatabaseHelper.BEER_NOTES_COL));
        if (!cursor.isNull(BeerDatabaseHelper.BEER_QUANTITY_COL)) {
            setBeerQuantity(cursor.getInt(BeerDatabaseHelper.BEER_QUANTITY_COL));
        }
    }

    private Cursor getBeerCursorWithId() {
        ContentResolver cResolver = context.getContentResolver();
        // The row is selected by putting the id directly into the selection, and the null
        // projection returns all columns.
        return cResolver.query(BeerListProvider.CONTENT_URI, null,
                BeerDatabaseHelper.BEER_ID + "=" + id, null, null);
    }

    public void save() {
        // The values are packed before the image work, and the row write comes after it.
        ContentValues cv = packageBeer();
        developBeerImage();

        if (isNewBeer) {
            ContentResolver cResolver = context.getContentResolver();
            cResolver.insert(BeerListProvider.CONTENT_URI, cv);
        } else {
            ContentResolver cResolver = context.getContentResolver();
            cResolver.update(BeerListProvider.CONTENT_URI, cv,
                    BeerDatabaseHelper.BEER_ID + " = " + id, null);
        }
    }

    private void developBeerImage() {
        // Any deletion runs before saveImage, so the old stored image is removed before saveImage
        // handles the temporary one.
        if (deleteBeerImage) {
            BeerImage.deleteBeerImageWithId(id);
        }
        beerImage.saveImage();
    }

    private ContentValues packageBeer() {
        ContentValues cv = new ContentValues();
        cv.put(BeerDatabaseHelper.BEER_NAME, name);
        cv.put(BeerDatabaseHelper.BOTTLED_DATE, bottledDate);
        cv.put(BeerDatabaseHelper.CELLARED_DATE, cellaredDate);
        cv.put(BeerDatabaseHelper.BEER_STYLE, beerStyle);
        cv.put(BeerDatabaseHelper.BEER_BREWERY, beerBrewery);
        cv.put(BeerDatabaseHelper.BEER_ABV, beerAbv);
        cv.put(BeerDatabaseHelper.BEER_NOTES, beerNotes);
        cv.put(BeerDatabaseHelper.BEER_QUANTITY, beerQuantity);
        return cv;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCellaredDate(String date) {
        this.cellaredDate = date;
    }

    public void setBottledDate(String date) {
        this.bottledDate = date;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCellaredDate() {
        return cellaredDate;
    }

    public String getBottledDate() {
        return bottledDate;
    }

    public String getBeerStyle() {
        return beerStyle;
    }

    public void setBeerStyle(String style) {
        this.beerStyle = style;
    }

    public void setBeerBrewery(String brewery) {
        this.beerBrewery = brewery;
    }

    /**
     * An empty string, or text that is not a number, keeps the current ABV.
     */
    public void setBeerAbvFromString(String abv) {
        // For example "6.5" sets 6.5, while "", "abc" or "6,5" leave the current value.
        if (!abv.isEmpty()) {
            try {
                this.beerAbv = Double.parseDouble(abv);
            } catch (NumberFormatException e) {
                // keep the current ABV
            }
        }
    }

    public String getBeerBrewery() {
        return beerBrewery;
    }

    public String getBeerAbvAsString() {
        String str = null;
        // The Double is unboxed for the comparison; a set value of 6.5 returns "6.5".
        if (beerAbv != -99) {
            str = beerAbv.toString();
        }
        return str;
    }

    public String getBeerNotes() {
        return beerNotes;
    }

    public void setBeerNotes(String notes) {
        this.beerNotes = notes;
    }

    public Uri getBeerImageLocation() {
        return beerImage.getBeerImageUri();
    }

    /**
     * The temporary file that the camera writes to and the gallery pick is copied into.
     */
    public Uri getBeerNewImageLocation() {
        return beerImage.getBeerTempImageFileUri();
    }

    public boolean hasImage() {
        return beerImage.imageExists();
    }

    public boolean isNewBeer() {
        return this.isNewBeer;
    }

    private void removeTempImage() {
        beerImage.deleteBeerTempImage();
    }

    /**
     * Called when the image is deleted in the dialog and when the screen is destroyed.
     */
    public void cleanUp() {
        removeTempImage();
    }

    public boolean isDeleteBeerImage() {
        return deleteBeerImage;
    }

    public void setDeleteBeerImage(boolean deleteBeerImage) {
        this.deleteBeerImage = deleteBeerImage;
    }

    public int getBeerQuantity() {
        return beerQuantity;
    }

    public void setBeerQuantity(int quantity) {
        this.beerQuantity = quantity;
    }

}
