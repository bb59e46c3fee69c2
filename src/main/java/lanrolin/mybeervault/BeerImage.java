package lanrolin.mybeervault;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A beer's photo: one file per beer, named by its row id, in an image folder on external
 * storage, beside the temporary file that a new photo is written to until the beer is saved.
 */
public class BeerImage {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // Largest width or height a decoded photo keeps.
    private static final int MAX_SIZE = 1024;

    private Context context;
    private long id;

    /**
     * Every instance creates the image folder if it is missing, so the static helpers below can
     * assume it exists once any BeerImage has been built. The result of mkdirs is not checked.
     */
    public BeerImage(Context context, long id) {
        this.context = context;
        this.id = id;
        imageFolder().mkdirs();
    }

    /**
     * Only the write permission is checked, but both read and write are requested together under
     * request code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    private static File imageFolder() {
        return new File(Environment.getExternalStorageDirectory(), "BeerImages");
    }

    private static File imageFile(long id) {
        return new File(imageFolder(), id + ".jpg");
    }

    /**
     * There is one temporary file shared by all beers, so only one unsaved photo can exist at a
     * time.
     */
    private static File tempImageFile() {
        return new File(imageFolder(), "temp.jpg");
    }

    public Uri getBeerImageUri() {
        return Uri.fromFile(imageFile(id));
    }

    public boolean imageExists() {
        return imageFile(id).exists();
    }

    public Uri getBeerTempImageFileUri() {
        return Uri.fromFile(tempImageFile());
    }

    public void deleteBeerTempImage() {
        tempImageFile().delete();
    }

    /**
     * Moves a new photo into the beer's file. A new beer (id -99) has no row yet, so its photo
     * takes the id that the following insert will get.
     */
    public void saveImage() {
        File temp = tempImageFile();
        if (temp.exists()) {
            long imageId = id;
            // -99 marks a beer with no row yet. Its id is read before the insert: on an empty
            // table it is 1, and after two inserts it is 3.
            if (id == -99) {
                BeerDatabaseHelper database = new BeerDatabaseHelper(context);
                imageId = database.getNextBeerIdAsLong();
                database.close();
            }
            // This only runs when a new photo was taken or picked. Otherwise the beer's existing
            // file is left as it is.
            temp.renameTo(imageFile(imageId));
        }
    }

    public static void deleteBeerImageWithId(long id) {
        imageFile(id).delete();
    }

    /**
     * Decodes the picture at uri, sampled down so neither side exceeds MAX_SIZE, and turned
     * upright as its EXIF orientation says.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the width and height, without allocating pixels. The stream is
        // consumed by each read, so it is reopened for every pass.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // The sample size doubles until both sides fit. Example: for 4000x3000, size 2 gives 2000
        // (still too wide) and size 4 gives 1000x750, so 4 is used.
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > MAX_SIZE
                || options.outHeight / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // Content the decoder cannot read ends up here as an IOException rather than a null
        // bitmap.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the three plain rotations are applied. Any other orientation value leaves the
        // bitmap as decoded.
        int degrees = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // This returns a new bitmap rotated around the origin; filtering smooths the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
