/*
 * Clears the attachments container and renders the activity's current post attachments into it, at
 * the width the layout listener captured.
 */
package velvitor.android.post;

import android.view.ViewGroup;

import app.post.render.PostRenderer;

public final class RebuildAttachmentsRunnable implements Runnable {
    @Override
    public final void run() {
        AttachmentsLayoutListener listener = this.listener;
        // Removing the old children first keeps each rebuild from stacking another copy of the
        // attachments.
        listener.group.removeAllViews();
        PostActivity activity = listener.activity;
        PostRenderer renderer = activity.attachmentsHelper;
        long postId = activity.postId;
        ViewGroup group = listener.group;
        renderer.renderAttachments(postId, group, group, width, 0);
    }
    public final AttachmentsLayoutListener listener;
    public final int width;

    public RebuildAttachmentsRunnable(
            AttachmentsLayoutListener listener, int width) {
        super();
        this.listener = listener;
        this.width = width;
    }
}
