/*
 * Handles the post screen's toolbar menu. One item enters selection mode, and another shares the
 * post URL built from the activity's topic and post ids.
 */
package app.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.api.VelvitorApi;
import app.main.AppUtils;
import velvitor.android.R;
import velvitor.android.post.PostActivity;

public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    public final PostActivity activity;

    public ToolbarMenuListener(PostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handle = true;
        if (itemId == R.id.menu_post_talk_backlog_issue) {
            PostActivity.enterSelectionMode(activity);
        } else if (itemId == R.id.share_url) {
            AppUtils.shareText(activity, VelvitorApi.postUrl(activity.topicId, activity.postId));
        } else {
            // Any other item returns false, which marks it as not consumed so the framework can
            // pass it on.
            handle = false;
        }
        return handle;
    }
}
