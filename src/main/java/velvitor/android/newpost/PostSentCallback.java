package velvitor.android.newpost;

import androidx.appcompat.app.g_2;

import app.api.WeakAsyncTask;

/**
 * 投稿通知後のコールバック
 */
public final class PostSentCallback extends WeakAsyncTask.Callback {
    public final NewPostLayout layout;

    public PostSentCallback(NewPostLayout layout, g_2 activity) {
        super(activity, false);
        this.layout = layout;
    }

    @Override
    public void onSuccess(WeakAsyncTask task, Object result) {
        // The task result is the new post id as a Long; any other type fails this cast.
        long postId = (Long) result;
        layout.lastPostId = postId;
        layout.postListener.onPostSent(postId);
        // The box is cleared and re-enabled only on success, so a failed post keeps its text.
        layout.messageEdit.getText().clear();
        layout.messageEdit.setEnabled(true);
    }
}
