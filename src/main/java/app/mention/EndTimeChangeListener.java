/*
 * Stores a newly picked do-not-disturb end time in the fragment's schedule and saves the whole
 * schedule.
 */
package app.mention;

import androidx.preference.Preference;

import velvitor.android.settings.DoNotDisturbFragment;

public final class EndTimeChangeListener implements Preference.OnPreferenceChangeListener {

    public final DoNotDisturbFragment fragment;

    public EndTimeChangeListener(DoNotDisturbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        NotificationSchedule settings = fragment.settings;
        // newValue is a half-hour index: 15 gives the raw "07:30", which formatTime then turns
        // into the locale's short time for display.
        settings.endTime = NotificationSchedule.formatTime(
                settings.endTimeRaw = NotificationSchedule.formatHalfHourIndex((int) newValue));
        DoNotDisturbFragment.saveSettings(fragment, fragment.settings);
        return true;
    }
}
