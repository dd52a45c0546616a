/*
 * Acts on a share popup choice. Position 0 shares the message text read from the local posts
 * table, any other position shares the post's URL, and then the popup closes.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import app.api.VelvitorApi;
import app.main.AppUtils;
import app.util.CursorUtils;
import velvitor.android.VelvitorApp;
import velvitor.android.post.MoreActionButton;

public final class ShareMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final MoreActionButton button;

    public ShareMenuItemClickListener(MoreActionButton button) {
        this.button = button;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity;
        long topicId;
        long postId;

        // Only 0 is tested, so positions 1 and above all share the link.
        if (position == 0) {
            activity = button.activity;
            postId = button.postId;
            try {
                // queryString runs a parameterized select on the post id. A failure in the lookup
                // or in sharing goes to handleError with false and does not stop the dismiss
                // below.
                AppUtils.shareText(activity,
                        CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select message from posts where _id = ?",
                        new String[]{Long.toString(postId)}));
            } catch (Exception e) {
                AppUtils.handleError(e, activity, false);
            }
        } else {
            activity = button.activity;
            topicId = button.topicId;
            postId = button.postId;
            try {
                AppUtils.shareText(activity, VelvitorApi.postUrl(topicId, postId));
            } catch (Exception e) {
                AppUtils.handleError(e, activity, false);
            }
        }

        // actionMenu was set by the click listener that showed this popup.
        button.actionMenu.dismiss();
    }
}
