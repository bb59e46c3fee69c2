package lanrolin.mybeervault;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Date picker for AddNewBeer. It opens on the "date" argument, read in the same medium format
 * the fields hold, or on today when that text is empty or unreadable.
 */
public class DateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateDialogListener {
        void onDateSet(DialogFragment dialog);
    }

    private Date date;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the field text and the parser use the default medium date format. An empty or
        // foreign string throws ParseException and leaves the picker on today.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(DateFormat.getDateInstance().parse(getArguments().getString("date")));
        } catch (ParseException e) {
            // keep today
        }
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only year, month (zero-based) and day are replaced. The time of day stays at the moment
        // of picking.
        calendar.set(year, month, dayOfMonth);
        date = calendar.getTime();
        ((DateDialogListener) getActivity()).onDateSet(this);
    }

    /**
     * Null until the user confirms a date.
     */
    public Date getDate() {
        return date;
    }
}
