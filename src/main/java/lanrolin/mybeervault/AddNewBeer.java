/*
 * Drives a form screen that creates a new beer record or edits an existing one. onCreate finds the
 * views, builds a Beer from the launching Intent and copies its values into the views. Date
 * buttons open a DateDialog whose fragment tag later tells onDateSet which field gets the date.
 * Tapping the image either picks a new picture or shows the current one enlarged. A camera shot or
 * gallery pick lands in the Beer's temporary image location and is shown from there. confirm
 * copies the views back into the Beer and saves it, cancelAdd saves nothing, and onDestroy removes
 * the temporary image in both cases.
 */
package lanrolin.mybeervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.Date;

import lanrolin.mybeervault.Controls.HorizontalNumberPicker;

public class AddNewBeer extends Activity implements DateDialog.DateDialogListener {

    /**
     * Built in onCreate before displayBeerInfo reads it; confirm writes the edited values into it
     * and the image dialogs change its pending image state.
     */
    Beer beer;

    TextView cellaredDate;
    /**
     * Each tag is used both as the FragmentManager tag of the date dialog and as the key in
     * onDateSet that picks the target field.
     */
    private static final String CELLARED_DATE_FRAG_TAG = "cellaredDate";
    private static final String BOTTLED_DATE_FRAG_TAG = "bottledDate";

    EditText beerName;
    EditText beerAbv;
    TextView bottledDate;
    ImageView beerImage;
    EditText beerNotes;
    HorizontalNumberPicker beerQuantity;

    AutoCompleteTextView beerStyle;
    AutoCompleteTextView beerBrewery;

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int SELECT_IMAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_beer);

        BeerImage.verifyStoragePermissions(this);

        // Must run before displayBeerInfo and the listener setup, which use these fields.
        initializeViews();

        // Beer reads the new-beer flag and the id from the Intent extras, and for an existing beer
        // it loads that row.
        beer = new Beer(this, getIntent());

        displayBeerInfo();

        setBeerImageListeners();

        setupBeerStyle();
    }

    private void displayBeerInfo() {
        beerName.setText(beer.getName());
        cellaredDate.setText(beer.getCellaredDate());
        bottledDate.setText(beer.getBottledDate());
        beerStyle.setText(beer.getBeerStyle());
        beerAbv.setText(beer.getBeerAbvAsString());
        beerBrewery.setText(beer.getBeerBrewery());
        beerNotes.setText(beer.getBeerNotes());
        // If sampling and rotation fail with an IOException, the image is loaded straight from its
        // URI instead.
        if (beer.hasImage()) {
            try {
                beerImage.setImageBitmap(
                        BeerImage.handleSamplingAndRotationBitmap(this, beer.getBeerImageLocation()));
                beerImage.setTag(null);
            } catch (IOException e) {
                beerImage.setImageURI(beer.getBeerImageLocation());
                beerImage.setTag(null);
            }
        }
        // A new beer shows the default quantity of 1.
        beerQuantity.setInt(beer.getBeerQuantity());
    }

    private void initializeViews() {
        beerName = findViewById(R.id.beerName);
        cellaredDate = findViewById(R.id.cellaredDate);
        bottledDate = findViewById(R.id.bottledDate);
        beerAbv = findViewById(R.id.beerAbv);
        beerStyle = findViewById(R.id.beerStyle);
        beerBrewery = findViewById(R.id.beerBrewery);
        beerNotes = findViewById(R.id.beerNotes);
        beerImage = findViewById(R.id.beerImage);
        beerQuantity = findViewById(R.id.quantity);
    }

    private void setBeerImageListeners() {
        // A long press asks before removing the image; returning true stops the press from also
        // counting as a click.
        beerImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createDeleteDialogBuilder();
                return true;
            }
        });

        beerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout and setBeerImageDefault set a tag. Every path that loads a real image
                // sets the tag back to null.
                if (beerImage.getTag() != null) {
                    selectImage();
                } else {
                    expandPhoto(beerImage);
                }
            }
        });
    }

    /**
     * Reuses the drawable already on screen, so nothing is decoded again for the enlarged view.
     */
    private void expandPhoto(ImageView view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_fullimage_dialog,
                findViewById(R.id.layout_root));
        ImageView image = layout.findViewById(R.id.fullimage);
        image.setImageDrawable(view.getDrawable());
        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.create();
        dialogBuilder.show();
    }

    private void createDeleteDialogBuilder() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage("Are you sure you want to delete this image?")
                .setTitle("Delete Image");

        // The view goes back to the placeholder at once, but the stored image is deleted only when
        // confirm calls save; cancelling keeps it.
        dialogBuilder.setPositiveButton(R.string.strDeleteImage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearBeerImage();
                setBeerImageDefault();
                beer.setDeleteBeerImage(true);
                // A new photo not yet saved is dropped too.
                beer.cleanUp();
            }
        });

        dialogBuilder.setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void setupBeerStyle() {
        // The styles array only feeds autocomplete suggestions, so any typed style is still
        // accepted.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item,
                getResources().getStringArray(R.array.beer_styles));

        beerStyle.setAdapter(adapter);
    }

    // link function to add date button
    public void AddBottledDate(View v) {
        showDatePickerDialog(BOTTLED_DATE_FRAG_TAG, bottledDate);
    }

    // link function to add cellared date button
    public void AddCellaredDate(View v) {
        showDatePickerDialog(CELLARED_DATE_FRAG_TAG, cellaredDate);
    }

    // link function to clear cellared date button
    public void clearCellaredDate(View v) {
        cellaredDate.setText("");
    }

    // link function to clear bottled date button
    public void clearBottledDate(View v) {
        bottledDate.setText("");
    }

    // show date picker dialog for cellared or bottled date depending on tag passed
    public void showDatePickerDialog(String tag, TextView date) {
        DateDialog dateDialog = new DateDialog();
        Bundle args = new Bundle();
        // The current field text goes to the dialog as the "date" argument, so the picker can
        // start from the date already shown.
        args.putString("date", date.getText().toString());
        dateDialog.setArguments(args);
        dateDialog.show(getFragmentManager(), tag);
    }

    /**
     * Every field is copied back, including empty strings, before save; the calling screen gets
     * RESULT_OK and this screen closes.
     */
    public void confirm(View view) {
        beer.setName(beerName.getText().toString());
        beer.setBottledDate(bottledDate.getText().toString());
        beer.setCellaredDate(cellaredDate.getText().toString());
        beer.setBeerStyle(beerStyle.getText().toString());
        // Text that is empty or not a number leaves the Beer's previous ABV, e.g. "abc" keeps an
        // earlier 5.5.
        beer.setBeerAbvFromString(beerAbv.getText().toString());
        beer.setBeerBrewery(beerBrewery.getText().toString());
        beer.setBeerNotes(beerNotes.getText().toString());
        beer.setBeerQuantity(beerQuantity.getInt());

        beer.save();

        setResult(Activity.RESULT_OK);
        finish();
    }

    private void selectImage() {
        // Items are matched by their exact text, so an entry in the add_image array that matches
        // none of the three labels does nothing when chosen.
        final String[] addImagesDialog = getResources().getStringArray(R.array.add_image);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo...");

        builder.setItems(addImagesDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (addImagesDialog[item].equals("Take Photo")) {
                    requestCamera();
                } else if (addImagesDialog[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), SELECT_IMAGE);
                } else if (addImagesDialog[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });

        builder.create().show();
    }

    private void setBeerImageDefault() {
        // The non-null tag marks the placeholder, so the next tap opens selectImage instead of
        // expandPhoto.
        beerImage.setImageDrawable(getResources().getDrawable(R.drawable.camera_image));
        beerImage.setTag(R.string.defaultImage);
    }

    /**
     * Shows the newly captured or picked picture from the temporary location, with the same URI
     * fallback as displayBeerInfo.
     */
    private void updateBeerImage() {
        clearBeerImage();
        try {
            beerImage.setImageBitmap(
                    BeerImage.handleSamplingAndRotationBitmap(this, beer.getBeerNewImageLocation()));
            beerImage.setTag(null);
        } catch (IOException e) {
            beerImage.setImageURI(beer.getBeerNewImageLocation());
            beerImage.setTag(null);
        }
    }

    private void clearBeerImage() {
        beerImage.setImageDrawable(null);
    }

    private void requestCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo to the temporary location, which is why the camera
        // branch of onActivityResult does not read the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, beer.getBeerNewImageLocation());
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancelled camera or picker, leaves the shown image and
        // the temporary file as they are.
        if (resultCode == AddNewBeer.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                updateBeerImage();
            } else if (requestCode == SELECT_IMAGE) {
                // The picked picture is copied into the temporary file, so confirm saves it the
                // same way as a camera photo.
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    // REPLACE_EXISTING lets a second pick overwrite a picture from an earlier pick
                    // or camera shot.
                    Files.copy(in, new File(beer.getBeerNewImageLocation().getPath()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    updateBeerImage();
                } catch (IOException e) {
                    // The shown image stays unchanged.
                }
            }
        }
    }

    private void setCellaredDate(Date date) {
        // Uses the default locale's date format, the same one Beer uses for the default cellared
        // date of a new beer.
        cellaredDate.setText(DateFormat.getDateInstance().format(date));
    }

    private void setBottledDate(Date date) {
        bottledDate.setText(DateFormat.getDateInstance().format(date));
    }

    /**
     * Nothing is written to the Beer or the database; onDestroy then removes any temporary image.
     */
    public void cancelAdd(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDateSet(DialogFragment dialog) {
        // The cast expects that only DateDialog fragments call back here.
        DateDialog d = (DateDialog) dialog;
        // The fragment tag given to showDatePickerDialog sends the chosen date to the matching
        // field. Other tags are ignored.
        switch (d.getTag()) {
            case CELLARED_DATE_FRAG_TAG:
                setCellaredDate(d.getDate());
                break;
            case BOTTLED_DATE_FRAG_TAG:
                setBottledDate(d.getDate());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after both confirm and cancelAdd, so the temporary image file does not outlive the
        // screen.
        beer.cleanUp();
    }

}
