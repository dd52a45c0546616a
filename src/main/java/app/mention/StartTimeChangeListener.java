/*
 * Counterpart of EndTimeChangeListener for the start of the do-not-disturb window: it updates the
 * schedule's start time and saves the schedule.
 */
package app.mention;

import androidx.preference.Preference;

import velvitor.android.settings.DoNotDisturbFragment;

public final class StartTimeChangeListener implements Preference.OnPreferenceChangeListener {

    public final DoNotDisturbFragment fragment;

    public StartTimeChangeListener(DoNotDisturbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        NotificationSchedule settings = fragment.settings;
        // Index 0 gives the raw "00:00" and index 47 gives "23:30"; the raw and display forms are
        // updated together.
        settings.startTime = NotificationSchedule.formatTime(
                settings.startTimeRaw = NotificationSchedule.formatHalfHourIndex((int) newValue));
        DoNotDisturbFragment.saveSettings(fragment, fragment.settings);
        return true;
    }
}
