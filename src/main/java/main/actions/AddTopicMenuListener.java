/*
 * Decides whether the toolbar's add-topic item may open the topic editor. It reads the current
 * space's row from the local database and, if a rule blocks creation, shows an explanatory dialog
 * instead of the editor.
 */
package main.actions;

import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.db.CurrentSpace;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.edittopic.EditTopicActivity;
import velvitor.android.main.MainActivity;
import app.util.CursorUtils;

public final class AddTopicMenuListener implements Toolbar.OnMenuItemClickListener {
    public final MainActivity activity;

    public AddTopicMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_topic) {
            // Zero means nothing blocks creation; any other value is the string resource of the
            // first check that failed.
            int messageResId = 0;
            String spaceKey = CurrentSpace.getCurrentSpaceKey();
            if (spaceKey == null) {
                // Legacy Data
                messageResId = R.string.message_unable_create_legacy;
            } else {
                // Check user's role and the space's state
                Cursor sc = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
                        "select my_role, enabled, exceeds_user_limit from spaces where key = ?",
                        new String[] { spaceKey });
                // Checks run in order and stop at the first hit: a GUEST role, then a disabled
                // space, then a space over its user limit. A space with no row counts as disabled.
                // For example, role MEMBER, enabled, not over the limit leaves zero and opens the
                // editor.
                if (sc.moveToFirst()) {
                    if ("GUEST".equals(sc.getString(0))) {
                        messageResId = R.string.message_unable_create_no_privileged;
                    } else if (! CursorUtils.getBoolean(sc, 1)) {
                        messageResId = R.string.message_unable_create_disabled;
                    } else if (CursorUtils.getBoolean(sc, 2)) {
                        messageResId = R.string.message_unable_create_exceeds_user_limit;
                    }
                } else {
                    messageResId = R.string.message_unable_create_disabled;
                }
                sc.close();
            }
            if (messageResId == 0) {
                activity.startActivity(new Intent(activity, EditTopicActivity.class));
            } else {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setMessage(messageResId);
                b.setPositiveButton(R.string.button_ok, null);
                b.show();
            }
        }
        // Returns true for every item, so the toolbar treats any click as handled.
        return true;
    }
}
