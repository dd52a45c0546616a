/*
 * Receives edited message text and starts a background task that saves it for the button's post,
 * first locally and then on the server.
 */
package velvitor.android.post;

import android.os.AsyncTask;

import callback.ResultCallback;
import app.ui.PostEditCallback;

public final class MessageEditListener implements ResultCallback<String> {

    public final MoreActionButton button;

    public MessageEditListener(MoreActionButton button) {
        this.button = button;
    }

    @Override
    public final void accept(String message) {
        MoreActionButton button = this.button;
        // The edit callback is created on the first edit and reused for every later edit through
        // the same button.
        if (button.updateCallback == null) {
            button.updateCallback = new PostEditCallback(this, button.activity);
        }
        new MoreActionButton.UpdatePostTask(button.topicId, button.postId, message, button.updateCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
