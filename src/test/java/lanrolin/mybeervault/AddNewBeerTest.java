/*
 * Robolectric tests that drive AddNewBeer the way a user would and then check the results through
 * BeerListProvider rows and BeerImage files. Each test starts the activity either from the
 * launcher intent, for a new beer, or with edit extras for a row it inserted first. It then clicks
 * buttons, sets fields, answers dialogs and feeds back activity results. After every click the
 * main looper is idled so that posted work has run before any assertion. Rows are read back by id,
 * and the first beer saved in a test is row 1 because each test begins with an empty table.
 */
package lanrolin.mybeervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AddNewBeerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept from the last start so a test can drive the rest of the lifecycle, as the cancel test
     * does.
     */
    private ActivityController<AddNewBeer> controller;

    private AddNewBeer start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the test reads them.
        controller = Robolectric.buildActivity(AddNewBeer.class, intent).setup();
        return controller.get();
    }

    private AddNewBeer startNew() {
        // The launcher intent carries no Beer extras, and the activity opens it as an empty new
        // beer.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private AddNewBeer startEdit(long id) {
        // NEW_BEER set to false, together with BEER_ID, puts the activity in edit mode on that
        // row.
        return start(new Intent(context, AddNewBeer.class)
                .putExtra(Beer.NEW_BEER, false).putExtra(Beer.BEER_ID, id));
    }

    private void click(Activity activity, String buttonText) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, so the
        // exact comparison below stops a short label such as OK from picking another button. Only
        // the activity's own window is searched.
        activity.getWindow().getDecorView().findViewsWithText(found, buttonText,
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(buttonText)) {
                view.performClick();
                // Idling runs the handlers the click posted, such as showing a dialog, before the
                // caller asserts.
                idle();
                return;
            }
        }
        throw new AssertionError("No button " + buttonText);
    }

    private static void idle() {
        // Runs every task already queued on the main looper, including work posted by clicks and
        // dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor row(long id) {
        // The id is written into the selection text because the provider drops selection
        // arguments.
        Cursor c = context.getContentResolver().query(BeerListProvider.CONTENT_URI, null,
                BeerDatabaseHelper.BEER_ID + " = " + id, null, null);
        // The cursor is left on the first row for the caller to read and close; with no matching
        // row, the column reads throw.
        c.moveToFirst();
        return c;
    }

    private int rowCount() {
        Cursor c = context.getContentResolver().query(BeerListProvider.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Fixed style, ABV, brewery, notes and quantity let the edit test check every field after
     * loading. The returned id is parsed from the URI the provider hands back.
     */
    private long insert(String name, String cellared, String bottled) {
        ContentValues cv = new ContentValues();
        cv.put(BeerDatabaseHelper.BEER_NAME, name);
        cv.put(BeerDatabaseHelper.CELLARED_DATE, cellared);
        cv.put(BeerDatabaseHelper.BOTTLED_DATE, bottled);
        cv.put(BeerDatabaseHelper.BEER_STYLE, "Porter");
        cv.put(BeerDatabaseHelper.BEER_ABV, 8.5);
        cv.put(BeerDatabaseHelper.BEER_BREWERY, "Harbour");
        cv.put(BeerDatabaseHelper.BEER_NOTES, "Smoky");
        cv.put(BeerDatabaseHelper.BEER_QUANTITY, 4);
        return ContentUris.parseId(context.getContentResolver().insert(BeerListProvider.CONTENT_URI, cv));
    }

    /**
     * Uses the same default date format that DateDialog parses, so a stored text opens the picker
     * on that day. Months count from zero, so format(2021, 2, 4) is 4 March 2021.
     */
    private static String format(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return DateFormat.getDateInstance().format(calendar.getTime());
    }

    /**
     * uri.getPath() is used as a file path, so this works only for file URIs; an 8 by 8 PNG is
     * enough for the activity to decode and show.
     */
    private static void writePicture(Uri uri) throws IOException {
        try (OutputStream out = new FileOutputStream(uri.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean showsPhoto(AddNewBeer activity) {
        // The placeholder carries a non-null tag, so a null tag together with a bitmap drawable
        // means a real photo is on screen.
        return activity.beerImage.getTag() == null
                && activity.beerImage.getDrawable() instanceof BitmapDrawable;
    }

    /** Taps the placeholder and picks an add-photo menu entry: 0 Take Photo, 1 Choose from Gallery. */
    private static Intent choosePhotoSource(AddNewBeer activity, int item) {
        // While the placeholder is shown, a tap opens the add-photo menu; on a photo the same tap
        // enlarges it instead.
        activity.beerImage.performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        // Peeking leaves the started intent in place and returns it, so the test can send a result
        // back for it.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void launcherOpensEmptyNewBeer() {
        AddNewBeer activity = startNew();
        assertEquals("", activity.beerName.getText().toString());
        // The cellared date defaults to today in the default medium format, while the bottled date
        // starts empty.
        assertEquals(DateFormat.getDateInstance().format(new Date()),
                activity.cellaredDate.getText().toString());
        assertEquals("", activity.bottledDate.getText().toString());
        assertEquals(1, activity.beerQuantity.getInt());
        assertShowsPlaceholder(activity);
    }

    private static void assertShowsPlaceholder(AddNewBeer activity) {
        assertNotNull(activity.beerImage.getTag());
        assertEquals(R.drawable.camera_image,
                shadowOf(activity.beerImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startingWithoutStoragePermissionRequestsIt() {
        AddNewBeer activity = startNew();
        // The test application has not granted storage access, so starting the activity asks for
        // it. The test only requires WRITE_EXTERNAL_STORAGE to be among the requested permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void quantityPickerStopsAtOneAndIsSaved() {
        AddNewBeer activity = startNew();
        View minus = activity.beerQuantity.findViewById(R.id.btn_minus);
        View plus = activity.beerQuantity.findViewById(R.id.btn_plus);
        // Minus at 1 leaves 1, so the quantity never drops below one.
        minus.performClick();
        assertEquals(1, activity.beerQuantity.getInt());
        // An emptied field counts as 1.
        ((EditText) activity.beerQuantity.findViewById(R.id.number)).setText("");
        // From the emptied field, read as 1, three taps of plus reach 4, and one minus brings it
        // back to 3.
        plus.performClick();
        plus.performClick();
        plus.performClick();
        minus.performClick();
        assertEquals(3, activity.beerQuantity.getInt());
        activity.beerName.setText("Tripel");
        click(activity, "OK");

        // Row 1 is the first insert into this test's empty table.
        Cursor c = row(1);
        assertEquals(3, c.getInt(BeerDatabaseHelper.BEER_QUANTITY_COL));
        // An empty ABV field is stored as the unknown value.
        assertEquals(-99, c.getDouble(BeerDatabaseHelper.BEER_ABV_COL), 0);
        c.close();
    }

    @Test
    public void styleFieldSuggestsBeerStyles() throws InterruptedException {
        AddNewBeer activity = startNew();
        activity.beerStyle.requestFocus();
        activity.beerStyle.setText("sto");
        // The suggestions are filtered on a background thread and published on the main looper.
        ListAdapter suggestions = activity.beerStyle.getAdapter();
        // Polls up to 100 times, 20 ms apart, about two seconds in all, until the count is two or
        // fewer.
        for (int i = 0; i < 100 && suggestions.getCount() > 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, suggestions.getCount());
        // The typed sto finds styles spelled with a capital S, so matching here ignores case.
        assertEquals("Imperial Stout", suggestions.getItem(0));
        assertEquals("Stout", suggestions.getItem(1));
    }

    @Test
    public void confirmAddsOneRowWithTheEnteredValues() {
        AddNewBeer activity = startNew();
        activity.beerName.setText("Abt 12");
        activity.beerStyle.setText("Quadrupel");
        activity.beerAbv.setText("10.2");
        activity.beerBrewery.setText("Abbey");
        activity.beerNotes.setText("Keep cool");
        activity.beerQuantity.setInt(6);
        click(activity, "OK");

        // A confirmed add sets RESULT_OK and finishes, and exactly one row is written.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(1, rowCount());
        Cursor c = row(1);
        assertEquals("Abt 12", c.getString(BeerDatabaseHelper.BEER_NAME_COL));
        assertEquals("Quadrupel", c.getString(BeerDatabaseHelper.BEER_STYLE_COL));
        // ABV is compared with a small tolerance because it comes back as a floating-point value.
        assertEquals(10.2, c.getDouble(BeerDatabaseHelper.BEER_ABV_COL), 1e-9);
        assertEquals("Abbey", c.getString(BeerDatabaseHelper.BEER_BREWERY_COL));
        assertEquals("Keep cool", c.getString(BeerDatabaseHelper.BEER_NOTES_COL));
        assertEquals(6, c.getInt(BeerDatabaseHelper.BEER_QUANTITY_COL));
        c.close();
    }

    @Test
    public void editShowsTheRowAndUpdatesOnlyIt() {
        // Two rows are inserted so the update can be shown to leave the other row alone. The date
        // texts are arbitrary strings that the fields show as stored.
        long other = insert("Lager", "a", "b");
        long id = insert("Porter", "c", "d");
        AddNewBeer activity = startEdit(id);
        assertEquals("Porter", activity.beerName.getText().toString());
        assertEquals("c", activity.cellaredDate.getText().toString());
        assertEquals("d", activity.bottledDate.getText().toString());
        assertEquals("Porter", activity.beerStyle.getText().toString());
        assertEquals("8.5", activity.beerAbv.getText().toString());
        assertEquals("Harbour", activity.beerBrewery.getText().toString());
        assertEquals("Smoky", activity.beerNotes.getText().toString());
        assertEquals(4, activity.beerQuantity.getInt());

        activity.beerName.setText("Baltic Porter");
        // Text that is not a number keeps the stored ABV.
        activity.beerAbv.setText(".");
        click(activity, "OK");

        Cursor c = row(id);
        assertEquals("Baltic Porter", c.getString(BeerDatabaseHelper.BEER_NAME_COL));
        assertEquals(8.5, c.getDouble(BeerDatabaseHelper.BEER_ABV_COL), 0);
        c.close();
        c = row(other);
        assertEquals("Lager", c.getString(BeerDatabaseHelper.BEER_NAME_COL));
        c.close();
        // Editing updates in place, so no extra row is added.
        assertEquals(2, rowCount());
    }

    @Test
    public void cancelWritesNothingAndRemovesTheTemporaryPhoto() throws IOException {
        AddNewBeer activity = startNew();
        activity.beerName.setText("Gose");
        // The temporary photo's path is read first so its removal can be checked after the
        // activity is gone.
        File temp = new File(activity.beer.getBeerNewImageLocation().getPath());
        writePicture(activity.beer.getBeerNewImageLocation());
        click(activity, "Cancel");
        // The activity is run through to destroy before the file is checked, so removal in any of
        // these later steps also passes.
        controller.pause().stop().destroy();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, rowCount());
        assertFalse(temp.exists());
    }

    @Test
    public void pickedDatesGoToTheirOwnFieldsAndAreSaved() {
        // These dates are 5 January 2020 and 1 July 2019, with months counting from zero.
        long id = insert("Lambic", format(2020, 0, 5), format(2019, 6, 1));
        AddNewBeer activity = startEdit(id);

        click(activity, "Set cellared");
        // The picker opens on the cellared field's own date, not on today.
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(2020, picker.getYear());
        assertEquals(0, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
        pickDate(2021, 2, 4);
        assertEquals(format(2021, 2, 4), activity.cellaredDate.getText().toString());
        // Picking a cellared date leaves the bottled field untouched.
        assertEquals(format(2019, 6, 1), activity.bottledDate.getText().toString());

        click(activity, "Set bottled");
        picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(2019, picker.getYear());
        pickDate(2018, 11, 24);
        assertEquals(format(2018, 11, 24), activity.bottledDate.getText().toString());
        click(activity, "OK");

        Cursor c = row(id);
        assertEquals(format(2021, 2, 4), c.getString(BeerDatabaseHelper.CELLARED_DATE_COL));
        assertEquals(format(2018, 11, 24), c.getString(BeerDatabaseHelper.BOTTLED_DATE_COL));
        c.close();
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate sets the picker, and the positive button then delivers that date to
        // DateDialog.onDateSet.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void clearedDatesAreSavedEmptyAndTheDialogOpensOnToday() {
        long id = insert("Saison", format(2020, 0, 5), format(2019, 6, 1));
        AddNewBeer activity = startEdit(id);
        click(activity, "Clear cellared");
        click(activity, "Clear bottled");
        assertEquals("", activity.cellaredDate.getText().toString());
        assertEquals("", activity.bottledDate.getText().toString());

        // An empty field cannot be parsed as a date, so DateDialog falls back to today.
        click(activity, "Set bottled");
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), picker.getYear());
        assertEquals(today.get(Calendar.MONTH), picker.getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        // Dismissing without choosing keeps the bottled field empty for the save below.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        click(activity, "OK");

        Cursor c = row(id);
        assertEquals("", c.getString(BeerDatabaseHelper.CELLARED_DATE_COL));
        assertEquals("", c.getString(BeerDatabaseHelper.BOTTLED_DATE_COL));
        c.close();
    }

    @Test
    public void cameraPhotoIsShownSavedUnderTheNewRowAndShownAgain() throws IOException {
        AddNewBeer activity = startNew();
        Intent camera = choosePhotoSource(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write straight into the activity's new-photo location.
        assertEquals(activity.beer.getBeerNewImageLocation(), output);

        writePicture(output);
        // A cancelled result keeps the placeholder even though a picture file is already there;
        // only RESULT_OK shows it.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertShowsPlaceholder(activity);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(showsPhoto(activity));

        activity.beerName.setText("Stout");
        click(activity, "OK");
        // The new beer had no row when the photo was taken, so saving files the photo under the id
        // the insert got, here 1.
        assertTrue(new BeerImage(context, 1).imageExists());
        // Opening row 1 for editing loads that file again.
        assertTrue(showsPhoto(startEdit(1)));
    }

    @Test
    public void galleryPhotoIsShownAndSaved() throws IOException {
        AddNewBeer activity = startNew();
        Intent chooser = choosePhotoSource(activity, 1);
        // The gallery is reached through a chooser, whose EXTRA_INTENT holds the ACTION_PICK
        // request.
        assertEquals(Intent.ACTION_PICK,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The picked picture is a file in the cache directory, returned to the activity as the
        // result's data URI.
        Uri picked = Uri.fromFile(new File(context.getCacheDir(), "picked.png"));
        writePicture(picked);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(showsPhoto(activity));

        activity.beerName.setText("Porter");
        click(activity, "OK");
        assertTrue(new BeerImage(context, 1).imageExists());
    }

    @Test
    public void tapOnAPhotoEnlargesIt() throws IOException {
        AddNewBeer activity = startNew();
        Intent camera = choosePhotoSource(activity, 0);
        writePicture(activity.beer.getBeerNewImageLocation());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        activity.beerImage.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ImageView full = dialog.findViewById(R.id.fullimage);
        // The enlarged view reuses the same drawable object rather than decoding the picture
        // again.
        assertSame(activity.beerImage.getDrawable(), full.getDrawable());
    }

    @Test
    public void deletedPhotoIsRemovedOnConfirmAndKeptOnCancel() throws IOException {
        long id = insert("Barleywine", "", "");
        BeerImage image = new BeerImage(context, id);
        // The row's photo is written straight to its image URI, as if it had been saved earlier.
        writePicture(image.getBeerImageUri());

        AddNewBeer activity = startEdit(id);
        deletePhoto(activity);
        click(activity, "Cancel");
        // Deleting changes only the view, so Cancel leaves the file in place.
        assertTrue(image.imageExists());

        activity = startEdit(id);
        deletePhoto(activity);
        click(activity, "OK");
        assertFalse(image.imageExists());

        // A new photo deleted before confirm is not saved either.
        activity = startEdit(id);
        Intent camera = choosePhotoSource(activity, 0);
        writePicture(activity.beer.getBeerNewImageLocation());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        deletePhoto(activity);
        click(activity, "OK");
        assertFalse(image.imageExists());
    }

    private static void deletePhoto(AddNewBeer activity) {
        assertTrue(showsPhoto(activity));
        // A long press asks for confirmation, and the positive button swaps the photo for the
        // placeholder.
        activity.beerImage.performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertShowsPlaceholder(activity);
    }
}
