/*
 * Back button handler on the post screen. When the screen was entered from the Notifications or
 * Topic tab it acts like system back; otherwise it opens the topic through PostActivity.openTopic.
 */
package app.ui;

import android.view.View;

import velvitor.android.analytics.AppEvent;
import velvitor.android.post.PostActivity;

public final class BackClickListener implements View.OnClickListener {
    public final PostActivity activity;

    public BackClickListener(PostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AppEvent.EntryPointTab entryPointTab = activity.entrypointTab;

        // Any other entry tab, including null, falls through to openTopic.
        if (entryPointTab == AppEvent.EntryPointTab.Notifications || entryPointTab == AppEvent.EntryPointTab.Topic) {
            activity.onBackPressed();
        } else {
            PostActivity.openTopic(activity);
        }
    }
}
