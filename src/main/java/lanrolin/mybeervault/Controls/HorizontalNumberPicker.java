/*
 * A compound view that inflates a layout with plus and minus buttons beside a text field holding
 * an integer quantity. Each click reads the field through getInt, adjusts the value and writes it
 * back as text, while setInt and getInt let callers set and read it.
 */
package lanrolin.mybeervault.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import lanrolin.mybeervault.R;

/**
 * This code provides a horizontal number picker.
 *
 */
public class HorizontalNumberPicker extends LinearLayout {

    private EditText number;

    public HorizontalNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children under this layout, so the
        // findViewById calls below can reach them.
        layoutInflater.inflate(R.layout.horizontal_num_picker, this);

        initializeButtons();
        // The listeners set above read this field only when clicked, so assigning it after
        // initializeButtons still works.
        number = this.findViewById(R.id.number);

    }

    private void initializeButtons(){
        Button btnPlus = this.findViewById(R.id.btn_plus);
        Button btnMinus = this.findViewById(R.id.btn_minus);

        btnPlus.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                HorizontalNumberPicker.this.add();

            }
        });

        btnMinus.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                HorizontalNumberPicker.this.subtract();

            }
        });

    }

    private void add(){
        // At Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
        int int_number = getInt();
        int_number++;
        number.setText(String.valueOf(int_number));

    }

    private void subtract(){
        int int_number = getInt();
        // The decrement stops at 1: 2 becomes 1 and 1 stays 1, while 0 or a negative value is left
        // unchanged.
        if(int_number>1)
            int_number--;
        // The text is rewritten even when the value is unchanged, so non-numeric text becomes "1".
        number.setText(String.valueOf(int_number));

    }

    public void setInt(int num){
        number.setText(String.valueOf(num));
    }

    public int getInt(){
        // Empty or non-numeric field text counts as 1, the lowest quantity.
        try {
            return Integer.parseInt(number.getText().toString());
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
