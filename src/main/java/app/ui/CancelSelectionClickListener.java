package app.ui;

import android.view.View;

import velvitor.android.post.PostActivity;

/**
 * The cancel button of selection mode: leaves selection mode.
 */
public final class CancelSelectionClickListener implements View.OnClickListener {
    public final PostActivity activity;

    public CancelSelectionClickListener(PostActivity activity) {
        this.activity = activity;
    }

    /**
     * Any view this listener is set on ends selection mode; the clicked view is never inspected.
     */
    @Override
    public final void onClick(View view) {
        activity.dismissSelection();
    }
}
