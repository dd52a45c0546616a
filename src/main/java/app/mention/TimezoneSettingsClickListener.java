/*
 * Dialog button listener that opens the timezone field of the account profile settings page in a
 * viewing app, whatever button was pressed.
 */
package app.mention;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.main.AppUtils;

import velvitor.android.settings.DoNotDisturbFragment;

public final class TimezoneSettingsClickListener implements DialogInterface.OnClickListener {

    public final DoNotDisturbFragment fragment;

    public TimezoneSettingsClickListener(DoNotDisturbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Needs the fragment to be attached; getActivity() supplies the activity that starts the browser.
        fragment.getActivity()
                .startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(AppUtils.getAccountBaseUrl() + "/account/settings/profile#timezone-field")));
    }
}
