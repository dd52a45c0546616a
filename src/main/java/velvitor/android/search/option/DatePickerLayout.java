/*
 * Wires a date row: tapping the layout opens a DatePickerDialog seeded from the given date, and
 * tapping its third child clears the value. bindDate must run after the children exist, because it
 * reads children 1 and 2 by index. A picked date is handed to a DateSetListener built with this
 * layout, a medium date format and the same callback that the clear button reports to.
 */
package velvitor.android.search.option;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callback.ResultCallback;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import app.search.DateSetListener;

public class DatePickerLayout extends LinearLayout {
    public TextView dateText;
    public View clearButton;
    public DatePickerDialog dialog;

    public DatePickerLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void bindDate(final Date date, final ResultCallback<Date> callback) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DatePickerLayout picker = DatePickerLayout.this;
                // The dialog is built only on the first tap and then reused, so a later bindDate
                // call with a new date does not change where it opens. The date must be non-null
                // by that first tap, because Calendar.setTime dereferences it.
                if (picker.dialog == null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    DateSetListener listener = new DateSetListener(picker, format, callback);

                    DatePickerDialog dialog = new DatePickerDialog(getContext(), listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    picker.dialog = dialog;
                }
                picker.dialog.show();
            }
        });

        dateText = (TextView) getChildAt(1);

        View clear = getChildAt(2);
        clearButton = clear;
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clearing reports null to the callback, then empties the text and hides the clear
                // button. The cached dialog is kept as it is.
                callback.accept(null);

                DatePickerLayout picker = DatePickerLayout.this;
                picker.dateText.setText("");
                picker.clearButton.setVisibility(View.GONE);
            }
        });
    }
}
