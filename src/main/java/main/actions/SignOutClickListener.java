/*
 * Handles taps on two drawer entries: type 0 opens the member list of the current space, and any
 * other type signs out by clearing the activity's lists and starting the login screen. Both close
 * the drawer first.
 */
package main.actions;

import android.content.Intent;
import android.view.View;

import app.db.CurrentSpace;
import app.main.AppUtils;
import app.space.list.SpaceSelectionListener;

import velvitor.android.login.LoginActivity;
import velvitor.android.main.MainActivity;

public final class SignOutClickListener implements View.OnClickListener {
    public final int type;
    public final SpaceSelectionListener listener;

    public SignOutClickListener(MainActivityListener listener, int type) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        final MainActivity activity = ((MainActivityListener) listener).activity;
        switch (type) {
            case 0:
                // Current space
                activity.closeDrawer();
                AppUtils.openSpaceMembers(activity, CurrentSpace.getCurrentSpaceKey(), false);
                return;
            default:
                // Sign Out
                activity.closeDrawer();
                activity.clearLists();
                Intent intent = new Intent(activity, LoginActivity.class);
                // The login screen is started for a result with request code 20, so its result
                // returns to the activity under that code, with the logout flag set in the intent.
                intent.putExtra("logout", true);
                activity.startActivityForResult(intent, 20);
                return;
        }
    }
}
