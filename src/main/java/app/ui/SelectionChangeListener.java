/*
 * Handles a choice in the talk selection dialog on the post screen. It stores the chosen target,
 * refetches the post when needed and always leaves selection mode.
 */
package app.ui;

import velvitor.android.post.PostActivity;
import velvitor.android.selection.PostTarget;
import velvitor.android.selection.TalkDialogLayout;

public final class SelectionChangeListener implements TalkDialogLayout.SelectionListener {
    public final PostActivity activity;

    public SelectionChangeListener(PostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSelected(PostTarget talk) {
        PostActivity act = this.activity;
        // A null choice refetches. A non-null choice is stored and refetches only when isBacklog
        // is true.
        if (talk != null) {
            act.createdTalk = talk;
            if (talk.isBacklog()) {
                act.fetchPost(false);
            }
        } else {
            act.fetchPost(false);
        }
        act.dismissSelection();
    }
}
