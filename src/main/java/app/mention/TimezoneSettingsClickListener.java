package app.mention;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.main.AppUtils;

import velvitor.android.settings.DoNotDisturbFragment;

/**
 * Opens the web profile page at the timezone field in a browser.
 */
public final class TimezoneSettingsClickListener implements DialogInterface.OnClickListener {

    public final DoNotDisturbFragment fragment;

    public TimezoneSettingsClickListener(DoNotDisturbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Needs the fragment to be attached; j() supplies the activity that starts the browser.
        fragment.j()
                .startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(AppUtils.getBaseUrl() + "/account/settings/profile#timezone-field")));
    }
}
