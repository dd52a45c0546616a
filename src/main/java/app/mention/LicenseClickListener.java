/*
 * Opens LicenseActivity from SettingsFragment when the license preference is clicked.
 */
package app.mention;

import android.content.Intent;

import androidx.preference.Preference;

import velvitor.android.settings.LicenseActivity;

public final class LicenseClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsFragment fragment;

    public LicenseClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(fragment.requireContext(), LicenseActivity.class);
        // A detached fragment fails here with "not attached to Activity".
        fragment.startActivity(intent);
        // Returning true marks the click as handled, so the preference takes no further default
        // action.
        return true;
    }
}
