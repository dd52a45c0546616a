/*
 * Lets the user choose a time of day in half-hour steps. The static table holds the 48 slot
 * labels, and slotIndex holds the chosen slot. TimePreferenceDialog shows a NumberPicker over
 * those labels. On OK it passes the picked slot to the change listener, and if the listener
 * accepts, it stores the slot and shows the slot's label as the summary.
 */
package velvitor.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.main.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimePreference extends DialogPreference {

  // One label for every half-hour slot of the day.
  public static final String[] timeLabels;
  static {
    timeLabels = new String[48];
    // Labels follow the device locale's short time format, taken once at class load. They are
    // counted in UTC, which has no daylight saving switch to shift them from their slots.
    DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // Only the hour and minute are reset; leftover seconds do not show in the short format.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    for (int i = 0; i < timeLabels.length; i++) {
      timeLabels[i] = format.format(cal.getTime());
      cal.add(Calendar.MINUTE, 30);
    }
  }

  public int slotIndex;

  public TimePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Expects an "H:mm" string. For example, "07:45" gives 7*2+1 = 15, and "07:10" gives 14. A null
   * value, a missing colon or a non-number is caught, logged, and falls back to slot 0 (midnight).
   */
  @Override public final void onSetInitialValue(Object defaultValue) {
    try {
      String[] hourMinute = ((String) defaultValue).split(":");
      boolean o30 = Integer.parseInt(hourMinute[1]) >= 30;
      slotIndex = Integer.parseInt(hourMinute[0]) * 2 + (o30 ? 1 : 0);
    } catch (Exception e) {
      AppUtils.logError("Failed to parse time (" + defaultValue + ")", e);
      slotIndex = 0;
    }
  }

  public static class TimePreferenceDialog extends PreferenceDialogFragmentCompat {

    public NumberPicker timePicker;

    @Override public final View onCreateDialogView(Context context) {
      timePicker = new NumberPicker(context);
      timePicker.setMinValue(0);
      timePicker.setMaxValue(timeLabels.length - 1);
      // The picker's range is 0..47, with one value per label.
      timePicker.setValue(((TimePreference) getPreference()).slotIndex);
      timePicker.setDisplayedValues(timeLabels);
      return timePicker;
    }

    @Override public final void onDialogClosed(boolean positiveResult) {
      if (positiveResult) {
        int value = timePicker.getValue();
        TimePreference preference = (TimePreference) getPreference();
        // The listener receives the slot index as an Integer, not a time string. If the listener
        // returns false, the slot and summary stay unchanged.
        if (preference.callChangeListener(value)) {
          boolean timeChanged = preference.slotIndex != timePicker.getValue();
          // The summary and redraw happen only when the picked slot differs from the stored one.
          if (timeChanged) {
            preference.slotIndex = timePicker.getValue();
            preference.setSummary(timeLabels[preference.slotIndex]);
            preference.notifyChanged();
          }
        }
      }
    }
  }
}
