/*
 * Handles taps on two account entries of the main activity's drawer: type 0 opens the user status
 * screen, and any other type opens the account profile settings page through an ACTION_VIEW
 * intent. Both paths close the drawer before starting the new screen.
 */
package main.actions;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.main.AppUtils;
import app.space.list.SpaceSelectionListener;

import velvitor.android.main.MainActivity;
import velvitor.android.userstatus.UserStatusSettingScreen;

public final class AccountClickListener implements View.OnClickListener {
    public final int type;
    public final SpaceSelectionListener listener;

    /**
     * The constructor accepts only a MainActivityListener, which is what lets the cast in onClick
     * succeed.
     */
    public AccountClickListener(MainActivityListener listener, int type) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        final MainActivity activity = ((MainActivityListener) listener).activity;
        switch (type) {
            case 0:
                // User status
                activity.closeDrawer();
                activity.startActivity(new Intent(activity, UserStatusSettingScreen.class));
                return;
            default:
                // Profile settings in the browser
                activity.closeDrawer();
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppUtils.getAccountBaseUrl() + "/account/settings/profile")));
                return;
        }
    }
}
