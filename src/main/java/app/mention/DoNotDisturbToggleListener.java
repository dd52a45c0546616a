/*
 * Handles the do-not-disturb switch by writing the new state into the fragment's schedule and
 * saving it, unless enabling is blocked because no timezone is known.
 */
package app.mention;

import androidx.preference.Preference;

import velvitor.android.R;
import velvitor.android.settings.DoNotDisturbFragment;

public final class DoNotDisturbToggleListener implements Preference.OnPreferenceChangeListener {

    public final DoNotDisturbFragment fragment;

    public DoNotDisturbToggleListener(DoNotDisturbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (fragment.settings.timezoneId == null
                && Boolean.TRUE.equals(newValue)) {
            DoNotDisturbFragment.showConfirmDialog(fragment, R.string.message_no_timezone);
            // Returning false rejects the change, so the switch stays off; turning the switch off
            // is always accepted.
            return false;

        }
        fragment.settings.enabled = (Boolean) newValue;
        DoNotDisturbFragment.saveSettings(fragment, fragment.settings);
        return true;
    }
}
