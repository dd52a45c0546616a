package app.ui;

import android.view.View;

import velvitor.android.post.PostActivity;

/**
 * Reload only leaves selection mode; it does not fetch the post itself.
 */
public final class ReloadClickListener implements View.OnClickListener {
    public final PostActivity activity;

    public ReloadClickListener(PostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = PostActivity.UNSET;
        activity.dismissSelection();
    }
}
