/*
 * Date-picker callback that turns the picked day into a Date at local midnight. It shows the date
 * in the layout with the given format, reveals the clear button, and hands the Date to the
 * callback, such as a consumer that writes it into the filter state.
 */
package app.search;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import callback.ResultCallback;

import velvitor.android.search.option.DatePickerLayout;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final DatePickerLayout layout;

    public final DateFormat format;

    public final ResultCallback<Date> callback;

    public DateSetListener(DatePickerLayout layout, DateFormat format, ResultCallback<Date> callback) {
        this.layout = layout;
        this.format = format;
        this.callback = callback;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar instance = Calendar.getInstance();
        // DatePicker months are zero-based, like Calendar's, so they pass through unchanged;
        // hours, minutes and seconds are zeroed, giving the start of the picked day.
        instance.set(year, month, dayOfMonth, 0, 0, 0);
        // Without this the date keeps the current time's milliseconds and comparisons drift.
        instance.set(Calendar.MILLISECOND, 0);
        Date time = instance.getTime();
        DatePickerLayout layout = this.layout;
        layout.dateText.setText(format.format(time));
        layout.clearButton.setVisibility(View.VISIBLE);
        // The text and clear button are updated before the callback runs, so the display already
        // shows the new date when the state changes.
        callback.accept(time);
    }
}
