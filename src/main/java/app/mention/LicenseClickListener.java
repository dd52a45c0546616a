package app.mention;

import android.content.Intent;

import androidx.fragment.app.FragmentHostCallback;
import androidx.preference.Preference;

import content.ContextCompat;

import velvitor.android.settings.LicenseActivity;

/**
 * Opens the license screen from settings.
 */
public final class LicenseClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsFragment fragment;

    public LicenseClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a(Preference preference) {
        Intent intent = new Intent(fragment.R(), LicenseActivity.class);
        FragmentHostCallback host = fragment.z;
        // The host is checked before starting, so a detached fragment fails with a clear message
        // instead of later.
        if (host == null) {
            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
        }
        // read only; the value is not used
        Object lock = ContextCompat.sLock;
        ContextCompat.Api16Impl.startActivity(host.i, intent, null);
    }
}
