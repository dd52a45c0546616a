/*
 * A click on the timezone hint has DoNotDisturbFragment show its confirm dialog with the
 * change-timezone message; returning true marks the click as handled.
 */
package app.mention;

import androidx.preference.Preference;

import velvitor.android.R;
import velvitor.android.settings.DoNotDisturbFragment;

public final class TimezoneHintClickListener implements Preference.OnPreferenceClickListener {

    public final DoNotDisturbFragment fragment;

    public TimezoneHintClickListener(DoNotDisturbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        DoNotDisturbFragment.showConfirmDialog(fragment, R.string.message_change_timezone);
        return true;
    }
}
