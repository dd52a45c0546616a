package app.post.render;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.db.AttachmentStore;

/**
 * Loads an attachment not yet known to be an image: whether it decodes as one is stored on the
 * attachment row (in the background), so later renders know. Glide goes on as usual.
 */
public final class AttachmentRequestListener implements RequestListener<Drawable> {
    public final long postId;
    public final AttachmentStore.Attachment attachment;

    public AttachmentRequestListener(long postId, AttachmentStore.Attachment attachment) {
        this.postId = postId;
        this.attachment = attachment;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        saveImageFlag(false);
        // Returning false lets Glide go on and hand the failure to the target as usual.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        saveImageFlag(true);
        return false;
    }

    /**
     * The store update runs on the thread pool, off the thread Glide calls the listener on, and
     * its result is not awaited.
     */
    private void saveImageFlag(final boolean isImage) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AttachmentStore.updateImageFlag(postId, attachment, isImage);
            }
        });
    }
}
