/*
 * Watches the attachments container and, each time its laid-out width changes to a new positive
 * value, posts a RebuildAttachmentsRunnable on the handler so the post's attachments are rendered
 * again for that width.
 */
package velvitor.android.post;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

public final class AttachmentsLayoutListener implements View.OnLayoutChangeListener {
    public final PostActivity activity;
    public final Handler handler;
    public final ViewGroup group;

    public AttachmentsLayoutListener(PostActivity activity,
        Handler handler, ViewGroup group) {
        super();
        this.activity = activity;
        this.handler = handler;
        this.group = group;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        // Re-render the attachments only when the width has changed
        if (right <= left || width == oldRight - oldLeft) {
            return;
        }

        // Posting puts the rebuild after the current layout pass, so the children are not replaced
        // inside the layout callback itself.
        RebuildAttachmentsRunnable task = new RebuildAttachmentsRunnable(this, width);
        handler.post(task);
    }

}
